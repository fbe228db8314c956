/*
 * Holds one coach's profile: ids, contact and description text, remote image URLs and the local
 * paths they resolve to. An instance is built from explicit values or from a JSON object in which
 * every key is optional. After construction, resolveUrls fills the path fields from the URLs
 * through ImageUrlResolver. Until then, both paths stay empty unless the full constructor supplied
 * them.
 */
package com.taltalia.data;

import android.content.Context;

import com.taltalia.crypto.ImageUrlResolver;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class CoachInfo implements Serializable {
    /**
     * Both ids stay 0 when the JSON constructor finds no matching key.
     */
    private int coachId = 0;
    private int gymId = 0;
    private String name = "";
    private String phone = "";
    private String title = "";
    private String info = "";
    private String imgUrl = "";
    /**
     * imgPath and headPath are never read from JSON; only the full constructor or resolveUrls
     * writes them.
     */
    private String imgPath = "";
    private String headUrl = "";
    private String headPath = "";

    /**
     * Used when only the coach id, gym id and phone are known; name, title, info and all URL and
     * path strings stay empty.
     */
    CoachInfo(int coachId, int gymId, String phone) {
        this.coachId = coachId;
        this.gymId = gymId;
        this.phone = phone;
    }

    CoachInfo(int coachId, int gymId, String name, String phone, String title, String info,
              String imgUrl, String imgPath, String headUrl, String headPath) {
        this.coachId = coachId;
        this.gymId = gymId;
        this.name = name;
        this.phone = phone;
        this.title = title;
        this.info = info;
        this.imgUrl = imgUrl;
        this.imgPath = imgPath;
        this.headUrl = headUrl;
        this.headPath = headPath;
    }
    
    /**
     * A missing key keeps the field default, 0 or "". So does a JSON null for any string field.
     */
    CoachInfo(JSONObject jdata) {
        try {
            if (jdata.has("id")) {
                this.coachId = jdata.getInt("id");
            }

            // "cid" is read after "id", so when both are present "cid" wins; for {"id":5,"cid":9}
            // coachId ends as 9.
            if (jdata.has("cid")) {
                this.coachId = jdata.getInt("cid");
            }

            if (jdata.has("gid")) {
                this.gymId = jdata.getInt("gid");
            }

            // The isNull check stops a JSON null from replacing the empty default; the same guard
            // repeats for each string key below.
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
                this.imgUrl = jdata.getString("img");
            }

            if (jdata.has("head") && !jdata.isNull("head")) {
                this.headUrl = jdata.getString("head");
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getCoachId() { return this.coachId; }

    /**
     * Only non-empty urls are resolved. An empty url leaves its path unchanged.
     */
    public void resolveUrls(Context context) {
        // Each call resolves again and overwrites the path, so calling it twice asks the resolver
        // twice.
        if (!this.headUrl.isEmpty()) {
            this.headPath = ImageUrlResolver.resolve(context, this.headUrl);
        }

        if (!this.imgUrl.isEmpty()) {
            this.imgPath = ImageUrlResolver.resolve(context, this.imgUrl);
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

    public String getImgUrl() {
        return this.imgUrl;
    }

    public String getImgPath() {
        return this.imgPath;
    }

    public String getHeadUrl() {
        return this.headUrl;
    }

    public String getHeadPath() {
        return this.headPath;
    }

    public String getTitle() {
        return this.title;
    }
}
