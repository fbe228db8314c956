/*
 * Receives the logged-in CoachInfo, or the ApiResult explaining why login failed.
 */
package com.taltalia.data;

public interface LoginCallback {
    void onSuccess(CoachInfo coach);

    void onError(ApiResult result);
}
