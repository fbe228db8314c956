/*
 * Shows one coach's bookings for a week: a seven-day date strip above a list of 30 rows, each row
 * holding seven day slots. weekStartTime is the shared anchor. The week buttons move it by whole
 * weeks. refreshWeek then redraws the range label and asks the server for that week. The reply
 * fills bookings and lessonCounts, which both adapters read each time they bind a row.
 * onCreateView has to run before onResume, because it finds the views and sets weekStartTime and
 * coachId, and the refresh in onResume relies on all of them. Tapping a day or a slot opens the
 * matching detail, add or edit screen.
 */
package com.taltalia.coach;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltalia.coach.components.ScheduleSlotHolder;
import com.taltalia.coach.util.CommonUtils;
import com.taltalia.data.ApiResult;
import com.taltalia.data.BookRecord;
import com.taltalia.data.CoachGym;
import com.taltalia.data.CoachBookApi;
import com.taltalia.data.CoachManager;
import com.taltalia.data.LessonCallback;
import com.taltalia.everyday.coach.jiaheng.R;

import java.util.ArrayList;

public class CoachScheduleFragment extends CoachPageFragment {

    private GridView dateGrid;
    private ListView timeList;
    private TextView titleView;
    private TextView dateRangeText;
    RelativeLayout leftWeekLayout;
    RelativeLayout rightWeekLayout;
    Button returnWeekButton;
    private Long weekStartTime; // 当前显示周的起始时间（毫秒）
    private DateAdapter dateAdapter;
    private TimeAdapter timeAdapter;

    /**
     * Set only by a successful loadBookings reply and null until then. While it is null, both
     * adapters draw no booking marks. A failed reply keeps the previous week's records.
     */
    private ArrayList<BookRecord> bookings;
    /**
     * Per-day lesson totals from the same reply, indexed by day position 0 to 6 of the shown week.
     * A null array, a short array or a zero hides that day's count.
     */
    private int lessonCounts[];
    /**
     * Read once in onCreateView from the coach info and sent with every week request.
     */
    private int coachId;

    /**
     * Shared spinner, visible from the start of loadBookings until either callback runs.
     */
    private RelativeLayout progressArea;

    /**
     * Picks the text a booked slot shows. When the booking's user is the coach, the slot is time
     * the coach blocked off, so a fixed string is used; otherwise it shows the student's name.
     */
    private String getSlotLabel(BookRecord reservation) {
        if (reservation.getUserId() == reservation.getCoachId()) {
            return getString(R.string.text_coach_reserve_time);
        } else {
            return reservation.getUserName();
        }
    }

    /**
     * An adapter that already exists is reused, so a list made again with the page's view is
     * attached to the same adapter and data.
     */
    private void initTimeList() {
        timeList = (ListView) rootView.findViewById(R.id.coach_calendar_time_list);
        if (timeList != null) {
            if (timeAdapter == null) {
                timeAdapter = new TimeAdapter();
            }
            timeList.setAdapter(timeAdapter);
        }
    }

    /**
     * Runs from onResume each time, so the title and the switch button are read again from the
     * current selected gym after returning from SelectGymActivity.
     */
    private void initActionBar() {
        rootView.findViewById(R.id.common_action_left_icon).setVisibility(View.GONE);
        rootView.findViewById(R.id.tv_common_action_bar_back).setVisibility(View.GONE);
        titleView = (TextView) rootView.findViewById(R.id.tv_common_action_bar_title);
        final CoachGym gym = CoachManager.getInstance().getSelectedGym(getContext());
        titleView.setText(gym.getDisplayName());
        initGymSwitch();
    }

