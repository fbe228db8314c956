/*
 * Shows one student's lesson history at the coach's selected gym: a summary of remaining lessons
 * and money above a list of lessons, newest first. onCreateView only reads the student and gym and
 * binds views, so the summary starts hidden. onResume first draws whatever LessonManager already
 * holds through refresh, then asks LessonManager to refresh from the server and redraws on
 * success. loadLessons replaces the shared lessons list that LessonAdapter reads by index, and
 * onPause drops the adapter so the next update attaches a fresh one. Tapping a row opens
 * LessonDetailActivity with that lesson.
 */
package com.taltalia.coach;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taltalia.coach.util.CommonUtils;
import com.taltalia.data.ApiResult;
import com.taltalia.data.CoachManager;
import com.taltalia.data.CoachGym;
import com.taltalia.data.Lesson;
import com.taltalia.data.LessonListCallback2;
import com.taltalia.data.LessonManager;
import com.taltalia.data.LessonSummary;
import com.taltalia.data.User;
import com.taltalia.everyday.coach.jiaheng.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class StudentLessonFragment extends BaseFragment {

    private ImageView loadingView;
    private AnimationDrawable loadingAnimation;

    private User student;
    private TextView countRemainView;
    private TextView moneyRemainView;
    private TextView gymNameView;
    private LessonAdapter lessonAdapter;
    private ListView lessonListView;
    private int studentUid;
    private ArrayList<Lesson> lessons;
    private LessonSummary lessonSummary;
    private int gymId;
    private ImageView defaultBgView;

    private void bindImageViews() {
        defaultBgView = (ImageView) rootView.findViewById(R.id.iv_default_bg);
        loadingView = (ImageView) rootView.findViewById(R.id.iv_animation_loading);
        loadingAnimation = (AnimationDrawable) loadingView.getDrawable();
    }

    /**
     * Orders lessons newest first: compare returns l2's start time minus l1's, each divided by
     * 1000. For start times 2000 and 5000 the result is 5 - 2 = 3, so the later lesson goes first.
     * An empty list is left untouched.
     */
    private void sortLessons(ArrayList<Lesson> tempLessons) {
        if (tempLessons.size() > 0) {
            Collections.sort(tempLessons, new Comparator<Lesson>() {

                @Override
                public int compare(Lesson l1, Lesson l2) {
                    return (int) ((l2.getStartTime() / 1000) - (l1.getStartTime() / 1000));
                }
                
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_student_lesson, container, false);
        bindImageViews();
        // initData runs before bindViews because the adapter created in bindListView reads
        // lessons, and initState is what creates that list.
        initData();
        bindViews();
        return rootView;
    }
    
    private void initData() {
        initState();
    }

    private void setDefaultBgVisible(int visibility) {
        defaultBgView.setVisibility(visibility);
    }

    private void bindViews() {
        bindSummaryViews();
        bindListView();
    }

    private void initState() {
        // Casts the host to StudentsActivity. The student uid and selected gym id read here are
        // used for every LessonManager call in this fragment.
        student = ((StudentsActivity) getActivity()).getStudent();

        studentUid = student.getUserId();
        CoachGym gym = CoachManager.getInstance().getSelectedGym(getContext());
        gymId = gym.getGymId();
        lessons = new ArrayList<>();
    }

    private void bindSummaryViews() {
        countRemainView = (TextView) rootView.findViewById(R.id.tv_count_remain);
        moneyRemainView = (TextView) rootView.findViewById(R.id.tv_money_remain);
        gymNameView = (TextView) rootView.findViewById(R.id.tv_gym_name);
        updateSummary();
    }
    
    private void bindListView() {
        lessonListView = (ListView) rootView.findViewById(R.id.lv_lesson_record);
        updateLessonList();
    }
    
    /**
     * Reads the lessons and summary that LessonManager holds for this student and gym, then sorts
     * them. It is skipped when the activity is gone or finishing, which leaves the previous list
     * and summary in place.
     */
    private void loadLessons() {
        FragmentActivity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        lessons.clear();
        lessons = LessonManager.getInstance().getLessons(studentUid, gymId, activity);
        lessonSummary = LessonManager.getInstance().getLessonSummary(studentUid, gymId, activity);
        sortLessons(lessons);
    }

    /**
     * Shows the loading animation while LessonManager refreshes from the server. On success the
     * response list is not used; refresh rereads the held data instead. On error the default
     * background appears only when no lessons are held.
     */
    private void requestLessons() {
        showLoading();
        LessonManager.getInstance().refreshLessons(gymId, studentUid, getContext(), new LessonListCallback2() {
            @Override
            public void onLessonsLoaded(ArrayList<Lesson> responseLessons) {
                hideLoading();
                refresh();
            }

            @Override
            public void onError(ApiResult error) {
                hideLoading();
                CommonUtils.showError(getActivity(), error);
                setDefaultBgVisible(lessons.size() > 0 ? View.GONE : View.VISIBLE);
            }
        });
    }

    private void showLoading() {
        loadingAnimation.start();
        loadingView.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        loadingView.setVisibility(View.GONE);
        loadingAnimation.stop();
    }

    private void updateSummary() {
        // lessonSummary stays null until the first refresh, so the call from bindSummaryViews
        // hides both summary lines.
        if (lessonSummary != null) {
            // getResources needs the fragment attached, so text is only set while isAdded is true.
            if (isAdded())  {
                int countRemain = lessonSummary.getRemain();
                int moneyRemain = lessonSummary.getRemainMoney();
                countRemainView.setVisibility(View.VISIBLE);
                countRemainView.setText(String.format(getResources().getString(R.string.text_count_remain), lessonSummary.getRemain()));
                // When money remains, the count line is hidden only if no lessons remain. When no
                // money remains, the count line stays visible even at zero.
                if (moneyRemain > 0) {
                    if (countRemain <= 0 ) {
                        countRemainView.setVisibility(View.GONE);
                    }
                    moneyRemainView.setVisibility(View.VISIBLE);
                    // Remaining money is divided by 100.0 before formatting, so 1250 is formatted
                    // as 12.5.
                    moneyRemainView.setText(String.format(getResources().getString(R.string.text_money_remain), lessonSummary.getRemainMoney() / 100.0));
                } else {
                    moneyRemainView.setVisibility(View.GONE);
                }
            }
        } else {
            countRemainView.setVisibility(View.GONE);
            moneyRemainView.setVisibility(View.GONE);
        }
        // The gym name is set on every call, whether or not a summary exists.
        CoachGym gym = CoachManager.getInstance().getSelectedGym(getContext());
        gymNameView.setText(gym.getDisplayName());
    }

    /**
     * The first call after creation or after onPause creates and attaches a new adapter. Later
     * calls only notify the existing adapter that lessons changed.
     */
    private void updateLessonList() {
        if (lessonAdapter == null) {
            lessonAdapter = new LessonAdapter();
            lessonListView.setAdapter(lessonAdapter);
        } else {
            lessonAdapter.notifyDataSetChanged();
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Clearing the adapter forces the next updateLessonList to attach a new one to the list.
        lessonAdapter = null;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Draws the held data at once, before the server refresh started next returns.
        refresh();
        requestLessons();
    }

    private void refresh() {
        loadLessons();
        updateSummary();
        updateLessonList();
    }

    /**
     * Reads the fragment's lessons field on every call, so replacing that list and notifying is
     * enough to redraw.
     */
    private class LessonAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            if (lessons.size() > 0) {
                return lessons.size();
            }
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
            if (lessons.size() > 0) {
                final Lesson lesson = lessons.get(i);
                LessonViewHolder holder;
                // Row views are recycled, with their child views cached in a LessonViewHolder
                // stored as the view's tag.
                if (view == null) {
                    view = View.inflate(getContext(), R.layout.item_lesson_record_lv, null);
                    holder = new LessonViewHolder();
                    holder.dateView = (TextView) view.findViewById(R.id.tv_lesson_date);
                    holder.timeView = (TextView) view.findViewById(R.id.tv_lesson_time_lv);
                    holder.iconView = (ImageView) view.findViewById(R.id.iv_lesson_icon);
                    holder.statusView = (TextView) view.findViewById(R.id.tv_lesson_is_finish_lv);
                    view.setTag(holder);
                } else {
                    holder = (LessonViewHolder) view.getTag();
                }

                // Rows number lessons from the list size downward. With five lessons, the newest
                // at row 0 shows 5 and the oldest at row 4 shows 1.
                holder.dateView.setText(String.format(getResources().getString(R.string.text_student_lesson_date),
                        CommonUtils.formatDate(lesson.getStartTime()),
                        CommonUtils.getYesterdayWeekDayName(getContext(), lesson.getStartTime())));
                // 课程次序
                holder.timeView.setText(String.format(getResources().getString(R.string.text_student_lesson_time),
                        Integer.toString(lessons.size() - i)));

                // 判断课程完成与否
                if (lesson.isConfirmed()) {
                    holder.iconView.setImageResource(R.mipmap.happy_face);
                    holder.statusView.setText(R.string.text_student_lesson_finished);
                } else {
                    holder.iconView.setImageResource(R.mipmap.unhappy_face);
                    holder.statusView.setText(R.string.text_student_lesson_unfinished);
                }
                // The listener is set on every bind so that a recycled view opens the lesson it
                // now shows. The student uid and the lesson are passed as extras.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getContext(), LessonDetailActivity.class);
                        intent.putExtra("student_uid", student.getUserId());
                        intent.putExtra("lesson_data", lesson);
                        startActivity(intent);
                    }
                });
                return view;
            }
            return null;
        }
    }

    /**
     * Holds one row's child views so recycled rows skip the findViewById lookups.
     */
    private class LessonViewHolder {
        TextView dateView;
        TextView timeView;
        ImageView iconView;
        TextView statusView;
    }
}
