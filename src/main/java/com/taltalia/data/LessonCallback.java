/*
 * Receives a lesson query's booking records and per-day counts, or the failure's ApiResult.
 */
package com.taltalia.data;

import java.util.ArrayList;

public interface LessonCallback {
    void onSuccess(ArrayList<BookRecord> records, int[] countsPerDay);

    void onFailure(ApiResult result);
}
