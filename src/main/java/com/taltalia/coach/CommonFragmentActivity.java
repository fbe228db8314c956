/*
 * Provides the same title-bar shell for a FragmentActivity base. onCreate installs the shared
 * layout, setContentView fills its content area, and clicks on back and save route to onBack and
 * onComplete. After setup the save area is made non-clickable, and setBackText lets subclasses
 * relabel the back control.
 */
package com.taltalia.coach;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltalia.everyday.coach.jiaheng.R;

public class CommonFragmentActivity extends FragmentActivity implements View.OnClickListener {

    private RelativeLayout contentLayout;
    private RelativeLayout actionBar;
    private TextView backButton;
    private ImageView saveIcon;
    private TextView titleView;
    private RelativeLayout saveButton;

    protected void setBackText(int text) {
        backButton.setText(text);
    }

    public void setTitleText(String text) {
        titleView.setText(text);
    }

    public void onBack(View v) {
        finish();
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        // Both back ids lead to onBack and the save area id leads to onComplete; any other id is
        // ignored.
        if (i == R.id.common_action_left_icon || i == R.id.tv_common_action_bar_back) {
            onBack(v);

        } else if (i == R.id.rl_common_actionbar_save) {
            onComplete(v);

        }
    }

    public void onComplete(View v) {
        this.setResult(Activity.RESULT_OK);
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_common);

        this.contentLayout = (RelativeLayout)findViewById(R.id.common_content);
        actionBar = (RelativeLayout)findViewById(R.id.common_action_bar);
        backButton = (TextView)findViewById(R.id.tv_common_action_bar_back);
        saveIcon = (ImageView)findViewById(R.id.iv_common_actionbar_save);
        titleView = (TextView)findViewById(R.id.tv_common_action_bar_title);
        saveButton = (RelativeLayout)findViewById(R.id.rl_common_actionbar_save);
        backButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        // setOnClickListener marks a view clickable, so disabling it must come afterwards; in this
        // order the save area does not respond to taps.
        saveButton.setClickable(false);
        saveIcon.setClickable(false);

    }

    @Override
    public void setContentView(int id) {
        // Subclass layouts are added under the shell's content area, so this must follow
        // super.onCreate, which sets contentLayout.
        getLayoutInflater().inflate(id, this.contentLayout);
    }

    @Override
    public void setTitle(int i) {
        titleView.setText(i);
    }

    public void setTitle(View view) {
        setTitleText("");
        RelativeLayout headLayout = (RelativeLayout)findViewById(R.id.common_action_bar_head_area);
        headLayout.addView(view);
    }
}
