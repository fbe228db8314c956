package com.taltalia.data;

import java.util.ArrayList;

/**
 * Receives the parsed diet schedules of a request, or its failure result.
 */
public interface DietRecordCallback {
    void onSuccess(ArrayList<CoachSchedule> records);

    void onFailure(ApiResult result);
}
