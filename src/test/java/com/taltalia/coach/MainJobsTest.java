/*
 * Robolectric tests that drive MainActivity and the screens it opens: the tab pages, push
 * registration and notifications, the coach profile, the gym choice, the monthly lesson count, and
 * the Splash update of the food/sport database. Each test signs in or logs in through helpers from
 * JobTestSupport, builds activities and services with Robolectric, clicks views, and polls with
 * waitFor until background work has shown up before it asserts. openMain keeps its controller in
 * mainController, so a test can later send a new intent to the same activity or pause and resume
 * it. Expected numbers come either as literals or from the seed data through seed and booked. The
 * Splash tests finish the queued download requests by hand through completeDownload.
 */
package com.taltalia.coach;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.igexin.sdk.PushManager;
import com.taltalia.JobTestSupport;
import com.taltalia.coach.getui.IntentService;
import com.taltalia.coach.getui.PushService;
import com.taltalia.coach.util.CommonUtils;
import com.taltalia.data.ApiResult;
import com.taltalia.data.CoachInfo;
import com.taltalia.data.CoachManager;
import com.taltalia.data.GeTuiCallback;
import com.taltalia.data.GeTuiManager;
import com.taltalia.data2.DietRepository;
import com.taltalia.everyday.coach.jiaheng.R;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;

public class MainJobsTest extends JobTestSupport {
    /**
     * Null until openMain runs. It lets a test act on the same MainActivity later, through
     * newIntent or pause().resume().
     */
    private ActivityController<MainActivity> mainController;

    /**
     * Signing in first means MainActivity starts with a coach. The "show_one_level_pager" extra
     * picks the starting page, and setup() carries the activity through create, start and resume.
     */
    private MainActivity openMain(int page) throws Exception {
        signIn();
        mainController = Robolectric.buildActivity(MainActivity.class,
                new Intent(context, MainActivity.class).putExtra("show_one_level_pager", page)).setup();
        return mainController.get();
    }

