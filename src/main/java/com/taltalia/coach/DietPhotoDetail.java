/*
 * Shows one diet photo as a tappable square. onCreate reads a local path and a remote URI from the
 * launching intent and sizes the image view from the screen width. It hands both sources to
 * ImageCache for display, and a tap on the photo closes the screen.
 */
package com.taltalia.coach;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.taltalia.coach.loader.ImageCache;
import com.taltalia.coach.util.CommonUtils;
import com.taltalia.everyday.coach.jiaheng.R;

public class DietPhotoDetail extends CommonFragmentActivity {

    public static String EXTRA_IMAGE_PATH = "image_path";
    public static String EXTRA_IMAGE_URI = "image_uri";
    private String imagePath;
    private String imageUri;
    private ImageView photoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diet_photo_detail);
        setTitleText(getResources().getString(R.string.photo_record));
        int screenWidth = CommonUtils.getScreenWidth(getBaseContext());

        Intent intent = getIntent();
        imagePath = intent.getStringExtra(EXTRA_IMAGE_PATH);
        imageUri = intent.getStringExtra(EXTRA_IMAGE_URI);

        photoView = (ImageView) findViewById(R.id.iv_diet_photo);
        ViewGroup.LayoutParams params = photoView.getLayoutParams();
        // The height is set to the screen width, so a full-width view becomes square; for example,
        // a 1080-pixel-wide screen gives a 1080 by 1080 photo area.
        params.height = screenWidth;
        photoView.setLayoutParams(params);

        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ImageCache.getInstance().display(imagePath, imageUri, this, photoView);
    }
}
