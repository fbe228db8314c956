/*
 * Lets a coach create a booking or edit an existing one, either with a student or as a block of
 * the coach's own time. onCreate reads the intent extras and coach info, then finds and fills the
 * views, then binds the listeners. The start and end labels are what gets submitted: the pickers
 * and the one-day switch write formatted text into them, and confirm parses that text back into
 * millis. Confirm calls updateBooking for an existing booking and reserveCoach for a new one. When
 * the result carries a lesson, the images waiting in the grid are uploaded one at a time before
 * the activity finishes.
 */
package com.taltalia.coach;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.TimePickerView;
import com.taltalia.coach.components.ConfirmLessonDialog;
import com.taltalia.coach.components.ImageGridAdapter;
import com.taltalia.coach.loader.DataLoader;
import com.taltalia.coach.util.CommonUtils;
import com.taltalia.data.ApiResult;
import com.taltalia.data.BookCallback;
import com.taltalia.data.BookRecord;
import com.taltalia.data.CoachBookApi;
import com.taltalia.data.CoachInfo;
import com.taltalia.data.GeTuiCallback;
import com.taltalia.data.Lesson;
import com.taltalia.data.LessonImage;
import com.taltalia.data.LessonManager;
import com.taltalia.data.OnlineAccount;
import com.taltalia.data.User;
import com.taltalia.everyday.coach.jiaheng.R;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.entity.LocalMedia;
import com.suke.widget.SwitchButton;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 教练预约
 */
public class AddScheduleActivity extends CommonFragmentActivity {
    private TextView actionBarTitle;
    private ImageView actionBarLeftIcon;
    private TextView actionBarBackText;

    private RelativeLayout oneDayArea;
    private SwitchButton oneDaySwitch;

    private RelativeLayout startTimeArea;
    private TextView startTimeText;

    private RelativeLayout endTimeArea;
    private TextView endTimeText;

    private TextView studentNameText;
    private TextView studentDetailText;

    private RelativeLayout selectBookArea;
    private TextView bookNameText;

    private RelativeLayout addLessonArea;
    private RelativeLayout lessonContentArea;
    private RelativeLayout lessonTypeArea;
    private TextView lessonTypeText;
    /**
     * Lesson type picked in SelectLessonTypeActivity, or taken from the booking being edited. When
     * it is null, confirm sends type id 0.
     */
    private OnlineAccount lessonType;
    private SwitchButton addLessonSwitch;
    private EditText messageEdit;
    private ImageGridAdapter imageAdapter;
    private GridView imageGrid;

    private RelativeLayout progressArea;

    private Button confirmButton;
    private Button deleteButton;

    /**
     * Loaded once in initData. Supplies the coach name shown for the coach's own bookings and the
     * coach id sent by reserveCoach.
     */
    private CoachInfo coachInfo;

    /**
     * Null while creating a booking and non-null while editing one. After a successful reserve it
     * is replaced by the returned record, so uploadImages can read the new lesson id.
     */
    private BookRecord scheduleBook;
    /**
     * Picker-chosen times in millis. Confirm reads the labels rather than these fields; the
     * one-day switch uses them to restore the labels when it is turned off.
     */
    private long startTime;
    private long endTime;
    /**
     * Set to -1 for the coach's own time, otherwise to the chosen student's user id. It is sent
     * both to SelectBookActivity and to reserveCoach.
     */
    private int studentUid;

    /**
     * Opens the image viewer with request code 1. A RESULT_OK reply makes onActivityResult remove
     * the selected image from the grid.
     */
    private ImageGridAdapter.OnImageClickListener imageClickListener = new ImageGridAdapter.OnImageClickListener() {
        @Override
        public void onImageClick(LessonImage image) {
            Intent intent = new Intent(AddScheduleActivity.this, LessonImageActivity.class);
            intent.putExtra("lesson_image_data", image);
            startActivityForResult(intent, 1);
        }
    };

    /**
     * Runs once the serial upload chain in uploadImages has reached the end of its list. It does
     * not run if an upload fails.
     */
    private interface DoneCallback {
        void onDone();
    }

