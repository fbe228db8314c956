/*
 * Receives the fetched WorkoutLength list, or the ApiResult of a failure.
 */
package com.taltalia.data;

import java.util.ArrayList;

public interface WorkoutCallback {
    void onSuccess(ArrayList<WorkoutLength> workouts);

    void onError(ApiResult result);
}
