/*
 * Holds one lesson record, built either field by field from stored values or from server JSON. The
 * JSON constructor turns second times into milliseconds and pairs each image url with the local
 * cache path that ImageUrlResolver gives it; nothing is downloaded there. isConfirmed reads only
 * the confirm time.
 */
package com.taltalia.data;

import android.content.Context;

import com.taltalia.crypto.ImageUrlResolver;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A lesson record written by the coach for one booking. Times are in milliseconds; a confirm time
 * of 0 means the student has not confirmed it yet.
 */
public class Lesson implements Serializable {
    private int id;
    private int uid;
    private int gid;
    private int cid;
    private Long recordTime;
    private Long startTime;
    private Long endTime;
    private Long confirmTime;
    private String message;
    private ArrayList<LessonImage> images;

    public Lesson(int id, int uid, int gid, int cid, Long recordTime, Long startTime, Long endTime,
                  Long confirmTime, String message, ArrayList<LessonImage> images) {
        this.id = id;
        this.uid = uid;
        this.gid = gid;
        this.cid = cid;
        this.recordTime = recordTime;
        this.startTime = startTime;
        this.endTime = endTime;
        this.confirmTime = confirmTime;
        this.message = message;
        this.images = images;
    }

    /**
     * Server times are seconds. Each url in "imgs" gets the local path it is cached under.
     */
    public Lesson(JSONObject json, Context context) throws JSONException {
        // Only id is required, and a missing time reads as 0, so a record without confirm_time is
        // unconfirmed. The fresh list is passed in so the loop below can fill images.
        this(json.getInt("id"), json.optInt("uid"), json.optInt("gid"), json.optInt("cid"),
                json.optLong("record_time") * 1000, json.optLong("start_time") * 1000,
                json.optLong("end_time") * 1000, json.optLong("confirm_time") * 1000,
                json.optString("message"), new ArrayList<LessonImage>());
        JSONArray imgs = json.optJSONArray("imgs");
        // A missing imgs array leaves the list empty.
        for (int i = 0; imgs != null && i < imgs.length(); i++) {
            String url = imgs.getString(i);
            // Each image takes this lesson's id, which the constructor call above has already set.
            images.add(new LessonImage(id, url, ImageUrlResolver.resolve(context, url)));
        }
    }

    public int getId() {
        return id;
    }

    public int getUid() {
        return uid;
    }

    public int getGid() {
        return gid;
    }

    public int getCid() {
        return cid;
    }

    public Long getRecordTime() {
        return recordTime;
    }

    public Long getStartTime() {
        return startTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    public Long getConfirmTime() {
        return confirmTime;
    }

    public String getMessage() {
        return message;
    }

    public ArrayList<LessonImage> getImages() {
        return images;
    }

    public void setImages(ArrayList<LessonImage> images) {
        this.images = images;
    }

    public boolean isConfirmed() {
        // Any positive millisecond value counts as confirmed, while the 0 from a missing
        // confirm_time does not.
        return confirmTime > 0;
    }
}
