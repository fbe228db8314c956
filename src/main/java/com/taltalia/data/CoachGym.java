/*
 * Holds one coach-to-gym pairing with its Chinese and English gym names, built either directly or
 * from JSON, plus a helper that parses an array of them and a display name that falls back between
 * the two names.
 */
package com.taltalia.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a coach's gym entry.
 */
public class CoachGym {

    private int cid;
    private int gid;
    private String name;
    private String nameEn;

    public CoachGym(int cid, int gid, String name, String nameEn) {
        this.cid = cid;
        this.gid = gid;
        this.name = name;
        this.nameEn = nameEn;
    }

    /**
     * Keys that are missing keep their defaults, and null names are skipped, so
     * {"cid":3,"name":null} gives cid 3, gid 0 and name null. A type error is only logged and the
     * partly filled object is kept.
     */
    public CoachGym(JSONObject jsonData) {
        try {
            if (jsonData.has("cid")) {
                this.cid = jsonData.getInt("cid");
            }
            if (jsonData.has("gid")) {
                this.gid = jsonData.getInt("gid");
            }
            if (jsonData.has("name") && !jsonData.isNull("name")) {
                this.name = jsonData.getString("name");
            }
            if (jsonData.has("name_en") && !jsonData.isNull("name_en")) {
                this.nameEn = jsonData.getString("name_en");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops at the first element that throws and returns the gyms parsed before it, so the result
     * may be partial but is never null.
     */
    public static ArrayList<CoachGym> parseCoaches(JSONArray coachesData) {
        ArrayList<CoachGym> coaches = new ArrayList<>();

        try {
            for (int i = 0; i < coachesData.length(); i++) {
                JSONObject obj = (JSONObject) coachesData.get(i);
                CoachGym coach = new CoachGym(obj);
                coaches.add(coach);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return coaches;
    }

    public int getCoachId() { return this.cid; }
    public int getGymId() { return this.gid; }
    public String getName() { return this.name; }
    public String getNameEn() { return this.nameEn; }

    /**
     * Whitespace-only names count as empty: name "  " with nameEn "Gym" returns "Gym", and both
     * blank returns "".
     */
    public String getDisplayName() {
        if (name != null && !name.trim().isEmpty()) {
            return name;
        } else if (nameEn != null && !nameEn.trim().isEmpty()) {
            return nameEn;
        } else {
            return "";
        }
    }
}
