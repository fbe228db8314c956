/*
 * Main tabbed screen: a ViewPager backed by CoachPagerAdapter and tied to a TabLayout. On creation
 * it starts the push SDK and registers the push intent service. It then opens the page named by
 * the "show_one_level_pager" extra. Selecting a tab switches the page without animation, redraws
 * every custom tab view and tells the adapter which pages become active or inactive. The static
 * selectedPager is shared across instances and updated again in onNewIntent.
 */
package com.taltalia.coach;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.igexin.sdk.PushManager;
import com.taltalia.coach.getui.IntentService;
import com.taltalia.coach.getui.PushService;
import com.taltalia.everyday.coach.jiaheng.R;

public class MainActivity extends AppCompatActivity{

    private TabLayout tabLayout;

    private ViewPager viewPager;

    private CoachPagerAdapter pagerAdapter;

    /**
     * Static, so it lives as long as the process. On creation, 1 and 2 select those pages and any
     * other value means page 0.
     */
    public static int selectedPager = 0;

    /*
     *   初始化push
     * */
    private void initPush(){
        PushManager.getInstance().initialize(this.getApplicationContext(), PushService.class);

        PushManager.getInstance().registerPushIntentService(this.getApplicationContext(), com.taltalia.coach.getui.IntentService.class);
    }

    /**
     * 选中指定Tab
     * @param position Tab位置
     */
    private void selectTab(int position) {
        // Rebuilds each tab's custom view and marks only the given position active. For example,
        // position 1 with three tabs leaves tabs 0 and 2 inactive.
        for(int idx = 0; idx < tabLayout.getTabCount(); idx++) {
            Boolean active = false;
            if(idx == position)
                active = true;
            TabLayout.Tab tab = tabLayout.getTabAt(idx);
            if(tab != null)
                tab.setCustomView(pagerAdapter.getTabView(idx, active));
        }
    }
    /**
     * 设置Tab监听器, 实现切换到相应页的功能
     * @param viewPager Tab对应的ViewPager
     */
    private void bindTabListener(final ViewPager viewPager) {
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Passing false switches pages without the scroll animation.
                viewPager.setCurrentItem(tab.getPosition(), false);
                selectTab(tab.getPosition());
                pagerAdapter.activatePage(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                pagerAdapter.deactivatePage(tab.getPosition());
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

        });

        // Highlights the tab for the starting page with the same mapping onCreate uses, so values
        // other than 1 and 2 highlight tab 0.
        switch (selectedPager) {
            default: selectTab(0); break;
            case 1: selectTab(1); break;
            case 2: selectTab(2); break;
        }
    }

    /*
     *   文件初始入口
     * */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        initPush();

        // Falls back to 0, the first page, when the extra is absent.
        selectedPager = getIntent().getIntExtra("show_one_level_pager", 0);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        this.pagerAdapter = new CoachPagerAdapter(getSupportFragmentManager(),this);
        viewPager.setAdapter(pagerAdapter);
        // Mirrors the mapping in bindTabListener so that the shown page and the highlighted tab
        // agree.
        switch (selectedPager) {
            default: viewPager.setCurrentItem(0); break;
            case 1: viewPager.setCurrentItem(1); break;
            case 2: viewPager.setCurrentItem(2); break;
        }
        tabLayout = (TabLayout)findViewById(R.id.tabLayout);
        if(tabLayout != null) {
            // This fills the TabLayout with tabs from the adapter, so it must come before
            // bindTabListener sets custom views on them.
            tabLayout.setupWithViewPager(viewPager);
        }
        bindTabListener(viewPager);

        // While this screen is in front, the volume keys control the media stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d("MAIN", "Intent Received");
        // Falls back to -1 when the extra is missing, so the current page stays; only 0 to 2 move
        // the pager.
        selectedPager= intent.getIntExtra("show_one_level_pager", -1);
        switch (selectedPager) {
            case 0: viewPager.setCurrentItem(0); break;
            case 1: viewPager.setCurrentItem(1); break;
            case 2: viewPager.setCurrentItem(2); break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
