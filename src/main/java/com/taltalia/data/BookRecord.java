/*
 * Parses one booking from server JSON. The one-argument constructor reads the flat fields and the
 * optional lesson type. The Context constructor runs it first, then adds the nested lesson record
 * and group lesson, whose parsing needs a Context. Only addLesson can change after construction,
 * and as a Serializable every field type it holds must also be serializable for the record to be
 * written.
 */
package com.taltalia.data;

import android.content.Context;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One booked span of a coach's time: the coach's own (uid equals cid), a student's, or a group
 * lesson (glid > 0). Times arrive in seconds and are kept in milliseconds. Status 1 is a booking
 * held for students, 0 the coach's own time.
 */
public class BookRecord implements Serializable {
    private int id;
    private int userId;
    private int coachId;
    private int gymId;
    private int groupId;
    private int lessonId;
    private String userName;
    private String remarkName;
    private Long startTime;
    private Long endTime;
    private Long bookTime;
    private int status;
    private int addLesson;
    private OnlineAccount lessonType;
    private Lesson lesson;
    private GroupLesson groupLesson;

    public BookRecord(JSONObject json) throws JSONException {
        // Only id is required: getInt throws when it is missing, while the optional reads default
        // to 0 or an empty string.
        id = json.getInt("id");
        userId = json.optInt("uid");
        coachId = json.optInt("cid");
        gymId = json.optInt("gid");
        groupId = json.optInt("glid");
        lessonId = json.optInt("lid");
        userName = json.optString("name");
        remarkName = json.optString("remark_name");
        // Seconds become milliseconds in long arithmetic, so 3600 becomes 3600000; a missing time
        // reads as 0.
        startTime = json.optLong("start_time") * 1000;
        endTime = json.optLong("end_time") * 1000;
        bookTime = json.optLong("book_time") * 1000;
        status = json.optInt("status");
        addLesson = json.optInt("add_lesson");
        // lessonType stays null when the key is absent.
        if (json.has("lesson_type")) {
            lessonType = new OnlineAccount(json.getJSONObject("lesson_type"));
        }
    }

    /**
     * Also builds the lesson record ("record") and the group lesson ("group_lesson") when present.
     */
    public BookRecord(JSONObject json, Context context) throws JSONException {
        // The flat fields are parsed first, so a missing id throws before any nested object is
        // built.
        this(json);
        // Each nested object stays null when its key is absent, so callers must check for null
        // before use.
        if (json.has("record")) {
            lesson = new Lesson(json.getJSONObject("record"), context);
        }
        if (json.has("group_lesson")) {
            groupLesson = new GroupLesson(json.getJSONObject("group_lesson"), context);
        }
    }

    public int getId() {
        return id;
    }

    public int getUserId() {
        return userId;
    }

    public int getCoachId() {
        return coachId;
    }

    public int getGymId() {
        return gymId;
    }

    public int getGroupId() {
        return groupId;
    }

    public int getLessonId() {
        return lessonId;
    }

    public String getUserName() {
        return userName;
    }

    public String getRemarkName() {
        return remarkName;
    }

    public Long getStartTime() {
        return startTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    public Long getBookTime() {
        return bookTime;
    }

    public int getStatus() {
        return status;
    }

    public int getAddLesson() {
        return addLesson;
    }

    public void setAddLesson(int addLesson) {
        this.addLesson = addLesson;
    }

    public OnlineAccount getLessonType() {
        return lessonType;
    }

    public Lesson getLesson() {
        return lesson;
    }

    public GroupLesson getGroupLesson() {
        return groupLesson;
    }
}
