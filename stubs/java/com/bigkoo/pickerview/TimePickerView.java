// Stand-in for Android-PickerView's TimePickerView: a dialog with Android's own date and time pickers that reports the picked time.
package com.bigkoo.pickerview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

public class TimePickerView {
    public enum Type { YEAR_MONTH_DAY_HOUR_MIN }

    public interface OnTimeSelectListener {
        void onTimeSelect(Date date, View v);
    }

    private final Builder builder;
    private final Calendar date = Calendar.getInstance();

    private TimePickerView(Builder builder) {
        this.builder = builder;
    }

    public void setDate(Calendar calendar) {
        date.setTimeInMillis(calendar.getTimeInMillis());
    }

    public void e() {
        Context context = builder.context;
        final DatePicker datePicker = new DatePicker(context);
        datePicker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        final TimePicker timePicker = new TimePicker(context);
        timePicker.setIs24HourView(true);
        timePicker.setCurrentHour(date.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(date.get(Calendar.MINUTE));
        final LinearLayout pickers = new LinearLayout(context);
        pickers.setOrientation(LinearLayout.VERTICAL);
        pickers.addView(datePicker);
        pickers.addView(timePicker);
        ScrollView content = new ScrollView(context);
        content.addView(pickers);
        TextView title = new TextView(context);
        title.setText(builder.title);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, 24, 0, 24);
        title.setTextSize(builder.titleSize);
        title.setTextColor(ContextCompat.getColor(context, builder.titleColor));
        AlertDialog dialog = new AlertDialog.Builder(context).setCustomTitle(title).setView(content)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        Calendar picked = Calendar.getInstance();
                        picked.clear();
                        picked.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                                timePicker.getCurrentHour(), timePicker.getCurrentMinute());
                        builder.listener.onTimeSelect(picked.getTime(), pickers);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, builder.submitColor));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, builder.cancelColor));
    }

    public static class Builder {
        private final Context context;
        private final OnTimeSelectListener listener;
        private String title;
        private int titleColor = android.R.color.black;
        private int submitColor = android.R.color.black;
        private int cancelColor = android.R.color.black;
        private int titleSize = 18;

        public Builder(Context context, OnTimeSelectListener listener) {
            this.context = context;
            this.listener = listener;
        }

        /**
         * The type is ignored, and the stub always shows both a date picker and a 24-hour time
         * picker, unlike the library, where the type chooses which wheels appear.
         */
        public Builder setType(Type type) {
            return this;
        }

        public Builder a(String title) {
            this.title = title;
            return this;
        }

        public Builder a(boolean flag) {
            return this;
        }

        public Builder b(boolean flag) {
            return this;
        }

        public Builder a(int colorRes) {
            submitColor = colorRes;
            return this;
        }

        public Builder b(int colorRes) {
            cancelColor = colorRes;
            return this;
        }

        public Builder c(int colorRes) {
            titleColor = colorRes;
            return this;
        }

        public Builder d(int sizeSp) {
            titleSize = sizeSp;
            return this;
        }

        public Builder e(int sizeSp) {
            return this;
        }

        public TimePickerView a() {
            return new TimePickerView(this);
        }
    }
}
