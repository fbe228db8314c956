/*
 * Base activity that wraps every subclass screen in a shared shell with a title bar, a back
 * control and a save control. onCreate installs the shell through the superclass setContentView.
 * The overridden setContentView then inflates a subclass layout into the shell's content area, so
 * subclasses must call it after super.onCreate. Back finishes the activity, and save finishes it
 * with RESULT_OK; subclasses can override onBack and onComplete to change this.
 */
package com.taltalia.coach;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltalia.everyday.coach.jiaheng.R;

public class CommonAppCompatActivity extends AppCompatActivity implements View.OnClickListener {
    private RelativeLayout contentLayout;
    private RelativeLayout actionBar;
    private TextView backButton;
    private ImageView saveIcon;
    private TextView titleView;
    private RelativeLayout saveButton;

    public void setTitleText(String text) {
        titleView.setText(text);
    }

    public void onBack(View v) {
        finish();
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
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

    }

    @Override
    public void setContentView(int id) {
        // Passing contentLayout as the parent attaches the layout as a child of the shell's
        // content area rather than replacing the shell.
        getLayoutInflater().inflate(id, this.contentLayout);
    }

    @Override
    public void setTitle(int i) {
        titleView.setText(i);
    }

    public void setTitle(View view) {
        // Clears the text title and appends the given view to the head area; each call adds one
        // more view.
        setTitleText("");
        RelativeLayout headLayout = (RelativeLayout)findViewById(R.id.common_action_bar_head_area);
        headLayout.addView(view);
    }
}
