/*
 * Shows one lesson for one student: a header with the student's avatar, age, height and latest
 * weight, the start and end times, the coach's message, and a grid of lesson images. onCreate runs
 * initData, which reads the student id and Lesson from the intent and loads the student and their
 * body records. If no student matched, the screen finishes before initViews fills each section.
 * Unless the lesson is confirmed, the grid ends with an add tile that opens the picture picker
 * (request 188). Picked images are shown at once, uploaded one by one, and then the grid is
 * reloaded from the lesson's stored images. Tapping an image opens LessonImageActivity (request
 * 101), and an OK result removes that image from the grid.
 */
package com.taltalia.coach;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.siyamed.shapeimageview.CircularImageView;
import com.taltalia.coach.loader.DataLoader;
import com.taltalia.coach.loader.ImageCache;
import com.taltalia.coach.util.CommonUtils;
import com.taltalia.data.ApiResult;
import com.taltalia.data.GeTuiCallback;
import com.taltalia.data.HealthRecord;
import com.taltalia.data.HealthRecordManager;
import com.taltalia.data.Lesson;
import com.taltalia.data.LessonImage;
import com.taltalia.data.LessonManager;
import com.taltalia.data.User;
import com.taltalia.everyday.coach.jiaheng.R;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LessonDetailActivity extends CommonAppCompatActivity {

    private User student;
    private int coachId;
    private long currentTime;
    private long startTime;
    private long endTime;
    private Intent intent;
    private ArrayList<LocalMedia> selectedMedia;
    private HealthRecord latestBodyRecord;
    private Lesson lessonData;
    private EditText messageEdit;
    private ImageGridAdapter imageAdapter;
    private GridView imageGrid;
    /**
     * The grid position of the image last opened in the viewer, or -1 before any is opened;
     * onActivityResult removes that position when the viewer returns OK.
     */
    private int selectedImagePosition;
    private ArrayList<LessonImage> lessonImages;
    private TextView titleView;
    private ImageView leftIconView;
    private TextView backView;

    private CircularImageView studentAvatar;
    private TextView studentNameView;
    private TextView studentDetailView;

    private TextView startTimeView;
    private TextView endTimeView;
    /**
     * Draws the lesson images followed by an add tile. The tile slot is dropped when exactly five
     * images are present.
     */
    private class ImageGridAdapter extends BaseAdapter {

        private ArrayList<LessonImage> images = new ArrayList<>();
        /**
         * Kept separately from images.size(). addImages resets it to the size and removeImage
         * decrements it, but clearing images directly, as showStoredImages does, leaves it
         * unchanged until the next addImages.
         */
        private int imageCount;

        ImageGridAdapter() {
        }

        void removeImage(int position) {
            // A position of -1 (no image opened yet) or an empty list is ignored; any other
            // position is removed from the list and the count.
            if (images.size() > 0 && position != -1) {
                images.remove(position);
                imageCount--;
            }
        }

        void addImages(ArrayList<LessonImage> lessonImages) {
            images.addAll(lessonImages);
            imageCount = images.size();
        }

        @Override
        public int getCount() {
            // For example, 3 images give 4 cells, the last being the add tile, while 5 images give
            // 5 cells and no tile.
            if (imageCount == 5) {
                return imageCount;
            } else {
                return 1 + imageCount;
            }
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LessonImage lessonImage = null;
            // A position inside the count maps to an image. The extra cell after the last image
            // leaves lessonImage null, and that null is what draws the add tile below.
            if (imageCount > 0) {
                if (imageCount == 5) {
                    if (position < 5) {
                        lessonImage = images.get(position);
                    }
                } else {
                    if (position < imageCount) {
                        lessonImage = images.get(position);
                    }
                }
            }
            // A new cell is inflated on every call and convertView is not reused, so each cell's
            // listeners, enabled state and visibility start from scratch.
            convertView = View.inflate(getBaseContext(), R.layout.item_uploading_image_gv, null);
            final ImageView imageView = (ImageView) convertView.findViewById(R.id.iv_image);
            convertView.setEnabled(false);
            convertView.setBackgroundResource(com.luck.picture.lib.R.color.black);
            if (lessonImage != null) {
                // Images that have a URL go through the cache with both the local path and the
                // URL. Previews built by toLessonImages have an empty URL and are shown from the
                // local file alone.
                if (!lessonImage.getUrl().isEmpty()) {
                    ImageCache.getInstance()
                            .display(lessonImage.getLocalPath(), lessonImage.getUrl(),
                                    LessonDetailActivity.this, imageView);
                } else {
                    ImageCache.getInstance().display(lessonImage.getLocalPath(), imageView);
                }
                convertView.setEnabled(true);
                final LessonImage finalLessonImage = lessonImage;
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Remembered so that onActivityResult knows which cell to drop if the
                        // viewer returns RESULT_OK.
                        selectedImagePosition = position;
                        Intent intent = new Intent(getBaseContext(), LessonImageActivity.class);
                        intent.putExtra("lesson_image_data", finalLessonImage);
                        if (lessonData != null) {
                            intent.putExtra("lesson_is_confirm", lessonData.isConfirmed());
                        }
                        startActivityForResult(intent, 101);
                    }
                });
            } else {
                // A confirmed lesson accepts no new images, so its add tile is hidden.
                if ((lessonData != null && lessonData.isConfirmed()) || imageCount == 5) {
                    convertView.setVisibility(View.GONE);
                } else {
                    imageView.setImageResource(R.mipmap.icon_add_image_button);
                    convertView.setBackgroundResource(R.drawable.dashed_gray_text_box);
                    convertView.setEnabled(true);
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            CommonUtils.clearPickerCache(LessonDetailActivity.this, images);
                            // The picker may only choose enough images to fill the grid to five;
                            // for example, 2 present allows 3 more. The result returns under
                            // request code 188.
                            PictureSelector.create(LessonDetailActivity.this)
                                    .openGallery(PictureMimeType.ofImage())
                                    .compress(true)
                                    .maxSelectNum(5 - images.size())
                                    .previewImage(true)
                                    .forResult(188);
                        }
                    });
                }
            }
            return convertView;
        }
    }

    private void initData() {
        initIntent();
        initTimes();
    }

    private void removeImage(int position) {
        if (imageAdapter != null) {
            imageAdapter.removeImage(position);
            imageAdapter.notifyDataSetChanged();
        }
    }

    private void showStartTime(long startTime) {
        startTimeView.setText(CommonUtils.formatDateTime(startTime));
    }

    /**
     * Creates and attaches the adapter on first use, while later calls append to the existing
     * images and redraw. Because it appends, a caller that wants to replace the images must clear
     * the list first, as showStoredImages does.
     */
    private void showImages(ArrayList<LessonImage> images) {
        if (imageAdapter == null) {
            imageAdapter = new ImageGridAdapter();
            imageAdapter.addImages(images);
            imageGrid.setAdapter(imageAdapter);
        } else {
            imageAdapter.addImages(images);
            imageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The raw picks are kept in selectedMedia while the grid gets LessonImage copies. Each pick is
     * uploaded for this lesson; once all have answered, the grid shows the lesson's stored images.
     */
    private void addSelectedMedia(List<LocalMedia> medias) {
        selectedMedia.addAll(medias);
        showImages(toLessonImages(medias));
        // A one-element array lets the callbacks count down the pending uploads. For example, 3
        // picks start at 3, each success or failure subtracts one, and the reply that reaches 0
        // triggers the reload.
        final int[] waiting = {medias.size()};
        for (LocalMedia media : medias) {
            // Uploads the compressed file, matching the picker's compress(true) setting.
            LessonManager.getInstance().addLessonImage(lessonData.getId(), new File(media.getCompressPath()), this,
                    new GeTuiCallback() {
                @Override
                public void onSuccess(String str) {
                    showStoredImages(--waiting[0]);
                }

                @Override
                public void onFailure(ApiResult result) {
                    // A failed upload still counts down, so the reload happens even when some
                    // uploads fail.
                    CommonUtils.showToast(LessonDetailActivity.this, R.string.lesson_image_upload_failed);
                    showStoredImages(--waiting[0]);
                }
            });
        }
    }

    /**
     * Acts only once the countdown reaches 0. It empties the adapter's list and reloads the
     * lesson's images from LessonManager, which replaces the local previews. addImages then resets
     * imageCount to the new size.
     */
    private void showStoredImages(int waiting) {
        if (waiting == 0) {
            imageAdapter.images.clear();
            showImages(LessonManager.getInstance().loadLessonImages(lessonData.getId(), this));
        }
    }

    /**
     * Wraps each pick as a LessonImage with id -1, an empty URL and its compressed path, so
     * getView shows it from the local file.
     */
    private ArrayList<LessonImage> toLessonImages(List<LocalMedia> medias) {
        ArrayList<LessonImage> images = new ArrayList<>();
        for (LocalMedia media : medias) {
            images.add(new LessonImage(-1, "", media.getCompressPath()));
        }
        return images;
    }

    private void initViews() {
        bindHeaderViews();
        bindTimeViews();
        bindMessageViews();
        bindImageViews();
    }

    /**
     * A linear search of the locally loaded students by id. If none matches, student stays null
     * and onCreate finishes the screen; the intent's default of 0 is searched like any other id.
     */
    private void loadStudent(int studentId) {
        ArrayList<User> students =
                DataLoader.getInstance(this.getBaseContext(), null).getStudents(this.getBaseContext());
        for (int i = 0; i < students.size(); i++) {
            if (studentId == students.get(i).getUserId()) {
                student = students.get(i);
                break;
            }
        }
    }

    private void showEndTime(long endTime) {
        endTimeView.setText(CommonUtils.formatDateTime(endTime));
    }

    private void initListeners() {
        bindClickListeners();
    }

    private void loadLatestBodyRecord(int studentId) {
        fetchBodyRecords(studentId);
    }

    /**
     * With a lesson, its own start and end are shown. Without one, the window starts at the
     * current time.
     */
    private void initTimes() {
        selectedImagePosition = -1;
        currentTime = CommonUtils.currentTimeMillis();
        coachId = DataLoader.getInstance(this.getBaseContext(), null).getCoachInfo(this.getBaseContext()).getCoachId();
        if (lessonData != null) {
            startTime = lessonData.getStartTime();
            endTime = lessonData.getEndTime();
        } else {
            startTime = currentTime;
            // default lesson length: one hour
            endTime = currentTime + 3600000L;
        }
    }

    /**
     * The last record in the returned list is taken as the latest. An empty list leaves
     * latestBodyRecord null, which showStudentInfo reports as not set.
     */
    private void fetchBodyRecords(int studentId) {
        ArrayList<HealthRecord> healthRecords =
                HealthRecordManager.getInstance().getAllRecords(studentId, this.getBaseContext());
        if (healthRecords.size() > 0) {
            latestBodyRecord = healthRecords.get(healthRecords.size() - 1);
        }
    }

    /**
     * Must run before initTimes and the views, which read lessonData. When no lesson is passed,
     * the image list stays empty and the message is left blank.
     */
    private void initIntent() {
        intent = getIntent();
        selectedMedia = new ArrayList<>();
        lessonImages = new ArrayList<>();
        int studentId = intent.getIntExtra("student_uid", 0);
        lessonData = (Lesson) intent.getSerializableExtra("lesson_data");
        if (lessonData != null) {
            lessonImages = lessonData.getImages();
        }
        loadStudent(studentId);
        loadLatestBodyRecord(studentId);
    }

    private void bindHeaderViews() {
        findHeaderViews();
        findStudentViews();
    }

    private void bindTimeViews() {
        findEndTimeView();
        findStartTimeView();
    }

    private void bindMessageViews() {
        messageEdit = (EditText) findViewById(R.id.et_coach_add_message_content);
        showMessage();
    }

    private void bindImageViews() {
        imageGrid = (GridView) findViewById(R.id.gv_uploading_images_area);
        showImageGrid();
    }

    /**
     * Without a lesson nothing is set. An unconfirmed lesson's editor stays editable and is
     * prefilled only when a message exists.
     */
    private void showMessage() {
        if (lessonData != null) {
            if (lessonData.isConfirmed()) { // 已经确认的 不能输入文字 如果没有留言 提示无留言
                messageEdit.setBackgroundResource(R.drawable.radius_6_white_text_box);
                messageEdit.setClickable(false);
                messageEdit.setFocusable(false);
                if (lessonData.getMessage() == null || lessonData.getMessage().isEmpty()) { // 无留言
                    messageEdit.setText(R.string.text_coach_message_none);
                } else {
                    messageEdit.setText(lessonData.getMessage());
                }
            } else {
                if (lessonData.getMessage() != null && !lessonData.getMessage().isEmpty()) {
                    messageEdit.setText(lessonData.getMessage());
                }
            }
        }
    }

    private void showImageGrid() {
        showImages(lessonImages);
    }

    private void findHeaderViews() {
        titleView = (TextView) findViewById(R.id.tv_common_action_bar_title);
        leftIconView = (ImageView) findViewById(R.id.common_action_left_icon);
        backView = (TextView) findViewById(R.id.tv_common_action_bar_back);
        showTitle();
    }

    private void findStudentViews() {
        studentAvatar = (CircularImageView) findViewById(R.id.civ_student_image);
        studentNameView = (TextView) findViewById(R.id.tv_student_name);
        studentDetailView = (TextView) findViewById(R.id.tv_student_detail);
        showStudentInfo();
    }
    private void findStartTimeView() {
        startTimeView = (TextView) findViewById(R.id.tv_add_lesson_start_time);
        showStartTime(startTime);
    }

    private void findEndTimeView() {
        endTimeView = (TextView) findViewById(R.id.tv_add_lesson_end_time);
        showEndTime(endTime);
    }

    private void bindClickListeners() {
        leftIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void showTitle() {
        titleView.setText(R.string.text_show_student_lesson);
    }

    /**
     * Needs a non-null student, which onCreate ensures by finishing first. The third format
     * argument is the latest record's weight item, or the not-set text when there is no record.
     */
    private void showStudentInfo() {
        ImageCache.getInstance()
                .display(student.getImagePath(),
                        student.getImage() + CommonUtils.getThumbnailUrlParam(this), this,
                        studentAvatar);
        studentNameView.setText(student.getNickname());
        if (latestBodyRecord == null) {
            studentDetailView.setText(
                    String.format(getResources().getString(R.string.text_student_detail),
                            Integer.toString(student.getAge()), Integer.toString(student.getHeight()),
                            getString(R.string.no_set)));
        } else {
            studentDetailView.setText(
                    String.format(getResources().getString(R.string.text_student_detail),
                            Integer.toString(student.getAge()), Integer.toString(student.getHeight()),
                            latestBodyRecord.getItemValue("weight")));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A non-OK result from either request is ignored.
        if (requestCode == 101) {
            if (resultCode == Activity.RESULT_OK) { // 删除图片的回调
                removeImage(selectedImagePosition);
            }
        } else if (requestCode == 188) { // 添加图片的
            if (resultCode == Activity.RESULT_OK) {
                addSelectedMedia(PictureSelector.obtainMultipleResult(data));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lesson_detail_activyty);
        // Must run before any view is bound, because it sets student, lessonData and the times
        // that initViews reads.
        initData();
        // The header shows the student, so without one the lesson can't be shown.
        if (student == null) {
            finish();
            return;
        }
        initViews();
        initListeners();
    }
}
