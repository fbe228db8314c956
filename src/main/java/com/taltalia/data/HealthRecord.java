/*
 * Holds one device measurement for a user: a millisecond timestamp, the device MAC and a JSON
 * array of items, each with a type and a value. The lookups match an item's type
 * case-insensitively. They either format the value as display text with a per-type scale and unit,
 * or return it as an int.
 */
package com.taltalia.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HealthRecord {

    private long timestamp;
    private String devMac;
    private JSONArray items;
    private int userId;

    public HealthRecord(int userId, String devMac, long timestamp, JSONArray items){
        this.userId = userId;
        this.devMac = devMac;
        this.timestamp = timestamp;
        this.items = items;
    }

    public int getUserId(){
        return userId;
    }

    /**
     * Uses the first matching item. A missing type leaves the value at 0, so weight still formats
     * as 0.0 with its unit. Types outside the listed ones, and any JSON error, return null.
     */
    public String getItemValue(String type)
    {
        float value = 0;

        try {
            for (int i =0;i<items.length();i++)
            {
                JSONObject itemObj = items.getJSONObject(i);
                String valueType = itemObj.getString("type");
                if (valueType.equalsIgnoreCase(type)) {
                    value = Float.parseFloat(itemObj.getString("value"));
                    break;
                }
            }
       // 换算为斤
            if (type.toLowerCase().equals("weight") || type.toLowerCase().equals("bone")) {
                // Weight and bone are divided by 500 and rounded to two decimals, e.g. 65000 gives
                // 130.0 plus the unit. The fat-to-protein group below is divided by 10 the same
                // way, e.g. 235 gives 23.5.
                return Float.toString(Math.round(value/500 * 100)/100f) + "斤";
            } else if(type.toLowerCase().equals("fat") || type.toLowerCase().equals("water") || type.toLowerCase().equals("muscle") || type.toLowerCase().equals("protein")){
            // 保留两位小数
                return Float.toString(Math.round(value/10 * 100)/100f);
            } else if (type.toLowerCase().equals("bmr")) {
                return Float.toString(value) + "千卡";
            } else if (type.toLowerCase().equals("visceralfat")) {
                // %f prints six decimals, e.g. 8 gives 8.000000.
                return String.format("%f",value);
            } else if (type.toLowerCase().equals("impedance50k")) {
                return String.format("%f 欧", value);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the first matching item's value as an int, or 0 when nothing matches or the JSON
     * cannot be read. A stored 0 therefore looks the same as a missing item.
     */
    public int getItemIntValue(String type)
    {
        int value = 0;
        try {
            for (int i =0;i<items.length();i++)
            {
                JSONObject itemObj = items.getJSONObject(i);
                String valueType = itemObj.getString("type");
                if (valueType.equalsIgnoreCase(type))
                {
                    return itemObj.getInt("value");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;

    }

    public long getTimestamp(){
        return timestamp;
    }

    public String getDevMac(){
        return devMac;
    }

    public JSONArray getItems(){
        return items;
    }

    public long getStartTime(){
        return this.timestamp;
    }


    public HealthRecord(){
    }
}
