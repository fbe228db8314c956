/*
 * Shows a coach one student's weekly achievement page: a week range label, step segments, weight,
 * fat and muscle compared with the week before, and a list of workout items. onCreateView runs
 * setup in a fixed order. Loading views come first, because the data step already starts the
 * network fetch and its spinner. Next come the week bounds and record lists, then view binding,
 * which draws from those lists, then the arrow listeners. Every method shares the week bounds and
 * record lists held in fields, and each arrow click shifts the bounds by seven days before
 * reloading and redrawing. The workout fetch callback reads the week's workouts again through
 * getWorkouts instead of using the records it is handed.
 */
package com.taltalia.coach;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.taltalia.coach.util.CommonUtils;
import com.taltalia.coach.components.ScheduleSpec;
import com.taltalia.data.ApiResult;
import com.taltalia.data.GymManager;
import com.taltalia.data.HealthRecord;
import com.taltalia.data.HealthRecordManager;
import com.taltalia.data.StepModule;
import com.taltalia.data.StepSegment;
import com.taltalia.data.User;
import com.taltalia.data.WorkoutCallback;
import com.taltalia.data.WorkoutLength;
import com.taltalia.data.WorkoutManager;
import com.taltalia.data.WorkoutRecord;
import com.taltalia.data2.DietRepository;
import com.taltalia.data2.SportItem;
import com.taltalia.everyday.coach.jiaheng.R;

import java.util.ArrayList;

/**
 * Must be hosted by StudentsActivity, because initDates casts the host activity to it to get the
 * student.
 */
public class StudentAchievementFragment extends BaseFragment {
    private RelativeLayout leftArrowLayout;
    private TextView dateText;
    private RelativeLayout rightArrowLayout;
    private LinearLayout stepArea;
    private ImageView weightFace;
    private ImageView weightArrow;
    private TextView weightChange;
    private TextView weightValue;
    private ImageView fatFace;
    private ImageView fatArrow;
    private TextView fatChange;
    private TextView fatValue;
    private ImageView muscleFace;
    private ImageView muscleArrow;
    private TextView muscleChange;
    private TextView muscleValue;
    private ListView sportDetailList;

    // Current week and previous week timestamps.
    private long weekStart;
    /**
     * weekEnd is always weekStart plus 604800000 ms (seven days), and the previous week is the
     * same span moved back seven days, so previousWeekEnd equals weekStart; every place that
     * changes weekStart recomputes the other three this way.
     */
    private long weekEnd;
    private long previousWeekStart;
    private long previousWeekEnd;

    // Loading views.
    private ImageView defaultListImage;
    private ImageView loadingImage;
    /**
     * Taken from loadingImage's drawable in initLoadingViews, then started and stopped by
     * showLoading and hideLoading.
     */
    private AnimationDrawable loadingAnimation;

    // Current user and his health records.
    private User student;
    private int gymId;
    private int studentId;
    /**
     * updateBodyValues reads only the last element of each list as that week's reading.
     */
    private ArrayList<HealthRecord> currentWeekRecords;
    private ArrayList<HealthRecord> previousWeekRecords;

    // Current user's workout records and step segments.
    private ArrayList<WorkoutRecord> workoutRecords;
    /**
     * workoutRecords is rebuilt by loadWorkoutRecords and read by the adapter and
     * updateEmptyState; stepRecords is whatever StepModule.getSegments returned for the current
     * bounds.
     */
    private ArrayList<StepSegment> stepRecords;

    /**
     * Created lazily by updateWorkoutList and cleared in onPause, so the first update after a
     * pause makes a new adapter and attaches it again.
     */
    private WorkoutRecordAdapter adapter;

    /**
     * Loading views
     */
    private void initLoadingViews() {
        defaultListImage = (ImageView) rootView.findViewById(R.id.iv_default_lv);
        loadingImage = (ImageView) rootView.findViewById(R.id.iv_animation_loading);
        // The cast requires the layout to give this image an AnimationDrawable; any other drawable
        // throws ClassCastException here.
        loadingAnimation = (AnimationDrawable) loadingImage.getDrawable();
    }


