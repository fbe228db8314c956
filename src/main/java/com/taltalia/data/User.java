/*
 * Holds one user's profile, filled either field by field or from a JSON object. In the JSON object
 * every key is optional, and absent keys leave the field defaults. Times from JSON arrive in
 * seconds and are stored in milliseconds. imagePath starts empty and is filled only when
 * resolveImagePath is called with a Context, and getAge derives an age from the stored birthday.
 */
package com.taltalia.data;

import android.content.Context;

import java.io.Serializable;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import com.taltalia.crypto.ImageUrlResolver;

/**
 * 用户对象定义数据结构
 */

public class User implements Serializable {
    private int userId = 0;
    private String phone = "";
    private Long birthday = 0L;
    private int gender = 0;
    private int height = 0;
    private String nickname = "";
    private int occupation = 0;
    private int target = 0;
    private String targetAddition = "";
    private String image = "";
    private String imagePath = "";
    private String idCard = "";
    private Boolean valid = false;
    private Long lastArrive = 0L;
    /**
     * Has no default, unlike the other fields, so getVerified returns null unless the constructor
     * or an is_verified key set it.
     */
    private Boolean verified;
    private int remainDays = 0;

    /**
     * Sets every field except valid, lastArrive and remainDays, which keep their defaults.
     */
    public User(int id, String Phone, Boolean Verified, Long birthday, int ismale, int Height,
                String nickName, int occupation, int target, String targetAdd, String img, String imgPath, String idCard) {
        userId = id;
        phone = Phone;
        verified = Verified;
        this.birthday = birthday;
        gender = ismale;
        height = Height;
        nickname = nickName;

        this.occupation = occupation;
        this.target = target;
        targetAddition = targetAdd;
        image = img;
        this.imagePath = imgPath;
        this.idCard = idCard;
    }

    public User(JSONObject object) {
        parseJson(object);
    }

    /**
     * 解析用户服务器返回的json格式字符串并将其按照用户对象的数据结构赋值并放回该对象
     *
     * @param object 服务器返回的Json格式用户信息
     */
    private void parseJson(JSONObject object) {
        // A JSONException, such as a key holding the wrong type, ends parsing at that key. Fields
        // set before it keep their values and the rest keep their defaults.
        try {
            if (object.has("id")) userId = object.getInt("id");
            // Checked after id, so uid wins when both keys are present.
            if (object.has("uid")) userId = object.getInt("uid");
            if (object.has("phone")) if (!object.isNull("phone"))
                phone = object.getString("phone");
            if (object.has("is_verified")) verified = object.getBoolean("is_verified");
            if (object.has("nickname")) if (!object.isNull("nickname"))
                nickname = object.getString("nickname");
            // name is only a fallback, used when nickname is still empty after the nickname key
            // was read.
            if (nickname.isEmpty()) if (object.has("name")) nickname = object.getString("name");
            // The boolean ismale becomes gender 1 for true and 0 for false, which is what isMale
            // tests.
            if (object.has("ismale"))
                if (object.getBoolean("ismale")) gender = 1;
                else gender = 0;
            if (object.has("height")) height = object.getInt("height");
            // Converts seconds to milliseconds, e.g. 86400 becomes 86400000; last_arrive below is
            // scaled the same way.
            if (object.has("birthday"))
                birthday = object.getLong("birthday") * 1000;
            if (object.has("occupation")) if (!object.isNull("occupation"))
                occupation = object.getInt("occupation");
            if (object.has("target")) if (!object.isNull("target")) target = object.getInt("target");
            if (object.has("target_Addition")) if (!object.isNull("target_Addition"))
                targetAddition = object.getString("target_Addition");
            if (object.has("img")) if (!object.isNull("img")) image = object.getString("img");
            if (object.has("id_card")) if (!object.isNull("id_card"))
                idCard = object.getString("id_card");
            if (object.has("is_valid")) valid = object.getBoolean("is_valid");
            if (object.has("last_arrive"))
                lastArrive = object.getLong("last_arrive") * 1000;

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getIdCard() {
        return idCard;
    }

    public void setTarget(int target) {
        this.target = target;
    }

    /**
     * Leaves imagePath unchanged when there is no image name, so no resolve call is made for an
     * empty value.
     */
    public void resolveImagePath(Context context) {
        if (image.isEmpty()) {
            return;
        }
        imagePath = ImageUrlResolver.resolve(context, image);
    }

    public void setValid(Boolean valid) {
        this.valid = valid;
    }

    public void setLastArrive(Long lastArrive) {
        this.lastArrive = lastArrive;
    }

    public int getUserId() {
        return userId;
    }

    public void setRemainDays(int remainDays) {
        this.remainDays = remainDays;
    }

    public String getPhone() {
        return phone;
    }

    public int getOccupation() {
        return occupation;
    }

    public int getTarget() {
        return target;
    }

    public String getTargetAddition() {
        return targetAddition;
    }

    public String getImage() {
        return image;
    }

    public String getImagePath() {
        return imagePath;
    }
    /**
     * Subtracts calendar years only, in the device time zone. The result is therefore one higher
     * than the completed years until this year's birthday has passed.
     */
    public int getAge(){
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        calendar.setTimeInMillis(birthday);
        return year-calendar.get(Calendar.YEAR);
    }
    public Boolean getValid() {
        return valid;
    }

    public Long getLastArrive() {
        return lastArrive;
    }

    public long getBirthday() {
        return birthday;
    }

    public int getGender() {
        return gender;
    }

    public boolean isMale() {
        return this.gender == 1;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Returns an empty string instead of null, since the field-by-field constructor accepts a null
     * nickname.
     */
    public String getNickname() {
        return nickname != null ? nickname : "";
    }

    public Boolean getVerified() {
        return verified;
    }

    public int getRemainDays() {
        return remainDays;
    }
}
