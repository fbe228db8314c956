/*
 * Builds a group lesson model from a server JSON object, reading each optional key in turn. The
 * coach photo URL is resolved through ImageUrlResolver.resolve, and each student in stus becomes a
 * User whose image is resolved through resolveImagePath. Times arrive in seconds and are stored in
 * milliseconds.
 */
package com.taltalia.data;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.taltalia.crypto.ImageUrlResolver;

public class GroupLesson implements Serializable {

  private int id;
  private int gymId;
  private int lessonTypeId;
  private int coachId;
  private String coachName;
  private String coachHeadUrl;
  private String coachHeadPath; // loaded by loadCoachHead
  private String lessonTypeName;
  private String lessonTypeOnlineName;
  private int maxBook;
  private int minBook;
  /**
   * Initialised to 0 so the Long getters return 0, not null, when the JSON has no time keys.
   */
  private Long startTime = 0L;
  private Long endTime = 0L;
  private int isAddLesson; // whether the lesson record has been added
  private int isBooked; // whether the lesson is booked
  private int courseTypeId;
  private int studentCount;
  private List<User> students;

  /**
   * Package-private, so only classes in this package create lessons. A JSONException stops parsing
   * at the failing key: fields read before it keep their values, and later ones stay at their
   * defaults.
   */
  GroupLesson(JSONObject json, Context context) {

    try {
      if (json.has("id")) {
        id = json.getInt("id");
      }
      if (json.has("gid")) {
        gymId = json.getInt("gid");
      }
      if (json.has("ltid")) {
        lessonTypeId = json.getInt("ltid");
      }
      if (json.has("cid")) {
        coachId = json.getInt("cid");
      }
      if (json.has("coach_name")) {
        coachName = json.getString("coach_name");
      }
      if (json.has("chead")) {
        coachHeadUrl = json.getString("chead");
      }

      // Must follow the chead read, since loadCoachHead does nothing while coachHeadUrl is null or
      // empty.
      loadCoachHead(context);

      if (json.has("lesson_type_name")) {
        lessonTypeName = json.getString("lesson_type_name");
      }
      if (json.has("lesson_type_online_name")) {
        lessonTypeOnlineName = json.getString("lesson_type_online_name");
      }
      if (json.has("max_book")) {
        maxBook = json.getInt("max_book");
      }
      if (json.has("min_book")) {
        minBook = json.getInt("min_book");
      }
      if (json.has("start_time")) {
        // Seconds to milliseconds: 3600 becomes 3600000.
        startTime = json.getLong("start_time") * 1000;
      }
      if (json.has("end_time")) {
        endTime = json.getLong("end_time") * 1000;
      }
      if (json.has("is_add_lesson")) {
        isAddLesson = json.getInt("is_add_lesson");
      }
      if (json.has("is_booked")) {
        isBooked = json.getInt("is_booked");
      }
      if (json.has("ctid")) {
        courseTypeId = json.getInt("ctid");
      }
      if (json.has("stu_count")) {
        studentCount = json.getInt("stu_count");
      }
      // The list is created before the stus check, so a lesson without stus has an empty list; it
      // stays null only if an earlier key throws.
      students = new ArrayList<>();
      if (json.has("stus")) {
        JSONArray studentArray = json.getJSONArray("stus");
        if (studentArray != null) {
          for (int i = 0; i < studentArray.length(); i++) {
            // The cast assumes each stus element is a JSON object; any other value throws
            // ClassCastException, which the JSONException catch does not handle.
            JSONObject student = (JSONObject) studentArray.get(i);
            User stuObj = new User(student);
            stuObj.resolveImagePath(context);
            students.add(stuObj);
          }
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public int getId() {
    return id;
  }

  /**
   * Public so callers can resolve the path again; it overwrites coachHeadPath, and leaves it as it
   * was when there is no URL.
   */
  public void loadCoachHead(Context context) {
    if (coachHeadUrl == null || coachHeadUrl.isEmpty()) {
      return;
    }
    coachHeadPath = ImageUrlResolver.resolve(context, coachHeadUrl);
  }

  public void setStudents(List<User> students) {
    this.students = students;
  }

  public int getGymId() {
    return gymId;
  }

  public String getLessonTypeOnlineName() {
    return lessonTypeOnlineName;
  }

  public int getMaxBook() {
    return maxBook;
  }

  public int getMinBook() {
    return minBook;
  }

  public Long getStartTime() {
    return startTime;
  }

  public Long getEndTime() {
    return endTime;
  }

  public int getStudentCount() {
    return studentCount;
  }

  public List<User> getStudents() {
    return students;
  }
}