    /**
     * Worked example: with no extras, start is now and end is now plus one hour. When a booking is
     * passed, its own start and end replace both values and current_timestamp is ignored.
     */
    private void initData() {
        Intent intent = getIntent();
        Context context = getBaseContext();
        // 0 means the extra was absent, so the current time is used instead.
        startTime = intent.getLongExtra("current_timestamp", 0);
        if (startTime == 0) {
            startTime = CommonUtils.currentTimeMillis();
        }

        studentUid = -1;
        scheduleBook = (BookRecord) intent.getSerializableExtra("schedule_student_book");
        if (scheduleBook != null) {
            studentUid = scheduleBook.getUserId();
            lessonType = scheduleBook.getLessonType();
        }
        if (scheduleBook == null) {
            // 3600000 ms is one hour. A start of 10:00 gives a default end of 11:00.
            endTime = startTime + 3600000L;
        } else {
            startTime = scheduleBook.getStartTime();
            endTime = scheduleBook.getEndTime();
        }

        // Must run before the views are filled, because updateViewsFromSchedule and the coach-time
        // branch of onActivityResult read the coach name from it.
        coachInfo = DataLoader.getInstance(context, null).getCoachInfo(context);
    }

    private void showStartTime(long timeMillis) {
        startTimeText.setText(CommonUtils.formatDateTime(timeMillis));
    }

