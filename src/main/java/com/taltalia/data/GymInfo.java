/*
 * Holds one gym's details, built either from explicit values or from a server JSON object, with
 * image URLs that cacheImages later turns into local paths. The JSON constructor fills only the
 * fields whose keys are present and converts second-based times into milliseconds. logoPath and
 * imagePath stay empty until cacheImages runs with a Context. isSameAs compares every field, so a
 * record before and after cacheImages differs whenever resolution changed a path.
 */
package com.taltalia.data;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import com.taltalia.crypto.ImageUrlResolver;

public class GymInfo {
    /**
     * Every field starts at a zero or empty default, and the JSON constructor keeps that default
     * for any key it does not find.
     */
    private int id = 0;
    private String name = "";
    private String nameEn = "";
    private String logoPath = "";
    private String logoUrl = "";
    private String imageUrl = "";
    private String location = "";
    private String imagePath = "";
    private String tel = "";
    private String info = "";
    private Long openTime = 0L;
    private Long closeTime = 0L;
    private String videoUrl = "";
    private int latitude = 0;
    private int longitude = 0;


    /**
     * Stores each argument unchanged, with no conversion of the times, whereas the JSON
     * constructor multiplies them by 1000.
     */
    public GymInfo(int id, String name, String nameEn, String logoUrl, String logoPath,
                   String imageUrl, String imagePath, String videoUrl, String location,
                   String tel, String info, Long openTime, Long closeTime, int latitude, int longitude){

        this.id = id;
        this.name = name;
        this.nameEn = nameEn;
        this.logoPath = logoPath;
        this.logoUrl = logoUrl;
        this.imageUrl = imageUrl;
        this.imagePath = imagePath;
        this.videoUrl = videoUrl;
        this.location = location;
        this.tel = tel;
        this.info = info;
        this.openTime = openTime;
        this.closeTime = closeTime;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public GymInfo(JSONObject jsonObject){
        // A JSONException, such as a key holding the wrong type, stops parsing at that field.
        // Fields read before it keep their parsed values, the rest keep their defaults, and the
        // object is still constructed.
        try {
            if (jsonObject.has("id")){
                this.id = jsonObject.getInt("id");
            }
            this.name = jsonObject.has("name") ? jsonObject.getString("name") : "";
            if (jsonObject.has("name_en")){
                this.nameEn = jsonObject.getString("name_en");
            }
            // logo, img and video also treat an explicit JSON null as absent, so each gets an
            // empty string instead of null.
            this.logoUrl = jsonObject.has("logo") && !jsonObject.isNull("logo") ? jsonObject.getString("logo") : "";
            this.imageUrl = jsonObject.has("img") && !jsonObject.isNull("img") ? jsonObject.getString("img") : "";

            if (jsonObject.has("video") && !jsonObject.isNull("video")){
                this.videoUrl = jsonObject.getString("video");
            }
            this.location = jsonObject.has("location") ? jsonObject.getString("location") : "";
            this.tel = jsonObject.has("tel")? jsonObject.getString("tel") : "";
            this.info = jsonObject.has("info") ? jsonObject.getString("info") : "";
            // The server sends times in seconds and they are stored in milliseconds, e.g.
            // open_time 28800 becomes 28800000; a missing key gives 0.
            this.openTime = jsonObject.has("open_time") ? jsonObject.getLong("open_time") * 1000 : 0L;
            this.closeTime = jsonObject.has("close_time") ? jsonObject.getLong("close_time") * 1000 : 0L;
            // Coordinates are read with getInt, so they are held as whole numbers and any
            // fractional part is dropped.
            if (jsonObject.has("lat")){
                this.latitude = jsonObject.getInt("lat");
            } else {
                this.latitude = 0;
            }

            if (jsonObject.has("lon")){
                this.longitude = jsonObject.getInt("lon");
            } else {
                this.longitude = 0;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getId(){
        return this.id;
    }

    /**
     * This is the only place the local paths are filled, so it has to run after parsing. An empty
     * URL leaves its path as it was rather than clearing it.
     */
    public void cacheImages(Context context){
        if (!this.logoUrl.isEmpty()){
            this.logoPath = ImageUrlResolver.resolve(context, this.logoUrl);
        }
        if (!this.imageUrl.isEmpty()){
            this.imagePath = ImageUrlResolver.resolve(context, this.imageUrl);
        }
    }

    /**
     * Compares field by field. The Long times go through equals, so their values are compared
     * rather than their boxed identities. The argument is dereferenced directly and has to be
     * non-null.
     */
    public boolean isSameAs(GymInfo gymInfo){
        if (this.id != gymInfo.id) return false;
        if (!this.name.equals(gymInfo.name)) return false;
        if (!this.nameEn.equals(gymInfo.nameEn)) return false;
        if (!this.logoPath.equals(gymInfo.logoPath)) return false;
        if (!this.logoUrl.equals(gymInfo.logoUrl)) return false;
        if (!this.imageUrl.equals(gymInfo.imageUrl)) return false;
        if (!this.imagePath.equals(gymInfo.imagePath)) return false;
        if (!this.videoUrl.equals(gymInfo.videoUrl)) return false;
        if (!this.location.equals(gymInfo.location)) return false;
        if (!this.tel.equals(gymInfo.tel)) return false;
        if (!this.info.equals(gymInfo.info)) return false;
        if (!this.openTime.equals(gymInfo.openTime)) return false;
        if (!this.closeTime.equals(gymInfo.closeTime)) return false;
        if (this.latitude != gymInfo.latitude) return false;
        if (this.longitude != gymInfo.longitude) return false;
        return true;
    }

    public String getName(){
        return name;
    }

    public String getNameEn() {
        return nameEn;
    }

    public Long getOpenTime() {
        return openTime;
    }

    public Long getCloseTime() {
        return closeTime;
    }

    public int getLatitude() {
        return latitude;
    }

    public int getLongitude() {
        return longitude;
    }

    public String getLogoPath() {
        return logoPath;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getLocation() {
        return location;
    }

    public String getTel() {
        return tel;
    }

    public String getInfo() {
        return info;
    }

    public String getVideoUrl() {
        return videoUrl;
    }
}
