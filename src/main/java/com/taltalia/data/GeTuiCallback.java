package com.taltalia.data;

/**
 * Reports a client id upload: the server's result string, or the failure result.
 */
public interface GeTuiCallback {
    void onSuccess(String result);

    void onFailure(ApiResult result);
}
