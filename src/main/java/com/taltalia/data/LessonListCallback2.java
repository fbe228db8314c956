/*
 * Receives the loaded Lesson list, or the ApiResult when loading fails.
 */
package com.taltalia.data;

import java.util.ArrayList;

public interface LessonListCallback2 {
    void onLessonsLoaded(ArrayList<Lesson> lessons);

    void onError(ApiResult result);
}
