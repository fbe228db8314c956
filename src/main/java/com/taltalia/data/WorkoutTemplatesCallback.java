/*
 * Reports one of two outcomes: a list of WorkoutPlanTemplate objects through onSuccess, or an
 * ApiResult through onError.
 */
package com.taltalia.data;

import java.util.ArrayList;

public interface WorkoutTemplatesCallback {
    void onSuccess(ArrayList<WorkoutPlanTemplate> templates);

    void onError(ApiResult result);
}
