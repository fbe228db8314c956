/*
 * Binds one half-hour row of a schedule grid. The constructor fixes the slot's time window, paints
 * day stripes and dividers, and clears the labels. bindReservations then picks a booking that
 * overlaps the window and colours the row by who made it and at which gym. setOwnerName and
 * showCompleteMark read that booking, so they act only after bindReservations has found one.
 */
package com.taltalia.coach.components;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltalia.data.BookRecord;
import com.taltalia.data.CoachManager;
import com.taltalia.coach.util.CommonUtils;
import com.taltalia.everyday.coach.jiaheng.R;

import java.util.ArrayList;

/**
 * One 30-minute cell of the schedule grid. day is the day offset, firstHour the starting hour and
 * slot the half-hour index.
 */
public class ScheduleSlotHolder {
    private RelativeLayout rowLayout;
    private Long dayStart;
    private Long slotStart;
    private Long slotEnd;
    private BookRecord reservation;

    public ScheduleSlotHolder(Long baseTime, RelativeLayout layout, int firstHour, int slot, int day) {
        rowLayout = layout;
        // For day 1 and firstHour 6 this is baseTime + 86,400,000 + 21,600,000 ms.
        dayStart = baseTime + 24 * 3600 * 1000L * day + firstHour * 3600 * 1000L;

        // For example, slot 3 starts 5,400,000 ms after dayStart, and every slot ends 1,800,000 ms
        // after it starts.
        slotStart = dayStart + slot * 30 * 60 * 1000L;
        slotEnd = slotStart + 30 * 60 * 1000;

        if (day % 2 == 0) {
            rowLayout.setBackgroundResource(R.drawable.color_selector_white_gray);
        } else {
            rowLayout.setBackgroundResource(R.drawable.color_selector_gray_white);
        }

        // Shows the solid divider on every second half-hour, so it appears once per hour.
        if (slot % 2 == 0) {
            hideSolidDivider();
        } else {
            showSolidDivider();
        }

        reservation = null;

        resetViews();
    }


    /**
     * Bookings whose user equals the coach always get the main colour, even at another gym.
     * Bookings at a gym other than the selected one get the disabled background. The rest are
     * green when a lesson is attached and yellow when not.
     */
    private int colorFor(BookRecord rec, Context context) {
        int myGymId = CoachManager.getInstance().getSelectedGymId(context);
        int color = R.color.main_color;
        if (rec.getUserId() == rec.getCoachId()) {
            color = R.color.main_color;
        } else if (myGymId != rec.getGymId()) {
            color = R.color.disabled_book_background;
        } else {
            if (rec.getLesson() != null || rec.getLessonId() > 0) {
                color = R.color.main_color_green;
            } else {
                color = R.color.main_color_yellow;
            }
        }
        return color;
    }

    private void resetViews() {
        TextView tv = (TextView) rowLayout.findViewById(R.id.item_book_owner_name);
        if (null != tv) {
            tv.setText("");
        }

        View view = rowLayout.findViewById(R.id.item_complete_mark);
        if (null != view) {
            view.setVisibility(View.GONE);
        }
    }

    private void hideSolidDivider() {
        rowLayout.findViewById(R.id.item_divider_solid).setVisibility(View.GONE);
    }

    private void showSolidDivider() {
        rowLayout.findViewById(R.id.item_divider_solid).setVisibility(View.VISIBLE);
    }

    /**
     * Requires a bound reservation; with none, this throws NullPointerException.
     */
    public Boolean isAtSelectedGym(Context context) {
        return CoachManager.getInstance().getSelectedGymId(context) == reservation.getGymId();
    }

    public void hideDividers() {
        rowLayout.findViewById(R.id.item_divider_solid).setVisibility(View.GONE);
        rowLayout.findViewById(R.id.item_divider_dash).setVisibility(View.GONE);
    }

    public void setRowClickListener(View.OnClickListener listener) {
        rowLayout.setOnClickListener(listener);
    }

    public void setOwnerName(String name) {
        // The name shows only in the slot where the booking starts, or in the day's first slot for
        // a booking that began earlier. Names longer than three characters use size 9; shorter
        // names use 12.
        if (null != reservation && (reservation.getStartTime() >= slotStart || slotStart.equals(dayStart))) {
            TextView tv = (TextView) rowLayout.findViewById(R.id.item_book_owner_name);
            tv.setTextSize(name.length() > 3 ? 9 : 12);
            tv.setText(name);
        }
    }

    public void bindReservations(ArrayList<BookRecord> bookRecords, Context context) {
        for (BookRecord record : bookRecords) {
            // A record matches if it covers the whole slot, starts before slotEnd and runs to or
            // past it, or starts by slotStart and ends after it. For example, 08:45–09:15 matches
            // the 09:00 slot by the third test. When several records match, the last one sets the
            // colour and the reservation.
            if (
                    (record.getStartTime() <= slotStart && record.getEndTime() >= slotEnd)
                            || (record.getStartTime() < slotEnd && record.getEndTime() >= slotEnd)
                            || (record.getStartTime() <= slotStart && record.getEndTime() > slotStart)
                    ) {
                int color = colorFor(record, context);
                rowLayout.setBackgroundResource(color);
                reservation = record;
            }
        }
    }

    public void showCompleteMark() {
        // The mark goes on the slot where a lesson booking ends, and only once that end time has
        // passed.
        if (reservation != null && reservation.getEndTime() <= slotEnd
                && (reservation.getLesson() != null || reservation.getLessonId() > 0)
                && reservation.getEndTime() <= CommonUtils.currentTimeMillis()) {
            rowLayout.findViewById(R.id.item_complete_mark).setVisibility(View.VISIBLE);
        }
    }

    public Long getSlotStart() {
        return slotStart;
    }

    public BookRecord getReservation() {
        return reservation;
    }
}
