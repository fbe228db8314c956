/*
 * Builds a promotion from a server JSON object, keeping its id, name, type name, start and end
 * times and an image URL. The URL becomes a local image path only when cacheImage is called.
 */
package com.taltalia.data;

import android.content.Context;

import com.taltalia.crypto.ImageUrlResolver;

import org.json.JSONException;
import org.json.JSONObject;

public class Promotion {
    private String imageUrl;
    private String imagePath;
    private String name;
    private int id;
    private Long startTime;
    private Long endTime;
    private String typeName;

    /**
     * Strings start empty, times at 0 and id at 0, so getters never return null when keys are
     * missing. A JSONException stops parsing and leaves the remaining fields at these defaults.
     */
    public Promotion(JSONObject data) {
        imageUrl = "";
        imagePath = "";
        name = "";
        startTime = 0L;
        endTime = 0L;
        typeName = "";

        try {
            if (data.has("id")) {
                id = data.getInt("id");
            }
            if (data.has("typename")) {
                typeName = data.getString("typename");
            }
            if (data.has("start_time")) {
                // Converts seconds to milliseconds: 1600000000 becomes 1600000000000.
                startTime = data.getLong("start_time") * 1000;
            }
            if (data.has("end_time")) {
                endTime = data.getLong("end_time") * 1000;
            }
            if (data.has("name")) {
                name = data.getString("name");
            }
            if (data.has("img") && !data.isNull("img")) {
                imageUrl = data.getString("img");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getId() {
        return id;
    }

    /**
     * getImagePath stays empty until this runs with a non-empty URL.
     */
    public void cacheImage(Context context) {
        if (imageUrl.isEmpty()) {
            return;
        }
        imagePath = ImageUrlResolver.resolve(context, imageUrl);
    }

    public String getName() {
        return name;
    }

    public String getTypeName() {
        return typeName;
    }

    public Long getStartTime() {
        return startTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
