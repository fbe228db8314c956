/*
 * Shows one student's workouts for a chosen day inside a seven-day calendar strip, along with the
 * step minutes for that day. State lives in shared fields: weekStart and weekEnd bound the shown
 * week, selectedDay and selectedDate mark the chosen day, and records and stepData hold what the
 * adapters draw. Tapping a day rereads stored step and workout data for that date; paging to
 * another week also fetches that week's workouts through WorkoutManager. Step data comes from
 * StepModule, records from WorkoutManager, and each record's name and detail from DietRepository.
 */
package com.taltalia.coach;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltalia.coach.components.ScheduleSpec;
import com.taltalia.coach.util.CommonUtils;
import com.taltalia.data.ApiResult;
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

public class StudentWorkoutRecordFragment extends BaseFragment {

    // 加载动画
    private ImageView defaultListView;
    private ImageView loadingView;
    private AnimationDrawable loadingAnimation;

    private ArrayList<WorkoutRecord> records;
    private CalendarAdapter calendarAdapter;
    private User student;
    private RelativeLayout prevWeekButton;
    private TextView dateRangeText;
    private RelativeLayout nextWeekButton;
    private GridView calendarGrid;
    private RelativeLayout stepLayout;
    private TextView stepText;
    private ListView recordList;
    /**
     * Index, from 0 to 6, of the chosen day within the shown week. The click handlers set
     * selectedDate to weekStart plus that many 86400000 ms days.
     */
    private int selectedDay;
    private WorkoutRecordAdapter recordAdapter;
    private long selectedDate;
    private long weekEnd;
    private long weekStart;
    private long nowMillis;
    private StepSegment stepData;
    private int studentUid;

    private void bindLoadingViews() {
        defaultListView = (ImageView) rootView.findViewById(R.id.iv_default_lv);
        loadingView = (ImageView) rootView.findViewById(R.id.iv_animation_loading);
        loadingAnimation = (AnimationDrawable) loadingView.getDrawable();
    }

    private void initData() {
        initDates();
        loadStep();
        loadRecords();
    }

    private void setDefaultVisible(int visible) {
        defaultListView.setVisibility(visible);
    }

    private void bindViews() {
        bindCalendar();
        bindStep();
        bindRecordList();
    }

