/*
 * Lets the coach choose which of their gyms is the selected one. onCreate reads the gym list and
 * the current selection from CoachManager and shows them in a list. Tapping a row stores its id in
 * selectedGymId and redraws the list. Confirm finds the gym with that id, passes its id to
 * CoachManager.selectGym and closes the screen.
 */
package com.taltalia.coach;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taltalia.data.CoachGym;
import com.taltalia.data.CoachManager;
import com.taltalia.everyday.coach.jiaheng.R;

import java.util.ArrayList;

public class SelectGymActivity extends CommonFragmentActivity
{
    private Button confirmButton;
    private ListView gymList;

    /**
     * Starts as CoachManager's current selection, so the current gym is marked when the screen
     * opens.
     */
    private int selectedGymId;

    private ArrayList<CoachGym> gyms;

    private GymAdapter gymAdapter;

    private void refreshGymList()
    {
        // The first call attaches the adapter; later calls only notify it, since it reads gyms and
        // selectedGymId directly.
        if (gymAdapter == null)
        {
            gymAdapter = new GymAdapter();
            gymList.setAdapter(gymAdapter);
        }
        else
            gymAdapter.notifyDataSetChanged();
    }

    private void bindConfirm()
    {
        confirmButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                CoachGym selectedGym = null;
                // The loop goes on after a match, so if two gyms share an id the last one wins.
                for(CoachGym gym : gyms)
                {
                    if (selectedGymId == gym.getGymId())
                        selectedGym = gym;
                }
                CoachManager.getInstance().selectGym(selectedGym.getGymId(), SelectGymActivity.this);
                finish();
            }
        });
    }

    private class GymAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            if (gyms != null)
                return gyms.size();
            else
                return 0;
        }

        @Override
        public Object getItem(int i)
        {
            if (gyms != null && i < gyms.size())
                return gyms.get(i);
            else
                return null;
        }

        @Override
        public long getItemId(int i)
        {
            // Every row reports id 0; selection goes through selectedGymId instead.
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup)
        {
            final CoachGym gym = gyms.get(i);
            if (view == null)
                view = View.inflate(SelectGymActivity.this.getBaseContext(), R.layout.item_select_lesson_type, null);
            TextView nameView = (TextView) view.findViewById(R.id.tv_lesson_type_name);
            nameView.setText(gym.getDisplayName());

            ImageView selectView = (ImageView)view.findViewById(R.id.iv_lesson_type_is_select);
            if (selectedGymId == gym.getGymId())
                selectView.setBackgroundResource(R.mipmap.selected_mark);
            else
                selectView.setBackgroundResource(R.drawable.gray_circle_1px);

            view.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The redraw moves the mark to this row and clears it from the one chosen
                    // before.
                    selectedGymId = gym.getGymId();
                    refreshGymList();
                }
            });

            return view;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_gym);
        setTitle(R.string.select_gym_title);

        gymList = (ListView)findViewById(R.id.lv_select_gym);
        confirmButton = (Button)findViewById(R.id.btn_confirm_select_gym);
        // Only the listener is registered here; gyms is read when confirm is clicked, after
        // onCreate has loaded it.
        bindConfirm();

        CoachManager coachManager = CoachManager.getInstance();
        gyms = coachManager.getGyms(this);
        selectedGymId = coachManager.getSelectedGymId(this);
        refreshGymList();
    }

}
