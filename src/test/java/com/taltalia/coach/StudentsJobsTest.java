/*
 * Robolectric tests that drive the coach app's students screens against the test server and
 * database inherited from JobTestSupport. Most tests call openStudents first, which signs in,
 * opens the students tab and fills mainController, main, root and list; the helpers below then
 * read rows from that list and open the activities the app starts for a result. Several tests hold
 * the server's lock so they can act while a request is still unanswered, and then wait for its
 * reply after the lock is released. Tests that do not call openStudents leave those four fields
 * null.
 */
package com.taltalia.coach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taltalia.JobTestSupport;
import com.taltalia.coach.components.ConfirmLessonDialog;
import com.taltalia.coach.components.SideBar;
import com.taltalia.data.CoachStudentRepository;
import com.taltalia.data.DatabaseHelper;
import com.taltalia.data.HealthRecordManager;
import com.taltalia.data.StepModule;
import com.taltalia.everyday.coach.jiaheng.R;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class StudentsJobsTest extends JobTestSupport {
    /**
     * One day in milliseconds, 86,400,000, kept long so that multiples such as 20 * DAY and the
     * subtractions from now are done in long arithmetic.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private ActivityController<MainActivity> mainController;
    private MainActivity main;
    private View root;
    private ListView list;

    /** Logs in and loads as LoginActivity does, opens the students tab and waits for the seed's four students. */
    private void openStudents() throws Exception {
        signIn();
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(1).select();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof StudentsFragment) {
                root = f.getView();
            }
        }
        // The fetch is asynchronous, so the adapter may be null or short at first; the wait ends
        // only once all four seeded students are in it.
        list = root.findViewById(R.id.lv_students_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
    }

    /**
     * Builds a fresh row view with no view to reuse, so each call shows the adapter's current data
     * for position i, even when the ListView has not laid out any children.
     */
    private View row(int i) {
        return list.getAdapter().getView(i, null, list);
    }

    /**
     * A hidden view reads as an empty string, so a row whose letter header is hidden adds nothing
     * for that header.
     */
    private static String text(View root, int id) {
        TextView view = root.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    /**
     * Joins each row's header letter and name, with a space between rows; in "L李娜 刘洋", 刘洋 has no
     * letter because its header is hidden under the same L as the row before.
     */
    private String rows() {
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            all.append(text(row(i), R.id.contact_catalog)).append(text(row(i), R.id.contact_title)).append(' ');
        }
        return all.toString().trim();
    }

    /**
     * Takes the next intent that from started for a result, checks which class it targets and
     * builds that activity with it; an activity started without a result request is not seen here,
     * and getting no intent fails at the next line.
     */
    private static <T extends Activity> T started(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Clicking the row's content area makes MainActivity start StudentsActivity for that student.
     */
    private StudentsActivity openStudent(int index) {
        row(index).findViewById(R.id.contact_content).performClick();
        return started(main, StudentsActivity.class);
    }

    /**
     * The student's main page is the StudentMainFragment's view; the test fails if the activity
     * holds no such fragment.
     */
    private static View mainPage(StudentsActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof StudentMainFragment) {
                return f.getView();
            }
        }
        throw new AssertionError("no main page");
    }

    @Test
    public void studentsListShowsFetchedStudents() throws Exception {
        openStudents();
        assertEquals("L李娜 刘洋 W王芳 Z张伟", rows());
        assertEquals("共4位学员", text(root, R.id.tv_contact_sum));
        // Row 3 is 张伟, the last row in pinyin order.
        assertEquals("剩余120天", text(row(3), R.id.remain_day_flag));
        final ImageView head = row(3).findViewById(R.id.contact_head);
        // The seed's student image is 8 px wide; the placeholders are larger.
        waitFor(() -> ((BitmapDrawable) head.getDrawable()).getBitmap().getWidth() == 8);
        StudentsActivity page = openStudent(3);
        // Row 3 is student 101, so the page is opened with that uid as the student_uid extra.
        assertEquals(101, page.getIntent().getIntExtra("student_uid", 0));
    }

    @Test
    public void filterKeepsPinyinOrderHeadersAndSideBarJumps() throws Exception {
        openStudents();
        EditText search = root.findViewById(R.id.et_students_content);
        // The rows are read right after setText with no wait, so filtering is expected to happen
        // at once.
        search.setText("王");
        assertEquals("W王芳", rows());
        touchSideBar("W");
        // 王芳 is the only row left, so jumping to W selects position 0.
        assertEquals(0, list.getSelectedItemPosition());
        search.setText("");
        assertEquals("L李娜 刘洋 W王芳 Z张伟", rows());
        touchSideBar("Z");
        // With the full list back, Z jumps to 张伟 at position 3.
        assertEquals(3, list.getSelectedItemPosition());
    }

    private void touchSideBar(String letter) {
        View bar = root.findViewById(R.id.students_list_sidebar);
        int index = Arrays.asList(SideBar.letters).indexOf(letter);
        // Aims at the middle of the letter's band when the bar is split into 27 equal bands; for
        // index 0 and a 270 px bar, y = 0.5 * 270 / 27 = 5.
        float y = (index + 0.5f) * bar.getHeight() / 27;
        // A down then an up at the same point, as a single tap.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, y, 0));
    }

    @Test
    public void lastVisitAndRemainingDayFlags() throws Exception {
        openStudents();
        long now = System.currentTimeMillis();
        // Rows in order: 102, 104, 103, 101.
        setStored(102, now - DAY, 29);
        setStored(104, now - 5 * DAY, 30);
        setStored(103, now - 20 * DAY, 0);
        setStored(101, 0, 120);
        // Pausing and resuming the main activity makes the list reload, so the rows show the
        // values just stored.
        mainController.pause().resume();
        String[] visits = {"3天内到店", "7天内到店", "30天内到店", "无到店记录"};
        String[] remains = {"剩余29天", "剩余30天", "剩余0天", "剩余120天"};
        // Only 29 and 0 days remaining are expected in red; 30 and 120 keep the normal text color.
        int[] colors = {R.color.flag_red, R.color.my_menu_text, R.color.flag_red, R.color.my_menu_text};
        for (int i = 0; i < 4; i++) {
            View row = row(i);
            assertEquals(visits[i], text(row, R.id.last_arrive_flag));
            assertEquals(remains[i], text(row, R.id.remain_day_flag));
            assertEquals(context.getColor(colors[i]), ((TextView) row.findViewById(R.id.remain_day_flag)).getCurrentTextColor());
        }
    }

    /**
     * Writes last_arrive in seconds (lastArrive / 1000), so passing 0 stores 0 and the row shows
     * no visit record.
     */
    private void setStored(int uid, long lastArrive, int remainDays) {
        DatabaseHelper.getInstance(context).openDatabase(context).execSQL(
                "UPDATE coach_students SET last_arrive=?, remain_day=? WHERE uid=?",
                new Object[]{lastArrive / 1000, remainDays, uid});
        // Closes through the same helper that opened the database.
        DatabaseHelper.getInstance(context).closeDatabase();
    }

    @Test
    public void addStudentFromSearch() throws Exception {
        openStudents();
        // The action bar's save button on the students page opens AddStudentActivity for a result.
        root.findViewById(R.id.rl_common_actionbar_save).performClick();
        AddStudentActivity add = started(main, AddStudentActivity.class);
        ((EditText) add.findViewById(R.id.et_add_student_content)).setText("陈");
        TextView searchButton = add.findViewById(R.id.tv_click_search);
        // Before any search the button already shows the typed text after "搜索：".
        assertEquals("搜索：陈", text(add.getWindow().getDecorView(), R.id.tv_click_search));
        searchButton.performClick();
        final ListView found = add.findViewById(R.id.lv_students_detail);
        waitFor(() -> found.getAdapter().getCount() == 1);
        View item = found.getAdapter().getView(0, null, found);
        assertEquals("陈静", text(item, R.id.tv_student_detail_title));
        item.findViewById(R.id.rl_student_detail_add).performClick();
        waitFor(add::isFinishing);
        assertEquals("添加学员成功", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        // Robolectric does not pass the result back by itself, so it is handed to main here; main
        // then fetches again and the list grows to five, with 陈静 first under C.
        shadowOf(main).receiveResult(add.getIntent(), Activity.RESULT_OK, null);
        waitFor(() -> list.getAdapter().getCount() == 5);
        assertEquals("C陈静 L李娜 刘洋 W王芳 Z张伟", rows());
    }

    @Test
    public void addingAddedOrUnknownStudentShowsItsMessage() throws Exception {
        openStudents();
        root.findViewById(R.id.rl_common_actionbar_save).performClick();
        final AddStudentActivity add = started(main, AddStudentActivity.class);
        EditText input = add.findViewById(R.id.et_add_student_content);
        input.setText("赵");
        add.findViewById(R.id.tv_click_search).performClick();
        // 赵 matches no student, so the search shows a toast and no list.
        waitFor(() -> "学员不存在".equals(ShadowToast.getTextOfLatestToast()));
        input.setText("张");
        add.findViewById(R.id.tv_click_search).performClick();
        final ListView found = add.findViewById(R.id.lv_students_detail);
        waitFor(() -> found.getAdapter().getCount() == 1);
        // 张伟 is already this coach's student, so adding him shows the error string and the
        // activity stays open.
        found.getAdapter().getView(0, null, found).findViewById(R.id.rl_student_detail_add).performClick();
        final String added = add.getString(R.string.str_err_student_current_coach_add);
        waitFor(() -> added.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(add.isFinishing());
    }

    @Test
    public void studentPageShowsHeaderAndPages() throws Exception {
        openStudents();
        StudentsActivity page = openStudent(3);
        assertEquals("张伟", text(page.getWindow().getDecorView(), R.id.tv_student_name));
        // The detail line reads age, height and weight; with no health record stored yet, the
        // weight shows 未设置.
        assertTrue(text(page.getWindow().getDecorView(), R.id.tv_student_detail).matches("\\d+岁 \\| 178cm \\| 未设置"));
        TextView title = page.findViewById(R.id.tv_common_action_bar_title);
        assertEquals("学员详情", title.getText().toString());
        // Each right tap moves one page on, and the action bar title follows it through the five
        // pages after the main one.
        for (String next : new String[]{"身体数据", "上课记录", "运动记录", "每周成果", "饮食记录"}) {
            page.findViewById(R.id.rl_select_right).performClick();
            waitFor(() -> true);
            assertEquals(next, title.getText().toString());
        }
        page.findViewById(R.id.rl_select_left).performClick();
        // After five right taps the pager is on item 5, so one left tap brings it to 4; the next
        // four left taps return to the main page at 0.
        assertEquals(4, page.viewPager.getCurrentItem());
        for (int i = 0; i < 4; i++) {
            page.findViewById(R.id.rl_select_left).performClick();
        }
        ViewGroup menu = mainPage(page).findViewById(R.id.ll_student_main_content);
        menu.getChildAt(1).performClick();
        // The second entry in the main page's menu opens page 2.
        assertEquals(2, page.viewPager.getCurrentItem());
        // The health page stores the records: the header then shows the latest weight.
        waitFor(() -> HealthRecordManager.getInstance().getAllRecords(101, context).size() > 0);
        StudentsActivity again = openStudent(3);
        // A page opened again reads the stored records, so the header shows 149.2斤 in place of
        // 未设置.
        assertTrue(text(again.getWindow().getDecorView(), R.id.tv_student_detail).endsWith("| 178cm | 149.2斤"));
    }

    @Test
    public void mainPageFetchesStepsAndSetsSportTarget() throws Exception {
        openStudents();
        StudentsActivity page;
        final View mainView;
        // While the lock is held the step request gets no answer, so the loading image must still
        // be showing.
        synchronized (server) { // holds the server's answers
            page = openStudent(3);
            mainView = mainPage(page);
            assertEquals(View.VISIBLE, mainView.findViewById(R.id.iv_animation_loading).getVisibility());
        }
        // Once released, the reply arrives, the loading image goes away and step segments for
        // student 101 are stored.
        waitFor(() -> mainView.findViewById(R.id.iv_animation_loading).getVisibility() == View.GONE);
        assertTrue(StepModule.getInstance().getSegments(0, Long.MAX_VALUE, 101, context).size() > 0);
        assertEquals("多功能训练", text(mainView, R.id.tv_student_sport_target));
        mainView.findViewById(R.id.rl_set_sport_target_area).performClick();
        final StudentSportTargetActivity target = started(page, StudentSportTargetActivity.class);
        target.findViewById(R.id.tv_target_HIIT_train).performClick();
        target.findViewById(R.id.btn_confirm).performClick();
        waitFor(target::isFinishing);
        assertEquals("设置运动目标成功", ShadowToast.getTextOfLatestToast());
        // The sport-target activity's result code and data are forwarded by hand so the main page
        // can show the new target.
        shadowOf(page).receiveResult(target.getIntent(), shadowOf(target).getResultCode(), shadowOf(target).getResultIntent());
        assertEquals("HIIT训练", text(mainView, R.id.tv_student_sport_target));
        Cursor stored = DatabaseHelper.getInstance(context).getReadableDatabase()
                .rawQuery("SELECT img_path FROM user WHERE uid=?", new String[]{"101"});
        // The user row of student 101 must exist and have a non-empty img_path.
        assertTrue(stored.moveToNext() && !TextUtils.isEmpty(stored.getString(0)));
        stored.close();
    }

    @Test
    public void removeStudentClosesPageAndLeavesList() throws Exception {
        openStudents();
        final StudentsActivity page = openStudent(3);
        mainPage(page).findViewById(R.id.btn_student_main_delete).performClick();
        ConfirmLessonDialog dialog = (ConfirmLessonDialog) ShadowDialog.getLatestDialog();
        // The confirm dialog's time text is used here to show the delete question.
        assertEquals("确定删除这个学员吗？", dialog.getTimeText().getText().toString());
        dialog.getConfirmButton().performClick();
        waitFor(page::isFinishing);
        assertEquals("删除学员成功", ShadowToast.getTextOfLatestToast());
        // Resuming the main activity reloads the list, which no longer has 张伟.
        mainController.pause().resume();
        assertEquals("L李娜 刘洋 W王芳", rows());
    }

    @Test
    public void removeStudentThenLeaveBeforeTheReply() throws Exception {
        signIn();
        // The page is built directly for student 101, without going through the list.
        ActivityController<StudentsActivity> page = Robolectric.buildActivity(StudentsActivity.class,
                new Intent(context, StudentsActivity.class).putExtra("student_uid", 101)).setup();
        synchronized (server) { // holds the server's answers
            mainPage(page.get()).findViewById(R.id.btn_student_main_delete).performClick();
            ConfirmLessonDialog dialog = (ConfirmLessonDialog) ShadowDialog.getLatestDialog();
            dialog.getConfirmButton().performClick();
            dialog.dismiss();
            // The page is destroyed while the delete reply is still held, and the removal must
            // still be stored after the lock is released: three students are left.
            page.pause().stop().destroy();
        }
        waitFor(() -> CoachStudentRepository.getInstance().loadStudents(11, context).size() == 3);
    }

    @Test
    public void leaveTheListBeforeItsFetchAnswers() throws Exception {
        signIn();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        synchronized (server) { // holds the server's answers
            ((TabLayout) controller.get().findViewById(R.id.tabLayout)).getTabAt(1).select();
            // The server's fifth student entry is marked added while the answer is held, so the
            // stored list must have five students once the reply comes in after the activity is
            // gone.
            serverList("students").getJSONObject(4).put("added", true);
            controller.pause().stop().destroy();
        }
        waitFor(() -> CoachStudentRepository.getInstance().loadStudents(11, context).size() == 5);
    }

    @Test
    public void studentPageOfNoStudentCloses() throws Exception {
        signIn();
        // Student 105 is not among the stored students, so the page finishes during setup.
        StudentsActivity page = Robolectric.buildActivity(StudentsActivity.class,
                new Intent(context, StudentsActivity.class).putExtra("student_uid", 105)).setup().get();
        assertTrue(page.isFinishing());
    }
}
