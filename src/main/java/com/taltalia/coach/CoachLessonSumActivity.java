/*
 * Shows how many lessons the coach gave in one month and lets the user step back and forth between
 * months, never past the current one. monthStart holds the start of the viewed month. The buttons
 * move it with the CommonUtils month helpers and call refreshData, which labels the month, shows 0
 * and asks CoachBookApi for the total. onResume reloads, so returning to the screen refreshes the
 * figure.
 */
package com.taltalia.coach;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltalia.coach.util.CommonUtils;
import com.taltalia.data.CoachBookApi;
import com.taltalia.data.GeTuiCallback;
import com.taltalia.data.ApiResult;
import com.taltalia.everyday.coach.jiaheng.R;

public class CoachLessonSumActivity extends CommonFragmentActivity {

    /**
     * Start timestamp of the viewed month, kept at or before CommonUtils.getMonthStart().
     */
    private Long monthStart;

    private TextView monthLabel;
    private TextView totalView;
    private RelativeLayout nextButton;
    private RelativeLayout prevButton;
    private TextView nextLabel;
    private ImageView nextFlag;

    private void bindButtons() {
        nextButton = (RelativeLayout) findViewById(R.id.rl_lesson_sum_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the current month, forward is a no-op, which stops the view from moving into
                // future months.
                if (monthStart >= CommonUtils.getMonthStart()) {
                    return;
                }

                monthStart = CommonUtils.getNextMonthStart(monthStart);
                // Reaching the current month greys the next label and swaps its arrow to show the
                // button is inactive.
                if (monthStart >= CommonUtils.getMonthStart()) {
                    nextLabel.setTextColor(CommonUtils.getColor(R.color.time_element_divider, CoachLessonSumActivity.this));
                    nextFlag.setImageResource(R.mipmap.my_menu_right_icon);
                }

                refreshData();
            }
        });

        prevButton = (RelativeLayout) findViewById(R.id.rl_lesson_sum_prev);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going back has no lower limit and always restores the next button's active look,
                // because the view is then before the current month.
                monthStart = CommonUtils.getPreviousMonthStart(monthStart);

                nextLabel.setTextColor(CommonUtils.getColor(R.color.main_color, CoachLessonSumActivity.this));
                nextFlag.setImageResource(R.mipmap.calendar_right);

                refreshData();
            }
        });
    }

    private void refreshData() {
        monthLabel.setText(CommonUtils.formatYearMonth(monthStart));
        // The total is zeroed before the request so the old month's figure is not shown under the
        // new label.
        showTotal(0);
        // Captured so the callback can tell which month it was asked for.
        final long month = monthStart;
        CoachBookApi.getInstance().getMonthLessonSum(monthStart, this, new GeTuiCallback() {
            @Override
            public void onFailure(ApiResult result) {
                CommonUtils.showError(CoachLessonSumActivity.this, result);
            }

            @Override
            public void onSuccess(String monthTotal) {
                // A late reply for a month no longer shown is dropped.
                if (month == monthStart) {
                    showTotal(Integer.valueOf(monthTotal));
                }
            }
        });
    }

    private void showTotal(int total) {
        String totalStr = String.format(getString(R.string.lesson_sum_total), total);
        totalView.setText(totalStr);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coach_lesson_sum);

        setTitle(R.string.lesson_sum);
        monthStart = CommonUtils.getMonthStart();

        totalView         = (TextView) findViewById(R.id.txt_lesson_sum_monthly_total);
        monthLabel        = (TextView) findViewById(R.id.txt_lesson_sum_viewing_month);
        nextLabel         = (TextView) findViewById(R.id.lesson_sum_next_label);
        nextFlag          = (ImageView) findViewById(R.id.lesson_sum_next_flag);

        bindButtons();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshData();
    }
}
