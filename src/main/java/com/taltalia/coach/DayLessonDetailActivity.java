/*
 * Lists one day's lessons for the selected gym, sorted by start time, with buttons to move a day
 * back or forward up to today. dayStart comes from the DayLessonStartTimestamp intent extra and
 * defaults to today's start. Each move shifts it by 86400000 ms, restyles the next button and
 * calls loadLessons. loadLessons labels the date, asks CoachBookApi for lessons from dayStart to
 * one day later, then sorts them and swaps them into the adapter. onResume reloads, so the list is
 * fetched on first display too.
 */
package com.taltalia.coach;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltalia.coach.loader.ImageCache;
import com.taltalia.coach.util.CommonUtils;
import com.taltalia.data.ApiResult;
import com.taltalia.data.CoachGym;
import com.taltalia.data.CoachBookApi;
import com.taltalia.data.CoachManager;
import com.taltalia.data.LessonListCallback;
import com.taltalia.data.Promotion;
import com.taltalia.everyday.coach.jiaheng.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DayLessonDetailActivity extends CommonFragmentActivity {

    /**
     * Null until the first successful load; the adapter counts null as zero rows.
     */
    private ArrayList<Promotion> lessons;

    private TextView gymNameView;
    private TextView dateView;
    private RelativeLayout nextButton;
    private RelativeLayout prevButton;
    private ListView lessonList;
    private LessonAdapter adapter;

    /**
     * Start-of-day timestamp, in milliseconds, of the day shown.
     */
    private Long dayStart;

    private TextView nextLabel;
    private ImageView nextFlag;

    private void initViews() {
        dateView = (TextView) findViewById(R.id.daily_lesson_viewing_day);

        nextLabel = (TextView) findViewById(R.id.daily_lesson_detail_next_label);
        nextFlag = (ImageView) findViewById(R.id.daily_lesson_detail_next_flag);
        // Only needs nextLabel and nextFlag, found just above, so it can run before the button
        // itself is looked up.
        updateNextButton();

        nextButton = (RelativeLayout) findViewById(R.id.daily_lesson_detail_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forward stops at today, e.g. when dayStart equals getTodayStart() the tap does
                // nothing.
                if (dayStart >= CommonUtils.getTodayStart()) {
                    return;
                }
                // one day in milliseconds
                dayStart += 86400000L;
                updateNextButton();
                loadLessons();
            }
        });

        prevButton = (RelativeLayout) findViewById(R.id.daily_lesson_detail_prev);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Backward has no limit; updateNextButton gives the next button back its active
                // style.
                dayStart -= 86400000L;
                updateNextButton();
                loadLessons();
            }
        });

        lessonList = (ListView) findViewById(R.id.daily_lesson_detail_list);

        adapter = new LessonAdapter();
        lessonList.setAdapter(adapter);

        gymNameView = (TextView) findViewById(R.id.gym_name_title);
        loadGymName();
    }

    private void loadGymName() {
        CoachGym gym = CoachManager.getInstance().getSelectedGym(this);
        gymNameView.setText(gym.getDisplayName());
    }

    private void updateNextButton() {
        // Today or later greys the label and shows the inactive arrow; earlier days show black
        // text and the calendar arrow.
        if (dayStart >= CommonUtils.getTodayStart()) {
            nextLabel.setTextColor(CommonUtils.getColor(R.color.time_element_divider, this));
            nextFlag.setImageResource(R.mipmap.my_menu_right_icon);
        } else {
            nextLabel.setTextColor(CommonUtils.getColor(com.luck.picture.lib.R.color.black, this));
            nextFlag.setImageResource(R.mipmap.calendar_right);
        }
    }

    private void loadLessons() {
        dateView.setText(CommonUtils.formatDateWithWeekDay(dayStart, this));

        // The end bound is dayStart plus one day, so one request covers the span of the day shown.
        CoachBookApi.getInstance().getDailyLessonDetail(dayStart, dayStart + 86400000L, this, new LessonListCallback() {
            @Override
            public void onFailure(ApiResult result) {
                CommonUtils.showError(DayLessonDetailActivity.this, result);
            }

            @Override
            public void onSuccess(ArrayList<Promotion> fetchedLessons) {
                // Sorts ascending by start time; the difference is divided by 1000, so two starts
                // less than a second apart compare as equal, e.g. 5000 and 5400 give 0.
                Collections.sort(fetchedLessons, new Comparator() {
                    public int compareStart(Promotion a, Promotion b) {
                        return (int)((a.getStartTime() - b.getStartTime()) / 1000);
                    }

                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareStart((Promotion)o1, (Promotion)o2);
                    }
                });
                // The list is replaced, not merged, before the adapter is notified.
                lessons = fetchedLessons;
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_day_lesson_detail);
        setTitle(R.string.daily_lesson_detail);

        // Without the extra, the screen opens on today.
        dayStart = getIntent().getLongExtra("DayLessonStartTimestamp", CommonUtils.getTodayStart());

        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate on first show and again on every return, so the day is fetched again
        // each time.
        loadLessons();
    }

    private class LessonAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return lessons == null ? 0 : lessons.size();
        }

        @Override
        public Object getItem(int position) {
            if (lessons == null) {
                return null;
            }
            return lessons.get(position);
        }

        @Override
        public long getItemId(int position) {
            return ((Promotion) getItem(position)).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // No view holder here: the four child views are looked up on every bind.
            if (convertView == null) {
                convertView = View.inflate(DayLessonDetailActivity.this, R.layout.item_coach_daily_lesson_detail, null);
            }

            TextView userNameView   = (TextView)  convertView.findViewById(R.id.lesson_detail_user_name);
            TextView timeView       = (TextView)  convertView.findViewById(R.id.lesson_detail_time_period);
            TextView cardNameView   = (TextView)  convertView.findViewById(R.id.lesson_detail_card_name);
            ImageView userHeadView  = (ImageView) convertView.findViewById(R.id.lesson_detail_user_head);

            Promotion lesson = lessons.get(position);
            userNameView.setText(lesson.getName());
            cardNameView.setText(lesson.getTypeName());
            String timePeriod = String.format(getString(R.string.lesson_detail_time_period),
                    CommonUtils.formatTime(lesson.getStartTime()),
                    CommonUtils.formatTime(lesson.getEndTime()));
            timeView.setText(timePeriod);
            // The placeholder is set first because rows are recycled; without it, a row whose
            // lesson has a blank image URL would keep the previous lesson's picture.
            userHeadView.setImageResource(R.mipmap.mei_splash);
            if (!lesson.getImageUrl().trim().isEmpty()) {
                ImageCache.getInstance().display(lesson.getImagePath(), lesson.getImageUrl(), DayLessonDetailActivity.this, userHeadView);
            }
            return convertView;
        }
    }
}
