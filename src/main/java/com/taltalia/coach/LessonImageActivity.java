/*
 * Shows one lesson image passed in through the intent and lets the coach delete it, reporting the
 * outcome through the activity result. onCreate reads the extras first, because both the image
 * load and the delete button's visibility depend on them. It then binds the views and only after
 * that attaches the listeners. Tapping the image returns RESULT_CANCELED. A delete returns
 * RESULT_OK, either after the server confirms it or at once when the image has no remote URL.
 */
package com.taltalia.coach;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.taltalia.coach.loader.ImageCache;
import com.taltalia.coach.util.CommonUtils;
import com.taltalia.data.ApiResult;
import com.taltalia.data.GeTuiCallback;
import com.taltalia.data.LessonImage;
import com.taltalia.data.LessonManager;
import com.taltalia.everyday.coach.jiaheng.R;

public class LessonImageActivity extends CommonFragmentActivity {

    /**
     * Set in bindImageView and reused by setupBackListener, so initViews must run before
     * initListeners or the listener call would hit a null view.
     */
    private ImageView lessonImageView;

    private Button deleteButton;

    //Intent 传入参数
    private LessonImage lessonImageData;
    /**
     * When true the delete button is hidden; it falls back to false when the extra is absent.
     */
    private boolean isConfirm;

    private void loadExtras() {
        Intent intent = getIntent();
        // The cast yields null when the extra is missing, which is why loadImage and the delete
        // handler both check for null.
        lessonImageData = (LessonImage)intent.getSerializableExtra("lesson_image_data");
        isConfirm = intent.getBooleanExtra("lesson_is_confirm", false);
    }

    private void initViews() {
        setupTitle();
        bindImageView();
        bindDeleteButton();
    }

    private void initListeners() {
        setupBackListener();
        setupDeleteListener();
    }

    private void setupTitle() {
        setTitle(R.string.text_lesson_image);
    }

    private void bindImageView() {
        lessonImageView = (ImageView)findViewById(R.id.iv_lesson_image);
        // Depends on lessonImageData, so loadExtras must already have run.
        loadImage();
    }

    private void bindDeleteButton() {
        deleteButton = (Button)findViewById(R.id.btn_lesson_image_delete);
        updateDeleteVisibility();
    }

    private void setupBackListener() {
        // The whole image acts as a back button, closing the screen without reporting a change.
        lessonImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    private void setupDeleteListener() {
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without image data there is nothing to delete, so the tap is ignored and the
                // screen stays open.
                if (null == lessonImageData) return;
                // A non-empty URL means the image exists on the server and must be removed there;
                // a local-only image skips the network entirely.
                if (!lessonImageData.getUrl().isEmpty()) {
                    LessonManager.getInstance().deleteLessonImage(lessonImageData.getLessonId(), lessonImageData.getUrl(), getBaseContext(), new GeTuiCallback() {
                        @Override
                        public void onFailure(ApiResult error) {
                            // The default branch is written first, but Java still matches the two
                            // named codes; only other codes get the generic failure toast.
                            switch (error.getCode()) {
                                default: {
                                    CommonUtils.showToast(LessonImageActivity.this, R.string.reserve_fail_delete_photo);
                                } break;
                                // Network failures get the detailed error display instead of the
                                // generic toast.
                                case DAY_DATA_NETWORK_ACCESS_FAIL: {
                                    CommonUtils.showError(LessonImageActivity.this, error);
                                } break;
                                // The server refused the change because the lesson is too old to
                                // modify.
                                case DAY_DATA_MODIFY_LESSON_FORBIDDEN: {
                                    CommonUtils.showToast(LessonImageActivity.this, R.string.str_err_lesson_too_old);
                                } break;
                            }
                        }

                        @Override
                        public void onSuccess(String data) {
                            CommonUtils.showToast(getBaseContext(), R.string.reserve_success_delete_photo);
                            // RESULT_OK tells the caller the image is gone so it can refresh its
                            // list.
                            setResult(RESULT_OK);
                            finish();
                        }
                    });
                } else {
                    // image was never uploaded, nothing to delete on the server
                    CommonUtils.showToast(LessonImageActivity.this, R.string.reserve_success_delete_photo);
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });
    }

    private void loadImage() {
        if(lessonImageData != null) {
            // Remote images are displayed from the local path plus the URL; local-only images use
            // just the path.
            if(!lessonImageData.getUrl().isEmpty())
                ImageCache.getInstance().display(lessonImageData.getLocalPath(), lessonImageData.getUrl(), this, lessonImageView);
            else
                ImageCache.getInstance().display(lessonImageData.getLocalPath(), lessonImageView);
        }
    }

    private void updateDeleteVisibility() {
        // GONE rather than INVISIBLE, so the hidden button takes no layout space.
        deleteButton.setVisibility(isConfirm ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lesson_image);

        loadExtras();
        initViews();
        initListeners();
    }
}
