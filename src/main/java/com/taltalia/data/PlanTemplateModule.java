/*
 * Keeps a local SQLite copy of workout plan templates in step with the server and reads it back
 * per coach. fetchTemplates posts to the templates endpoint and builds WorkoutPlanTemplate objects
 * from result.data. It writes them through saveTemplatesToDb and only then hands the same list to
 * the callback. getTemplates never touches the network and returns whatever the last successful
 * fetch stored. Timestamps are milliseconds in memory and whole seconds in the
 * workout_plan_template table, and one eagerly created instance is shared through getInstance.
 */
package com.taltalia.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlanTemplateModule {
    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static PlanTemplateModule instance = new PlanTemplateModule();

    private PlanTemplateModule() {
    }

    public static PlanTemplateModule getInstance() {
        return instance;
    }

    /**
     * Upserts each template by tem_id: an existing row is updated, otherwise a new row is
     * inserted. Each template must carry at least seven items, because item0 to item6 are read by
     * index. Timestamps are divided by 1000 before storing, so 90500 ms is written as 90 and reads
     * back as 90000.
     */
    private void saveTemplatesToDb(ArrayList<WorkoutPlanTemplate> templateList, Context context) {
        Log.d("PlanTemplateModule", "saveWorkoutPlanTemplateToDb");
        SQLiteDatabase db = DatabaseHelper.getInstance(context).openDatabase(context);

        for (int cnt = 0; cnt < templateList.size(); cnt += 1) {
            WorkoutPlanTemplate pt = templateList.get(cnt);
            ArrayList<String> items = pt.getItems();

            // This lookup only decides between UPDATE and INSERT; its rows are never read.
            Cursor cursor = db.rawQuery(
                    "SELECT * FROM workout_plan_template WHERE tem_id=?;",
                    new String[]{Integer.toString(pt.getTemplateId())});

            if (cursor.moveToNext()) {
                //至少有一条数据
                db.execSQL(
                        "UPDATE workout_plan_template SET tem_name=?, focus=?, timestamp=?, " +
                                "item0=?, item1=?, item2=?, item3=?, item4=?, item5=?, item6=? " +
                                "WHERE tem_id=? AND cid=?;",
                        new String[]{
                                pt.getName(), pt.getFocus(), Long.toString(pt.getTimestamp() / 1000),
                                items.get(0), items.get(1), items.get(2), items.get(3),
                                items.get(4), items.get(5), items.get(6),
                                Integer.toString(pt.getTemplateId()), Integer.toString(pt.getCoachId())
                        });
            } else {
                db.execSQL(
                        "INSERT INTO workout_plan_template " +
                                "(tem_id,cid,tem_name,focus,timestamp,item0,item1,item2,item3,item4,item5,item6) " +
                                "VALUES (?,?,?,?,?,?,?,?,?,?,?,?);",
                        new String[]{
                                Integer.toString(pt.getTemplateId()), Integer.toString(pt.getCoachId()),
                                pt.getName(), pt.getFocus(), Long.toString(pt.getTimestamp() / 1000),
                                items.get(0), items.get(1), items.get(2), items.get(3),
                                items.get(4), items.get(5), items.get(6)
                        });
            }

            // Closed inside the loop, so one cursor per template is released before the next
            // query.
            cursor.close();
        }
        DatabaseHelper.getInstance(context).closeDatabase();
    }

    /**
     * Returns every stored template for the coach, or an empty list when there are none. Columns
     * are read by position, so the table must keep the order tem_id, cid, tem_name, focus,
     * timestamp, item0 to item6. The cid column is skipped and the coachId argument is used
     * instead.
     */
    private ArrayList<WorkoutPlanTemplate> loadTemplatesFromDb(int coachId, Context context) {
        Log.d("PlanTemplateModule", "loadWorkoutPlanTemplatesFromDb");
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();

        Cursor cursor = db.rawQuery(
                "SELECT * FROM workout_plan_template WHERE cid=?;",
                new String[]{Integer.toString(coachId)});

        ArrayList<WorkoutPlanTemplate> templateList = new ArrayList<>();
        while (cursor.moveToNext()) {
            int templateId = cursor.getInt(0);
            String name = cursor.getString(2);
            String focus = cursor.getString(3);
            // The stored value is in seconds; multiplying restores milliseconds, e.g. 90 becomes
            // 90000.
            long timestamp = cursor.getLong(4)*1000;
            ArrayList<String> items = new ArrayList<>();
            // Columns 5 through 11 hold item0 to item6, so each loaded template gets exactly seven
            // items.
            for (int cnt = 0; cnt < 7; cnt += 1) {
                items.add(cursor.getString(cnt + 5));
            }
            WorkoutPlanTemplate pt = new WorkoutPlanTemplate(templateId, coachId, name, focus, timestamp, items);
            templateList.add(pt);
        }
        cursor.close();
        db.close();
        return templateList;
    }

    /**
     * Reads only the local table; fetchTemplates has to run first to fill it from the server.
     */
    public ArrayList<WorkoutPlanTemplate> getTemplates(int coachId, Context context) {
        return loadTemplatesFromDb(coachId, context);
    }

    /**
     * Sends an empty POST. The callback receives the parsed list after it has been saved locally,
     * or an ApiResult error.
     */
    public void fetchTemplates(final Context context, final WorkoutTemplatesCallback callback) {
        Log.d("PlanTemplateModule", "getWorkoutPlanTemplates");

        String url = ApiClient.baseUrl + "/workoutPlanTemplates/get";
        RequestParams params = new RequestParams();
        ApiClient.getClient(context).post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    JSONObject root = new JSONObject(responseString);
                    // A missing result or data key throws JSONException and is reported as
                    // DAY_DATA_FAIL in the catch below.
                    JSONArray templateArray = root.getJSONObject("result").getJSONArray("data");
                    ArrayList<WorkoutPlanTemplate> templatelist = new ArrayList<>();

                    if (templateArray != null) {
                        for (int cnt = 0; cnt < templateArray.length(); cnt += 1) {
                            WorkoutPlanTemplate pt = new WorkoutPlanTemplate(templateArray.getJSONObject(cnt));
                            templatelist.add(pt);
                        }
                        // Saving comes before the callback, so a getTemplates call made from
                        // onSuccess already sees the new rows.
                        PlanTemplateModule.this.saveTemplatesToDb(templatelist, context);
                        callback.onSuccess(templatelist);
                    } else {
                        callback.onError(ApiResult.fromCode(ApiResult.ResultCode.DAY_DATA_FAIL));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(ApiResult.fromCode(ApiResult.ResultCode.DAY_DATA_FAIL));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Maps the HTTP status to a result code: 500 is a server failure, 400 a bad
                // format, 401 not logged in and 403 not a coach. Any other status is treated as a
                // network failure.
                ApiResult.ResultCode code;
                switch (statusCode) {
                    case 500:
                        code = ApiResult.ResultCode.DAY_DATA_FAIL;
                        break;
                    case 400:
                        code = ApiResult.ResultCode.DAY_DATA_FORMAT_INCORRECT;
                        break;
                    case 401:
                        code = ApiResult.ResultCode.DAY_DATA_NOT_LOGIN;
                        break;
                    case 403:
                        code = ApiResult.ResultCode.DAY_DATA_NOT_COACH;
                        break;
                    default:
                        code = ApiResult.ResultCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                        break;
                }

                callback.onError(ApiResult.fromCode(code));
            }
        });
    }
}
