/*
 * Keeps a student's workout history in step between the server and the local workout_records
 * table. fetchWorkouts posts a query, turns each returned record into a WorkoutLength, writes them
 * all to the table and only then reports them, so the first getWorkouts overload can read the same
 * rows back by uid and a time window. The second overload narrows that to one day and flattens
 * each workout into its items. Times travel and are stored in whole seconds but are milliseconds
 * everywhere else.
 */
package com.taltalia.data;

import cz.msebera.android.httpclient.Header;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A student's workout records: fetched from the server, kept in workout_records, read back by time.
 */
public class WorkoutManager {
    /**
     * Created eagerly when the class loads; the private constructor keeps this the only instance.
     */
    private static WorkoutManager instance = new WorkoutManager();

    private WorkoutManager() {
    }

    public static WorkoutManager getInstance() {
        return instance;
    }

    /**
     * Returns the rows for uid with start <= timestamp < end, oldest first; both bounds are
     * milliseconds cut to seconds, so start 90500 queries from 90, and a row stored as 90 comes
     * back as 90000.
     */
    public ArrayList<WorkoutLength> getWorkouts(int uid, long start, long end, Context context) {
        ArrayList<WorkoutLength> workouts = new ArrayList<>();
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM workout_records WHERE uid=? AND timestamp>=? AND timestamp<? ORDER BY timestamp;",
                new String[]{Integer.toString(uid), Long.toString(start / 1000), Long.toString(end / 1000)});
        try {
            while (cursor.moveToNext()) {
                // Column 0 is the id, 2 the time in seconds and 3 the items JSON text, the order
                // saveWorkouts writes them in.
                workouts.add(new WorkoutLength(cursor.getInt(0), cursor.getLong(2) * 1000, new JSONArray(cursor.getString(3))));
            }
        } catch (JSONException e) {
            // A row whose items text is not a JSON array ends the read there; rows added before it
            // are still returned.
            e.printStackTrace();
        }
        cursor.close();
        db.close();
        return workouts;
    }

    /**
     * The items of every workout in the day that starts at dayStart.
     */
    public ArrayList<WorkoutRecord> getWorkouts(int uid, long dayStart, Context context) {
        ArrayList<WorkoutRecord> records = new ArrayList<>();
        // The window is exactly 86400000 ms and its end is exclusive, so a workout stamped at the
        // next day's start belongs to the next day.
        for (WorkoutLength workout : getWorkouts(uid, dayStart, dayStart + 86400000L, context)) {
            records.addAll(workout.parseItems());
        }
        return records;
    }

    private void saveWorkouts(int uid, ArrayList<WorkoutLength> workouts, Context context) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context).openDatabase(context);
        for (WorkoutLength workout : workouts) {
            // Rows that clash with an existing unique key are replaced, so storing the same record
            // again overwrites it instead of failing.
            db.execSQL("INSERT OR REPLACE INTO workout_records VALUES (?,?,?,?);", new Object[]{workout.getId(), uid,
                    workout.getRecordedAt() / 1000, workout.getItems().toString()});
        }
        DatabaseHelper.getInstance(context).closeDatabase();
    }

    /**
     * start is in milliseconds and is sent as seconds; span is in days. The records are saved
     * before the callback hears of them.
     */
    public void fetchWorkouts(final int uid, long start, int span, final Context context, final WorkoutCallback callback) {
        Log.d("DAY_WORKOUT_MODULE", "list workout records of user");
        String url = ApiClient.baseUrl + "/workoutRecords/get";
        RequestParams params = new RequestParams();
        params.put("uid", uid);
        // The server takes seconds: start 90500 is sent as 90.
        params.put("start_time", start / 1000);
        params.put("span", span);

        ApiClient.getClient(context).post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                try {
                    // The records sit at result.data.records in the body; a missing level throws
                    // JSONException and ends in DAY_DATA_FAIL.
                    JSONArray records = new JSONObject(response).getJSONObject("result").getJSONObject("data")
                            .getJSONArray("records");
                    ArrayList<WorkoutLength> workouts = new ArrayList<>();
                    for (int i = 0; i < records.length(); i++) {
                        JSONObject record = records.getJSONObject(i);
                        workouts.add(new WorkoutLength(record.getInt("id"), record.getLong("timestamp") * 1000,
                                record.getJSONArray("items")));
                    }
                    // Saving follows the whole loop, so one bad record means nothing is saved;
                    // saving before the callback lets the listener read the rows straight back
                    // with getWorkouts.
                    saveWorkouts(uid, workouts, context);
                    callback.onSuccess(workouts);
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(ApiResult.fromCode(ApiResult.ResultCode.DAY_DATA_FAIL));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                ApiResult.ResultCode code;
                // Each listed HTTP status maps to its own result code; any other status, such as
                // 404, counts as a network failure.
                switch (statusCode) {
                    case 400:
                        code = ApiResult.ResultCode.DAY_DATA_FORMAT_INCORRECT;
                        break;
                    case 401:
                        code = ApiResult.ResultCode.DAY_DATA_NOT_LOGIN;
                        break;
                    case 403:
                        code = ApiResult.ResultCode.DAY_DATA_UID_NOT_CURRENT_USER_OR_COACH;
                        break;
                    case 409:
                        code = ApiResult.ResultCode.DAY_DATA_ID_NOT_EXIST;
                        break;
                    case 500:
                        code = ApiResult.ResultCode.DAY_DATA_FAIL;
                        break;
                    default:
                        code = ApiResult.ResultCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                }
                callback.onError(ApiResult.fromCode(code));
            }
        });
    }
}
