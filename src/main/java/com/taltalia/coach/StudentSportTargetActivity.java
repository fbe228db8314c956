/*
 * Lets the coach pick one of five training targets for a student passed in the launching intent,
 * then submit it to the server. onCreate reads the student, finds the views, marks the tab for the
 * current target, then wires the clicks and shows the avatar and the nickname. Tab clicks change
 * the selected tab and the student's target in memory only. The confirm button sends that target,
 * and on success the updated student is returned as the activity result. Tapping the background
 * closes the screen, except for taps on the target display area.
 */
package com.taltalia.coach;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltalia.coach.loader.ImageCache;
import com.taltalia.coach.util.CommonUtils;
import com.taltalia.data.ApiResult;
import com.taltalia.data.CoachStudentRepository;
import com.taltalia.data.StudentCallback;
import com.taltalia.data.User;
import com.taltalia.everyday.coach.jiaheng.R;

import java.util.ArrayList;

public class StudentSportTargetActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Deserialized from the intent's current_student_data extra. selectTarget edits its target in
     * place, and it is sent back whole in the result.
     */
    private User student;

    private ImageView headImage;
    private TextView staticTargetText, multiFunctionTab, resistTab, recoveryTab, hiitTab, localMouldingTab;
    private Button confirmButton;

    /**
     * Closes the screen for any view it is attached to, except the target display area, which
     * returns early.
     */
    View.OnClickListener backgroundClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.my_target_display_area:
                    /* clicks on the target area keep the activity open */
                    return;
            }
            finish();
        }
    };

    private void loadStudent() {
        student = (User) getIntent().getSerializableExtra("current_student_data");
    }

    // target codes: 1 multi-function, 2 resist, 3 recovery, 4 HIIT, 5 local moulding
    private void selectTarget(TextView active) {
        // Clears the tab of the old target first, so only one tab stays selected. For example,
        // with target 2 the resist tab is cleared; tapping HIIT then selects that tab and sets the
        // target to 4. A target outside 1 to 5 clears nothing here.
        switch (student.getTarget()) {
            case 1:
                multiFunctionTab.setSelected(false);
                break;
            case 2:
                resistTab.setSelected(false);
                break;
            case 3:
                recoveryTab.setSelected(false);
                break;
            case 4:
                hiitTab.setSelected(false);
                break;
            case 5:
                localMouldingTab.setSelected(false);
                break;
        }
        active.setSelected(true);
        // Maps the tapped tab's id back to its code. This is the only place the target changes
        // before it is submitted.
        switch (active.getId()) {
            case R.id.tv_target_multi_function_train:
                student.setTarget(1);
                break;
            case R.id.tv_target_resist_train:
                student.setTarget(2);
                break;
            case R.id.tv_target_recovery_train:
                student.setTarget(3);
                break;
            case R.id.tv_target_HIIT_train:
                student.setTarget(4);
                break;
            case R.id.tv_target_local_moulding_train:
                student.setTarget(5);
                break;
        }
    }

    private void bindStudentInfo() {
        ImageCache.getInstance().display(student.getImagePath(), student.getImage(), this, headImage);
        // The set_target_static string is used as a format, with the student's nickname filled in.
        staticTargetText.setText(String.format(getResources().getString(R.string.set_target_static), student.getNickname()));
    }

    private void bindClickListeners() {
        multiFunctionTab.setOnClickListener(this);
        resistTab.setOnClickListener(this);
        recoveryTab.setOnClickListener(this);
        hiitTab.setOnClickListener(this);
        localMouldingTab.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }

    private void findViews() {
        headImage = (ImageView) findViewById(R.id.target_user_head);
        staticTargetText = (TextView) findViewById(R.id.tv_set_target_static);
        multiFunctionTab = (TextView) findViewById(R.id.tv_target_multi_function_train);
        resistTab = (TextView) findViewById(R.id.tv_target_resist_train);
        recoveryTab = (TextView) findViewById(R.id.tv_target_recovery_train);
        hiitTab = (TextView) findViewById(R.id.tv_target_HIIT_train);
        localMouldingTab = (TextView) findViewById(R.id.tv_target_local_moulding_train);

        confirmButton = (Button) findViewById(R.id.btn_confirm);

        // Needs all five tabs found and student already set, which is why onCreate calls
        // loadStudent before findViews.
        refreshTargetSelection();
    }

    /**
     * Clears all five tabs, then selects the one for the current target. A target outside 1 to 5
     * leaves no tab selected.
     */
    private void refreshTargetSelection() {
        multiFunctionTab.setSelected(false);
        resistTab.setSelected(false);
        recoveryTab.setSelected(false);
        hiitTab.setSelected(false);
        localMouldingTab.setSelected(false);
        switch (student.getTarget()) {
            case 1:
                multiFunctionTab.setSelected(true);
                break;
            case 2:
                resistTab.setSelected(true);
                break;
            case 3:
                recoveryTab.setSelected(true);
                break;
            case 4:
                hiitTab.setSelected(true);
                break;
            case 5:
                localMouldingTab.setSelected(true);
                break;
        }
    }

    private void submitTarget() {
        // Sends the in-memory target. On success the edited student goes back as
        // result_set_target_student_data with RESULT_OK, a success toast is shown, and the screen
        // closes.
        CoachStudentRepository.getInstance().updateStudentTarget(student.getUserId(), student.getTarget(), getBaseContext(), new StudentCallback() {
            @Override
            public void onSuccess(ArrayList<User> students) {
                Intent resultData = new Intent();
                resultData.putExtra("result_set_target_student_data", student);

                setResult(RESULT_OK, resultData);
                CommonUtils.showToast(getBaseContext(), R.string.text_set_sport_target_success);
                finish();
            }

            @Override
            public void onError(ApiResult apiResult) {
                // Two error codes get their own toast, and any other error goes through showError.
                // The screen closes in every case without setting a result, so the caller receives
                // RESULT_CANCELED.
                if (apiResult.getCode() == ApiResult.ResultCode.DAY_DATA_NOT_ROOT_MODIFY_STUDENT_TARGET) {
                    CommonUtils.showToast(getBaseContext(), R.string.text_not_root_modity_student_target);
                } else if (apiResult.getCode() == ApiResult.ResultCode.DAY_DATA_ID_NOT_EXIST) {
                    CommonUtils.showToast(getBaseContext(), R.string.text_student_id_not_exist);
                } else {
                    CommonUtils.showError(StudentSportTargetActivity.this, apiResult);
                }
                finish();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Any id other than the five tabs and the confirm button returns without action.
        switch (v.getId()) {
            case R.id.tv_target_multi_function_train:
            case R.id.tv_target_resist_train:
            case R.id.tv_target_recovery_train:
            case R.id.tv_target_HIIT_train:
            case R.id.tv_target_local_moulding_train:
                selectTarget((TextView) v);
                break;
            case R.id.btn_confirm:
                submitTarget();
                break;
            default:
                return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_sport_target);

        // findViewById can return null, so the listener is attached only when the view exists.
        View background = findViewById(R.id.img_background);
        if (background != null) background.setOnClickListener(backgroundClickListener);

        // The order matters: the student must be loaded before findViews marks its target and
        // before bindStudentInfo reads its image and nickname.
        loadStudent();
        findViews();
        bindClickListeners();
        bindStudentInfo();
    }
}
