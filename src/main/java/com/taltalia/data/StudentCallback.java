/*
 * Receives the list of student User objects, or the ApiResult of a failure.
 */
package com.taltalia.data;

import java.util.ArrayList;

public interface StudentCallback {
    void onSuccess(ArrayList<User> students);

    void onError(ApiResult result);
}
