package com.taltalia.data;

/**
 * Receives the upload key, token, and upload and image base urls, or an error.
 */
public interface ImageUploadCallback {
    void onUploadInfo(String key, String token, String uploadBase, String imageBase);

    void onError(ApiResult result);
}
