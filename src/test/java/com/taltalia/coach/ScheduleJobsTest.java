/*
 * Drives the coach schedule screens end to end under Robolectric: the week calendar in
 * MainActivity, the day detail list, the booking editor AddScheduleActivity with its student and
 * lesson-type pickers, and the group lesson screen. Helpers build each next screen from the intent
 * the previous one started and feed picker results back through receiveResult. After every
 * network-backed action they wait for the progress overlay to hide. The fields week, weekStart and
 * request are shared by the helpers, so openWeek must run before slot, name or tapWeek, and
 * openForResult must run before answer. Expectations are computed from the current week start and
 * the bookings seeded for it.
 */
package com.taltalia.coach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.suke.widget.SwitchButton;
import com.taltalia.JobTestSupport;
import com.taltalia.coach.loader.DataLoader;
import com.taltalia.coach.util.CommonUtils;
import com.taltalia.data.ApiClient;
import com.taltalia.data.ApiResult;
import com.taltalia.data.BookCallback;
import com.taltalia.data.BookRecord;
import com.taltalia.data.CoachBookApi;
import com.taltalia.everyday.coach.jiaheng.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ScheduleJobsTest extends JobTestSupport {
    /**
     * Maps a day index 0..6 of the shown week to the cell id inside one calendar row; slot indexes
     * it directly, so a day outside 0..6 throws.
     */
    private static final int[] SLOTS = {R.id.item_coach_time_0, R.id.item_coach_time_1, R.id.item_coach_time_2,
            R.id.item_coach_time_3, R.id.item_coach_time_4, R.id.item_coach_time_5, R.id.item_coach_time_6};
    /**
     * Millisecond units used to build expected times; for example weekStart + 9 * DAY + 10 * HOUR
     * is 10:00 on day index 2 of the following week.
     */
    private static final long MIN = 60000L, HOUR = 60 * MIN, DAY = 24 * HOUR;
    private ActivityController<MainActivity> week;
    private long weekStart;
    private Intent request;

    /**
     * Logs in, records weekStart for later expectations, builds MainActivity and waits until the
     * seeded booking shows at row 4 (10:00) on day 1, which means the first week load has
     * finished.
     */
    private void openWeek() throws Exception {
        login(PASSWORD);
        weekStart = CommonUtils.getWeekStart();
        week = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> "张伟".equals(name(4, 1)));
    }

    /**
     * Clicks a week navigation control, then blocks until the progress overlay is GONE again, so
     * the reload started by the click is done before any cell is read.
     */
    private void tapWeek(int id) throws Exception {
        week.get().findViewById(id).performClick();
        waitFor(() -> week.get().findViewById(R.id.common_progress_area).getVisibility() == View.GONE);
    }

    /**
     * Pausing and resuming the same controller replays a return from another screen, which makes
     * MainActivity reload; the wait matches the one in tapWeek.
     */
    private void backToWeek() throws Exception {
        week.pause().resume();
        waitFor(() -> week.get().findViewById(R.id.common_progress_area).getVisibility() == View.GONE);
    }

    /**
     * Inflates a fresh row from the adapter with no recycled view and returns that day's cell.
     * Rows step by half an hour from 8:00, so row 4 is 10:00, row 12 is 14:00 and row 22 is 19:00.
     */
    private View slot(int row, int day) {
        ListView list = week.get().findViewById(R.id.coach_calendar_time_list);
        return list.getAdapter().getView(row, null, list).findViewById(SLOTS[day]);
    }

    private String name(int row, int day) {
        return text(slot(row, day), R.id.item_book_owner_name);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /**
     * Consumes the next intent started by from, checks that it targets type, and builds the
     * activity from that same intent so its extras arrive; a second call reads the following
     * started intent.
     */
    private <T extends Activity> T open(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Keeps the request intent in the request field so answer can route the picker's result back
     * to the screen that asked for it.
     */
    private <T extends Activity> T openForResult(Activity from, Class<T> type) {
        request = shadowOf(from).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(type, request).setup().get();
    }

    /**
     * The picker must already have called finish; its result code and result intent are then
     * delivered to from under the stored request, as on a real return.
     */
    private void answer(Activity from, Activity picker) {
        assertTrue(picker.isFinishing());
        shadowOf(from).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /**
     * Opens the editor directly with a start time in the current_timestamp extra, without going
     * through the week screen.
     */
    private AddScheduleActivity newBooking(long start) throws Exception {
        login(PASSWORD);
        return Robolectric.buildActivity(AddScheduleActivity.class,
                new Intent(context, AddScheduleActivity.class).putExtra("current_timestamp", start)).setup().get();
    }

    /**
     * The caller must already have clicked whatever starts the picker. Two students must be listed
     * before filtering and exactly one after the search text is typed, and that row must show the
     * expected name before it is selected and confirmed.
     */
    private void chooseStudent(Activity from, String search, String name) throws Exception {
        SelectBookActivity book = openForResult(from, SelectBookActivity.class);
        ListView list = book.findViewById(R.id.lv_select_book_student_area);
        waitFor(() -> list.getAdapter().getCount() == 2);
        ((EditText) book.findViewById(R.id.et_students_content)).setText(search);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(name, text(row, R.id.tv_select_book_student_name));
        row.performClick();
        book.findViewById(R.id.btn_confirm_select_book).performClick();
        answer(from, book);
    }

    private void chooseType(Activity from, int index, String name) throws Exception {
        from.findViewById(R.id.rl_lesson_type_detail_area).performClick();
        SelectLessonTypeActivity types = openForResult(from, SelectLessonTypeActivity.class);
        ListView list = types.findViewById(R.id.lv_select_lesson_type);
        // The adapter can still be null while the type list loads, so the check is null-safe;
        // three lesson types are expected.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        View row = list.getAdapter().getView(index, null, list);
        assertEquals(name, text(row, R.id.tv_lesson_type_name));
        row.performClick();
        types.findViewById(R.id.btn_confirm_select_lesson_type).performClick();
        answer(from, types);
        assertEquals(name, text(from, R.id.tv_schedule_lesson_type));
    }

    /** Taps a time row of AddScheduleActivity and picks the given time in the picker dialog. */
    private static void pick(Activity a, int areaId, long millis) {
        // The latest dialog is taken to be the one this click opened. Date and time are set from
        // the calendar fields of millis in the default time zone, and idling the main looper
        // afterwards lets the activity apply the choice before the caller reads it.
        a.findViewById(areaId).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        find(dialog.getWindow().getDecorView(), DatePicker.class).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        TimePicker time = find(dialog.getWindow().getDecorView(), TimePicker.class);
        time.setHour(c.get(Calendar.HOUR_OF_DAY));
        time.setMinute(c.get(Calendar.MINUTE));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search that includes the root and returns the first view of the given type, or
     * null when none exists; pick dereferences the result without a check.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Clicks the tv_confirm view of the most recent dialog, so the confirmation dialog must
     * already be showing.
     */
    private static void confirmDialog() {
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
    }

    private static void assertToast(Activity a, int id) {
        assertEquals(a.getString(id), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Joins the two shown times as "start~end"; span builds the same format from millis, so the
     * two compare directly.
     */
    private static String times(Activity a) {
        return text(a, R.id.tv_add_schedule_start_time) + "~" + text(a, R.id.tv_add_schedule_end_time);
    }

    private static String span(long start, long end) {
        return CommonUtils.formatDateTime(start) + "~" + CommonUtils.formatDateTime(end);
    }

    @Test
    public void weekShowsBookingsAndMovesBetweenWeeks() throws Exception {
        // The current week holds entries at row 4 on day 1, row 8 on day 2 and row 14 on day 3.
        openWeek();
        MainActivity main = week.get();
        assertEquals("泰塔健身中心店", text(main, R.id.tv_common_action_bar_title));
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_common_actionbar_save).getVisibility());
        GridView days = main.findViewById(R.id.gv_my_coach_calendar);
        for (int i = 0; i < 7; i++) {
            View cell = days.getAdapter().getView(i, null, days);
            long day = weekStart + i * DAY;
            assertEquals(CommonUtils.formatDay(day), text(cell, R.id.tv_my_coach_date));
            // Today always gets the solid ring; otherwise days 1..3, the ones holding entries, get
            // the outline and the rest stay white.
            int ring = day == CommonUtils.getTodayStart() ? R.drawable.blue_circle_solid
                    : i >= 1 && i <= 3 ? R.drawable.blue_circle_1px : R.color.white;
            assertEquals(ring, shadowOf(cell.findViewById(R.id.my_coach_record_wed_one_circle).getBackground()).getCreatedFromResId());
            // Only days 1 and 3 show a lesson count: the reserved time on day 2 is not counted as
            // a lesson.
            boolean counted = i == 1 || i == 3;
            assertEquals(counted ? View.VISIBLE : View.INVISIBLE, cell.findViewById(R.id.tv_my_coach_day_lesson_sum).getVisibility());
            if (counted) {
                assertEquals("1节课", text(cell, R.id.tv_my_coach_day_lesson_sum));
            }
        }
        ListView list = main.findViewById(R.id.coach_calendar_time_list);
        assertEquals(30, list.getAdapter().getCount());
        assertEquals("8:00", text(list.getAdapter().getView(0, null, list), R.id.item_coach_time_label));
        assertEquals("教练预留时间", name(8, 2));
        assertEquals("李娜", name(14, 3));
        // The complete mark on the 10:30 cell of day 1 depends on whether that booking's 11:00 end
        // has already passed, so the expectation is taken from the clock.
        boolean done = weekStart + DAY + 11 * HOUR <= System.currentTimeMillis();
        assertEquals(done ? View.VISIBLE : View.GONE, slot(5, 1).findViewById(R.id.item_complete_mark).getVisibility());

        tapWeek(R.id.rl_right_my_coach_date);
        assertEquals("张伟", name(4, 2));
        assertEquals("刘洋", name(2, 1));
        assertEquals("瑜伽团课", name(22, 4));
        assertEquals("", name(4, 1));
        // Two steps back from next week land on the previous week, where row 14 of day 3 is empty;
        // the return button then restores the current week and its date range.
        tapWeek(R.id.rl_left_my_coach_date);
        tapWeek(R.id.rl_left_my_coach_date);
        assertEquals("", name(14, 3));
        tapWeek(R.id.btn_return_cur_week);
        assertEquals("张伟", name(4, 1));
        assertEquals(CommonUtils.formatMonthDay(weekStart) + "-" + CommonUtils.formatMonthDay(weekStart + 6 * DAY),
                text(main, R.id.tv_my_coach_dates));
    }

    @Test
    public void dayShowsItsLessonsSortedByStart() throws Exception {
        openWeek();
        tapWeek(R.id.rl_right_my_coach_date);
        // Day index 2 of next week (7 + 2 days), which already holds a 10:00 booking.
        long day = weekStart + 9 * DAY;
        // One-element array so the anonymous callback can set the flag that waitFor polls.
        final boolean[] booked = new boolean[1];
        // Adds an earlier 8:00–9:00 booking on the same day through the API, so the detail list
        // must order the two by start rather than by insertion.
        CoachBookApi.getInstance().reserveCoach(11, 101, 2, day + 8 * HOUR, day + 9 * HOUR, null, context, new BookCallback() {
            @Override
            public void onSuccess(ArrayList<BookRecord> records) {
                booked[0] = true;
            }

            @Override
            public void onFailure(ApiResult error) {
            }
        });
        waitFor(() -> booked[0]);
        backToWeek();
        GridView days = week.get().findViewById(R.id.gv_my_coach_calendar);
        View cell = days.getAdapter().getView(2, null, days);
        assertEquals("2节课", text(cell, R.id.tv_my_coach_day_lesson_sum));
        cell.performClick();
        DayLessonDetailActivity detail = open(week.get(), DayLessonDetailActivity.class);
        ListView list = detail.findViewById(R.id.daily_lesson_detail_list);
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("泰塔健身中心店", text(detail, R.id.gym_name_title));
        assertEquals(CommonUtils.formatDateWithWeekDay(day, detail), text(detail, R.id.daily_lesson_viewing_day));
        String[] expected = {"张伟 体验课 08:00 - 09:00", "张伟 私教课 10:00 - 11:00"};
        for (int i = 0; i < 2; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(expected[i], text(row, R.id.lesson_detail_user_name) + " " + text(row, R.id.lesson_detail_card_name)
                    + " " + text(row, R.id.lesson_detail_time_period));
            assertTrue(((ImageView) row.findViewById(R.id.lesson_detail_user_head)).getDrawable() != null);
        }
        // Moving to the previous day shows a day with no lessons.
        detail.findViewById(R.id.daily_lesson_detail_prev).performClick();
        assertEquals(CommonUtils.formatDateWithWeekDay(day - DAY, detail), text(detail, R.id.daily_lesson_viewing_day));
        waitFor(() -> list.getAdapter().getCount() == 0);
        detail.findViewById(R.id.daily_lesson_detail_next).performClick();
        // Right after the next tap the label still shows the previous day.
        assertEquals(CommonUtils.formatDateWithWeekDay(day - DAY, detail), text(detail, R.id.daily_lesson_viewing_day));
    }

    @Test
    public void newBookingFromFreeSlot() throws Exception {
        openWeek();
        tapWeek(R.id.rl_right_my_coach_date);
        // Day index 3 of next week at 14:00, which is row 12 in the calendar.
        long start = weekStart + 10 * DAY + 14 * HOUR;
        slot(12, 3).performClick();
        AddScheduleActivity add = open(week.get(), AddScheduleActivity.class);
        assertEquals(add.getString(R.string.text_add_schedule), text(add, R.id.tv_common_action_bar_title));
        assertEquals(span(start, start + HOUR), times(add));
        SwitchButton wholeDay = add.findViewById(R.id.tb_scheme_one_day);
        // Whole day widens the range to the day's midnight through 23:59, which is start - 14h to
        // start + 10h - 1 min; the one-second idle lets the switch change be applied before the
        // times are read.
        wholeDay.toggle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(span(start - 14 * HOUR, start + 10 * HOUR - MIN), times(add));
        wholeDay.toggle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Sets the end to 15:30, giving a 90-minute booking.
        pick(add, R.id.rl_add_schedule_end_time_area, start + 90 * MIN);
        assertEquals(span(start, start + 90 * MIN), times(add));
        add.findViewById(R.id.rl_schedule_click_select_area).performClick();
        chooseStudent(add, "zhang", "张伟");
        assertEquals("张伟", text(add, R.id.tv_schedule_student_name));
        // The lesson type row only becomes visible once a student is set.
        assertEquals(View.VISIBLE, add.findViewById(R.id.rl_lesson_type_detail_area).getVisibility());
        chooseType(add, 0, "私教课");
        add.findViewById(R.id.btn_add_schedule).performClick();
        waitFor(add::isFinishing);
        assertToast(add, R.string.text_add_schedule_success);
        backToWeek();
        assertEquals("张伟", name(12, 3));
        // Row 14 (15:00) falls inside the new 14:00–15:30 booking, so tapping it shows the stored
        // end time and type.
        slot(14, 3).performClick();
        BookRecord book = (BookRecord) shadowOf(week.get()).getNextStartedActivity().getSerializableExtra("schedule_student_book");
        assertEquals(span(start, start + 90 * MIN), span(book.getStartTime(), book.getEndTime()));
        assertEquals("私教课", book.getLessonType().getOnlineName());
    }

    @Test
    public void editThenDeleteBooking() throws Exception {
        openWeek();
        tapWeek(R.id.rl_right_my_coach_date);
        // 10:00 on day index 2 of next week, the booking at row 4.
        long start = weekStart + 9 * DAY + 10 * HOUR;
        slot(4, 2).performClick();
        AddScheduleActivity edit = open(week.get(), AddScheduleActivity.class);
        assertEquals("张伟 (小张)", text(edit, R.id.tv_schedule_student_name));
        assertEquals("私教课", text(edit, R.id.tv_schedule_lesson_type));
        assertEquals(View.VISIBLE, edit.findViewById(R.id.btn_delete_schedule).getVisibility());
        chooseType(edit, 1, "体验课");
        // Moves the end to 11:30, so row 6 (11:00) becomes part of the booking.
        pick(edit, R.id.rl_add_schedule_end_time_area, start + 90 * MIN);
        edit.findViewById(R.id.btn_add_schedule).performClick();
        waitFor(edit::isFinishing);
        assertToast(edit, R.string.text_modify_schedule_success);

        backToWeek();
        slot(6, 2).performClick();
        // The started intent is read without opening it, checked, and then reused to build a
        // second editor that deletes the booking.
        Intent intent = shadowOf(week.get()).getNextStartedActivity();
        BookRecord book = (BookRecord) intent.getSerializableExtra("schedule_student_book");
        assertEquals(span(start, start + 90 * MIN), span(book.getStartTime(), book.getEndTime()));
        assertEquals("体验课", book.getLessonType().getOnlineName());
        AddScheduleActivity again = Robolectric.buildActivity(AddScheduleActivity.class, intent).setup().get();
        again.findViewById(R.id.btn_delete_schedule).performClick();
        confirmDialog();
        waitFor(again::isFinishing);
        assertToast(again, R.string.text_delete_success);
        backToWeek();
        // After the delete, row 4 shows no name.
        assertEquals("", name(4, 2));
    }

    private GroupLessonAddActivity openGroup() {
        // Row 22 on day 4 is 19:00, where the group lesson sits in whichever week is shown.
        slot(22, 4).performClick();
        return open(week.get(), GroupLessonAddActivity.class);
    }

    private static void record(Activity group) {
        // The toast state is reset so that the toast awaited after the confirm can only come from
        // this action.
        ShadowToast.reset();
        group.findViewById(R.id.v_group_add_lesson).performClick();
        confirmDialog();
    }

    private static boolean recorded(Activity group) {
        return ((SwitchButton) group.findViewById(R.id.sb_group_add_lesson)).isChecked();
    }

    /**
     * The toast appears only after a server response, so this waits for any toast and then
     * compares its text; callers reset ShadowToast first.
     */
    private static void assertToastAfter(Activity a, int id) throws Exception {
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertToast(a, id);
    }

    @Test
    public void groupLessonStudentsAndRecord() throws Exception {
        openWeek();
        tapWeek(R.id.rl_right_my_coach_date);
        // 19:00 on day index 4 of next week; the header shows the start date and time and the end
        // time only.
        long start = weekStart + 11 * DAY + 19 * HOUR;
        GroupLessonAddActivity group = openGroup();
        assertEquals(CommonUtils.formatDateTime(start) + " ~ " + CommonUtils.formatTime(start + HOUR), text(group, R.id.tv_group_schedule_time));
        assertEquals("瑜伽团课", text(group, R.id.tv_group_schedule_lesson_type));
        assertEquals("已约人数：2/8", text(group, R.id.tv_group_schedule_student_count));
        assertEquals("最少开课人数：2", text(group, R.id.tv_group_schedule_min_count));
        ListView list = group.findViewById(R.id.lv_group_students_detail);
        View second = list.getAdapter().getView(1, null, list);
        assertEquals("李娜", text(second, R.id.tv_group_lesson_student_name));
        // Removing the second student needs the dialog confirmation; the count then drops from 2/8
        // to 1/8.
        second.findViewById(R.id.btn_group_lesson_delete_student).performClick();
        confirmDialog();
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("已约人数：1/8", text(group, R.id.tv_group_schedule_student_count));
        group.findViewById(R.id.btn_group_schedule_add_student).performClick();
        chooseStudent(group, "li", "李娜");
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("已约人数：2/8", text(group, R.id.tv_group_schedule_student_count));
        // Reset so that the duplicate message is not confused with an earlier toast.
        ShadowToast.reset();
        group.findViewById(R.id.btn_group_schedule_add_student).performClick();
        chooseStudent(group, "zhang", "张伟");
        assertToastAfter(group, R.string.book_student_duplicate);
        // Recording a lesson that has not yet happened is refused, and the switch stays off.
        record(group);
        assertToastAfter(group, R.string.time_can_not_add_record);
        assertFalse(recorded(group));

        // The same slot in the previous week holds a past group lesson. Recording there turns the
        // switch on, recording again turns it off, and each reopen after backToWeek reads the
        // state anew.
        tapWeek(R.id.rl_left_my_coach_date);
        tapWeek(R.id.rl_left_my_coach_date);
        GroupLessonAddActivity past = openGroup();
        assertFalse(recorded(past));
        record(past);
        waitFor(() -> recorded(past));
        backToWeek();
        GroupLessonAddActivity again = openGroup();
        assertTrue(recorded(again));
        record(again);
        waitFor(() -> !recorded(again));
        backToWeek();
        assertFalse(recorded(openGroup()));
    }

    @Test
    public void pickingAnEndKeepsOneHourAfterTheStart() throws Exception {
        // 14:00 three days from today.
        long start = CommonUtils.getTodayStart() + 3 * DAY + 14 * HOUR;
        AddScheduleActivity add = newBooking(start);
        // An end only 30 minutes after the start pulls the start back to keep one hour: 14:30 end
        // gives 13:30~14:30.
        pick(add, R.id.rl_add_schedule_end_time_area, start + 30 * MIN);
        assertEquals(span(start - 30 * MIN, start + 30 * MIN), times(add));
        // A start of 16:00 lies past the 14:30 end, so the end follows to 17:00.
        pick(add, R.id.rl_add_schedule_start_time_area, start + 2 * HOUR);
        assertEquals(span(start + 2 * HOUR, start + 3 * HOUR), times(add));
    }

    @Test
    public void studentBookingEditIsLimitedToTwoHours() throws Exception {
        openWeek();
        tapWeek(R.id.rl_right_my_coach_date);
        slot(4, 2).performClick();
        AddScheduleActivity edit = open(week.get(), AddScheduleActivity.class);
        long start = weekStart + 9 * DAY + 10 * HOUR;
        // An end of 12:01 is one minute over two hours from the 10:00 start; saving is refused and
        // the editor stays open.
        pick(edit, R.id.rl_add_schedule_end_time_area, start + 2 * HOUR + MIN);
        edit.findViewById(R.id.btn_add_schedule).performClick();
        assertToast(edit, R.string.text_modify_student_book_time_fail);
        assertFalse(edit.isFinishing());
        // Exactly two hours, ending at 12:00, is accepted, so the limit is inclusive.
        pick(edit, R.id.rl_add_schedule_end_time_area, start + 2 * HOUR);
        edit.findViewById(R.id.btn_add_schedule).performClick();
        waitFor(edit::isFinishing);
        assertToast(edit, R.string.text_modify_schedule_success);
    }

    private static void assertReserveError(Activity add, int id) throws Exception {
        ShadowToast.reset();
        add.findViewById(R.id.btn_add_schedule).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertToast(add, id);
    }

    @Test
    public void eachReserveErrorShowsItsMessage() throws Exception {
        // Computed directly because openWeek is not used here. now is floored to a whole minute:
        // for example 10:07:42.500 becomes 10:07:00.000.
        long weekStart = CommonUtils.getWeekStart(), now = CommonUtils.currentTimeMillis() / MIN * MIN;
        AddScheduleActivity add = newBooking(weekStart + 9 * DAY + 10 * HOUR);
        // The default 10:00 slot on day index 2 of next week overlaps the seeded booking there.
        assertReserveError(add, R.string.text_add_schedule_already_holding);
        // Fifteen days ahead exceeds the two-week booking window.
        pick(add, R.id.rl_add_schedule_start_time_area, now + 15 * DAY);
        assertReserveError(add, R.string.str_err_book_time_2_week_later);
        // Three hours in the past is refused.
        pick(add, R.id.rl_add_schedule_start_time_area, now - 3 * HOUR);
        assertReserveError(add, R.string.text_not_book_before_time);
        // A free slot with a student who has no lessons left.
        pick(add, R.id.rl_add_schedule_start_time_area, weekStart + 10 * DAY + 14 * HOUR);
        add.findViewById(R.id.rl_schedule_click_select_area).performClick();
        chooseStudent(add, "li", "李娜");
        assertReserveError(add, R.string.text_student_no_lesson);
        add.findViewById(R.id.rl_schedule_click_select_area).performClick();
        // Skips the picker: the request is taken straight from the editor and answered with a
        // result carrying the profile of student 103 loaded through DataLoader.
        request = shadowOf(add).getNextStartedActivityForResult().intent;
        shadowOf(add).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("select_book_student_result_profile",
                DataLoader.getInstance(context, null).findStudent(103, context)));
        assertReserveError(add, R.string.expired_not_over_card_exist);
    }

    @Test
    public void newStudentBookingCarriesALessonMessage() throws Exception {
        AddScheduleActivity add = newBooking(CommonUtils.getWeekStart() + 10 * DAY + 14 * HOUR);
        // The lesson message area stays hidden until a student is chosen.
        assertEquals(View.GONE, add.findViewById(R.id.rl_add_lesson_area).getVisibility());
        add.findViewById(R.id.rl_schedule_click_select_area).performClick();
        chooseStudent(add, "zhang", "张伟");
        assertEquals(View.VISIBLE, add.findViewById(R.id.rl_add_lesson_area).getVisibility());
        ((SwitchButton) add.findViewById(R.id.tb_add_lesson)).setChecked(true);
        ((EditText) add.findViewById(R.id.et_coach_add_message_content)).setText("带好护腕");
        add.findViewById(R.id.btn_add_schedule).performClick();
        waitFor(add::isFinishing);
        assertToast(add, R.string.text_add_schedule_success);
        JSONArray lessons = serverList("lessons");
        // The message is expected on the last entry of the server's lessons list, the one this
        // booking added.
        assertEquals("带好护腕", lessons.getJSONObject(lessons.length() - 1).getString("message"));
    }

    @Test
    public void studentBookingWithoutLessonTypeOpens() throws Exception {
        // Sets lesson_type to 0 on the booking at index 5 before the week loads; the editor must
        // still open, with an empty lesson type text.
        serverList("bookings").getJSONObject(5).put("lesson_type", 0);
        openWeek();
        tapWeek(R.id.rl_right_my_coach_date);
        slot(4, 2).performClick();
        AddScheduleActivity edit = open(week.get(), AddScheduleActivity.class);
        assertEquals("张伟 (小张)", text(edit, R.id.tv_schedule_student_name));
        assertEquals("", text(edit, R.id.tv_schedule_lesson_type));
    }

    @Test
    public void studentWithoutNicknameIsListed() throws Exception {
        // Blanks the nickname of the student at index 1; the picker still lists both students, one
        // of them with an empty name.
        serverList("students").getJSONObject(1).put("nickname", "");
        AddScheduleActivity add = newBooking(CommonUtils.getWeekStart() + 10 * DAY + 14 * HOUR);
        add.findViewById(R.id.rl_schedule_click_select_area).performClick();
        SelectBookActivity book = openForResult(add, SelectBookActivity.class);
        ListView list = book.findViewById(R.id.lv_select_book_student_area);
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("", text(list.getAdapter().getView(0, null, list), R.id.tv_select_book_student_name));
        assertEquals("张伟", text(list.getAdapter().getView(1, null, list), R.id.tv_select_book_student_name));
    }

    @Test
    public void lessonTypeConfirmBeforeTheListLoads() throws Exception {
        login(PASSWORD);
        // Points the client at local port 1 so the type list does not load; confirming with
        // nothing loaded must leave the screen open.
        ApiClient.baseUrl = "http://127.0.0.1:1";
        SelectLessonTypeActivity types = Robolectric.buildActivity(SelectLessonTypeActivity.class).setup().get();
        types.findViewById(R.id.btn_confirm_select_lesson_type).performClick();
        assertFalse(types.isFinishing());
    }
}