    private void initGymSwitch() {
        RelativeLayout saveButton = (RelativeLayout) rootView.findViewById(R.id.rl_common_actionbar_save);
        TextView textView = (TextView) rootView.findViewById(R.id.tv_common_action_bar_save);
        textView.setText(R.string.switch_gym);
        // The switch button is shown and clickable only when the coach has more than one gym;
        // otherwise it is hidden and gets no listener.
        if (CoachManager.getInstance().hasMultipleGyms(getContext())) {
            saveButton.setVisibility(View.VISIBLE);
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), SelectGymActivity.class);
                    startActivity(intent);
                }
            });
        } else {
            saveButton.setVisibility(View.GONE);
        }
    }

    /**
     * All three week controls share one listener that tells them apart by view id. Each view is
     * null-checked, so a layout without one of them still works.
     */
    private void initDateViews() {
        dateGrid = (GridView) rootView.findViewById(R.id.gv_my_coach_calendar);
        if (dateGrid != null) {
            if (dateAdapter == null) {
                dateAdapter = new DateAdapter();
            }
            dateGrid.setAdapter(dateAdapter);
        }

        dateRangeText = (TextView) rootView.findViewById(R.id.tv_my_coach_dates);
        leftWeekLayout = (RelativeLayout) rootView.findViewById(R.id.rl_left_my_coach_date);
        if (leftWeekLayout != null) {
            leftWeekLayout.setOnClickListener(weekClickListener);
        }

        rightWeekLayout = (RelativeLayout) rootView.findViewById(R.id.rl_right_my_coach_date);
        if (rightWeekLayout != null) {
            rightWeekLayout.setOnClickListener(weekClickListener);
        }

        returnWeekButton = (Button) rootView.findViewById(R.id.btn_return_cur_week);
        if (returnWeekButton != null) {
            returnWeekButton.setOnClickListener(weekClickListener);
        }
    }

    /**
     * Moves weekStartTime, then redraws and reloads. One week is 7 * 24 * 3600 * 1000 =
     * 604,800,000 ms, which still fits in an int. An id that matches no case leaves the week
     * unchanged but still refreshes.
     */
    View.OnClickListener weekClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_return_cur_week:
                    weekStartTime = CommonUtils.getWeekStart();
                    break;
                case R.id.rl_left_my_coach_date:
                    weekStartTime -= 7 * 24 * 3600 * 1000;
                    break;
                case R.id.rl_right_my_coach_date:
                    weekStartTime += 7 * 24 * 3600 * 1000;
                    break;
            }
            refreshWeek();
        }
    };

    /**
     * Label, then the date strip, then the server request. The strip is redrawn at once with the
     * old bookings and is redrawn again when the reply arrives.
     */
    private void refreshWeek() {
        final String start = CommonUtils.formatMonthDay(weekStartTime);
        // The last day starts six days after weekStartTime, so the label spans the first to the
        // seventh day. The L keeps the sum in long arithmetic.
        final String end = CommonUtils.formatMonthDay(weekStartTime + 6 * 24 * 3600 * 1000L);
        dateRangeText.setText(start + "-" + end);
        dateAdapter.notifyDataSetChanged();

        loadBookings();
    }

    private void showProgress() {
        if (progressArea != null) {
            progressArea.setVisibility(View.VISIBLE);
        }
    }

    private void hideProgress() {
        if (progressArea != null) {
            progressArea.setVisibility(View.GONE);
        }
    }

    /**
     * The activity is captured before the request so the failure path shows its error on the same
     * screen. The callback replaces the shared bookings and counts, then tells both adapters to
     * rebind.
     */
    private void loadBookings() {
        showProgress();
        final Activity activity = getActivity();
        CoachBookApi.getInstance().getCoachWeekTimes(coachId, weekStartTime, activity, new LessonCallback() {
            @Override
            public void onFailure(ApiResult msg) {
                hideProgress();
                CommonUtils.showError(activity, msg);
            }

            @Override
            public void onSuccess(ArrayList<BookRecord> bookRecords, int[] lessonCnt) {
                hideProgress();
                bookings = bookRecords;
                lessonCounts = lessonCnt;
                if (timeAdapter != null) {
                    timeAdapter.notifyDataSetChanged();
                }

                if (dateAdapter != null) {
                    dateAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Reuses the resume path, so becoming the active page rebuilds the action bar and reloads the
     * shown week.
     */
    @Override
    public void activate() {
        onResume();
    }

    @Override
    public void deactivate() {
        onPause();
    }

    /**
     * initDateViews only attaches listeners, which read weekStartTime when clicked, so it can run
     * before the week is set.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_new_time, container, false);
        initDateViews();
        // The field outlives a recreated view, so the week the user moved to is kept. Only a fresh
        // fragment starts at the current week.
        if (weekStartTime == null) {
            weekStartTime = CommonUtils.getWeekStart();
        }
        initTimeList();
        progressArea = (RelativeLayout) rootView.findViewById(R.id.common_progress_area);
        coachId = CoachManager.getInstance().getCoachInfo(getContext()).getCoachId();
        return rootView;
    }

    /**
     * Runs after onCreateView, so coachId, the adapters and the label view exist when refreshWeek
     * and loadBookings use them.
     */
    @Override
    public void onResume() {
        super.onResume();
        initActionBar();
        refreshWeek();
    }

    /**
     * Seven fixed cells, one per day of the shown week. Position is the day offset from
     * weekStartTime. Items and ids are not used.
     */
    private class DateAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return 7;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Passes the start of the tapped day. For example, position 2 sends weekStartTime +
         * 172,800,000 ms.
         */
        private void bindDayClick(final int position, View convertView) {
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), DayLessonDetailActivity.class);
                    intent.putExtra("DayLessonStartTimestamp", weekStartTime + position * 3600 * 24 * 1000);
                    startActivity(intent);
                }
            });
        }

        /**
         * Outlines the day if any booking overlaps the span from the day's start to the next day's
         * start. The four tests cover bookings that span the whole day, run past the day's end,
         * start at or before the day and end inside it, or lie wholly inside it. The first match
         * is enough.
         */
        private void markBooked(final int position, ImageView circleView) {
            if (bookings == null) {
                return;
            }

            final Long start = weekStartTime + position * 24 * 3600 * 1000;
            final Long end = start + 24 * 3600 * 1000;
            for (BookRecord item : bookings) {
                if (item.getStartTime() <= start && item.getEndTime() >= end ||
                        item.getStartTime() < end && item.getEndTime() >= end ||
                        item.getStartTime() <= start && item.getEndTime() > start ||
                        item.getStartTime() >= start && item.getEndTime() <= end) {
                    circleView.setBackgroundResource(R.drawable.blue_circle_1px);
                    break;
                }
            }
        }

        /**
         * Needs an exact millisecond match with getTodayStart, so weekStartTime has to fall on the
         * same midnight boundary for today's cell to be found.
         */
        private void highlightToday(final int position, ImageView circleView, TextView textView) {
            Long date = weekStartTime + position * 24 * 3600 * 1000;
            Long today = CommonUtils.getTodayStart();
            if (date.equals(today)) {
                textView.setTextColor(CommonUtils.getColor(com.luck.picture.lib.R.color.white, getActivity()));
                circleView.setBackgroundResource(R.drawable.blue_circle_solid);
            }
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.item_my_coach_date_gv, null);
            }
            TextView tv_date = (TextView) convertView.findViewById(R.id.tv_my_coach_date);
            tv_date.setTextColor(CommonUtils.getColor(com.luck.picture.lib.R.color.black, getActivity()));
            tv_date.setText(CommonUtils.formatDay(weekStartTime + 24 * 3600 * 1000 * position));

            ImageView circleView = (ImageView) convertView.findViewById(R.id.my_coach_record_wed_one_circle);
            circleView.setBackgroundResource(com.luck.picture.lib.R.color.white);

            markBooked(position, circleView);
            highlightToday(position, circleView, tv_date);

            TextView tv_my_coach_day_lesson_sum = (TextView) convertView.findViewById(R.id.tv_my_coach_day_lesson_sum);

            // A recycled cell may still carry a listener from an earlier day, so days without
            // lessons have their listener cleared as well as their count hidden.
            if (lessonCounts == null || lessonCounts.length <= position || lessonCounts[position] == 0) {
                tv_my_coach_day_lesson_sum.setVisibility(View.INVISIBLE);
                convertView.setOnClickListener(null);
            } else {
                tv_my_coach_day_lesson_sum.setText(String.format(getString(R.string.lesson_sum_total), lessonCounts[position]));
                tv_my_coach_day_lesson_sum.setVisibility(View.VISIBLE);

                bindDayClick(position, convertView);
            }

            return convertView;
        }
    }

    /**
     * Thirty rows. Each row holds seven slot layouts, one per day column, and every second row
     * carries an hour label.
     */
    private class TimeAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return 30;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Builds a new slot holder for every column on every bind. The holder reads the bookings
         * that fall in its cell, and the click target depends on whether the slot is empty, booked
         * at the selected gym, or booked elsewhere.
         */
        private void bindTimeSlots(int position, View convertView) {
            ArrayList<RelativeLayout> layouts = new ArrayList<>();
            layouts.add((RelativeLayout) convertView.findViewById(R.id.item_coach_time_0));
            layouts.add((RelativeLayout) convertView.findViewById(R.id.item_coach_time_1));
            layouts.add((RelativeLayout) convertView.findViewById(R.id.item_coach_time_2));
            layouts.add((RelativeLayout) convertView.findViewById(R.id.item_coach_time_3));
            layouts.add((RelativeLayout) convertView.findViewById(R.id.item_coach_time_4));
            layouts.add((RelativeLayout) convertView.findViewById(R.id.item_coach_time_5));
            layouts.add((RelativeLayout) convertView.findViewById(R.id.item_coach_time_6));

            // 时段
            for (int j = 0; j < layouts.size(); j++) {
                final RelativeLayout layout = layouts.get(j);
                // Gets the week anchor, the same 8 used as the first label hour, the row index and
                // the day column j.
                final ScheduleSlotHolder slot = new ScheduleSlotHolder(weekStartTime, layout, 8, position, j);
                // Only the last row, position 29, drops its dividers.
                if (position == this.getCount() - 1) {
                    slot.hideDividers();
                }

                // Check for reservations
                if (bookings != null) {
                    slot.bindReservations(bookings, getContext());
                }

                // 留空时间时段
                View.OnClickListener onClickListener;
                // An empty slot opens AddScheduleActivity with that slot's start time.
                if (slot.getReservation() == null) {
                    onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(), AddScheduleActivity.class);
                            intent.putExtra("current_timestamp", slot.getSlotStart());
                            startActivity(intent);
                        }
                    };
                } else {
                    slot.setOwnerName(getSlotLabel(slot.getReservation()));
                    slot.showCompleteMark();

                    // Only reservations at the selected gym can be opened. A groupId above 0 marks
                    // a group lesson, which goes to GroupLessonAddActivity instead.
                    if (slot.isAtSelectedGym(getContext())) {
                        onClickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                BookRecord book = slot.getReservation();
                                if (book.getGroupId() > 0) {
                                    // 团课
                                    Intent intent = new Intent(getActivity(), GroupLessonAddActivity.class);
                                    intent.putExtra("group_schedule__book", book); // 团课预约信息
                                    startActivity(intent);
                                } else {
                                    // 普通约课
                                    Intent intent = new Intent(getActivity(), AddScheduleActivity.class);
                                    intent.putExtra("schedule_student_book", slot.getReservation());
                                    startActivity(intent);
                                }
                            }
                        };
                    } else {
                        // Bookings at other gyms get a listener that does nothing, so they can't
                        // be opened.
                        onClickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        };
                    }
                }
                slot.setRowClickListener(onClickListener);
            }
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.item_coach_time_line, null);
            }

            TextView tv_time = (TextView) (convertView.findViewById(R.id.item_coach_time_label));
            // The label hour is position / 2 + 8. Rows 0 and 1 both give 8:00 and rows 28 and 29
            // give 22:00. Only even rows show it.
            tv_time.setText(String.format("%d:00", position / 2 + 8));
            if (position % 2 == 0) {
                tv_time.setVisibility(View.VISIBLE);
            } else {
                tv_time.setVisibility(View.INVISIBLE);
            }

            bindTimeSlots(position, convertView);
            return convertView;
        }
    }
}