    private void bindClickListeners() {
        prevWeekButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going back is allowed while weekStart is later than ten weeks (6048000000 ms)
                // before the current week's start, so the earliest reachable week starts exactly
                // ten weeks back. The previous week opens on its last day, index 6.
                if (weekStart > CommonUtils.getWeekStart() - 6048000000L) {
                    // 604800000 ms is seven days of 86400000 ms, so both bounds move by one whole
                    // week.
                    weekStart -= 604800000;
                    weekEnd -= 604800000;
                    selectedDay = 6;
                    selectedDate = weekStart + selectedDay * 86400000L;
                    dateRangeText.setText(CommonUtils.formatYearMonth(weekStart));
                    calendarAdapter.notifyDataSetChanged();
                    loadStep();
                    updateStepView();
                    // reloadRecords first shows the records already held for the new day.
                    // loadRecords then empties the list, fetches the week, and rereads the day on
                    // success.
                    reloadRecords();
                    loadRecords();
                }
            }
        });
        nextWeekButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going forward is allowed only while the shown week ended by the current week's
                // start, so paging stops at the current week. The next week opens on its first
                // day, index 0.
                if (weekEnd <= CommonUtils.getWeekStart()) {
                    weekStart += 604800000;
                    weekEnd += 604800000;
                    selectedDay = 0;
                    selectedDate = weekStart + selectedDay * 86400000L;
                    dateRangeText.setText(CommonUtils.formatYearMonth(weekStart));
                    calendarAdapter.notifyDataSetChanged();
                    loadStep();
                    updateStepView();
                    reloadRecords();
                    loadRecords();
                }
            }
        });
    }

    /**
     * If today starts two days after weekStart, selectedDay is (2 × 86400000) / 86400000 = 2, and
     * the third calendar cell is drawn as selected.
     */
    private void initDates() {
        student = ((StudentsActivity) getActivity()).getStudent();
        studentUid = student.getUserId();
        selectedDate = CommonUtils.getTodayStart();
        nowMillis = CommonUtils.getTodayStart();
        weekStart = CommonUtils.getWeekStart();
        weekEnd = weekStart + 604800000L;
        selectedDay = (int)((nowMillis - weekStart) / 86400000L);
    }

    /**
     * A null segment means no step data. updateStepView then hides the step row, and
     * WorkoutRecordAdapter counts only records.
     */
    private void loadStep() {
        stepData = StepModule.getInstance().getSegment(selectedDate, studentUid, getContext());
    }

    /**
     * Starts from an empty list, which the adapter is told of, so it can count while the fetch
     * runs. On success, records for selectedDate are reread from WorkoutManager.
     */
    private void loadRecords() {
        showLoading();
        records = new ArrayList<>();
        if (recordAdapter != null) {
            recordAdapter.notifyDataSetChanged();
        }
        // The fetch is keyed by weekStart, not selectedDate, and the returned lengths are not
        // used. reloadRecords afterwards rereads the chosen day from WorkoutManager.
        WorkoutManager.getInstance().fetchWorkouts(student.getUserId(), weekStart, 30, getContext(), new WorkoutCallback() {
            @Override
            public void onSuccess(ArrayList<WorkoutLength> workoutLengths) {
                hideLoading();
                reloadRecords();
            }

            @Override
            public void onError(ApiResult error) {
                hideLoading();
                CommonUtils.showError(getActivity(), error);
            }
        });
    }

    private void bindCalendar() {
        prevWeekButton = (RelativeLayout) rootView.findViewById(R.id.rl_left_student_record_date);
        dateRangeText = (TextView) rootView.findViewById(R.id.tv_student_record_dates);
        nextWeekButton = (RelativeLayout) rootView.findViewById(R.id.rl_right_student_record_date);
        calendarGrid = (GridView) rootView.findViewById(R.id.gv_student_record_calendar);
        setupCalendar();
    }

    private void bindStep() {
        stepLayout = (RelativeLayout) rootView.findViewById(R.id.rl_student_record_step);
        stepText = (TextView) rootView.findViewById(R.id.tv_student_record_step);
        updateStepView();
    }

    private void bindRecordList() {
        recordList = (ListView) rootView.findViewById(R.id.lv_student_record_detail);
        updateRecordList();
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

    // 显示日历
    private void setupCalendar() {
        dateRangeText.setText(CommonUtils.formatYearMonth(weekStart));
        calendarAdapter = new CalendarAdapter();
        calendarGrid.setAdapter(calendarAdapter);
    }

    // 更新步行视图
    private void updateStepView() {
        if (stepData != null) {
            stepLayout.setVisibility(View.VISIBLE);
            setDefaultVisible(View.GONE);
            stepText.setText(String.format(getResources().getString(R.string.text_minute), Integer.toString(stepData.getMinutes())));
        } else {
            stepLayout.setVisibility(View.GONE);
            setDefaultVisible(View.VISIBLE);
        }
    }

    // 刷新锻炼列表
    private void updateRecordList() {
        if (recordAdapter == null) {
            recordAdapter = new WorkoutRecordAdapter();
            recordList.setAdapter(recordAdapter);
        } else {
            recordAdapter.notifyDataSetChanged();
        }
        // The list height is reset from its rows after every change, including changes that come
        // through reloadRecords.
        CommonUtils.setListViewHeightByChildren(recordList);
    }

    /**
     * Does nothing when the activity is gone or finishing, so a fetch callback that arrives late
     * leaves the views alone. Otherwise the records for selectedDate replace the list.
     */
    private void reloadRecords() {
        FragmentActivity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        records = WorkoutManager.getInstance().getWorkouts(student.getUserId(), selectedDate, activity);
        updateRecordList();
    }

    // 返回Fragment
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_student_workout_record, container, false);
        // The loading views are bound first because loadRecords in initData starts the animation.
        // initData also fills stepData and creates records, which bindStep and the record adapter
        // read.
        bindLoadingViews();
        initData();
        bindViews();
        bindClickListeners();
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the adapter makes the next updateRecordList attach a new one. loadRecords skips
        // its notify while no adapter exists.
        recordAdapter = null;
    }

    // 控制视图的变化
    private class CalendarAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return (int)((weekEnd - weekStart) / 86400000);
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            View dateView = View.inflate(getContext(), R.layout.item_student_caldenar_date_gv, null);
            ImageView circleView = (ImageView) dateView.findViewById(R.id.iv_student_record_circle);
            TextView dateTextView = (TextView) dateView.findViewById(R.id.tv_student_record_date);
            dateTextView.setText(CommonUtils.formatDay(weekStart + position * 86400000L));
            if (position == selectedDay) {
                circleView.setImageResource(R.drawable.free_try_button_background_selector);
                dateTextView.setTextColor(CommonUtils.getColor(com.luck.picture.lib.R.color.white, getContext()));
            }
            dateView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Picking a day rereads the stored step and workout data for that date without
                    // a network fetch.
                    selectedDay = position;
                    selectedDate = weekStart + position * 86400000L;
                    calendarAdapter.notifyDataSetChanged();
                    loadStep();
                    updateStepView();
                    reloadRecords();
                }
            });
            return dateView;
        }
    }

    // 锻炼记录ListView适配器
    private class WorkoutRecordAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            if (records.size() > 0 || stepData != null) {
                setDefaultVisible(View.GONE);
                return records.size();
            }
            setDefaultVisible(View.VISIBLE);
            return 0;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (records.size() > 0) {
                WorkoutRecord record = records.get(i);
                // The sport item is looked up by the record's sport id on every bind.
                SportItem sportItem = DietRepository.getInstance().loadSport(record.getSportId(), getContext());
                // The detail line is formatted by a ScheduleSpec built from weekStart, the sport's
                // detail and the record's count.
                ScheduleSpec spec = new ScheduleSpec(
                        weekStart, sportItem.getDetail(), record.getCount(), 0);
                WorkoutRecordViewHolder holder;
                if (view == null) {
                    holder = new WorkoutRecordViewHolder();
                    view = View.inflate(getContext(), R.layout.item_student_workout_record_lv,
                            null);
                    holder.nameView = (TextView) view.findViewById(R.id.tv_student_workout_record_name);
                    holder.detailView = (TextView) view.findViewById(R.id.tv_student_workout_record_detail);
                    view.setTag(holder);
                } else {
                    holder = (WorkoutRecordViewHolder) view.getTag();
                }
                holder.nameView.setText(sportItem.getName());
                holder.detailView.setText(spec.format());
            }
            return view;
        }
    }

    // ListView项视图Holder
    private class WorkoutRecordViewHolder {
        TextView nameView;
        TextView detailView;
    }
}
