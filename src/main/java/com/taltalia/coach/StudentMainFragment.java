/*
 * Student home page: shows the student's sport target, a menu that switches the host
 * StudentsActivity to other pages, and a button that removes the student from the coach.
 * onCreateView binds the loading views, reads the student and coach id and starts a step fetch,
 * then builds the views and attaches click listeners. Each step in that order uses fields the one
 * before it sets. Changing the target goes through StudentSportTargetActivity and comes back
 * through onActivityResult; deleting goes through a confirm dialog and CoachStudentRepository.
 */
package com.taltalia.coach;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltalia.coach.components.ConfirmLessonDialog;
import com.taltalia.coach.loader.DataLoader;
import com.taltalia.coach.util.CommonUtils;
import com.taltalia.data.ApiResult;
import com.taltalia.data.CoachStudentRepository;
import com.taltalia.data.GeTuiCallback;
import com.taltalia.data.StepModule;
import com.taltalia.data.StudentCallback;
import com.taltalia.data.User;
import com.taltalia.everyday.coach.jiaheng.R;

import java.util.ArrayList;

public class StudentMainFragment extends BaseFragment {

    /**
     * String resources for the menu rows in display order. Row i selects page i + 1 of the host,
     * so the first entry opens page 1 and the last opens page 5.
     */
    private int[] menuNames = {R.string.student_body_detail, R.string.student_lesson,
                               R.string.student_workout_record, R.string.student_per_week_achievement,
                               R.string.student_diet_record};

    private RelativeLayout sportTargetArea;
    private TextView sportTargetText;

    private int studentUid;
    private int coachId;
    private LinearLayout menuContainer;
    private Button deleteButton;
    private User student;

    // 加载动画
    private ImageView loadingView;
    private AnimationDrawable loadingAnimation;

    private void bindLoadingViews() {
        loadingView = (ImageView) rootView.findViewById(R.id.iv_animation_loading);
        loadingAnimation = (AnimationDrawable) loadingView.getDrawable();
    }

    private void initData() {
        loadStudentData();
        fetchSteps();
    }

    private void bindViews() {
        bindMainViews();
        bindDeleteButton();
    }

    private void bindClickListeners() {
        setSportTargetClick();
        setDeleteClick();
    }

    /**
     * The student comes from the host StudentsActivity and the coach id from DataLoader's coach
     * info. Both ids are later sent with the delete request.
     */
    private void loadStudentData() {
        student = ((StudentsActivity) getActivity()).getStudent();
        Context context = getContext();
        studentUid = student.getUserId();
        coachId = DataLoader.getInstance(context, null).getCoachInfo(context).getCoachId();
    }

    /**
     * Asks StepModule to fetch the student's steps. The success message is not shown, and either
     * outcome stops the loading animation.
     */
    private void fetchSteps() {
        showLoading();
        StepModule.getInstance().fetchSteps(studentUid, getContext(), new GeTuiCallback() {
            @Override
            public void onSuccess(String message) {
                hideLoading();
            }

            @Override
            public void onFailure(ApiResult error) {
                hideLoading();
                CommonUtils.showError(getActivity(), error);
            }
        });
    }

    // 绑定相关视图
    private void bindMainViews() {
        menuContainer = (LinearLayout) rootView.findViewById(R.id.ll_student_main_content);
        sportTargetArea = (RelativeLayout) rootView.findViewById(R.id.rl_set_sport_target_area);
        sportTargetText = (TextView) rootView.findViewById(R.id.tv_student_sport_target);
        // buildMenu adds rows to menuContainer and showSportTarget reads student, so both need the
        // container bound just above and loadStudentData already run.
        buildMenu();
        showSportTarget();
    }

    private void bindDeleteButton() {
        deleteButton = (Button) rootView.findViewById(R.id.btn_student_main_delete);
    }

    private void setSportTargetClick() {
        sportTargetArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), StudentSportTargetActivity.class);
                intent.putExtra("current_student_data", student);
                // Request code 101 is the one onActivityResult checks before reading the updated
                // student.
                startActivityForResult(intent, 101);
            }
        });
    }

    /**
     * Deleting asks for confirmation first. Cancel only closes the dialog; confirm sends the
     * delete request with this student's uid and coach id.
     */
    private void setDeleteClick() {
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final ConfirmLessonDialog dialog = new ConfirmLessonDialog(getActivity(), android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    dialog.create();
                }
                dialog.show();
                dialog.setTimeText(R.string.text_confirm_delete_student);
                dialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.radius_13dp_dialog_bg_white));
                dialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                dialog.getConfirmButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CoachStudentRepository.getInstance().deleteStudent(studentUid, coachId, getContext(), new StudentCallback() {
                            @Override
                            public void onSuccess(ArrayList<User> user) {
                                CommonUtils.showToast(getContext(), R.string.delete_student_success);
                                dialog.dismiss();
                                // The student no longer belongs to this coach, so the student
                                // screen is closed. The dialog is dismissed on both success and
                                // error. A screen already left has nothing to close.
                                if (getActivity() != null) {
                                    getActivity().finish();
                                }
                            }

                            @Override
                            public void onError(ApiResult error) {
                                dialog.dismiss();
                                CommonUtils.showError(getActivity(), error);
                            }
                        });
                    }
                });
            }
        });
    }

    // 显示加载动画
    private void showLoading() {
        loadingAnimation.start();
        loadingView.setVisibility(View.VISIBLE);
    }

    // 隐藏加载动画
    private void hideLoading() {
        loadingView.setVisibility(View.GONE);
        loadingAnimation.stop();
    }

    // 解析菜单
    private void buildMenu() {
        for (int i = 0; i < menuNames.length; i++) {
            final int position = i;
            // Each row is inflated with no parent and added to menuContainer once its listener is
            // set. position is copied to a final local so each listener keeps its own index.
            RelativeLayout menuItem = (RelativeLayout) ViewGroup.inflate(getContext(), R.layout.item_student_main_menu, null);
            TextView nameView = (TextView) menuItem.findViewById(R.id.tv_menu_name);
            nameView.setText(menuNames[i]);
            menuItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((StudentsActivity) getActivity()).selectPage(position + 1);
                }
            });
            menuContainer.addView(menuItem);
        }
    }

    // 显示运动目标
    private void showSportTarget() {
        // Nothing is shown when no student is held. The target value is turned into a string
        // resource by CommonUtils.getTrainTypeResId.
        if (student != null) {
            sportTargetText.setText(CommonUtils.getTrainTypeResId(student.getTarget()));
        }
    }

    // 运动目标修改结果返回
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only a confirmed result for request 101 is handled. The returned student replaces the
        // held one, so a later edit starts from the new target.
        if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
            student = (User) intent.getSerializableExtra(
                    "result_set_target_student_data");
            showSportTarget();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_student_main, container, false);
        // Loading views must be bound before initData, because fetchSteps starts the
        // animation.
        bindLoadingViews();
        initData();
        bindViews();
        bindClickListeners();
        return rootView;
    }
}