    /**
     * titleId serves both as the picker title and as the switch key that decides which time is
     * updated. Any other id leaves every field unchanged.
     */
    private void showTimePicker(long timeMillis, final int titleId) {
        TimePickerView pickerView = new TimePickerView.Builder(this, new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                long millis = date.getTime();
                switch (titleId) {
                    case R.string.text_schedule_end_time: {
                        endTime = millis;
                        // Keeps the end at least one hour after the start by moving the start
                        // back. Example: with start 10:00, picking end 10:30 moves start to 09:30
                        // and relabels it.
                        if (endTime - startTime < 3600000L) {
                            startTime = endTime - 3600000L;
                            showStartTime(startTime);
                        }
                        showEndTime(endTime);
                        break;
                    }
                    case R.string.text_schedule_start_time: {
                        // The end label becomes start plus one hour. Because confirm parses the
                        // labels, that end is what gets submitted unless an end time is picked
                        // afterwards.
                        startTime = millis;
                        showStartTime(startTime);
                        showEndTime(startTime + 3600000L);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }).setType(TimePickerView.Type.YEAR_MONTH_DAY_HOUR_MIN)
                .a(getString(titleId))
                .b(true)
                .a(true).c(com.luck.picture.lib.R.color.black)
                .b(R.color.main_color)
                .a(R.color.main_color).d(18).e(18).a();

        // Callers pass -1 to skip the preset, leaving the picker on its own default date.
        if (timeMillis != -1) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date(timeMillis));
            pickerView.setDate(calendar);
        }
        pickerView.e();
    }

    /**
     * Uploads images[current], and on success calls itself with current + 1, so uploads run
     * strictly one after another. An index outside the list ends the chain. That includes an empty
     * list, which finishes at once. At the end, the lesson's image list is reloaded into the grid
     * when a booking exists, the progress view is hidden and the callback runs. On failure the
     * chain stops with a toast, and the callback is never called.
     */
    private void uploadImages(final ArrayList<LessonImage> images, final int current, final DoneCallback callback) {
        if (current < 0 || current >= images.size()) {
            if (scheduleBook != null) {
                Lesson lesson = scheduleBook.getLesson();
                lesson.setImages(LessonManager.getInstance().loadLessonImages(lesson.getId(), this));
                imageAdapter.setData(lesson);
            }
            hideProgress();
            callback.onDone();
            return;
        }
        final LessonImage image = images.get(current);
        File file = new File(image.getLocalPath());
        showProgress();
        // Needs scheduleBook and its lesson. Callers only start the chain after the booking has a
        // lesson: the grid listener exists only in that case, and confirm checks for a lesson
        // first.
        LessonManager.getInstance().addLessonImage(scheduleBook.getLesson().getId(), file, this, new GeTuiCallback() {
            @Override
            public void onSuccess(String taskId) {
                // 本地先显示出来，然后在串行的上传。
                if (imageAdapter != null) {
                    // Confirm clears the grid before the chain starts, so each image comes back
                    // into view only once its upload has succeeded.
                    imageAdapter.addImage(image);
                }
                uploadImages(images, current + 1, callback);
            }

            @Override
            public void onFailure(ApiResult errorResult) {
                hideProgress();
                int errMsgId;
                // Only the lesson-too-old code gets its own message. Every other failure shows the
                // generic upload-failed text.
                switch (errorResult.getCode()) {
                    case DAY_DATA_MODIFY_LESSON_FORBIDDEN: {
                        errMsgId = R.string.str_err_lesson_too_old;
                        break;
                    }
                    default: {
                        errMsgId = R.string.lesson_image_upload_failed;
                        break;
                    }
                }
                CommonUtils.showToast(AddScheduleActivity.this, errMsgId);
            }
        });
    }

    /**
     * Order matters. initTimeViews needs scheduleBook and the times from initData, and initButtons
     * relabels the buttons based on scheduleBook.
     */
    private void initViews() {
        initActionBar();
        initTimeViews();
        initButtons();
    }

    private void showBookName(String name) {
        bookNameText.setText(name);
    }

    private void showEndTime(long timeMillis) {
        endTimeText.setText(CommonUtils.formatDateTime(timeMillis));
    }

    /**
     * Must run after initViews, because every listener is attached to a view found there.
     */
    private void bindListeners() {
        bindBackListeners();
        bindStartTimeClick();
        bindEndTimeClick();
        bindSelectBookClick();
        // Passes the current type id so the picker can preselect it. The choice returns under
        // request code 102.
        lessonTypeArea.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AddScheduleActivity.this, SelectLessonTypeActivity.class);
                if (lessonType != null) {
                    intent.putExtra("selected_lesson_type_id", lessonType.getId());
                }
                startActivityForResult(intent, 102);
            }
        });
        bindConfirmClick();
        bindDeleteClick();
    }

    private void showStudentName(String name) {
        studentNameText.setText(name);
    }

    private void initActionBar() {
        actionBarTitle = (TextView) findViewById(R.id.tv_common_action_bar_title);
        actionBarLeftIcon = (ImageView) findViewById(R.id.common_action_left_icon);
        actionBarBackText = (TextView) findViewById(R.id.tv_common_action_bar_back);
        updateTitle();
    }

    private void initTimeViews() {
        oneDayArea = (RelativeLayout) findViewById(R.id.rl_add_schedule_one_day_area);
        oneDaySwitch = (SwitchButton) findViewById(R.id.tb_scheme_one_day);

        startTimeArea = (RelativeLayout) findViewById(R.id.rl_add_schedule_start_time_area);
        startTimeText = (TextView) findViewById(R.id.tv_add_schedule_start_time);

        endTimeArea = (RelativeLayout) findViewById(R.id.rl_add_schedule_end_time_area);
        endTimeText = (TextView) findViewById(R.id.tv_add_schedule_end_time);

        studentNameText = (TextView) findViewById(R.id.tv_schedule_student_name);
        studentDetailText = (TextView) findViewById(R.id.tv_schedule_student_detail);

        selectBookArea = (RelativeLayout) findViewById(R.id.rl_schedule_click_select_area);
        bookNameText = (TextView) findViewById(R.id.tv_select_book_name);

        addLessonArea = (RelativeLayout) findViewById(R.id.rl_add_lesson_area);
        lessonContentArea = (RelativeLayout) findViewById(R.id.lesson_content_area);
        lessonTypeArea = (RelativeLayout) findViewById(R.id.rl_lesson_type_detail_area);
        lessonTypeText = (TextView) findViewById(R.id.tv_schedule_lesson_type);
        addLessonSwitch = (SwitchButton) findViewById(R.id.tb_add_lesson);
        // Only toggles the content area's visibility. getMessageContent checks the same switch to
        // decide whether any message is sent.
        addLessonSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                lessonContentArea.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });
        messageEdit = (EditText) findViewById(R.id.et_coach_add_message_content);

        // Runs after initData, because whether picked images are uploaded at once depends on the
        // booking already having a lesson.
        initImageGrid();

        progressArea = (RelativeLayout) findViewById(R.id.schedule_progress_area);

        // Called last, because it fills the time labels and changes the visibility of views found
        // above, including selectBookArea and addLessonArea.
        initSwitches();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Cancelled results are ignored, so the current selections stay as they were.
        if (RESULT_OK != resultCode) {
            return;
        }
        switch (requestCode) {
            case 101: {
                User user = (User) intent.getSerializableExtra("select_book_student_result_profile");
                // Choosing a student shows the lesson section and forces the one-day switch off and
                // hides it, while the coach's own time hides the lesson section and offers the
                // one-day switch again.
                addLessonArea.setVisibility(user != null ? View.VISIBLE : View.GONE);
                if (user != null) {
                    // 学员
                    studentUid = user.getUserId();
                    showStudentName(user.getNickname());
                    showBookName(getString(CommonUtils.getTrainTypeResId(user.getTarget())));
                    oneDaySwitch.setChecked(false);
                    oneDayArea.setVisibility(View.GONE);
                } else {
                    // -1 marks the coach's own time. It is both sent to reserveCoach and handed to
                    // SelectBookActivity as the current selection the next time it opens.
                    studentUid = -1;
                    showStudentName(coachInfo.getName());
                    showBookName(getString(R.string.text_coach_reserve_time));
                    oneDayArea.setVisibility(View.VISIBLE);
                }
                break;
            }
            case 1: {
                if (imageAdapter != null) {
                    // Request 1 comes from the image viewer opened by imageClickListener. OK means
                    // the image being viewed is removed from the grid.
                    imageAdapter.removeSelected();
                }
                break;
            }
            case 102: {
                lessonType = (OnlineAccount) intent.getSerializableExtra("selected_lesson_type");
                if (lessonType != null) {
                    lessonTypeText.setText(lessonType.getOnlineName());
                }
                break;
            }
            case 188: {
                // Request 188 carries the items picked with PictureSelector. They are handed to
                // the adapter, which holds them until an upload chain takes them.
                List<LocalMedia> media = PictureSelector.obtainMultipleResult(intent);
                if (imageAdapter != null) {
                    imageAdapter.addMedia(media);
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * The upload listener is created only when an existing booking already has a lesson, so picked
     * images are uploaded straight away. Otherwise the adapter gets no listener and may get a null
     * lesson; its images wait until confirm creates the lesson.
     */
    private void initImageGrid() {
        imageGrid = (GridView) findViewById(R.id.gv_uploading_images_area);
        if (imageGrid != null){
            Lesson lesson = null;
            if (scheduleBook != null) {
                lesson = scheduleBook.getLesson();
            }
            ImageGridAdapter.OnImagesSelectedListener listener = null;
            if (lesson != null) {
                listener = new ImageGridAdapter.OnImagesSelectedListener() {
                    @Override
                    public void onImagesSelected(ArrayList<LessonImage> images) {
                        uploadImages(images, 0, new DoneCallback() {
                            @Override
                            public void onDone() {
                                if (imageAdapter != null) {
                                    imageAdapter.notifyDataSetChanged();
                                }
                            }
                        });
                    }
                };
            }
            imageAdapter = new ImageGridAdapter(lesson, imageClickListener, listener);
            imageGrid.setAdapter(imageAdapter);
        }
    }

    /**
     * Returns null rather than the typed text when the lesson switch is off, so no message goes
     * with the request.
     */
    private String getMessageContent() {
        String messageContent = null;
        if (addLessonSwitch.isChecked()) {
            messageContent = messageEdit.getText().toString();
        }
        return messageContent;
    }

    private void initButtons() {
        confirmButton = (Button) findViewById(R.id.btn_add_schedule);
        deleteButton = (Button) findViewById(R.id.btn_delete_schedule);
        updateConfirmButton();
    }

    private void bindBackListeners() {
        actionBarLeftIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        actionBarBackText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void bindStartTimeClick() {
        startTimeArea.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // In one-day mode the range is fixed to the whole day, so the pickers stay closed.
                if (oneDaySwitch.isChecked()) {
                    return;
                }
                // Opens at the time the label currently shows, parsed back from its text.
                showTimePicker(getStartTimeMillis(), R.string.text_schedule_start_time);
            }
        });
    }

    private void bindEndTimeClick() {
        endTimeArea.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (oneDaySwitch.isChecked()) {
                    return;
                }
                showTimePicker(getEndTimeMillis(), R.string.text_schedule_end_time);
            }
        });
    }

    private void showProgress() {
        progressArea.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        progressArea.setVisibility(View.GONE);
    }

    private void bindSelectBookClick() {
        selectBookArea.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AddScheduleActivity.this, SelectBookActivity.class);
                // Sends the current selection, with -1 meaning the coach's own time, so the
                // chooser can start from it.
                intent.putExtra("select_book_uid_or_coach", studentUid);
                startActivityForResult(intent, 101);
            }
        });
    }

    private void bindConfirmClick() {
        confirmButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Local startTime and endTime shadow the fields. Picker choices are not changed
                // here; only the values sent and the labels are.
                final Activity activity = AddScheduleActivity.this;
                final long startTime;
                final long endTime;
                if (oneDaySwitch.isChecked()) {
                    // Formatting to a date and parsing it back gives the start of that day. Adding
                    // one day minus one minute gives 23:59. Example: a start label of 14:20
                    // becomes 00:00 to 23:59 on the same day, and the labels are rewritten to
                    // match.
                    startTime = CommonUtils.parseDate(CommonUtils.formatDate(getStartTimeMillis()));
                    endTime = startTime + 86400000L - 60000L;
                    showStartTime(startTime);
                    showEndTime(endTime);
                } else {
                    startTime = getStartTimeMillis();
                    endTime = getEndTimeMillis();
                }
                if (scheduleBook != null) {
                    // Edits to a booking whose status is 1 may not span more than 7200000 ms (two
                    // hours). Example: 09:00 to 11:30 is 9000000 ms, so it is refused locally and
                    // no request is sent.
                    if (scheduleBook.getStatus() == 1 && endTime - startTime > 7200000L) {
                        CommonUtils.showToast(activity, R.string.text_modify_student_book_time_fail);
                        return;
                    }
                    showProgress();
                    String messageContent = getMessageContent();
                    // 0 is sent when no lesson type has been chosen.
                    int lessonTypeId = lessonType == null ? 0 : lessonType.getId();
                    CoachBookApi.getInstance().updateBooking(scheduleBook.getId(), lessonTypeId, startTime, endTime, messageContent, activity, new BookCallback() {
                        @Override
                        public void onSuccess(ArrayList<BookRecord> records) {
                            // 重新更新book结果
                            Lesson lesson = records.get(0).getLesson();
                            // Images are uploaded only when this update created the lesson,
                            // meaning the old booking had none. When the lesson already existed,
                            // the grid listener uploaded images as soon as they were picked, so
                            // the flow just finishes.
                            if (scheduleBook.getLesson() == null && lesson != null) {
                                scheduleBook = records.get(0);
                                confirmButton.setText(R.string.text_confirm_modification);
                                deleteButton.setVisibility(View.VISIBLE);
                                addLessonSwitch.setVisibility(View.GONE);
                                ArrayList<LessonImage> images = imageAdapter.getImages();
                                // The grid is cleared before the chain because each successful
                                // upload adds its image back. Without this, each image would
                                // appear twice.
                                imageAdapter.clearImages();
                                uploadImages(images, 0, new DoneCallback() {
                                    @Override
                                    public void onDone() {
                                        CommonUtils.showToast(activity, R.string.text_add_schedule_success);
                                        finish();
                                    }
                                });
                            } else {
                                CommonUtils.showToast(activity, R.string.text_modify_schedule_success);
                                finish();
                            }
                        }

                        @Override
                        public void onFailure(ApiResult errorResult) {
                            hideProgress();
                            int toastMsgId;
                            // Known codes map to a specific toast. Any other code goes to
                            // showError and returns early, so a second toast is not shown.
                            switch (errorResult.getCode()) {
                                case DAY_DATA_BOOK_TIME_ALREADY_HOLDING: {
                                    toastMsgId = R.string.text_add_schedule_already_holding;
                                    break;
                                }
                                case DAY_DATA_TOO_LATER_FORBIDDEN: {
                                    toastMsgId = R.string.str_err_book_time_2_week_later;
                                    break;
                                }
                                case DAY_DATA_MODIFY_TIME_OUT_OF_RANGE: {
                                    toastMsgId = R.string.modify_already_passed_time_is_forbiden;
                                    break;
                                }
                                case DAY_DATA_MODIFY_LESSON_FORBIDDEN: {
                                    toastMsgId = R.string.str_err_lesson_too_old;
                                    break;
                                }
                                case DAY_DATA_BOOK_TIME_TOO_MANY: {
                                    toastMsgId = R.string.str_err_book_time_too_many;
                                    break;
                                }
                                case DAY_DATA_NO_LESSON: {
                                    toastMsgId = R.string.text_student_no_lesson;
                                    break;
                                }
                                default: {
                                    CommonUtils.showError(activity, errorResult);
                                    return;
                                }
                            }
                            CommonUtils.showToast(activity, toastMsgId);
                        }
                    });
                } else {
                    // A new booking needs an end strictly after its start. An equal or earlier end
                    // only shows a toast and sends nothing. In one-day mode, 00:00 to 23:59 always
                    // passes.
                    if (endTime > startTime) {
                        showProgress();
                        String messageContent = getMessageContent();
                        int lessonTypeId = lessonType == null ? 0 : lessonType.getId();
                        // studentUid is -1 when the coach books their own time. The lesson type
                        // and message are sent in the same way as in the update path.
                        CoachBookApi.getInstance().reserveCoach(coachInfo.getCoachId(), studentUid, lessonTypeId,
                                startTime, endTime, messageContent, activity,
                                new BookCallback() {
                                    @Override
                                    public void onSuccess(ArrayList<BookRecord> records) {
                                        // Kept before the lesson check so that uploadImages reads
                                        // the new booking's lesson id, and so that the activity is
                                        // in edit mode if an upload fails and the screen stays
                                        // open.
                                        scheduleBook = records.get(0);
                                        if (scheduleBook.getLesson() != null) {
                                            confirmButton.setText(R.string.text_confirm_modification);
                                            deleteButton.setVisibility(View.VISIBLE);
                                            addLessonSwitch.setVisibility(View.GONE);
                                            ArrayList<LessonImage> images = imageAdapter.getImages();
                                            imageAdapter.clearImages();
                                            uploadImages(images, 0, new DoneCallback() {
                                                @Override
                                                public void onDone() {
                                                    CommonUtils.showToast(activity, R.string.text_add_schedule_success);
                                                    finish();
                                                }
                                            });
                                        } else {
                                            CommonUtils.showToast(activity, R.string.text_add_schedule_success);
                                            finish();
                                        }
                                    }

                                    @Override
                                    public void onFailure(ApiResult errorResult) {
                                        hideProgress();
                                        int textId;
                                        // The mapping differs from the update path. For example,
                                        // DAY_DATA_MODIFY_TIME_OUT_OF_RANGE shows the
                                        // not-before-time text here, but the passed-time text when
                                        // updating.
                                        switch (errorResult.getCode()) {
                                            case DAY_DATA_MODIFY_TIME_OUT_OF_RANGE: {
                                                textId = R.string.text_not_book_before_time;
                                                break;
                                            }
                                            case DAY_DATA_EXPIRED_USABLE_CARD_EXIST: {
                                                textId = R.string.expired_not_over_card_exist;
                                                break;
                                            }
                                            case DAY_DATA_TOO_LATER_FORBIDDEN: {
                                                textId = R.string.str_err_book_time_2_week_later;
                                                break;
                                            }
                                            case DAY_DATA_BOOK_TIME_TOO_MANY: {
                                                textId = R.string.str_err_book_time_too_many;
                                                break;
                                            }
                                            case DAY_DATA_BOOK_TIME_ALREADY_HOLDING: {
                                                // 系统安排的时间重合
                                                textId = R.string.text_add_schedule_already_holding;
                                                break;
                                            }
                                            case DAY_DATA_NO_LESSON: {
                                                textId = R.string.text_student_no_lesson;
                                                break;
                                            }
                                            case DAY_DATA_LESSON_TYPE_CAN_NOT_PAY: {
                                                textId = R.string.lesson_type_can_not_pay;
                                                break;
                                            }
                                            case DAY_DATA_FORMAT_INCORRECT: {
                                                textId = R.string.text_add_schedule_fail;
                                                break;
                                            }
                                            default: {
                                                CommonUtils.showError(activity, errorResult);
                                                return;
                                            }
                                        }
                                        CommonUtils.showToast(activity, textId);
                                    }
                                });
                    } else {
                        CommonUtils.showToast(activity, R.string.text_please_input_right_time);
                    }
                }
            }
        });
    }

    /**
     * Asks for confirmation in a dialog, and only then unreserves the booking. The delete button
     * is only shown once a booking exists.
     */
    private void bindDeleteClick() {
        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                final ConfirmLessonDialog dialog = new ConfirmLessonDialog(AddScheduleActivity.this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    dialog.create();
                }
                dialog.show();
                dialog.setTimeText(R.string.text_confirm_delete);
                dialog.getWindow().setBackgroundDrawableResource(R.drawable.radius_13dp_dialog_bg_white);

                dialog.getTimeText().setTextSize(20);
                dialog.getTimeText().setMaxEms(12);
                dialog.getConfirmButton().setText(R.string.text_dialog_confirm);
                dialog.getConfirmButton().setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        // Checked again because this runs later, from the dialog; with no booking
                        // the tap only closes the dialog.
                        if (scheduleBook != null) {
                            showProgress();
                            CoachBookApi.getInstance().unreserveCoach(scheduleBook.getId(), AddScheduleActivity.this, new GeTuiCallback() {
                                @Override
                                public void onSuccess(String taskId) {
                                    CommonUtils.showToast(getBaseContext(), R.string.text_delete_success);
                                    finish();
                                }

                                @Override
                                public void onFailure(ApiResult errorResult) {
                                    hideProgress();
                                    int textId;
                                    switch (errorResult.getCode()) {
                                        case DAY_DATA_MODIFY_LESSON_FORBIDDEN: {
                                            textId = R.string.str_err_lesson_too_old;
                                            break;
                                        }
                                        // When deleting, the out-of-range code shows the
                                        // only-manager message instead of a time message.
                                        case DAY_DATA_MODIFY_TIME_OUT_OF_RANGE: {
                                            textId = R.string.only_manager_can_delete;
                                            break;
                                        }
                                        default: {
                                            CommonUtils.showError(AddScheduleActivity.this, errorResult);
                                            return;
                                        }
                                    }
                                    CommonUtils.showToast(AddScheduleActivity.this, textId);
                                }
                            });
                        }
                    }
                });
                dialog.getCancelButton().setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

            }
        });
    }

    /**
     * The title is chosen once, from whether the screen was opened with a booking. It is not
     * changed after a new booking is saved.
     */
    private void updateTitle() {
        actionBarTitle.setText(scheduleBook == null ? R.string.text_add_schedule : R.string.text_schedule_detail);
    }

    /**
     * The labels are filled from the fields before updateViewsFromSchedule, so every later
     * getStartTimeMillis call reads a valid label.
     */
    private void initSwitches() {
        bindOneDaySwitch();
        showStartTime(startTime);
        showEndTime(endTime);
        updateViewsFromSchedule();
    }

    private void bindOneDaySwitch() {
        oneDaySwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                int colorId;
                if (isChecked) {
                    // Turning the switch on changes only the labels, to 00:00 through 23:59 of the
                    // displayed day. The fields keep the picked times, so turning it off restores
                    // the earlier labels. The dimmed colour shows that the times are fixed.
                    long dayTime = CommonUtils.parseDate(CommonUtils.formatDate(getStartTimeMillis()));
                    showStartTime(dayTime);
                    showEndTime(dayTime + 86400000L - 60000L);
                    colorId = R.color.tab_normal;
                } else {
                    showStartTime(startTime);
                    showEndTime(endTime);
                    colorId = R.color.my_menu_text;
                }

                int color = CommonUtils.getColor(colorId, getBaseContext());
                startTimeText.setTextColor(color);
                endTimeText.setTextColor(color);
            }
        });

        int visibility = View.GONE;
        // A booking whose user id differs from its coach id belongs to a student. It shows the
        // lesson section and hides the one-day option. A new booking or the coach's own block
        // hides the lesson section.
        if (scheduleBook != null && scheduleBook.getUserId() != scheduleBook.getCoachId()) {
            // 编辑已有预约
            oneDayArea.setVisibility(View.GONE);
            visibility = View.VISIBLE;
        }
        addLessonArea.setVisibility(visibility);
    }

    /**
     * Handles three cases: a student booking shows the name, booking time, type and any lesson; a
     * coach block shows the coach name; a new booking shows the student chooser.
     */
    private void updateViewsFromSchedule() {
        if (scheduleBook != null) {
            selectBookArea.setVisibility(View.GONE);
            studentDetailText.setVisibility(View.VISIBLE);
            if (scheduleBook.getUserId() != scheduleBook.getCoachId()) {
                String remarkName = scheduleBook.getRemarkName();
                // A remark is added in parentheses only when it is not blank, so "name" becomes
                // "name (remark)". A null or whitespace remark adds nothing.
                if (remarkName == null || remarkName.trim().isEmpty()) {
                    remarkName = "";
                } else {
                    remarkName = " (" + scheduleBook.getRemarkName() + ")";
                }
                studentNameText.setText(scheduleBook.getUserName() + remarkName);
                studentDetailText.setText(CommonUtils.formatDateTime(scheduleBook.getBookTime()));
                if (lessonType != null) {
                    lessonTypeText.setText(lessonType.getOnlineName());
                }
                Lesson lesson = scheduleBook.getLesson();
                if (lesson != null) {
                    // With an existing lesson, the switch is forced on and hidden. The lesson
                    // section stays open and its message is always sent on update.
                    addLessonSwitch.setChecked(true);
                    addLessonSwitch.setVisibility(View.GONE);
                    lessonContentArea.setVisibility(View.VISIBLE);
                    messageEdit.setText(lesson.getMessage());
                }
            } else {
                String remarkName = scheduleBook.getRemarkName();
                if (remarkName == null || remarkName.trim().isEmpty()) {
                    remarkName = "";
                } else {
                    remarkName = " (" + scheduleBook.getRemarkName() + ")";
                }
                studentNameText.setText(coachInfo.getName() + remarkName);
                studentDetailText.setText(R.string.text_coach_reserve_time);
            }
        } else {
            selectBookArea.setVisibility(View.VISIBLE);
            studentDetailText.setVisibility(View.VISIBLE);
            studentNameText.setText(R.string.select_student);
            // Stays hidden until a student is picked under request code 101.
            addLessonArea.setVisibility(View.GONE);
        }
    }

    /**
     * Only edit mode changes the defaults here. A new booking switches to the modify label and
     * delete button only after a successful save that returns a lesson.
     */
    private void updateConfirmButton() {
        if (scheduleBook != null) {
            confirmButton.setText(R.string.text_confirm_modification);
            deleteButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The label text is the source of truth. Parsing it back drops any detail that formatDateTime
     * leaves out.
     */
    private long getStartTimeMillis() {
        return CommonUtils.parseDateTime(startTimeText.getText().toString());
    }

    private long getEndTimeMillis() {
        return CommonUtils.parseDateTime(endTimeText.getText().toString());
    }

    /**
     * A tap landing outside the focused text field clears its focus and hides the keyboard. The
     * event is then dispatched as usual, so the tapped view still receives it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Order: layout, then data, then views, then listeners. Each step reads what the previous one
     * set up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_schedule);
        initData();
        initViews();
        bindListeners();
    }
}
