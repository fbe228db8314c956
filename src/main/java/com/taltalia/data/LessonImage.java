/*
 * Serializable holder, with getters only, that ties one image to its lesson id, its server url and
 * its local file path, so it can travel as an Intent extra between screens.
 */
package com.taltalia.data;

import java.io.Serializable;

/**
 * One image of a lesson: its server url ("" while not uploaded) and its local file path.
 */
public class LessonImage implements Serializable {
    private int lessonId;
    private String url;
    private String localPath;

    public LessonImage(int lessonId, String url, String localPath) {
        this.lessonId = lessonId;
        // A null url becomes empty, so callers can test getUrl().isEmpty() without a null check.
        this.url = url == null ? "" : url;
        this.localPath = localPath;
    }

    public int getLessonId() {
        return lessonId;
    }

    public String getUrl() {
        return url;
    }

    public String getLocalPath() {
        return localPath;
    }
}