    /**
     * Rebuilds the step area from scratch: clearing first keeps rows from another week from piling
     * up when the arrows redraw it. Each segment becomes one inflated row whose text is its minute
     * count, turned into a string and put into the text_minute pattern.
     */
    private void showSteps(ArrayList<StepSegment> stepRecords) {
        stepArea.removeAllViews();
        for (int i = 0; i < stepRecords.size(); i++) {
            RelativeLayout aStep = (RelativeLayout) View.inflate(getContext(), R.layout.item_step_lv, null);
            TextView stepDetail = (TextView) aStep.findViewById(R.id.tv_step_detail);
            String outFormat = getResources().getString(R.string.text_minute);
            String result = String.format(outFormat, Integer.toString(stepRecords.get(i).getMinutes()));
            stepDetail.setText(result);
            stepArea.addView(aStep);
        }
    }

    /**
     * initDates sets studentId and the week bounds that every load uses, loadWeekData fills the
     * lists, and only then does refreshWorkouts start the fetch, which needs the loading views
     * already found.
     */
    private void initData() {
        initDates();
        loadWeekData();
        refreshWorkouts();

    }

    /**
     * @param visibility ImageView的显示状态
     */
    private void setDefaultVisibility(int visibility) {
        defaultListImage.setVisibility(visibility);
    }

    /**
     * Each bind step finds its views and draws them from fields loaded by initData, so this must
     * run after initData; updateEmptyState comes last because it reads both the step and workout
     * lists.
     */
    private void bindViews() {
        scrollToTop();

        bindDateViews();

        bindStepViews();

        bindWeightViews();

        updateEmptyState();
    }

