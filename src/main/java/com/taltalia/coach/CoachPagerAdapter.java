/*
 * Supplies the three coach pages and their tab views to the pager. getItem creates pages lazily
 * and caches them in pages, so activatePage and deactivatePage reach the same instances the pager
 * shows. Tab views are likewise inflated once, cached in tabViews, and restyled for selection on
 * every getTabView call. Positions outside 0 to 2 throw.
 */
package com.taltalia.coach;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltalia.everyday.coach.jiaheng.R;

public class CoachPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
    final String tag = "EVERYDAY_FP_ADAPTER";
    final int pageCount = 3;
    private int[] titleIds = new int[] {R.string.coach_time, R.string.coach_students, R.string.coach_my};
    private int[] iconIds = new int[] {R.mipmap.coach_time, R.mipmap.coach_students, R.mipmap.coach_my};
    private int[] selectedIconIds = new int[] {R.mipmap.coach_time_clicked, R.mipmap.coach_students_clicked,
            R.mipmap.coach_my_clicked};

    private View[] tabViews = new View[] {null, null, null, null};
    private CoachPageFragment[] pages = new CoachPageFragment[3];

    /**
     * Plays the click sound on touch-down and returns false, so the event still reaches the view's
     * other handlers, such as click listeners.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v,  MotionEvent event) {
            int action = event.getAction();
            Log.d(tag, "action is " + action);
            if (action == MotionEvent.ACTION_DOWN) {
                v.playSoundEffect(SoundEffectConstants.CLICK);
            }

            return false;
        }

    };
    private Context context;

    public CoachPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    /**
     * Hook invoked once for each tab view, right after it is inflated; its body is empty.
     */
    private void onTabViewCreated(int position, View tabView) {}

    @Override
    public Fragment getItem(int position) {
        // Position p maps to page index p + 1, so position 0 yields the schedule page, which is
        // the only page created active.
        if (this.pages[position] == null) {
            this.pages[position] = CoachPageFragment.createPage(position + 1);
        }
        return this.pages[position];
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return this.context.getString(this.titleIds[position]);
    }

    public View getTabView(int position, Boolean selected) {
        this.titleIds = new int[] {R.string.coach_time, R.string.coach_students, R.string.coach_my};
        this.iconIds = new int[] {R.mipmap.coach_time, R.mipmap.coach_students, R.mipmap.coach_my};
        this.selectedIconIds = new int[] {R.mipmap.coach_time_clicked, R.mipmap.coach_students_clicked,
                R.mipmap.coach_my_clicked};

        // A cached tab view is reused, so the label and icon below are rewritten on each call to
        // match the current selection. selected is unboxed, so it must not be null.
        View tabView = this.tabViews[position];
        if (tabView == null) {
            tabView = LayoutInflater.from(this.context).inflate(R.layout.tab_element, null);
            this.onTabViewCreated(position, tabView);
        }

        TextView tabText = (TextView)tabView.findViewById(R.id.tab_label);
        tabText.setText(this.titleIds[position]);
        tabText.setTextColor(selected
                ? ContextCompat.getColor(this.context, R.color.tab_selected)
                : ContextCompat.getColor(this.context, R.color.tab_normal));

        ImageView tabIcon = (ImageView)tabView.findViewById(R.id.tab_icon);
        tabIcon.setImageResource(selected ? this.selectedIconIds[position] : this.iconIds[position]);
        this.tabViews[position] = tabView;
        return tabView;
    }

    /**
     * Does nothing if the page has not been created yet through getItem.
     */
    public void deactivatePage(int position) {
        if (this.pages[position] != null) {
            this.pages[position].deactivate();
        }
    }

    /**
     * Like deactivatePage, this does nothing until getItem has created the page.
     */
    public void activatePage(int position) {
        if (this.pages[position] != null) {
            this.pages[position].activate();
        }
    }
}
