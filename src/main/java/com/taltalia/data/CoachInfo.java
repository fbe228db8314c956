package com.taltalia.data;

import android.content.Context;

import com.taltalia.crypto.ImageUrlResolver;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Coach profile as sent by the server and kept locally. String fields start as "" so callers such
 * as resolveUrls can test isEmpty.
 */
public class CoachInfo implements Serializable {
    private int coachId = 0;
    private int gymId = 0;
    private String name = "";
    private String phone = "";
    private String title = "";
    private String info = "";
    private String imgPath = "";
    private String imgUrl = "";
    private String headPath = "";
    private String headUrl = "";

    CoachInfo(int coachId, int gymId, String phone) {
        this.coachId = coachId;
        this.gymId = gymId;
        this.phone = phone;
    }

    CoachInfo(int coachId, int gymId, String name, String phone, String title, String info,
              String imgPath, String imgUrl, String headPath, String headUrl) {
        this.coachId = coachId;
        this.gymId = gymId;
        this.name = name;
        this.phone = phone;
        this.title = title;
        this.info = info;
        this.imgPath = imgPath;
        this.imgUrl = imgUrl;
        this.headPath = headPath;
        this.headUrl = headUrl;
    }
    
    CoachInfo(JSONObject jdata) {
        try {
            if (jdata.has("id")) {
                this.coachId = jdata.getInt("id");
            }

            // Read after "id", so "cid" wins when both are present.
            if (jdata.has("cid")) {
                this.coachId = jdata.getInt("cid");
            }

            if (jdata.has("gid")) {
                this.gymId = jdata.getInt("gid");
            }

            // A JSON null leaves the "" default instead of storing the text "null".
            if (jdata.has("name") && !jdata.isNull("name")) {
                this.name = jdata.getString("name");
            }

            if (jdata.has("phone") && !jdata.isNull("phone")) {
                this.phone = jdata.getString("phone");
            }

            if (jdata.has("title") && !jdata.isNull("title")) {
                this.title = jdata.getString("title");
            }

            if (jdata.has("info") && !jdata.isNull("info")) {
                this.info = jdata.getString("info");
            }

            if (jdata.has("img") && !jdata.isNull("img")) {
                this.imgPath = jdata.getString("img");
            }

            if (jdata.has("head") && !jdata.isNull("head")) {
                this.headPath = jdata.getString("head");
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getCoachId() { return this.coachId; }

    /**
     * Only non-empty paths are resolved. An empty path leaves its URL unchanged.
     */
    public void resolveUrls(Context context) {
        if (!this.headPath.isEmpty()) {
            this.headUrl = ImageUrlResolver.resolve(context, this.headPath);
        }

        if (!this.imgPath.isEmpty()) {
            this.imgUrl = ImageUrlResolver.resolve(context, this.imgPath);
        }
    }

    public int getGymId() { return this.gymId; }

    public String getName() {
        return this.name;
    }

    public String getPhone() {
        return this.phone;
    }

    public String getInfo() {
        return this.info;
    }

    public String getImgPath() {
        return this.imgPath;
    }

    public String getImgUrl() {
        return this.imgUrl;
    }

    public String getHeadPath() {
        return this.headPath;
    }

    public String getHeadUrl() {
        return this.headUrl;
    }

    public String getTitle() {
        return this.title;
    }
}
