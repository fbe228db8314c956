/*
 * Receives a User on success, or the ApiResult of a failed request.
 */
package com.taltalia.data;

public interface SimpleCallback {
    void onSuccess(User user);

    void onError(ApiResult result);
}
