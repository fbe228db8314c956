/*
 * Robolectric tests of StudentsActivity's pages for a student's health, achievements, workout
 * records and diet records, and of the health-item, food-quantity and step-segment data classes
 * behind them. Most tests open student 101 through openStudent, show a page by index with page,
 * and use settled to wait until that page's loading image is gone, which marks the answer to its
 * fetch. texts and rows flatten views into "|"-joined strings, so one assertEquals checks a whole
 * table or list. Some tests first add records to the server's lists through serverList. Dates are
 * derived from CommonUtils.getWeekStart and DAY.
 */
package com.taltalia.coach;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.taltalia.JobTestSupport;
import com.taltalia.coach.health.BodyDetailItem;
import com.taltalia.coach.health.HealthItemFactory;
import com.taltalia.coach.util.CommonUtils;
import com.taltalia.data.CoachRepository;
import com.taltalia.data.HealthRecord;
import com.taltalia.data.ItemQuantity;
import com.taltalia.data.StepSegment;
import com.taltalia.data.User;
import com.taltalia.everyday.coach.jiaheng.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class RecordsJobsTest extends JobTestSupport {
    /**
     * Milliseconds in a day, 24 × 60 × 60 × 1000. A week back is 7 * DAY.
     */
    private static final long DAY = 86400000L;

    /** Logs in, loads the students and the food/sport database as the start does, opens student 101. */
    private StudentsActivity openStudent() throws Exception {
        // The database is copied before the activity is built, so food and sport lookups during
        // its first fetches find their rows.
        signIn();
        com.taltalia.data2.DatabaseHelper.copyDatabase(context);
        return Robolectric.buildActivity(StudentsActivity.class,
                new Intent(context, StudentsActivity.class).putExtra("student_uid", 101)).setup().get();
    }

    /** Shows a page and waits until its fetch has answered. */
    private static View page(StudentsActivity activity, int index, Class<? extends Fragment> type) throws Exception {
        // The page is selected first so its fragment exists with a view. The fragment list is then
        // searched by type, and an AssertionError names the class when none matches.
        activity.selectPage(index);
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return settled(f.getView());
            }
        }
        throw new AssertionError(type.getSimpleName());
    }

    private static View settled(View root) throws Exception {
        // The lookup happens once, so root must already contain the loading image.
        View loading = root.findViewById(R.id.iv_animation_loading);
        waitFor(() -> loading.getVisibility() == View.GONE);
        return root;
    }

    private static View click(View root, int id) throws Exception {
        root.findViewById(id).performClick();
        return settled(root);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int image(View root, int id) {
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String texts(View root, int... ids) {
        StringBuilder s = new StringBuilder();
        for (int id : ids) {
            // The separator goes only between values, so two ids give "a|b", and no ids give "".
            s.append(s.length() > 0 ? "|" : "").append(text(root, id));
        }
        return s.toString();
    }

    /** The texts of each row of a list (also those scrolled out of sight) or layout, joined by "|". */
    private static String rows(View root, int list, int... ids) {
        // An AdapterView builds every row afresh with getView(i, null, group), so rows scrolled
        // out of sight count too. Any other layout uses its present children. Rows and columns
        // share the "|" separator: "深蹲|4组*12次|跑步|30分钟" is two rows of two values. An empty list
        // gives "".
        ViewGroup group = (ViewGroup) root.findViewById(list);
        boolean adapter = group instanceof AdapterView;
        int count = adapter ? ((AdapterView) group).getAdapter().getCount() : group.getChildCount();
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < count; i++) {
            View row = adapter ? ((AdapterView) group).getAdapter().getView(i, null, group) : group.getChildAt(i);
            s.append(i > 0 ? "|" : "").append(texts(row, ids));
        }
        return s.toString();
    }

    private static String minutes(int m) {
        // For example, 31 gives "31分钟".
        return m + "分钟";
    }

    @Test
    public void healthShowsLatestRecordRows() throws Exception {
        View health = page(openStudent(), 1, StudentHealthFragment.class);
        TableLayout table = (TableLayout) health.findViewById(R.id.body_detail_table);
        // The latest record gives nine table rows. Weight is first and body fat second.
        assertEquals(9, table.getChildCount());
        View weight = table.getChildAt(0);
        View fat = table.getChildAt(1);
        assertEquals("体重|149.2斤|117.2斤|152.1斤|177.4斤", texts(weight, R.id.body_detail_item_title,
                R.id.body_detail_item_value, R.id.body_detail_element_range_normal_begin,
                R.id.body_detail_element_range_high_begin, R.id.body_detail_element_range_very_high_begin));
        assertEquals(R.mipmap.body_item_weight, image(weight, R.id.body_detail_item_indicator));
        assertEquals(R.mipmap.body_detail_position_indicator_normal, image(weight, R.id.body_detail_element_indicator_position));
        assertEquals("体脂率|20.9%", texts(fat, R.id.body_detail_item_title, R.id.body_detail_item_value));
        assertEquals(R.mipmap.body_detail_position_indicator_high, image(fat, R.id.body_detail_element_indicator_position));

        // Clicking a row opens its detail area. Clicking another row closes the first, so only one
        // detail area is open at a time.
        weight.performClick();
        assertEquals(View.VISIBLE, weight.findViewById(R.id.body_detail_element_detail_area).getVisibility());
        fat.performClick();
        assertEquals(View.GONE, weight.findViewById(R.id.body_detail_element_detail_area).getVisibility());
        assertEquals(View.VISIBLE, fat.findViewById(R.id.body_detail_element_detail_area).getVisibility());
        assertEquals(context.getString(R.string.body_item_fat_desc), text(fat, R.id.body_detail_element_description));
    }

    private void addWorkoutThisWeek() throws Exception {
        // The time is in seconds, hence the division by 1000, and the item count is a string. The
        // workout lands at the exact start of this week for uid 101.
        serverList("workouts").put(new JSONObject().put("id", 9).put("uid", 101).put("t", CommonUtils.getWeekStart() / 1000)
                .put("items", new JSONArray().put(new JSONObject().put("id", 19).put("tid", 3).put("count", "20"))));
    }

    @Test
    public void achievementsShowLastWeekAgainstTheWeekBefore() throws Exception {
        // This week has a workout and no steps: the "no data" picture goes once the fetch answers.
        addWorkoutThisWeek();
        View page = page(openStudent(), 4, StudentAchievementFragment.class);
        assertEquals(View.GONE, page.findViewById(R.id.iv_default_lv).getVisibility());
        // The left arrow moves to last week. Its label runs from that week's start to start plus 6
        // days.
        page = click(page, R.id.rl_left_achievement);
        long week = CommonUtils.getWeekStart() - 7 * DAY;
        assertEquals(CommonUtils.formatMonthDay(week) + " - " + CommonUtils.formatMonthDay(week + 6 * DAY),
                text(page, R.id.tv_achievement_date));
        assertEquals(minutes(31) + "|" + minutes(41), rows(page, R.id.ll_achievement_step_area, R.id.tv_step_detail));
        assertEquals("74.6公斤|0.6公斤", texts(page, R.id.tv_weight, R.id.tv_weight_change));
        // Weight down by 0.6 shows a happy face and a green down arrow, while the muscle value
        // going down shows an unhappy face and a red down arrow.
        assertEquals(R.mipmap.happy_face, image(page, R.id.iv_face_weight));
        assertEquals(R.mipmap.indicator_green_down, image(page, R.id.iv_arrow_weight));
        assertEquals("15.6公斤|0.6公斤", texts(page, R.id.tv_fat, R.id.tv_fat_change));
        assertEquals(R.mipmap.unhappy_face, image(page, R.id.iv_face_muscle));
        assertEquals(R.mipmap.indicator_red_down, image(page, R.id.iv_arrow_muscle));
        assertEquals("深蹲|4组*12次|跑步|30分钟|深蹲|3组*10次", rows(page, R.id.lv_this_week_sport_detail,
                R.id.tv_achievement_workout_record_name, R.id.tv_achievement_workout_record_detail));
    }

    @Test
    public void pagesLeftBeforeTheirFetchesAnswerDrawNothing() throws Exception {
        // The health and achievements pages store the records, so they open again showing some.
        addWorkoutThisWeek();
        StudentsActivity first = openStudent();
        page(first, 1, StudentHealthFragment.class);
        page(first, 4, StudentAchievementFragment.class);
        ActivityController<StudentsActivity> controller = Robolectric.buildActivity(StudentsActivity.class,
                new Intent(context, StudentsActivity.class).putExtra("student_uid", 101));
        List<View> loadings = new ArrayList<>();
        // Everything inside the block runs before any answer arrives, so the activity is destroyed
        // while its fetches are still waiting.
        synchronized (server) { // holds the server's answers
            StudentsActivity activity = controller.setup().get();
            // Pages 0 and 1 start their fetches when the screen opens, pages 4 and 5 when page 5 is shown.
            for (int index : new int[]{0, 5}) {
                activity.selectPage(index);
                for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                    // Only fragments that have created their views have a loading image to
                    // collect.
                    if (f.getView() != null) {
                        loadings.add(f.getView().findViewById(R.id.iv_animation_loading));
                    }
                }
            }
            controller.pause().stop().destroy();
        }
        // The test passes only if every collected loading image turns GONE once the answers arrive
        // after the activity is gone.
        waitFor(() -> {
            for (View loading : loadings) {
                if (loading.getVisibility() != View.GONE) {
                    return false;
                }
            }
            return true;
        });
    }

    @Test
    public void workoutRecordsShowTheChosenDay() throws Exception {
        // The left arrow shows the previous week, where the opened day has steps and two workout
        // items.
        View page = click(page(openStudent(), 3, StudentWorkoutRecordFragment.class), R.id.rl_left_student_record_date);
        int[] ids = {R.id.tv_student_workout_record_name, R.id.tv_student_workout_record_detail};
        assertEquals(minutes(31), text(page, R.id.tv_student_record_step));
        assertEquals("跑步|30分钟|深蹲|3组*10次", rows(page, R.id.lv_student_record_detail, ids));

        ((ViewGroup) page.findViewById(R.id.gv_student_record_calendar)).getChildAt(3).performClick();
        assertEquals(View.GONE, page.findViewById(R.id.rl_student_record_step).getVisibility());
        assertEquals("深蹲|4组*12次", rows(page, R.id.lv_student_record_detail, ids));

        // This week shows an empty list. Going back shows the same day as when the week was first
        // opened, not the cell picked before.
        click(page, R.id.rl_right_student_record_date);
        assertEquals("", rows(page, R.id.lv_student_record_detail, ids));
        click(page, R.id.rl_left_student_record_date);
        assertEquals("跑步|30分钟|深蹲|3组*10次", rows(page, R.id.lv_student_record_detail, ids));
    }

    @Test
    public void dietRecordsShowMealsAndOpenPhotos() throws Exception {
        StudentsActivity activity = openStudent();
        View page = click(page(activity, 5, DietRecordFragment.class), R.id.rl_left_student_diet_record_date);
        ViewGroup meals = (ViewGroup) page.findViewById(R.id.student_diet_record_detail_item_area);
        View breakfast = meals.getChildAt(0);
        int[] ids = {R.id.tv_breakfast_item_name, R.id.tv_breakfast_item_value, R.id.tv_breakfast_item_unit_count};
        // The breakfast total is the sum of its rows: 174 + 140 = 314 kcal. Meal 3 has no food and
        // shows 0.
        assertEquals("314千卡", text(breakfast, R.id.tv_breakfast_calories));
        assertEquals("米饭|150g|174千卡|鸡蛋|2个|140千卡", rows(breakfast, R.id.lv_breakfast_food, ids));
        assertEquals("232千卡", text(meals.getChildAt(1), R.id.tv_breakfast_calories));
        assertEquals("0千卡", text(meals.getChildAt(3), R.id.tv_breakfast_calories));

        ((ViewGroup) breakfast.findViewById(R.id.lv_breakfast_food_photo)).getChildAt(0).performClick();
        Intent photo = shadowOf(activity).getNextStartedActivity();
        assertEquals(DietPhotoDetail.class.getName(), photo.getComponent().getClassName());
        DietPhotoDetail detail = Robolectric.buildActivity(DietPhotoDetail.class, photo).setup().get();
        ImageView view = (ImageView) detail.findViewById(R.id.iv_diet_photo);
        waitFor(() -> view.getDrawable() != null);
    }

    @Test
    public void healthValuesHaveTheirUnitsAndStages() throws Exception {
        Calendar born = Calendar.getInstance();
        born.add(Calendar.YEAR, -50);
        User woman = new User(1, "", true, born.getTimeInMillis(), 0, 160, "", 0, 0, "", "", "", "");
        // Raw values: weight 50000 shows as 100斤 and bone 2000 as 4斤, both divided by 500. Fat 400
        // shows as 40% and muscle 200 as 20%, both divided by 10. Visceral fat and BMR are shown
        // as given.
        JSONArray values = new JSONArray("[{type:weight,value:50000},{type:fat,value:400},{type:muscle,value:200},"
                + "{type:bone,value:2000},{type:bmr,value:1200},{type:visceralfat,value:12}]");
        ArrayList<BodyDetailItem> items = HealthItemFactory.from(new HealthRecord(1, "", 0, values)).buildItems(woman);
        StringBuilder shown = new StringBuilder();
        for (BodyDetailItem item : items) {
            // Items come out as weight, fat, muscle, bone, visceral fat, BMR, which is not the
            // order of the input array. Bone and BMR have no range labels, hence null.
            shown.append(item.getValueText(context)).append(' ').append(item.getRangeStage()).append(' ').append(item.getRangeBeginLabels(context)).append('\n');
        }
        assertEquals("100斤 RANGE_STAGE_NORMAL [94.7斤, 122.9斤, 143.4斤]\n"
                + "40% RANGE_STAGE_VERY_HIGH [23%, 34%, 40%]\n"
                + "20% RANGE_STAGE_LOW [24.3%, 30.4%, 35.4%]\n"
                + "4斤 RANGE_STAGE_NORMAL null\n"
                + "12 RANGE_STAGE_HIGH [1, 10, 15]\n"
                + "1200千卡 RANGE_STAGE_NORMAL null\n", shown.toString());
        // Bone has no range, so its row hides the indicator area.
        View bone = new BodyDetailItemView(LayoutInflater.from(context), items.get(3), context).getRootRow();
        assertEquals(View.GONE, bone.findViewById(R.id.body_detail_element_indicator_area).getVisibility());
    }

    @Test
    public void otherFoodCountsPerServing() throws Exception {
        com.taltalia.data2.DatabaseHelper.copyDatabase(context);
        // Food 102 counts per piece: 3 pieces give 669 kcal, 223 each, with unit 个. Food 3 counts
        // by weight: 250 gives 130, that is 52 per 100, and has no unit.
        ItemQuantity buns = new ItemQuantity(102, 3);
        ItemQuantity apple = new ItemQuantity(3, 250);
        assertEquals("馒头 个 669", buns.getItemName(context) + " " + buns.getItemUnit(context) + " " + buns.getItemCalories(context));
        assertEquals("苹果 null 130", apple.getItemName(context) + " " + apple.getItemUnit(context) + " " + apple.getItemCalories(context));
    }

    @Test
    public void foodMissingLocallyCountsNothing() throws Exception {
        com.taltalia.data2.DatabaseHelper.copyDatabase(context);
        // An id missing from the local database gives null name and unit and 0 calories, not an
        // exception.
        ItemQuantity unknown = new ItemQuantity(999, 2);
        assertEquals("null null 0", unknown.getItemName(context) + " " + unknown.getItemUnit(context) + " " + unknown.getItemCalories(context));
    }

    @Test
    public void stepSegmentWithoutSecondsIsStoredAsNone() throws Exception {
        ArrayList<StepSegment> segments = new ArrayList<>();
        // start_time is in seconds and is looked up again in milliseconds, 86400 → 86400000L.
        // Without a seconds field the segment reads back as 0 minutes.
        segments.add(new StepSegment(new JSONObject("{id:1,uid:101,start_time:86400,count:30}")));
        CoachRepository.getInstance().saveStepSegments(segments, context);
        assertEquals(0, CoachRepository.getInstance().getStepSegment(86400000L, 101, context).getMinutes());
    }

    private static String firstDay(View page, int grid, int id) {
        // Reads the first cell of a calendar grid through its adapter, that is, the first day of
        // the week shown.
        AdapterView<?> cells = (AdapterView<?>) page.findViewById(grid);
        return text(cells.getAdapter().getView(0, null, cells), id);
    }

    private static void clicks(View page, int id, int times) throws Exception {
        // The clicks are not waited on one by one. The page is settled once after the last click.
        for (int i = 0; i < times; i++) {
            page.findViewById(id).performClick();
        }
        settled(page);
    }

    @Test
    public void weeksGoBackTenWeeksAndNotPastThisWeek() throws Exception {
        StudentsActivity activity = openStudent();
        long week = CommonUtils.getWeekStart();
        // Ten weeks before this week is the earliest that can be shown: 70 days back.
        long first = week - 70 * DAY;
        View achievement = page(activity, 4, StudentAchievementFragment.class);
        // From the current week, right does nothing, so the label stays on this week.
        clicks(achievement, R.id.rl_right_achievement, 1);
        assertEquals(CommonUtils.formatMonthDay(week) + " - " + CommonUtils.formatMonthDay(week + 6 * DAY),
                text(achievement, R.id.tv_achievement_date));
        // Eleven clicks left stop at ten weeks back. The last click is ignored, and the workout
        // and diet pages below keep the same limits.
        clicks(achievement, R.id.rl_left_achievement, 11);
        assertEquals(CommonUtils.formatMonthDay(first) + " - " + CommonUtils.formatMonthDay(first + 6 * DAY),
                text(achievement, R.id.tv_achievement_date));

        View workouts = page(activity, 3, StudentWorkoutRecordFragment.class);
        clicks(workouts, R.id.rl_right_student_record_date, 1);
        assertEquals(CommonUtils.formatDay(week), firstDay(workouts, R.id.gv_student_record_calendar, R.id.tv_student_record_date));
        clicks(workouts, R.id.rl_left_student_record_date, 11);
        assertEquals(CommonUtils.formatDay(first), firstDay(workouts, R.id.gv_student_record_calendar, R.id.tv_student_record_date));

        View diet = page(activity, 5, DietRecordFragment.class);
        clicks(diet, R.id.rl_right_student_diet_record_date, 1);
        assertEquals(CommonUtils.formatDay(week), firstDay(diet, R.id.gv_student_diet_record_calendar, R.id.tv_my_coach_date));
        clicks(diet, R.id.rl_left_student_diet_record_date, 11);
        assertEquals(CommonUtils.formatDay(first), firstDay(diet, R.id.gv_student_diet_record_calendar, R.id.tv_my_coach_date));
    }
}
