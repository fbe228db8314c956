/*
 * Receives the Promotion list a request produced, or the ApiResult of its failure.
 */
package com.taltalia.data;

import java.util.ArrayList;

public interface LessonListCallback {
    void onSuccess(ArrayList<Promotion> lessons);

    void onFailure(ApiResult result);
}
