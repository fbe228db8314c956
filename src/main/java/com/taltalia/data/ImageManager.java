/*
 * Moves image data over HTTP. uploadImage posts a file stream together with a key and token as
 * form parameters, and downloadImage fetches raw bytes from a URL. Both use ApiClient's default
 * client and report results only through their callbacks, turning any HTTP failure into
 * DAY_DATA_FAIL.
 */
package com.taltalia.data;

import cz.msebera.android.httpclient.Header;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class ImageManager {
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static ImageManager instance = null;
    private ImageManager(){
    }

    public static ImageManager getInstance(){
        if (instance == null){
            instance = new ImageManager();
        }
        return instance;
    }

    /**
     * The response body is ignored: success passes an empty string and every HTTP failure maps to
     * DAY_DATA_FAIL. The key is also sent as the uploaded stream's file name.
     */
    public void uploadImage(String baseUrl, File imageFile, String key, String token, Context context, final GeTuiCallback callback){
        Log.d("IMAGE_MODULE", "Do Image Upload, key:"+key);
        RequestParams params = new RequestParams();
        params.put("key", key);
        params.put("token", token);
        FileInputStream fis = null;
        // If the file cannot be opened, the callback gets DAY_DATA_FILE_IO_ERROR.
        try {
              fis = new FileInputStream(imageFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            callback.onFailure(ApiResult.fromCode(ApiResult.ResultCode.DAY_DATA_FILE_IO_ERROR));
            return;
        }
        params.put("file", fis, key);
        ApiClient.getDefaultClient(context).post(baseUrl, params, new com.loopj.android.http.TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                callback.onSuccess("");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                callback.onFailure(ApiResult.fromCode(ApiResult.ResultCode.DAY_DATA_FAIL));
            }
        });

    }

    public void downloadImage(final String imageUrl, String imagePath, Context context, final ImageDownloadCallback callback){
        Log.d("IMAGE_MODULE", "downloading Image: " + imageUrl);
        // An empty URL returns at once and neither callback is called, so a caller waiting for a
        // result gets none.
        if (imageUrl.isEmpty()){
            return;
        }
        ApiClient.getDefaultClient(context).get(imageUrl, new com.loopj.android.http.AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                // The bytes go to the callback as received; nothing is written to storage here.
                callback.onSuccess(bytes);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                Log.d("IMAGE_MODULE", "download file error: " + statusCode + "," + imageUrl);
                callback.onError(ApiResult.fromCode(ApiResult.ResultCode.DAY_DATA_FAIL));
            }
        });
    }
}
