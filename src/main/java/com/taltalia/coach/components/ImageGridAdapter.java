/*
 * Backs a grid of at most five lesson images, followed by one trailing add tile while there is
 * room. getView builds every cell. Image cells load through ImageCache, remember the tapped
 * position and report the tap to the click listener, so a later removeSelected drops that image.
 * The add tile opens the image picker. addMedia turns picked media into LessonImage entries and
 * either hands them to the pick listener or appends them to the grid itself.
 */
package com.taltalia.coach.components;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.taltalia.coach.loader.ImageCache;
import com.taltalia.coach.util.CommonUtils;
import com.taltalia.data.Lesson;
import com.taltalia.data.LessonImage;
import com.taltalia.everyday.coach.jiaheng.R;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;

import java.util.ArrayList;
import java.util.List;

public class ImageGridAdapter extends BaseAdapter {
    /**
     * Index of the last tapped image, or -1 before any tap. removeSelected removes the image at
     * this index.
     */
    private int selectedPosition;
    private ArrayList<LessonImage> images;
    private OnImageClickListener itemClickListener;
    private OnImagesSelectedListener pickListener;
    /**
     * When true, the add tile is hidden, just as it is when five images are present.
     */
    private boolean readOnly = false;

    /**
     * A null lesson, or a lesson with no image list, starts with an empty list, so getCount and
     * getView never meet a null list.
     */
    public ImageGridAdapter(Lesson lesson, OnImageClickListener itemClickListener, OnImagesSelectedListener pickListener) {
        if (lesson != null) {
            images = lesson.getImages();
            if (images == null) {
                images = new ArrayList<>();
            }
        } else {
            images = new ArrayList<>();
        }

        this.itemClickListener = itemClickListener;
        this.pickListener = pickListener;

        selectedPosition = -1;
    }

    /**
     * Unwraps ContextWrapper layers through getBaseContext until it meets an Activity. Returns
     * null when the chain ends first.
     */
    private Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity)context;
            }
            context = ((ContextWrapper)context).getBaseContext();
        }
        return null;
    }

    /**
     * Out-of-range positions, including the initial -1, remove nothing, but the grid is still
     * refreshed.
     */
    private void removeAt(int position) {
        if (position >= 0 && position < images.size()) {
            images.remove(position);
        }
        notifyDataSetChanged();
    }

    private ArrayList<LessonImage> toUploadImages(List<LocalMedia> medias) {
        ArrayList<LessonImage> uploadImages = new ArrayList<LessonImage>();
        for (LocalMedia media: medias) {
            // Each picked file becomes an image with id -1, an empty URL and its compressed path,
            // so getView displays it from the local file.
            uploadImages.add(new LessonImage(-1, "", media.getCompressPath()));
        }
        return uploadImages;
    }

    public void removeSelected() {
        removeAt(selectedPosition);
    }

    public void setData(Lesson lesson) {
        images = lesson.getImages() != null ? lesson.getImages() : new ArrayList<LessonImage>();
        notifyDataSetChanged();
    }

    /**
     * Appends without notifyDataSetChanged, so the grid shows the new image only on its next
     * refresh.
     */
    public void addImage(LessonImage image) {
        images.add(image);
    }

    public void addMedia(List<LocalMedia> medias) {
        ArrayList<LessonImage> pickedImages = toUploadImages(medias);

        // With a pick listener set, the adapter leaves the picked images for the listener to
        // handle instead of adding them.
        if (pickListener != null) {
            pickListener.onImagesSelected(pickedImages);
        } else {
            images.addAll(pickedImages);
            notifyDataSetChanged();
        }
    }

    public ArrayList<LessonImage> getImages() {
        return images;
    }

    public interface OnImageClickListener {
        void onImageClick(LessonImage image);
    }

    public interface OnImagesSelectedListener {
        void onImagesSelected(ArrayList<LessonImage> images);
    }

    @Override
    public int getCount() {
        // Five images fill the grid, so no add tile is counted. Below five, one extra cell holds
        // the add tile; for example, three images give a count of four.
        if (images.size() == 5) {
            return images.size();
        }
        return images.size() + 1;
    }

    @Override
    public Object getItem( int position) {
        return null;
    }

    @Override
    public long getItemId( int position) {
        return 0;
    }

    /**
     * Replaces the list without notifyDataSetChanged, so the grid keeps showing the old cells
     * until it is next refreshed.
     */
    public void clearImages() {
        images = new ArrayList<>();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final LessonImage lessonImage;

        if (position < images.size()) {
            lessonImage = images.get(position);
        } else {
            lessonImage = null;
        }

        Activity activity = findActivity(parent.getContext());
        if (activity == null) {
            return null;
        }

        // A new cell is inflated on every call; the recycled view passed in is not reused.
        view = View.inflate(activity, R.layout.item_uploading_image_gv, null);
        final ImageView imageView = (ImageView) view.findViewById(R.id.iv_image);

        // Cells start disabled on a black background. Only image cells and the add tile are
        // enabled further down.
        view.setEnabled(false);
        view.setBackgroundResource(com.luck.picture.lib.R.color.black);

        if (lessonImage != null) {
            // An image with a URL goes through the URL-aware display call. One with an empty URL,
            // such as a freshly picked image, is shown by local path only.
            if (!lessonImage.getUrl().isEmpty()) {
                ImageCache.getInstance().display(lessonImage.getLocalPath(), lessonImage.getUrl(), activity, imageView);
            } else {
                ImageCache.getInstance().display(lessonImage.getLocalPath(), imageView);
            }

            view.setEnabled(true);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Records the tapped position before the listener runs, so the listener can
                    // call removeSelected.
                    selectedPosition = position;
                    if (itemClickListener != null) {
                        itemClickListener.onImageClick(lessonImage);
                    }
                }
            });
        } else if (readOnly || images.size() == 5) {
            // When five images are present, getCount leaves no trailing cell, so this branch is
            // reached only when readOnly is set.
            view.setVisibility(View.GONE);
        } else {
            imageView.setImageResource(R.mipmap.icon_add_image_button);
            view.setBackgroundResource(R.drawable.dashed_gray_text_box);
            view.setEnabled(true);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The picker limit is what remains of five: with two images, up to three more
                    // can be picked. Picked files are compressed.
                    CommonUtils.clearPickerCache(activity, images);
                    // request code under which the picked images come back
                    PictureSelector.create(activity)
                            .openGallery(PictureMimeType.ofImage())
                            .compress(true)
                            .maxSelectNum(5 - images.size())
                            .previewImage(true)
                            .forResult(188);
                }
            });
        }

        return view;
    }
}
