/*
 * Profile page of the coach pager. onCreateView inflates the layout, loads the current coach from
 * CoachManager, fills the small top card and the large profile card, and then wires the menu rows
 * to their screens. A download-complete receiver is built in onCreateView and registered only
 * while the fragment is resumed, between onResume and onPause. Logging out ends the user session
 * and resets the shared loader and image caches before returning to the login screen.
 */
package com.taltalia.coach;

import android.app.DownloadManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.siyamed.shapeimageview.CircularImageView;
import com.taltalia.coach.download.DownloadReceiver;
import com.taltalia.coach.loader.DataLoader;
import com.taltalia.coach.loader.ImageCache;
import com.taltalia.data.CoachInfo;
import com.taltalia.data.CoachManager;
import com.taltalia.data.GymInfo;
import com.taltalia.data.UserModule;
import com.taltalia.everyday.coach.jiaheng.R;

public class MyFragment extends CoachPageFragment {
    private CoachInfo userInfo;
    private RelativeLayout lessonSumLayout;
    private RelativeLayout aboutLayout;
    private RelativeLayout modifyPasswordLayout;
    private RelativeLayout logoutLayout;
    private DownloadReceiver downloadReceiver;

    /**
     * Falls back to the English name when the local name is empty. getName must not return null,
     * since isEmpty is called on its result.
     */
    private void bindDisplayName(GymInfo gymInfo, TextView displayView) {
        String displayName = gymInfo.getName();
        if (displayName.isEmpty()) {
            displayName = gymInfo.getNameEn();
        }
        displayView.setText(displayName);
    }

    /**
     * findMenuViews stores the menu rows in fields, so it must run before bindActions reads them.
     */
    private void bindHeader() {
        bindTopCard();
        bindBigCard();
        findMenuViews();
    }

    private void bindActions() {
        setupLessonSumClick();
        setupAboutClick();
        setupModifyPasswordClick();
        setupLogoutClick();
    }

    private void initReceiver(){
        downloadReceiver = new DownloadReceiver();
        // The callback is empty, so this page takes no action of its own when a download
        // completes.
        downloadReceiver.setListener(new DownloadReceiver.DownloadListener() {
            @Override
            public void onDownloadComplete() {
            }
        });
    }

    private void bindTopCard() {
        CircularImageView headImgView = (CircularImageView)rootView.findViewById(R.id.civ_coach_image);
        TextView nameView = (TextView)rootView.findViewById(R.id.tv_coach_name);
        TextView gymNameView = (TextView)rootView.findViewById(R.id.tv_coach_gym_name);


        // Without coach info, the card keeps whatever the layout defines.
        if (this.userInfo != null) {
            ImageCache.getInstance().display(userInfo.getHeadPath(), userInfo.getHeadUrl(), getActivity(), headImgView);
            nameView.setText(this.userInfo.getName());
            // The gym name comes from DataLoader rather than from the coach record; a null gym
            // leaves that text as the layout sets it.
            GymInfo gymInfo = DataLoader.getInstance(getContext(), null).getGymInfo(getContext());
            if (gymInfo != null) {
                bindDisplayName(gymInfo, gymNameView);
            }
        }
    }

    private void bindBigCard() {
        ImageView photoView = (ImageView)rootView.findViewById(R.id.iv_coach_photo);
        CircularImageView headView = (CircularImageView)rootView.findViewById(R.id.civ_coach_head_photo);
        TextView nameView = (TextView)rootView.findViewById(R.id.tv_coach_name_big);
        TextView titleView = (TextView)rootView.findViewById(R.id.tv_coach_title_big);
        TextView descView = (TextView)rootView.findViewById(R.id.tv_coach_desc);

        if (this.userInfo != null) {
            // The photo and the avatar each pass a local path and a URL to ImageCache, together
            // with the hosting activity.
            ImageCache.getInstance().display(userInfo.getImgPath(), userInfo.getImgUrl(), getActivity(), photoView);
            ImageCache.getInstance().display(userInfo.getHeadPath(), userInfo.getHeadUrl(), getActivity(), headView);
            nameView.setText(userInfo.getName());
            titleView.setText(userInfo.getTitle());
            descView.setText(userInfo.getInfo());
        }
    }

    private void findMenuViews() {
        this.lessonSumLayout = (RelativeLayout)rootView.findViewById(R.id.rl_lesson_sum);
        this.aboutLayout = (RelativeLayout)rootView.findViewById(R.id.rl_about);
        this.modifyPasswordLayout = (RelativeLayout)rootView.findViewById(R.id.rl_modify_password);
        this.logoutLayout = (RelativeLayout)rootView.findViewById(R.id.rl_log_out);
    }

    //上课汇总
    private void setupLessonSumClick() {
        // The lesson summary row is optional in the layout. The about, password and logout rows
        // are dereferenced directly and so must exist in fragment_my.
        if (this.lessonSumLayout != null) {
            this.lessonSumLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), CoachLessonSumActivity.class);
                    startActivity(intent);
                }
            });
        }

    }

    //关于
    private void setupAboutClick() {
        this.aboutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentGotoAboutActivity = new Intent(getContext(), AboutAppActivity.class);
                startActivity(intentGotoAboutActivity);

            }
        });
    }

    //修改密码
    private void setupModifyPasswordClick() {
        this.modifyPasswordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("[MY]", "click modifyPassword view");
                Intent intentGotoModifyPasswordActivity = new Intent(getContext(), ModifyPasswordActivity.class);
                startActivity(intentGotoModifyPasswordActivity);
            }
        });
    }

    //退出登录
    private void setupLogoutClick() {
        this.logoutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("[MY]", "click log out view");
                // The session is ended and both singletons are reset before the login screen
                // starts. The host activity is then finished, so Back does not return to the
                // logged-out pages.
                UserModule.getInstance().logout(getContext());
                DataLoader.invalidate();
                ImageCache.invalidate();
                startActivity(new Intent(getContext(), LoginActivity.class));
                getActivity().finish();

            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The base onCreateView result is discarded, and this inflated layout is returned instead.
        // attachToRoot is false because the framework adds the returned view to the container.
        rootView = (ViewGroup)inflater.inflate(R.layout.fragment_my, container, false);
        // Coach info is read once per view creation, so changes appear only after the view is
        // recreated.
        this.userInfo = CoachManager.getInstance().getCoachInfo(getContext());
        bindHeader();
        bindActions();
        // The receiver must exist before onResume registers it; in the fragment lifecycle,
        // onCreateView runs before onResume.
        initReceiver();
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume. Unregistering a receiver that is not registered
        // throws, so the two calls must stay balanced.
        getActivity().unregisterReceiver(downloadReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

}
