/*
 * Drives the coach app's lesson screens and LessonManager against the test server's seeded lessons
 * for student 101, checking both what the screens show and what the server and local store hold
 * afterwards. Each test signs in first; helpers fetch lessons or a booking through the same
 * managers the screens use, build adapter cells to click, and answer the image picker with files
 * written to the cache directory. Several tests change the server's seed between steps to make it
 * accept or refuse a request.
 */
package com.taltalia.coach;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.suke.widget.SwitchButton;
import com.taltalia.JobTestSupport;
import com.taltalia.coach.util.CommonUtils;
import com.taltalia.data.ApiResult;
import com.taltalia.data.BookRecord;
import com.taltalia.data.CoachBookApi;
import com.taltalia.data.GeTuiCallback;
import com.taltalia.data.HealthRecord;
import com.taltalia.data.HealthRecordCallback;
import com.taltalia.data.HealthRecordManager;
import com.taltalia.data.Lesson;
import com.taltalia.data.LessonCallback;
import com.taltalia.data.LessonImage;
import com.taltalia.data.LessonListCallback2;
import com.taltalia.data.LessonManager;
import com.taltalia.everyday.coach.jiaheng.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LessonsJobsTest extends JobTestSupport {

    /**
     * Waits for either callback; if the error arrives, the cast on return throws
     * ClassCastException and the test fails there.
     */
    private ArrayList<Lesson> refresh() throws Exception {
        final AtomicReference<Object> result = new AtomicReference<>();
        LessonManager.getInstance().refreshLessons(1, 101, context, new LessonListCallback2() {
            @Override
            public void onLessonsLoaded(ArrayList<Lesson> lessons) {
                result.set(lessons);
            }

            @Override
            public void onError(ApiResult error) {
                result.set(error);
            }
        });
        waitFor(() -> result.get() != null);
        return (ArrayList<Lesson>) result.get();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static View cell(AdapterView<?> view, int i) {
        // Builds a fresh view of row i from the adapter; clicking it runs the listeners the
        // adapter attaches, though it is not the view on screen.
        return view.getAdapter().getView(i, null, view);
    }

    private File picked(String name, String content) throws Exception {
        // Writes content as UTF-8 into the cache directory, replacing any file of the same name.
        File file = new File(context.getCacheDir(), name);
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        return file;
    }

    private BookRecord booking(long weekStart, final int id) throws Exception {
        final AtomicReference<BookRecord> booking = new AtomicReference<>();
        // Searches coach 11's bookings for the week starting at weekStart; failures are ignored,
        // so a missing id ends in waitFor timing out.
        CoachBookApi.getInstance().getCoachWeekTimes(11, weekStart, context, new LessonCallback() {
            @Override
            public void onSuccess(ArrayList<BookRecord> records, int[] counts) {
                for (BookRecord record : records) {
                    if (record.getId() == id) booking.set(record);
                }
            }

            @Override
            public void onFailure(ApiResult error) {
            }
        });
        waitFor(() -> booking.get() != null);
        return booking.get();
    }

    /** Taps the grid's add tile and answers the picker with these files. */
    private static void pickImages(Activity activity, GridView grid, File... files) {
        // The add tile is the grid's last cell; tapping it starts the picker for a result.
        cell(grid, grid.getAdapter().getCount() - 1).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The first file opens the ClipData with an empty label and the rest are added as items,
        // the shape a multi-select pick returns.
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(files[0]));
        for (int i = 1; i < files.length; i++) {
            clip.addItem(new ClipData.Item(Uri.fromFile(files[i])));
        }
        Intent data = new Intent();
        data.setClipData(clip);
        // Delivering RESULT_OK with the clip runs the activity's result handling as if the user
        // had chosen these files.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, data);
    }

    @Test
    public void studentLessonPageShowsSummaryAndLessonsNewestFirst() throws Exception {
        signIn();
        StudentsActivity activity = Robolectric.buildActivity(StudentsActivity.class,
                new Intent(context, StudentsActivity.class).putExtra("student_uid", 101)).setup().get();
        // Page 2 holds the lesson records; the list fills once the lesson request answers with the
        // three seeded lessons.
        activity.selectPage(2);
        final ListView list = activity.findViewById(R.id.lv_lesson_record);
        waitFor(() -> list.getAdapter().getCount() == 3);
        View root = activity.getWindow().getDecorView();
        // The summary shows the remaining count, the remaining money with two decimals, and the
        // gym name.
        assertEquals("剩余18节课", text(root, R.id.tv_count_remain));
        assertEquals("剩余1500.00元", text(root, R.id.tv_money_remain));
        assertEquals("泰塔健身中心店", text(root, R.id.tv_gym_name));
        // Newest first: row 0 is lesson 3 and row 2 the oldest, whose finish status differs.
        View newest = cell(list, 0);
        assertEquals("第3节课", text(newest, R.id.tv_lesson_time_lv));
        assertEquals("未完成", text(newest, R.id.tv_lesson_is_finish_lv));
        assertEquals("已完成", text(cell(list, 2), R.id.tv_lesson_is_finish_lv));

        // Clicking a row opens LessonDetailActivity with the whole Lesson serialized under
        // lesson_data.
        newest.performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(LessonDetailActivity.class.getName(), detail.getComponent().getClassName());
        Lesson lesson = (Lesson) detail.getSerializableExtra("lesson_data");
        assertEquals(3, lesson.getId());
        // The row's date text begins with the lesson's start date as CommonUtils formats it.
        assertTrue(text(newest, R.id.tv_lesson_date).startsWith(CommonUtils.formatDate(lesson.getStartTime())));
    }

    @Test
    public void lessonDetailShowsStudentTimesMessageAndImages() throws Exception {
        signIn();
        final AtomicBoolean fetched = new AtomicBoolean();
        // Student 101's health records over 14 days from one week before this week's start are
        // fetched before the detail screen opens; the student line checked below ends with a
        // height and a weight.
        HealthRecordManager.getInstance().fetchRecords(101, CommonUtils.getWeekStart() - 7 * 86400000L, 14,
                context, new HealthRecordCallback() {
                    @Override
                    public void onSuccess(ArrayList<HealthRecord> records) {
                        fetched.set(true);
                    }

                    @Override
                    public void onFailure(ApiResult error) {
                    }
                });
        waitFor(fetched::get);
        // Index 1 of the refreshed list is lesson 2, whose message and images are checked below.
        Lesson confirmed = refresh().get(1);
        assertEquals(2, confirmed.getId());
        LessonDetailActivity activity = Robolectric.buildActivity(LessonDetailActivity.class,
                new Intent(context, LessonDetailActivity.class).putExtra("student_uid", 101)
                        .putExtra("lesson_data", confirmed)).setup().get();

        View root = activity.getWindow().getDecorView();
        final ImageView avatar = activity.findViewById(R.id.civ_student_image);
        waitFor(() -> avatar.getDrawable() != null);
        assertEquals("张伟", text(root, R.id.tv_student_name));
        assertTrue(text(root, R.id.tv_student_detail).endsWith("| 178cm | 149.2斤"));
        assertEquals(CommonUtils.formatDateTime(confirmed.getStartTime()), text(root, R.id.tv_add_lesson_start_time));
        assertEquals(CommonUtils.formatDateTime(confirmed.getEndTime()), text(root, R.id.tv_add_lesson_end_time));
        EditText message = activity.findViewById(R.id.et_coach_add_message_content);
        assertEquals("卧推与核心训练", message.getText().toString());
        // Not focusable, so lesson 2's message cannot be edited here.
        assertFalse(message.isFocusable());

        final GridView grid = activity.findViewById(R.id.gv_uploading_images_area);
        assertEquals(2, grid.getAdapter().getCount());
        // Lesson 2 has one image; the second cell is the add tile and is GONE, so no image can be
        // added.
        assertEquals(View.GONE, cell(grid, 1).getVisibility());
        cell(grid, 0).performClick();
        Intent shown = shadowOf(activity).getNextStartedActivity();
        assertEquals(2, ((LessonImage) shown.getSerializableExtra("lesson_image_data")).getLessonId());
        LessonImageActivity image = Robolectric.buildActivity(LessonImageActivity.class, shown).setup().get();
        // The image screen also hides its delete button for this lesson.
        assertEquals(View.GONE, image.findViewById(R.id.btn_lesson_image_delete).getVisibility());
    }

    @Test
    public void lessonDetailWithoutItsStudentCloses() throws Exception {
        signIn();
        LessonDetailActivity activity = Robolectric.buildActivity(LessonDetailActivity.class,
                new Intent(context, LessonDetailActivity.class)).setup().get();
        // Without a student_uid extra the detail screen finishes during setup.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bookingLessonUploadsPickedImagesAndDeletesOne() throws Exception {
        signIn();
        // Booking 1 of the current week; its uploads land on the server lesson at index 2, id 3,
        // as soon as files are picked.
        AddScheduleActivity activity = Robolectric.buildActivity(AddScheduleActivity.class,
                new Intent(context, AddScheduleActivity.class).putExtra("schedule_student_book",
                        booking(CommonUtils.getWeekStart(), 1))).setup().get();
        final GridView grid = activity.findViewById(R.id.gv_uploading_images_area);
        // Only the add tile at first.
        assertEquals(1, grid.getAdapter().getCount());
        File second = picked("b.jpg", "second image");
        pickImages(activity, grid, picked("a.jpg", "first image"), second);

        // Waits both for the grid to show two images plus the add tile and for the server's image
        // list to reach two.
        waitFor(() -> grid.getAdapter().getCount() == 3 && serverList("lessons").getJSONObject(2).getJSONArray("imgs").length() == 2);
        ArrayList<LessonImage> stored = LessonManager.getInstance().loadLessonImages(3, context);
        assertEquals(2, stored.size());
        // Local copies keep pick order: the second stored file holds b.jpg's bytes.
        assertArrayEquals(Files.readAllBytes(second.toPath()), Files.readAllBytes(new File(stored.get(1).getLocalPath()).toPath()));

        cell(grid, 0).performClick();
        // Opened for a result so the schedule screen can drop the deleted image when it returns.
        Intent show = shadowOf(activity).getNextStartedActivityForResult().intent;
        final LessonImageActivity image = Robolectric.buildActivity(LessonImageActivity.class, show).setup().get();
        final ImageView shownImage = image.findViewById(R.id.iv_lesson_image);
        waitFor(() -> shownImage.getDrawable() != null);
        image.findViewById(R.id.btn_lesson_image_delete).performClick();
        // After a successful delete the image screen finishes on its own and shows a success
        // toast.
        waitFor(image::isFinishing);
        assertEquals("删除照片成功", ShadowToast.getTextOfLatestToast());
        assertEquals(1, serverList("lessons").getJSONObject(2).getJSONArray("imgs").length());
        assertEquals(1, LessonManager.getInstance().loadLessonImages(3, context).size());
        // The result is handed back by hand; the grid then drops to one image plus the add tile.
        shadowOf(activity).receiveResult(show, shadowOf(image).getResultCode(), null);
        assertEquals(2, grid.getAdapter().getCount());
    }

    @Test
    public void imagesPickedTwiceBeforeTheLessonExistsAreAllUploaded() throws Exception {
        signIn();
        // Booking 6 falls in next week, seven days after this week's start, and has no lesson on
        // the server yet, so picked images must wait for its creation.
        AddScheduleActivity activity = Robolectric.buildActivity(AddScheduleActivity.class,
                new Intent(context, AddScheduleActivity.class).putExtra("schedule_student_book",
                        booking(CommonUtils.getWeekStart() + 7 * 86400000L, 6))).setup().get();
        GridView grid = activity.findViewById(R.id.gv_uploading_images_area);
        pickImages(activity, grid, picked("a.jpg", "first image"));
        pickImages(activity, grid, picked("b.jpg", "second image"));
        ((SwitchButton) activity.findViewById(R.id.tb_add_lesson)).toggle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.findViewById(R.id.btn_add_schedule).performClick();
        waitFor(activity::isFinishing);
        JSONArray lessons = serverList("lessons");
        // The newest server lesson, the one just created, ends with both images from the two
        // separate picks.
        assertEquals(2, lessons.getJSONObject(lessons.length() - 1).getJSONArray("imgs").length());
    }

    @Test
    public void imagesPickedOnTheLessonDetailAreSaved() throws Exception {
        signIn();
        Lesson open = refresh().get(2);
        assertEquals(3, open.getId());
        LessonDetailActivity activity = Robolectric.buildActivity(LessonDetailActivity.class,
                new Intent(context, LessonDetailActivity.class).putExtra("student_uid", 101)
                        .putExtra("lesson_data", open)).setup().get();
        GridView grid = activity.findViewById(R.id.gv_uploading_images_area);
        // A live reference into the seed; putting confirmed on it changes how the server answers
        // uploads.
        JSONObject lesson = serverList("lessons").getJSONObject(2);
        lesson.put("confirmed", true);
        pickImages(activity, grid, picked("a.jpg", "image"));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // While confirmed is true the upload is refused: a failure toast, and the grid keeps only
        // its add tile.
        assertEquals("课程图片上传失败", ShadowToast.getTextOfLatestToast());
        assertEquals(1, grid.getAdapter().getCount());

        lesson.put("confirmed", false);
        pickImages(activity, grid, picked("b.jpg", "image"));
        pickImages(activity, grid, picked("c.jpg", "image"));
        // Two separate picks both end up stored locally and on the server.
        waitFor(() -> LessonManager.getInstance().loadLessonImages(3, context).size() == 2);
        assertEquals(2, lesson.getJSONArray("imgs").length());
        // One more idle lets the grid refresh after the last upload before its count is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, grid.getAdapter().getCount());
        cell(grid, 1).performClick();
        Intent shown = shadowOf(activity).getNextStartedActivityForResult().intent;
        // An uploaded image carries a non-empty server url.
        assertFalse(((LessonImage) shown.getSerializableExtra("lesson_image_data")).getUrl().isEmpty());
    }

    @Test
    public void lessonTooOldToChangeShowsItsMessage() throws Exception {
        signIn();
        // The first image of lesson 2, which the server refuses to change.
        LessonImage old = refresh().get(1).getImages().get(0);
        LessonImageActivity image = Robolectric.buildActivity(LessonImageActivity.class,
                new Intent(context, LessonImageActivity.class).putExtra("lesson_image_data", old)).setup().get();
        image.findViewById(R.id.btn_lesson_image_delete).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("课程时间已过久，无法修改", ShadowToast.getTextOfLatestToast());
        // On this refusal the image screen stays open and the server still holds the image.
        assertFalse(image.isFinishing());
        assertEquals(1, serverList("lessons").getJSONObject(1).getJSONArray("imgs").length());
    }

    @Test
    public void frozenLessonsAreKeptWhileTempLessonsAreFetchedAgain() throws Exception {
        // A copy of the first seeded lesson under id 9, giving four lessons.
        JSONObject old = new JSONObject(serverList("lessons").getJSONObject(0).toString()).put("id", 9);
        serverList("lessons").put(old);
        signIn();
        refresh();
        // Lessons 1 and 2 change on the server only after the first refresh, so the second refresh
        // shows which ones are read again.
        serverList("lessons").getJSONObject(0).put("message", "changed");
        serverList("lessons").getJSONObject(1).put("message", "changed");
        ArrayList<Lesson> lessons = refresh();
        assertEquals(4, lessons.size());
        assertEquals(1, lessons.get(0).getId());
        // Lesson 1 keeps its first-fetched message and single image, so it was not fetched again,
        // while lesson 2 shows the change.
        assertEquals("热身与深蹲入门", lessons.get(0).getMessage());
        assertEquals(1, lessons.get(0).getImages().size());
        assertEquals(9, lessons.get(1).getId());
        assertEquals("changed", lessons.get(2).getMessage());
    }

    @Test
    public void refreshPagesThroughLessonsById() throws Exception {
        JSONArray all = serverList("lessons");
        JSONObject recent = all.getJSONObject(2);
        // Adds 70 copies of lesson 3 with ids 10, 20, up to 700: 3 seeded plus 70 gives 73.
        for (int id = 10; id <= 700; id += 10) {
            all.put(new JSONObject(recent.toString()).put("id", id));
        }
        signIn();
        ArrayList<Lesson> lessons = refresh();
        assertEquals(73, lessons.size());
        // Id 700 arriving last shows every page was read, in id order.
        assertEquals(700, lessons.get(72).getId());
    }

    @Test
    public void failedLocalCopyReportsOnlyTheError() throws Exception {
        signIn();
        File imgs = new File(context.getFilesDir(), "imgs");
        // The directory must be empty before delete can succeed; a plain file named imgs then
        // takes its place, so copying into it fails.
        for (File f : imgs.listFiles()) f.delete();
        assertTrue(imgs.delete() && imgs.createNewFile());
        final ArrayList<Object> heard = new ArrayList<>();
        // Adding an image to lesson 3 now fails at the local copy.
        LessonManager.getInstance().addLessonImage(3, picked("c.jpg", "image"), context, new GeTuiCallback() {
            @Override
            public void onSuccess(String data) {
                heard.add(data);
            }

            @Override
            public void onFailure(ApiResult error) {
                heard.add(error.getCode());
            }
        });
        waitFor(() -> !heard.isEmpty());
        // Exactly one callback, carrying the file error, and nothing stored for lesson 3.
        assertEquals(1, heard.size());
        assertEquals(ApiResult.ResultCode.DAY_DATA_FILE_IO_ERROR, heard.get(0));
        assertEquals(0, LessonManager.getInstance().loadLessonImages(3, context).size());
    }
}
