/*
 * Keeps decoded bitmaps for image files in an in-memory LRU cache and shows them in ImageViews or
 * hands them to a callback. keyIds maps each file path to a small integer id, and the id's decimal
 * string is the cache key; lock guards keyIds but not the cache itself. The display methods first
 * try the cache, then decode an existing file on disk, and otherwise download the image through
 * ImageManager, save it to the path and decode it. For ImageViews the disk and download paths run
 * in LoadImageTask and SaveImageTask. getInstance builds the cache and the key map, so the
 * instance must come from it before get or put are used.
 */
package com.taltalia.coach.loader;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.taltalia.coach.util.CommonUtils;
import com.taltalia.data.ApiResult;
import com.taltalia.data.ImageDownloadCallback;
import com.taltalia.data.ImageManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;

public class ImageCache {

    /**
     * The first getInstance after invalidate replaces this with a fresh instance that has an empty
     * cache and an empty key map.
     */
    private static ImageCache instance = null;

    private LruCache<String, Bitmap> memoryCache;

    /**
     * Maps a file path to its numeric cache id. keyFor hands out the ids, starting at 1.
     */
    private HashMap<String, Integer> keyIds;

    /**
     * get uses this key for a path that has no id. put never stores under it, so such a lookup
     * always misses.
     */
    private static final Integer ZERO = 0;

    private final int compressQuality = 90;

    private final Object lock = new Object();

    private ImageCache() {
    }

    /**
     * Writes the bytes to path, replacing any existing file. Failures are printed or logged and
     * not passed on, so a failed save still lets the caller decode the same bytes.
     */
    private void writeFile(String path, byte[] bytes) {
        FileOutputStream fileOutputStream = null;
        try {
            File file=new File(path);
            try {
                fileOutputStream = new FileOutputStream(file);
                fileOutputStream.write(bytes);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }finally {
                if(fileOutputStream!=null)
                    try {
                        fileOutputStream.close();
                    } catch (IOException e) {
                        Log.d("RUNNING_BM", "save downloaded image failed");
                    }
            }
        }finally {
        }
    }

    // Assigns the path the smallest unused id above zero.
    private Integer keyFor(String path) {
        synchronized (lock) {
            Integer currentKey;
            if (keyIds.containsKey(path)) {
                return keyIds.get(path);
            } else {
                currentKey = ZERO + 1;
                // With ids 1, 2 and 4 in use, the loop tries 1, 2 and 3 and gives the new path 3.
                // containsValue scans every entry, so each new path costs time linear in the size
                // of the map.
                while (keyIds.containsValue(currentKey)) {
                    ++currentKey;
                }
                keyIds.put(path, currentKey);
            }
            return currentKey;
        }
    }

