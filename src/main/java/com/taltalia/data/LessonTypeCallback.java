/*
 * Receives the OnlineAccount list from a request, or its failure's ApiResult.
 */
package com.taltalia.data;

import java.util.ArrayList;

public interface LessonTypeCallback {
    void onSuccess(ArrayList<OnlineAccount> types);

    void onFailure(ApiResult result);
}
