/*
 * Describes one workout plan template: its id, owning coach, name, focus, a millisecond timestamp
 * and a list of item strings. The first seven items line up with the item0 to item6 columns that
 * PlanTemplateModule stores.
 */
package com.taltalia.data;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkoutPlanTemplate implements Serializable {
    private int templateId;
    private int coachId;
    private String name;
    private String focus;
    private long timestamp;
    private ArrayList<String> items;

    public WorkoutPlanTemplate(int templateId, int coachId, String name, String focus, long timestamp, ArrayList<String> items) {
        this.templateId = templateId;
        this.coachId = coachId;
        this.name = name;
        this.focus = focus;
        this.timestamp = timestamp;
        this.items = items;
    }

    /**
     * Used by PlanTemplateModule when parsing server data. Missing top-level keys leave defaults,
     * and timestamp seconds become milliseconds. Absent item0 to item6 keys are filled with empty
     * strings, so a finished parse yields seven items in slot order.
     */
    WorkoutPlanTemplate(JSONObject object) {
        try {
            if (object.has("id")) templateId = object.getInt("id");
            if (object.has("cid")) coachId = object.getInt("cid");
            if (object.has("name")) name = object.getString("name");
            if (object.has("focus")) focus = object.getString("focus");
            if (object.has("timestamp")) timestamp = object.getLong("timestamp")*1000;

            items = new ArrayList<>();

            for (int cnt = 0; cnt < 7; cnt += 1) {
                String key = String.format("item%d", cnt);
                if (object.has(key)) {
                    items.add(object.getString(key));
                } else {
                    items.add("");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getTemplateId() {
        return templateId;
    }

    public int getCoachId() {
        return coachId;
    }

    public String getName() {
        return name;
    }

    public String getFocus() {
        return focus;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Returns the stored list itself, so changes made by the caller alter this template.
     */
    public ArrayList<String> getItems() {
        return items;
    }
}