    /**
     * Returns the root view of the fragment that the CoachPagerAdapter holds at a position.
     * getView stays null until that fragment's view exists.
     */
    private View page(MainActivity main, int position) {
        ViewPager pager = main.findViewById(R.id.viewPager);
        return ((CoachPagerAdapter) pager.getAdapter()).getItem(position).getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Tests compare images by the resource id that Robolectric records for a drawable, not by
     * pixels.
     */
    private static int resOf(android.graphics.drawable.Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    /**
     * The color resource is resolved through ContextCompat because getCurrentTextColor returns an
     * ARGB value, not a resource id.
     */
    private void assertTab(TabLayout tabs, int i, String label, int color, int icon) {
        View tab = tabs.getTabAt(i).getCustomView();
        TextView labelView = tab.findViewById(R.id.tab_label);
        assertEquals(label, labelView.getText().toString());
        assertEquals(ContextCompat.getColor(context, color), labelView.getCurrentTextColor());
        assertEquals(icon, resOf(((ImageView) tab.findViewById(R.id.tab_icon)).getDrawable()));
    }

    /**
     * Each call uses up one started-service intent recorded on the shadow Application. It creates
     * the IntentService with that intent and delivers one start command, so the number of calls
     * must match the number of recorded starts.
     */
    private void runPushService() {
        Robolectric.buildService(IntentService.class,
                shadowOf((Application) context).getNextStartedService()).create().startCommand(0, 1);
    }

    @Test
    public void tabsPickAndSwitchPages() throws Exception {
        // Page 2 was requested, so tab 2 is drawn selected and tab 0 plain.
        MainActivity main = openMain(2);
        ViewPager pager = main.findViewById(R.id.viewPager);
        TabLayout tabs = main.findViewById(R.id.tabLayout);
        assertEquals(2, pager.getCurrentItem());
        assertTab(tabs, 0, "时间", R.color.tab_normal, R.mipmap.coach_time);
        assertTab(tabs, 2, "我的", R.color.tab_selected, R.mipmap.coach_my_clicked);

        ((View) tabs.getTabAt(1).getCustomView().getParent()).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertTab(tabs, 1, "学员", R.color.tab_selected, R.mipmap.coach_students_clicked);
        assertTab(tabs, 2, "我的", R.color.tab_normal, R.mipmap.coach_my);
        // Only the page the user switched to is checked for its active flag.
        assertTrue(((CoachPageFragment) ((CoachPagerAdapter) pager.getAdapter()).getItem(1)).active);

        // A new intent on the running activity is read again, so the pager moves back to page 0
        // without a new activity.
        mainController.newIntent(new Intent(context, MainActivity.class).putExtra("show_one_level_pager", 0));
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void pushUploadsClientIdAndNotifies() throws Exception {
        openMain(2);
        Application app = (Application) context;
        // Opening MainActivity must have started PushService. That start is consumed here, so
        // runPushService takes the one after it.
        assertEquals(PushService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        runPushService();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The upload is asynchronous, so the test waits until the uid it was uploaded for is
        // stored next to the client id.
        waitFor(() -> prefs.getInt("ClientIdUploadedForUid", 0) == 11);
        String clientId = prefs.getString("ClientIdUploaded", "");
        assertFalse(clientId.isEmpty());

        // A fresh login clears the stored client id, so the next MainActivity must upload it
        // again.
        login(PASSWORD);
        assertEquals("", prefs.getString("ClientIdUploaded", ""));
        Robolectric.buildActivity(MainActivity.class, mainController.getIntent()).setup();
        // Skips the PushService start of the second activity, as at the first start.
        shadowOf(app).getNextStartedService();
        runPushService();
        waitFor(() -> clientId.equals(prefs.getString("ClientIdUploaded", "")));

        // A payload with title and msg fields is delivered as UTF-8 bytes. Running the next
        // service start turns it into a notification with that title and text.
        PushManager.getInstance().deliver("{\"title\":\"课程提醒\",\"msg\":\"明天10点上课\"}".getBytes("UTF-8"));
        runPushService();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("课程提醒", shadowOf(notification).getContentTitle().toString());
        assertEquals("明天10点上课", shadowOf(notification).getContentText().toString());
        // Tapping the notification must open MainActivity on page 0.
        notification.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(0, opened.getIntExtra("show_one_level_pager", -1));
    }

    @Test
    public void unchangedCoachAndClientIdIsNotUploadedTwice() throws Exception {
        login(PASSWORD);
        final List<String> answers = new ArrayList<>();
        // Each answer is recorded, so the test can count how many calls reached a result, success
        // or failure.
        GeTuiCallback callback = new GeTuiCallback() {
            @Override
            public void onSuccess(String result) {
                answers.add("ok");
            }

            @Override
            public void onFailure(ApiResult error) {
                answers.add("fail");
            }
        };
        GeTuiManager.getInstance().updateClientId("cid1", 1, context, callback);
        waitFor(() -> answers.size() == 1);
        // The same client id and uid as before must bring no answer at all. The changed id on the
        // next line must bring the second answer.
        GeTuiManager.getInstance().updateClientId("cid1", 1, context, callback);
        GeTuiManager.getInstance().updateClientId("cid2", 1, context, callback);
        waitFor(() -> answers.size() == 2);
        // The sleep and the empty waitFor give any late third answer time to arrive before the
        // count is checked.
        Thread.sleep(200);
        waitFor(() -> true);
        assertEquals(2, answers.size());
        assertEquals("cid2", PreferenceManager.getDefaultSharedPreferences(context).getString("ClientIdUploaded", ""));
    }

    @Test
    public void myPageShowsCoachGymAndCachedImages() throws Exception {
        MainActivity main = openMain(2);
        View my = page(main, 2);
        assertEquals("王强", text(my, R.id.tv_coach_name));
        assertEquals("泰塔健身中心店", text(my, R.id.tv_coach_gym_name));
        assertEquals("王强", text(my, R.id.tv_coach_name_big));
        assertEquals("高级私教", text(my, R.id.tv_coach_title_big));
        assertEquals("国家认证健身教练，擅长增肌减脂。", text(my, R.id.tv_coach_desc));
        CoachInfo coach = CoachManager.getInstance().getCoachInfo(context);
        ImageView photo = my.findViewById(R.id.iv_coach_photo);
        ImageView head = my.findViewById(R.id.civ_coach_head_photo);
        // Both images start as the mei_splash placeholder. The wait ends when both have been
        // replaced.
        waitFor(() -> resOf(photo.getDrawable()) != R.mipmap.mei_splash && resOf(head.getDrawable()) != R.mipmap.mei_splash);
        // The seed holds images as base64. The cached coach photo at getImgPath must match the
        // decoded bytes exactly.
        byte[] served = Base64.getDecoder().decode(seed().getJSONObject("images").getString("coach.png"));
        assertArrayEquals(served, Files.readAllBytes(Paths.get(coach.getImgPath())));
    }

    @Test
    public void aboutShowsVersionAndClosesOnTap() throws Exception {
        MainActivity main = openMain(2);
        page(main, 2).findViewById(R.id.rl_about).performClick();
        AboutAppActivity about = Robolectric.buildActivity(AboutAppActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // The expected text is the str_version_tag format filled with "V1.0".
        assertEquals(about.getString(R.string.str_version_tag, "V1.0"), text(about.getWindow().getDecorView(), R.id.version_version_text));
        about.findViewById(R.id.version_img_background).performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    public void selectGymStoresChoiceAndRetitlesSchedule() throws Exception {
        MainActivity main = openMain(0);
        View schedule = page(main, 0);
        // The schedule page's action bar carries the name of the selected gym.
        assertEquals("泰塔健身中心店", text(schedule, R.id.tv_common_action_bar_title));
        schedule.findViewById(R.id.rl_common_actionbar_save).performClick();
        SelectGymActivity select = Robolectric.buildActivity(SelectGymActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ListView list = select.findViewById(R.id.lv_select_gym);
        assertEquals(2, list.getAdapter().getCount());
        View second = list.getAdapter().getView(1, null, list);
        assertEquals("泰塔健身东区店", text(second, R.id.tv_lesson_type_name));
        // A fresh getView shows the adapter's state: the unselected row has the gray circle, and
        // the selected first row has the check mark.
        assertEquals(R.drawable.gray_circle_1px, resOf(second.findViewById(R.id.iv_lesson_type_is_select).getBackground()));
        assertEquals(R.mipmap.selected_mark, resOf(list.getAdapter().getView(0, null, list).findViewById(R.id.iv_lesson_type_is_select).getBackground()));

        second.performClick();
        // After the click the mark has moved to row 1, so one click changes the selection without
        // confirming it.
        assertEquals(R.mipmap.selected_mark, resOf(list.getAdapter().getView(1, null, list).findViewById(R.id.iv_lesson_type_is_select).getBackground()));
        select.findViewById(R.id.btn_confirm_select_gym).performClick();
        assertTrue(select.isFinishing());
        // Confirming stores gym id 2 and closes the list. The schedule title changes only after
        // MainActivity is paused and resumed.
        assertEquals(2, CoachManager.getInstance().getSelectedGymId(context));
        mainController.pause().resume();
        assertEquals("泰塔健身东区店", text(schedule, R.id.tv_common_action_bar_title));
    }

    /**
     * Parses the seed data as UTF-8 from a path relative to the test's working directory.
     */
    private static JSONObject seed() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), "UTF-8"));
    }

    // Bookings of students and groups the seed puts in the month starting at monthStart.
    private int booked(long monthStart) throws Exception {
        // The seed gives each booking as a day offset d and hour h from this week's start. For
        // example, d=3 and h=9.5 means week start plus 3 days plus 570 minutes. Bookings with uid
        // 11 are left out, and a booking counts when its time falls in the half-open range from
        // monthStart up to, but not including, the next month's start. A day offset can cross a
        // month boundary, so the counts depend on today's date.
        JSONArray bookings = seed().getJSONArray("bookings");
        long end = CommonUtils.getNextMonthStart(monthStart);
        int count = 0;
        for (int i = 0; i < bookings.length(); i++) {
            JSONObject b = bookings.getJSONObject(i);
            Calendar t = Calendar.getInstance();
            t.setTimeInMillis(CommonUtils.getWeekStart());
            t.add(Calendar.DAY_OF_MONTH, b.getInt("d"));
            t.add(Calendar.MINUTE, (int) (b.getDouble("h") * 60));
            if (b.getInt("uid") != 11 && t.getTimeInMillis() >= monthStart && t.getTimeInMillis() < end) count++;
        }
        return count;
    }

    @Test
    public void monthlyLessonCountPagesBackAndStopsAtThisMonth() throws Exception {
        MainActivity main = openMain(2);
        page(main, 2).findViewById(R.id.rl_lesson_sum).performClick();
        CoachLessonSumActivity sum = Robolectric.buildActivity(CoachLessonSumActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        View root = sum.getWindow().getDecorView();
        long thisMonth = CommonUtils.getMonthStart(), lastMonth = CommonUtils.getPreviousMonthStart(thisMonth);
        String now = sum.getString(R.string.lesson_sum_total, booked(thisMonth));
        // The monthly total loads asynchronously, so the test waits for the text. The month label,
        // set at once, is asserted directly.
        waitFor(() -> now.equals(text(root, R.id.txt_lesson_sum_monthly_total)));
        assertEquals(CommonUtils.formatYearMonth(thisMonth), text(root, R.id.txt_lesson_sum_viewing_month));

        sum.findViewById(R.id.rl_lesson_sum_prev).performClick();
        assertEquals(CommonUtils.formatYearMonth(lastMonth), text(root, R.id.txt_lesson_sum_viewing_month));
        String before = sum.getString(R.string.lesson_sum_total, booked(lastMonth));
        waitFor(() -> before.equals(text(root, R.id.txt_lesson_sum_monthly_total)));

        // The first click returns to this month. The second must be ignored, since paging stops at
        // the current month.
        sum.findViewById(R.id.rl_lesson_sum_next).performClick();
        sum.findViewById(R.id.rl_lesson_sum_next).performClick();
        assertEquals(CommonUtils.formatYearMonth(thisMonth), text(root, R.id.txt_lesson_sum_viewing_month));
        waitFor(() -> now.equals(text(root, R.id.txt_lesson_sum_monthly_total)));
    }

    @Test
    public void freshInstallStartUpdatesFoodSportDatabaseOnce() throws Exception {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        DownloadManager downloads = (DownloadManager) splash.getSystemService(Context.DOWNLOAD_SERVICE);
        // A fresh install queues exactly one download request.
        waitFor(() -> shadowOf(downloads).getRequestCount() == 1);
        // Completing it with the server's file leads on to LoginActivity, shows "更新成功" and deletes
        // the downloaded file. Rows with id 4 then exist in both tables.
        File file = completeDownload(splash, downloads, null);
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertEquals("更新成功", text(splash.getWindow().getDecorView(), R.id.tv_download_progress));
        assertFalse(file.exists());
        assertEquals("跳绳", DietRepository.getInstance().loadSport(4, context).getName());
        assertEquals("香蕉", DietRepository.getInstance().loadFood(4, context).getName());

        // A second start queues nothing and hides the progress area, and the updated data stays.
        Splash again = Robolectric.buildActivity(Splash.class).setup().get();
        waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
        assertEquals(View.GONE, again.findViewById(R.id.rl_download_progress_area).getVisibility());
        assertEquals("跳绳", DietRepository.getInstance().loadSport(4, context).getName());
    }

    @Test
    public void splashLeftDuringDownloadGoesOnWhenBack() throws Exception {
        DownloadManager downloads = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // The host numbers downloads from 0, which the app takes for none; a phone never gives 0.
        downloads.enqueue(new DownloadManager.Request(Uri.parse(server.url())));
        ActivityController<Splash> controller = Robolectric.buildActivity(Splash.class).setup();
        Splash splash = controller.get();
        // The count of 2 includes the request enqueued above, so Splash's own request is the
        // second one.
        waitFor(() -> shadowOf(downloads).getRequestCount() == 2);
        // The download completes while Splash is paused. After resume, Splash must still carry on
        // to LoginActivity.
        controller.pause();
        completeDownload(splash, downloads, null);
        controller.resume();
        // idleFor moves the main looper's clock forward, so tasks posted with a delay run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("跳绳", DietRepository.getInstance().loadSport(4, context).getName());
    }

    @Test
    public void unreadableDownloadKeepsTheFoodSportDatabase() throws Exception {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        DownloadManager downloads = (DownloadManager) splash.getSystemService(Context.DOWNLOAD_SERVICE);
        waitFor(() -> shadowOf(downloads).getRequestCount() == 1);
        // Bytes that are not a database must leave the old rows in place, such as food 3, and
        // Splash must still move on.
        completeDownload(splash, downloads, "<html>502 Bad Gateway</html>".getBytes("UTF-8"));
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertEquals("苹果", DietRepository.getInstance().loadFood(3, context).getName());
    }

    /**
     * Marks the download that Splash stored as complete, its file holding the given bytes or, for
     * null, what the stand-in server serves at its url, and sends the completion broadcast.
     */
    private File completeDownload(Splash splash, DownloadManager downloads, byte[] content) throws Exception {
        // The id that Splash saved in the "download_foodSportDb" preferences. It defaults to 0
        // when nothing is stored.
        long id = context.getSharedPreferences("download_foodSportDb", Context.MODE_PRIVATE).getLong("downloadId", 0);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(id));
        File file = new File(request.getDestination().getPath());
        // The destination directory may not exist yet in the test file system.
        file.getParentFile().mkdirs();
        if (content != null) {
            Files.write(file.toPath(), content);
        } else {
            // Files.copy without a replace option throws if the file already exists, so each call
            // needs a destination not yet written.
            try (InputStream in = new URL(request.getUri().toString()).openStream()) {
                Files.copy(in, file.toPath());
            }
        }
        // The status is set before the broadcast, so a query made by the receiver already sees the
        // download as successful.
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        splash.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        return file;
    }
}