    private void setListeners() {
        leftArrowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going back is allowed while weekStart is later than ten weeks (6048000000 ms)
                // before the current week start. With k weeks back the check is k < 10, so the
                // tenth click moves from nine to ten weeks back and the strict comparison then
                // blocks further clicks: ten earlier weeks are reachable.
                if (weekStart > CommonUtils.getWeekStart() - 6048000000L) {
                    weekStart -= 604800000L;
                    weekEnd = weekStart + 604800000L;
                    previousWeekStart = weekStart - 604800000L;
                    previousWeekEnd = weekEnd - 604800000L;
                    // Steps are reloaded and redrawn, the fetch starts, body and workout data are
                    // reloaded and redrawn, and updateEmptyState runs last so it sees the new step
                    // and workout lists.
                    updateDateText();
                    loadStepRecords();
                    updateStepArea();
                    refreshWorkouts();
                    refreshAll();
                    updateEmptyState();
                }
            }
        });

        rightArrowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forward moves stop at the current week: once weekStart equals
                // CommonUtils.getWeekStart() the strict check fails, so no later week can be
                // shown.
                if (weekStart < CommonUtils.getWeekStart()) {
                    weekStart += 604800000L;
                    weekEnd = weekStart + 604800000L;
                    previousWeekStart = weekStart - 604800000L;
                    previousWeekEnd = weekEnd - 604800000L;
                    updateDateText();
                    loadStepRecords();
                    updateStepArea();
                    refreshWorkouts();
                    refreshAll();
                    updateEmptyState();
                }

            }
        });
    }

    /**
     * Initialize and load week range data.
     */
    private void initDates() {
        // The student's id taken here is the key for every step, body and workout query below.
        student = ((StudentsActivity) getActivity()).getStudent();
        this.studentId = student.getUserId();
        this.gymId = GymManager.getInstance().getCurrentGymId(getContext());
        // Starts at the week CommonUtils.getWeekStart() returns; the other three bounds follow the
        // seven-day rule.
        weekStart = CommonUtils.getWeekStart();
        weekEnd = weekStart + 604800000L;
        previousWeekStart = weekStart - 604800000L;
        previousWeekEnd = weekEnd - 604800000L;
    }

    /**
     * 上课时间(上课动作、时长)、步数及身体数据
     */
    private void loadWeekData() {
        // Fills stepRecords, both body record lists and workoutRecords for the current bounds;
        // bindViews draws from these.
        loadStepRecords();
        loadBodyRecords();
        loadWorkoutRecords();
    }

    private void refreshWorkouts() {
        // Starts the network fetch for the current weekStart; the list is redrawn when it answers.
        fetchWorkoutRecords();
    }

    /**
     * 滑动到页面的顶端
     */
    private void scrollToTop() {
        ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.sv_student_achievement_content);
        // Called by bindViews and again after every workout list redraw, since resizing the list
        // can shift the scroll position.
        scrollView.smoothScrollTo(0, 0);
    }

    /**
     * 日期分割线
     */
    private void bindDateViews() {
        leftArrowLayout = (RelativeLayout) rootView.findViewById(R.id.rl_left_achievement);
        dateText = (TextView) rootView.findViewById(R.id.tv_achievement_date);
        rightArrowLayout = (RelativeLayout) rootView.findViewById(R.id.rl_right_achievement);

        // dateText must be found before updateDateText writes into it.
        updateDateText();
    }

    private void bindStepViews() {
        stepArea = (LinearLayout) rootView.findViewById(R.id.ll_achievement_step_area);
        // stepArea must be found before updateStepArea fills or hides it.
        updateStepArea();
    }

    private void bindWeightViews() {
        weightFace = (ImageView) rootView.findViewById(R.id.iv_face_weight);
        weightArrow = (ImageView) rootView.findViewById(R.id.iv_arrow_weight);
        weightChange = (TextView) rootView.findViewById(R.id.tv_weight_change);
        weightValue = (TextView) rootView.findViewById(R.id.tv_weight);
        fatFace = (ImageView) rootView.findViewById(R.id.iv_face_fat);
        fatArrow = (ImageView) rootView.findViewById(R.id.iv_arrow_fat);
        fatChange = (TextView) rootView.findViewById(R.id.tv_fat_change);
        fatValue = (TextView) rootView.findViewById(R.id.tv_fat);
        muscleFace = (ImageView) rootView.findViewById(R.id.iv_face_muscle);
        muscleArrow = (ImageView) rootView.findViewById(R.id.iv_arrow_muscle);
        muscleChange = (TextView) rootView.findViewById(R.id.tv_muscle_change);
        muscleValue = (TextView) rootView.findViewById(R.id.tv_muscle);
        sportDetailList = (ListView) rootView.findViewById(R.id.lv_this_week_sport_detail);

        // Draws body values and the workout list from the loaded fields once every view they touch
        // has been found.
        updateBodyData();
    }

    /**
     * 读取步数记录
     */
    private void loadStepRecords() {
        stepRecords = new ArrayList<>();
        // The list from getSegments replaces the empty one just made, so whatever StepModule
        // returns is used directly by updateStepArea and updateEmptyState, which both call size()
        // on it.
        stepRecords = StepModule.getInstance().getSegments(weekStart, weekEnd, studentId, getContext());
    }

    /**
     * Read body records of the current and the previous week.
     */
    private void loadBodyRecords() {
        currentWeekRecords = new ArrayList<>();
        previousWeekRecords = new ArrayList<>();
        currentWeekRecords = HealthRecordManager.getInstance().getRecords(studentId, weekStart, weekEnd, getContext());
        // Same student, two adjacent seven-day spans; the previous span ends where the current one
        // begins.
        previousWeekRecords = HealthRecordManager.getInstance().getRecords(studentId, previousWeekStart, previousWeekEnd, getContext());
    }

    /**
     * Read workout records of the current week.
     */
    private void loadWorkoutRecords() {
        Activity activity = getActivity();
        // When the fragment is detached or its activity is closing, return without touching
        // workoutRecords, so the list from the last successful load stays in place.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // A new list on each load, so items never carry over from another week.
        workoutRecords = new ArrayList<>();

        // Each WorkoutLength in the span is expanded by parseItems and the results are appended
        // into one flat list, which is what the adapter shows row by row.
        ArrayList<WorkoutLength> workouts = WorkoutManager.getInstance().getWorkouts(studentId, weekStart, weekEnd, activity);
        for (int i = 0; i < workouts.size(); i++) {
            WorkoutLength workout = workouts.get(i);
            workoutRecords.addAll(workout.parseItems());
        }
    }

    private void fetchWorkoutRecords() {
        showLoading();
        // Asks for workouts starting at weekStart with 30 as the second range argument; the
        // spinner shows until either callback runs.
        WorkoutManager.getInstance().fetchWorkouts(studentId, weekStart, 30, getContext(), new WorkoutCallback() {
            @Override
            public void onError(ApiResult result) {
                // The spinner stops before the error is shown, so a failed fetch does not leave it
                // running.
                hideLoading();
                CommonUtils.showError(getActivity(), result);
            }

            @Override
            public void onSuccess(ArrayList<WorkoutLength> records) {
                // hideLoading runs before the isAdded check, so the spinner stops even when the
                // page has been left.
                hideLoading();
                // A page left before the reply has no context to draw the rows with.
                if (!isAdded()) {
                    return;
                }
                // The records argument is not used: reloadWorkoutData reads the week's workouts
                // again through loadWorkoutRecords and redraws the list, then the empty-state
                // image is refreshed.
                reloadWorkoutData();
                updateEmptyState();
            }
        });
    }

    private void showLoading() {
        // Start the animation before showing the image so it is already running when it appears.
        loadingAnimation.start();
        loadingImage.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        // Hide first, then stop, the reverse of showLoading.
        loadingImage.setVisibility(View.GONE);
        loadingAnimation.stop();
    }

    /**
     * 设置日期（显示的是哪一个范围）
     */
    private void updateDateText() {
        // weekEnd is the moment one week after weekStart, so one day (86400000 ms) is taken off
        // for the label: a week starting on day D reads D to D+6.
        String pattern = getResources().getString(R.string.textView_achievement_date);
        dateText.setText(String.format(
            pattern,
            CommonUtils.formatMonthDay(weekStart),
            CommonUtils.formatMonthDay(weekEnd - 86400000L)
        ));
    }

    private void updateStepArea() {
        // An empty week hides the whole area; the old rows stay inside it but out of sight until
        // showSteps clears them on the next non-empty week.
        if (stepRecords.size() > 0) {
            showSteps(stepRecords);
            stepArea.setVisibility(View.VISIBLE);
        } else {
            stepArea.setVisibility(View.GONE);
        }
    }

    /**
     * 这周的上课时间（上课动作、时长）、步数均为空则显示默认图形
     */
    private void updateEmptyState() {
        // The default image stays visible only when the week has neither step segments nor workout
        // items; body records play no part.
        int emptyState = View.VISIBLE;

        if (stepRecords.size() > 0 || workoutRecords.size() > 0) {
            emptyState = View.GONE;
        }

        setDefaultVisibility(emptyState);
    }

    private void updateBodyData() {
        updateBodyValues();
        updateWorkoutList();
    }

    private void updateBodyValues() {
        // All three start as "--"; frontDay and nowDay are never reassigned, so they only supply
        // the dash shown as the change when there is nothing to compare.
        String result = "--";
        String frontDay = "--";
        String nowDay = "--";

        // A comparison needs at least one record in each week; the last element of each list
        // serves as that week's reading.
        if (currentWeekRecords.size() > 0 && previousWeekRecords.size() > 0) {
            int index = currentWeekRecords.size() - 1;
            HealthRecord currentData = currentWeekRecords.get(index);
            HealthRecord previousData = previousWeekRecords.get(previousWeekRecords.size() - 1);
            // Stored values are integers in thousandths: a weight of 70500 becomes 70.5, and a fat
            // value of 250 becomes 0.25, a fraction of body weight that is multiplied by weight
            // below.
            double nowWeight = currentData.getItemIntValue("weight") / 1000.0;
            double nowFat = currentData.getItemIntValue("fat") / 1000.0;
            double nowMuscle = currentData.getItemIntValue("muscle") / 1000.0;
            double frontWeight = previousData.getItemIntValue("weight") / 1000.0;
            double frontFat = previousData.getItemIntValue("fat") / 1000.0;
            double frontMuscle = previousData.getItemIntValue("muscle") / 1000.0;

            // A zero in either week counts as no reading, so no change is computed for weight.
            if (nowWeight != 0 && frontWeight != 0) {
                double weightDiff = nowWeight - frontWeight;
                // A gain gets the unhappy face and a red up arrow, a loss the happy face and a
                // green down arrow; the change is printed as a positive amount in both cases, with
                // the current weight beside it.
                if (weightDiff > 0) {
                    weightFace.setImageResource(R.mipmap.unhappy_face);
                    weightArrow.setImageResource(R.mipmap.indicator_red_up);
                    weightArrow.setVisibility(View.VISIBLE);
                    String outputFormat1 = getResources().getString(R.string.empty_kg);
                    result = String.format(outputFormat1, weightDiff);
                    weightChange.setText(result);
                    String outFromat2 = getResources().getString(R.string.empty_kg);
                    result = String.format(outFromat2, nowWeight);
                    weightValue.setText(result);

                } else if (weightDiff < 0) {
                    weightFace.setImageResource(R.mipmap.happy_face);
                    weightArrow.setImageResource(R.mipmap.indicator_green_down);
                    weightArrow.setVisibility(View.VISIBLE);
                    String outputFormat1 = getResources().getString(R.string.empty_kg);
                    result = String.format(outputFormat1, -weightDiff);
                    weightChange.setText(result);
                    String outFormat2 = getResources().getString(R.string.empty_kg);
                    result = String.format(outFormat2, nowWeight);
                    weightValue.setText(result);

                } else if (weightDiff == 0) {
                    weightFace.setImageResource(R.mipmap.happy_face);
                    weightArrow.setVisibility(View.GONE);
                    weightChange.setText(R.string.achievement_empty);
                    String outputFormat = getResources().getString(R.string.empty_kg);
                    result = String.format(outputFormat, nowWeight);
                    weightValue.setText(result);
                }
            } else {
                // Without a comparison the change shows the empty text, but the current weight is
                // still printed when it is nonzero, so a missing previous reading alone does not
                // blank the value.
                weightFace.setImageResource(R.mipmap.happy_face);
                weightArrow.setVisibility(View.GONE);
                weightChange.setText(R.string.achievement_empty);
                int weight = currentData.getItemIntValue("weight");
                if (weight == 0) {
                    weightValue.setText(R.string.achievement_empty);
                } else {
                    String outputFormat = getResources().getString(R.string.empty_kg);
                    result = String.format(outputFormat, nowWeight);
                    weightValue.setText(result);
                }
            }

            // Fat mass is weight times fraction: 72.0 at 0.25 gives 18.0 last week, 70.0 at 0.25
            // gives 17.5 now, so the change is -0.5, which takes the green down branch and prints
            // 0.5.
            if (nowFat != 0 && frontFat != 0) {
                double nowFatKg = nowWeight * nowFat;
                double frontFatKg = frontWeight * frontFat;
                double fatChange = nowFatKg - frontFatKg;

                if (fatChange > 0) {
                    fatFace.setImageResource(R.mipmap.unhappy_face);
                    fatArrow.setImageResource(R.mipmap.indicator_red_up);
                    fatArrow.setVisibility(View.VISIBLE);
                    String outputFormat1 = getResources().getString(R.string.empty_kg);
                    result = String.format(outputFormat1, fatChange);
                    // this.fatChange is the TextView field; the bare fatChange in this block is
                    // the local double, which shadows it.
                    this.fatChange.setText(result);
                    String outputFormat2 = getResources().getString(R.string.empty_kg);
                    result = String.format(outputFormat2, nowFatKg);
                    fatValue.setText(result);

                } else if (fatChange < 0) {
                    fatFace.setImageResource(R.mipmap.happy_face);
                    fatArrow.setImageResource(R.mipmap.indicator_green_down);
                    fatArrow.setVisibility(View.VISIBLE);
                    String outputFormat1 = getResources().getString(R.string.empty_kg);
                    result = String.format(outputFormat1, -fatChange);
                    this.fatChange.setText(result);
                    String outputFormat2 = getResources().getString(R.string.empty_kg);
                    result = String.format(outputFormat2, nowFatKg);
                    fatValue.setText(result);

                } else if (fatChange == 0) {
                    fatFace.setImageResource(R.mipmap.happy_face);
                    fatArrow.setVisibility(View.GONE);
                    this.fatChange.setText(R.string.achievement_empty);
                    String outputFormat = getResources().getString(R.string.empty_kg);
                    result = String.format(outputFormat, nowFatKg);
                    fatValue.setText(result);
                }
            } else {
                fatFace.setImageResource(R.mipmap.happy_face);
                fatArrow.setVisibility(View.GONE);
                // No local shadows the field in this branch, so fatChange here is the TextView.
                fatChange.setText(R.string.achievement_empty);
                int fat = currentData.getItemIntValue("fat");
                int weight = currentData.getItemIntValue("weight");
                // Both the fraction and the weight must be nonzero, since the shown mass is their
                // product.
                if (fat == 0 || weight == 0) {
                    fatValue.setText(R.string.achievement_empty);
                } else {
                    String outputFormat = getResources().getString(R.string.empty_kg);
                    result = String.format(outputFormat, nowWeight * nowFat);
                    fatValue.setText(result);
                }
            }

            // Muscle uses the opposite colours to weight and fat: a gain is happy with a green up
            // arrow, a loss unhappy with a red down arrow.
            if (nowMuscle != 0 && frontMuscle != 0) {
                double nowMuscleKg = nowMuscle * nowWeight;
                double frontMuscleKg = frontMuscle * frontWeight;
                double valueChange = nowMuscleKg - frontMuscleKg;
                if (valueChange > 0) {
                    muscleFace.setImageResource(R.mipmap.happy_face);
                    muscleArrow.setImageResource(R.mipmap.indicator_green_up);
                    muscleArrow.setVisibility(View.VISIBLE);
                    String outputFormat1 = getResources().getString(R.string.empty_kg);
                    result = String.format(outputFormat1, valueChange);
                    muscleChange.setText(result);
                    String outputFormat2 = getResources().getString(R.string.empty_kg);
                    result = String.format(outputFormat2, nowMuscleKg);
                    muscleValue.setText(result);
                } else if (valueChange < 0) {
                    muscleFace.setImageResource(R.mipmap.unhappy_face);
                    muscleArrow.setImageResource(R.mipmap.indicator_red_down);
                    muscleArrow.setVisibility(View.VISIBLE);
                    String outputFormat1 = getResources().getString(R.string.empty_kg);
                    result = String.format(outputFormat1, -valueChange);
                    muscleChange.setText(result);
                    String outputFormat2 = getResources().getString(R.string.empty_kg);
                    result = String.format(outputFormat2, nowMuscleKg);
                    muscleValue.setText(result);
                } else if (valueChange == 0) {
                    muscleFace.setImageResource(R.mipmap.happy_face);
                    muscleArrow.setVisibility(View.GONE);
                    muscleChange.setText(R.string.achievement_empty);
                    String outputFormat = getResources().getString(R.string.empty_kg);
                    result = String.format(outputFormat, nowMuscleKg);
                    muscleValue.setText(result);
                }
            } else {
                muscleFace.setImageResource(R.mipmap.happy_face);
                muscleArrow.setVisibility(View.GONE);
                muscleChange.setText(R.string.achievement_empty);
                int muscle = currentData.getItemIntValue("muscle");
                int weight = currentData.getItemIntValue("weight");
                // As with fat, the mass is only shown when both the muscle fraction and the weight
                // are present.
                if (muscle == 0 || weight == 0) {
                    muscleValue.setText(R.string.achievement_empty);
                } else {
                    String outputFormat = getResources().getString(R.string.empty_kg);
                    result = String.format(outputFormat, nowWeight * nowMuscle);
                    muscleValue.setText(result);
                }
            }
        } else {
            // No current-week record: all three rows show dashes with no arrow, whether or not the
            // previous week has data.
            if (currentWeekRecords.size() <= 0) {
                weightFace.setImageResource(R.mipmap.happy_face);
                weightArrow.setVisibility(View.GONE);
                weightChange.setText(frontDay);
                weightValue.setText(result);
                muscleFace.setImageResource(R.mipmap.happy_face);
                muscleArrow.setVisibility(View.GONE);
                muscleChange.setText(frontDay);
                muscleValue.setText(result);
                fatFace.setImageResource(R.mipmap.happy_face);
                fatArrow.setVisibility(View.GONE);
                fatChange.setText(frontDay);
                fatValue.setText(result);
            } else {
                // Only the current week has data: its last record is shown with a dash as the
                // change and no arrow, and fat and muscle masses use the same
                // weight-times-fraction product as above.
                HealthRecord nowData = currentWeekRecords.get(currentWeekRecords.size() - 1);
                double nowWeight = nowData.getItemIntValue("weight") / 1000.0;
                double nowFat = nowData.getItemIntValue("fat") / 1000.0;
                double nowMuscle = nowData.getItemIntValue("muscle") / 1000.0;

                weightFace.setImageResource(R.mipmap.happy_face);
                weightArrow.setVisibility(View.GONE);
                weightChange.setText(nowDay);
                String outputFormatWeight = getResources().getString(R.string.empty_kg);
                result = String.format(outputFormatWeight, nowWeight);
                weightValue.setText(result);
                muscleFace.setImageResource(R.mipmap.happy_face);
                muscleArrow.setVisibility(View.GONE);
                muscleChange.setText(nowDay);
                String outputFormatMuscle = getResources().getString(R.string.empty_kg);
                result = String.format(outputFormatMuscle, nowMuscle * nowWeight);
                muscleValue.setText(result);
                fatFace.setImageResource(R.mipmap.happy_face);
                fatArrow.setVisibility(View.GONE);
                fatChange.setText(nowDay);
                String outputFormatFat = getResources().getString(R.string.empty_kg);
                result = String.format(outputFormatFat, nowFat * nowWeight);
                fatValue.setText(result);
            }
        }
    }

    private void updateWorkoutList() {
        // A null adapter means first draw or a pause since the last one, so a new adapter is set;
        // otherwise the existing one is told its lists changed.
        if (adapter == null) {
            adapter = new WorkoutRecordAdapter();
            sportDetailList.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }

        /**
         * 在一个ScrollView中包含一个ListView时，这个ListView的滑动会出现问题。
         * 对其高度进行计算，使其高度包含每个item的高度，而后再嵌入ScrollView中则会消除这个冲突。
         */
        // 计算高度，待所有的item都加载完成
        CommonUtils.setListViewHeightByChildren(sportDetailList);

        // 使scrollview定位到顶部
        scrollToTop();
    }

    /**
     * 重新加载并显示身体数据和上课记录
     */
    private void refreshAll() {
        // Body data first, then workouts; both reload from the bounds the arrow handler just set.
        reloadBodyData();
        reloadWorkoutData();
    }

    private void reloadBodyData() {
        // Load data.
        loadBodyRecords();

        // Bind data.
        updateBodyValues();
    }

    private void reloadWorkoutData() {
        // Load data.
        loadWorkoutRecords();

        // Bind data.
        updateWorkoutList();
    }

    /**
     * ListView的Adapter
     */
    private class WorkoutRecordAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // The result always equals workoutRecords.size(): when the workout list is empty both
            // branches give 0.
            if (workoutRecords.size() > 0 || stepRecords.size() > 0) {
                return workoutRecords.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is not reused. The sport's name
            // and detail come from DietRepository by sport id, and the detail text is
            // ScheduleSpec.format() built from the current time, the sport detail, the record
            // count and 0.
            WorkoutRecord record = workoutRecords.get(position);
            View thisWeekSport = View.inflate(getContext(), R.layout.item_lesson_lv, null);

            TextView sportName = (TextView) thisWeekSport.findViewById(R.id.tv_achievement_workout_record_name);
            TextView sportDetail = (TextView) thisWeekSport.findViewById(R.id.tv_achievement_workout_record_detail);

            SportItem sportItem = DietRepository.getInstance().loadSport(record.getSportId(), getContext());
            ScheduleSpec schedule = new ScheduleSpec(
                CommonUtils.currentTimeMillis(),
                sportItem.getDetail(),
                record.getCount(),
                0
            );
            sportName.setText(sportItem.getName());
            sportDetail.setText(schedule.format());

            return thisWeekSport;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView must be set before the init and bind steps, since all of them find their views
        // through it.
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_student_achievement, container, false);

        initLoadingViews();

        initData();

        bindViews();

        setListeners();

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dropping the adapter makes the next updateWorkoutList create and attach a new one
        // instead of only notifying the old one.
        adapter = null;
    }
}
