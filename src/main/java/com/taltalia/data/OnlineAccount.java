/*
 * Holds an account's numeric id and online name, set either directly or from server JSON, one
 * object at a time or from an array.
 */
package com.taltalia.data;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnlineAccount implements Serializable{
    private int id;
    private String onlineName;

    public OnlineAccount(int id, String onlineName) {
        this.id = id;
        this.onlineName = onlineName;
    }

    /**
     * Both keys are optional: a missing id leaves 0 and a missing online_name leaves null. A value
     * of the wrong type is logged, and any field read before it is kept.
     */
    public OnlineAccount(JSONObject json) {
        try {
            if (json.has("id")) {
                id = json.getInt("id");
            }
            if (json.has("online_name")) {
                onlineName = json.getString("online_name");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty array gives an empty list. If any element is not a JSON object, the whole result is
     * null, so callers must check for it.
     */
    public static ArrayList<OnlineAccount> parseList(JSONArray array) {
        ArrayList<OnlineAccount> onlineAccounts = new ArrayList<OnlineAccount>();
        try {
            for(int i = 0; i < array.length(); ++i) {
                JSONObject json = array.getJSONObject(i);
                onlineAccounts.add(new OnlineAccount(json));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return onlineAccounts;
    }

    public int getId() {
        return id;
    }

    public String getOnlineName() {
        return onlineName;
    }
}