    /**
     * Decodes in two passes. The first only reads the image size into options, which
     * calculateInSampleSize combines with the requested size to pick a sample factor. The second
     * decodes the pixels at that reduced scale. Returns null when the file cannot be decoded.
     */
    private Bitmap decodeFile(String path, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = CommonUtils.calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * The same two-pass decode as decodeFile, applied to an in-memory byte array.
     */
    private Bitmap decodeBytes(byte[] data, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inSampleSize = CommonUtils.calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    public static ImageCache getInstance() {
        if (instance == null) {
            instance = new ImageCache();
        }
        // Checked apart from instance creation, so the first call builds the cache and the key map
        // together.
        if (instance.memoryCache == null) {
            instance.initCache();
            instance.keyIds = new HashMap<>();
        }
        return instance;
    }

    public static void invalidate() {
        Log.d("RUNNING_BM", "invalid all runtime bitmap");
        instance = null;
    }

    private void initCache() {
        // Both sides count in KiB: maxMemory is divided by 1024, and sizeOf returns getByteCount
        // divided by 1024. With a 256 MiB heap the limit is 262144 / 8 = 32768 KiB, and a 1000 by
        // 1000 ARGB_8888 bitmap of 4000000 bytes counts as 3906 KiB.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 8; // 1/8 of memory
        Log.d("RUNNING_BM", String.format("cache size is: %d", cacheSize));
        memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmapSize(key, bitmap);
            }
            protected int bitmapSize(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    /**
     * Looks up the path's id under the lock, then reads the cache outside it. An unmapped path,
     * null included, falls back to ZERO and returns null.
     */
    public Bitmap get(String path) {
        Integer currentKey = ZERO;
        synchronized (lock) {
            if (keyIds.containsKey(path)) {
                currentKey = keyIds.get(path);
            }
        }
        return memoryCache.get(Integer.toString(currentKey));
    }

    /**
     * Gets or assigns the path's id under the lock. The nested keyFor call takes the same monitor
     * again, which Java allows. A second bitmap stored for a path replaces the first under the
     * same id.
     */
    public void put(String path, Bitmap value) {
        Integer currentKey = ZERO;
        synchronized (lock) {
            if (keyIds.containsKey(path)) {
                currentKey = keyIds.get(path);
            } else {
                currentKey = keyFor(path);
            }
        }
        memoryCache.put(Integer.toString(currentKey), value);
    }

    /**
     * Decodes a file on a background thread, caches the result and shows it on the main thread in
     * onPostExecute.
     */
    class LoadImageTask extends AsyncTask {

        protected String path = null;

        protected int reqWidth;

        protected int reqHeight;

        /**
         * Held weakly so that a pending task does not keep the view alive. If the view is gone
         * when decoding ends, nothing is shown.
         */
        protected final WeakReference<ImageView> imageRef;

        public LoadImageTask(ImageView view, int reqWidth, int reqHeight) {
            this.imageRef = new WeakReference<ImageView>(view);
            this.reqWidth = reqWidth;
            this.reqHeight = reqHeight;
        }

        protected Bitmap loadBitmap(String... params) {
            this.path = params[0];
            Bitmap bitmap = decodeFile(path, reqWidth, reqHeight);
            if (bitmap != null) {
                put(path, bitmap);
            }
            return bitmap;
        }

        /**
         * Makes the view visible before setting the image. A null bitmap leaves the view as it is.
         */
        protected void showBitmap(Bitmap bitmap) {
            if (bitmap != null) {
                ImageView imageView = imageRef.get();
                if (imageView != null) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageBitmap(bitmap);
                }
            }
        }

        @Override
        protected Object doInBackground(Object... params) {
            // The cast holds because callers pass a String[] to execute, and that array becomes
            // this varargs array itself, with the path in params[0].
            return loadBitmap((String[]) params);
        }

        @Override
        protected void onPostExecute(Object value) {
            showBitmap((Bitmap) value);
        }
    }

    /**
     * Used after a download. It saves the bytes to the path, then decodes from the bytes already
     * in memory rather than rereading the file.
     */
    private class SaveImageTask extends LoadImageTask {

        protected byte[] data = null;

        public SaveImageTask(ImageView view, byte[] data, int reqWidth, int reqHeight) {
            super(view, reqWidth, reqHeight);
            this.data = data;
        }

        @Override
        protected Bitmap loadBitmap(String... params) {
            this.path = params[0];
            writeFile(path, data);
            Bitmap bitmap = decodeBytes(data, reqWidth, reqHeight);
            if (bitmap != null) {
                put(path, bitmap);
            }
            return bitmap;
        }

        @Override
        protected Object doInBackground(Object... params) {
            return loadBitmap((String[]) params);
        }
    }

    public void display(String path, ImageView imageView) {
        display(path, imageView, 0, 0);
    }

    /**
     * A cache hit is shown at once on the calling thread. Otherwise an existing file is decoded in
     * the background, while a missing file or a null path shows nothing.
     */
    public void display(String path, ImageView imageView, int reqWidth, int reqHeight) {
        Bitmap bitmap = get(path);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            if (path == null) return;
            File file = new File(path);
            if (file.exists()) {
                new LoadImageTask(imageView, reqWidth, reqHeight).execute(new String[]{path});
            }
        }
    }

    /**
     * Cached and on-disk images reach the callback synchronously on the calling thread, and a
     * download reaches it later. On a download error it gets null. No branch puts the bitmap into
     * the memory cache.
     */
    public void display(final String path, final String url, final Activity activity, final BitmapCallback callback) {
        Bitmap bitmap = get(path);
        if (bitmap != null) {
            callback.onLoaded(bitmap);
        } else {
            File file = new File(path);
            if (file.exists()) {
                bitmap = decodeFile(path, 0, 0);
                callback.onLoaded(bitmap);
            } else {
                ImageManager.getInstance().downloadImage(url,
                        path,
                        activity,
                        new ImageDownloadCallback() {
                            @Override
                            public void onSuccess(byte[] data) {
                                // The bytes are saved and decoded inside this callback itself, not
                                // in a background task, on whatever thread ImageManager delivers
                                // it.
                                writeFile(path, data);
                                Bitmap bitmap = decodeBytes(data, 0, 0);
                                callback.onLoaded(bitmap);
                            }

                            @Override
                            public void onError(ApiResult error) {
                                CommonUtils.showError(activity, error);
                                callback.onLoaded(null);
                            }
                        });
            }
        }
    }

    /**
     * Does nothing when activity is null or finishing, so no download is started for a screen that
     * is closing.
     */
    public void display(final String path, final String url, final Activity activity, final ImageView imageView) {
        if (activity != null && !activity.isFinishing()) {
            displayWithDownload(path, url, activity, imageView, 0, 0);
        }
    }

    /**
     * Needs a non-null path and a non-empty url even when the file already exists. Without them
     * only a cache hit is shown.
     */
    public void displayWithDownload(final String path, String url, final Activity activity, ImageView imageView, int reqWidth, int reqHeight) {
        Bitmap bitmap = get(path);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else if (path != null && url != null && !url.isEmpty()) {
            File file = new File(path);
            if (file.exists()) {
                new LoadImageTask(imageView, reqWidth, reqHeight).execute(new String[]{path});
            } else {
                // On success a SaveImageTask saves and decodes the data in the background. On
                // error the message is shown and the view keeps its current image.
                ImageManager.getInstance().downloadImage(url,
                        path,
                        activity,
                        new ImageDownloadCallback() {
                            @Override
                            public void onSuccess(byte[] data) {
                                new SaveImageTask(imageView, data, reqWidth, reqHeight).execute(new String[]{path});
                            }

                            @Override
                            public void onError(ApiResult error) {
                                CommonUtils.showError(activity, error);
                            }
                        });
            }
        }
    }

    /**
     * Receives the bitmap, or null when decoding or downloading failed.
     */
    public interface BitmapCallback {
        void onLoaded(Bitmap bitmap);
    }
}
