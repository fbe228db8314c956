package com.taltalia.data;

/**
 * Receives the downloaded image bytes, or the error result of the download.
 */
public interface ImageDownloadCallback {
    void onSuccess(byte[] data);

    void onError(ApiResult result);
}
