/*
 * Pairs a record id and time with a JSON array of workout items, and turns that array into
 * WorkoutRecord objects on demand.
 */
package com.taltalia.data;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkoutLength{
    private int id;
    private Long recordedAt;
    private JSONArray items;

    /**
     * Leaves items null, so parseItems needs an instance built with the three-argument
     * constructor.
     */
    public WorkoutLength(){};

    public WorkoutLength(int id,Long recordedAt,JSONArray items){
        this.id=id;
        this.recordedAt=recordedAt;
        this.items=items;
    }

    public int getId() {
        return id;
    }

    public Long getRecordedAt() {
        return recordedAt;
    }

    public JSONArray getItems() {
        return items;
    }

    public ArrayList<WorkoutRecord> parseItems(){
        ArrayList<WorkoutRecord> workoutRecordArrayList=new ArrayList<>();

        Log.d("dev_workoutLength",Integer.toString(items.length()));

        // Each element is parsed in its own try, so an element missing id, tid or count is skipped
        // and the rest still load. count stays a string.
        for(int i=0;i<items.length();i++){
            try {
                JSONObject item=(JSONObject)items.get(i);
                int id=item.getInt("id");
                int tid=item.getInt("tid");
                String count=item.getString("count");
                WorkoutRecord workoutRecord=new WorkoutRecord(id,tid,count);
                workoutRecordArrayList.add(workoutRecord);
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
        return workoutRecordArrayList;
    }
}
