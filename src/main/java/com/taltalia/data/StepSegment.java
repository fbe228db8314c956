/*
 * Holds one stretch of counted steps, with start time and duration in milliseconds. It is built
 * either from raw values or from a server JSON object whose seconds are scaled by 1000.
 */
package com.taltalia.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 步数与时间的数据结构模型
 */
public class StepSegment {
    /**
     * id：服务器数据id；
     * userId：使用者的id；
     * startTime：计步的起始时间戳（毫秒）；
     * count：步数；
     * duration：时长（毫秒），服务器返回的秒数乘1000后存入；
     */
    private int id;
    private int userId;
    private Long startTime = 0L;
    private int count;
    private Long duration = 0L;

    /**
     * Takes start time and duration already in milliseconds; id stays 0.
     */
    public StepSegment(int userId,Long timeStart ,int count,Long duration){
        this.userId=userId;

        startTime = timeStart;
        this.count = count;
        this.duration=duration;
    }


    /**
     * A missing or mistyped key stops parsing at that field. Fields after it keep their defaults,
     * 0 for each.
     */
    public StepSegment(JSONObject object){
        try {
            id = object.getInt("id");
            userId = object.getInt("uid");
            startTime = object.getLong("start_time") * 1000;
            duration = object.getLong("seconds") * 1000;
            count = object.getInt("count");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public Long getDuration() {
        return duration;
    }

    /**
     * Adds one to the truncated minute count, so 30000 ms gives 1 and 90000 ms gives 2. A zero
     * duration gives 0.
     */
    public int getMinutes(){
        if(duration == 0){
            return 0;
        }
        return (int)(duration/(60L*1000))+1;
    }
    public int getUserId() {
        return userId;
    }

    public int getCount() {
        return count;
    }

    public Long getStartTime() {
        return startTime;
    }
}
