/*
 * Collects a user's health records from two sources. Records from the server are parsed and saved
 * into CoachRepository. Records already in the repository, both cached and sniffed, are merged
 * into one list ordered by time. fetchRecords converts the start time to seconds, posts the query
 * and hands the parsed list to the callback, and HTTP errors become ApiResult codes. getRecords
 * and getAllRecords read only local storage, so they include server records only after a fetch has
 * saved them.
 */
package com.taltalia.data;

import cz.msebera.android.httpclient.Header;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HealthRecordManager {
    private static HealthRecordManager instance = new HealthRecordManager();
    private HealthRecordManager(){}
    public static HealthRecordManager getInstance(){
        return instance;
    }

    /**
     * Each entry becomes a HealthRecord for the given uid. The batch is saved only after every
     * entry has parsed, so one malformed entry returns null and nothing is saved.
     */
    private ArrayList<HealthRecord> parseRecords(int uid, JSONArray records, Context context){
        ArrayList<HealthRecord> mRecords = new ArrayList<>();
        try {
            for (int i = 0; i < records.length(); i++){
                JSONObject record = records.getJSONObject(i);
                String devMac = record.getString("dev_mac");
                int timestamp = record.getInt("timestamp");
                JSONArray items = record.getJSONArray("items");
                // The int seconds are widened to long before multiplying, because 1500000000 *
                // 1000 would overflow an int; the result here is 1500000000000 ms.
                mRecords.add(new HealthRecord(uid, devMac, (long)timestamp * 1000, items));
            }

            //Save records to cache
            CoachRepository.getInstance().saveHealthRecords(mRecords, context);
            return mRecords;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * start and end go straight to the repository. The sniffed records are appended to the list
     * the repository returned, and that list is sorted in place and returned.
     */
    public ArrayList<HealthRecord> getRecords(int uid, long start, long end, Context context){
        ArrayList<HealthRecord> localRecords = CoachRepository.getInstance().getHealthRecords(uid, start, end, context);
        // cached records plus sniffed records, sorted by time
        ArrayList<HealthRecord> sniffRecords = CoachRepository.getInstance().getSniffRecords(uid, start, end, context);
        localRecords.addAll(sniffRecords);
        Collections.sort(localRecords, new Comparator<HealthRecord>() {
            @Override
            public int compare(HealthRecord lhs, HealthRecord rhs) {
                // Sorts oldest first. The difference is cut to whole seconds, so records less than
                // a second apart compare equal and keep their merged order, since Collections.sort
                // is stable.
                long time = (lhs.getTimestamp() - rhs.getTimestamp()) / 1000;
                return (int)time;
            }
        });

        return localRecords;
    }

    /**
     * Same merge and sort as getRecords, but over all stored records with no time window.
     */
    public ArrayList<HealthRecord> getAllRecords(int uid, Context context){
        ArrayList<HealthRecord> localRecords = CoachRepository.getInstance().getAllHealthRecords(uid, context);
        // cached records plus sniffed records, sorted by time
        ArrayList<HealthRecord> sniffRecords = CoachRepository.getInstance().getAllSniffRecords(uid, context);
        localRecords.addAll(sniffRecords);
        Collections.sort(localRecords, new Comparator<HealthRecord>() {
            @Override
            public int compare(HealthRecord lhs, HealthRecord rhs) {
                long time = (lhs.getTimestamp() - rhs.getTimestamp()) / 1000;
                return (int)time;
            }
        });

        return localRecords;
    }

    public void fetchRecords(int uid, Long start, final int span, final Context context, final HealthRecordCallback callback) {
        Log.d("[HEALTH_RECORD_MODULE]:", "list all the records of user");
        String url = ApiClient.baseUrl + "/healthRecords/get";
        RequestParams params = new RequestParams();
        params.put("uid", uid);
        // start arrives in milliseconds and is sent in seconds, e.g. 1500000000000 becomes
        // 1500000000; span is sent unchanged.
        params.put("start", start/1000);
        params.put("span", span);

        ApiClient.getClient(context).post(url, params, new com.loopj.android.http.TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
               Log.d("[HEALTH_RECORD_MODULE]:", "list all the records of user success");
                try {
                    JSONObject resultObj = new JSONObject(responseString).getJSONObject("result");
                    JSONObject data = resultObj.getJSONObject("data");
                    if (data != null) {
                        JSONArray recordsObj = data.getJSONArray("records");
                        // parseRecords returns null when an entry is malformed, and that null is
                        // still passed to onSuccess.
                        ArrayList<HealthRecord> mRecords = parseRecords(uid, recordsObj, context);
                        callback.onSuccess(mRecords);
                        return;
                    }
                    callback.onFailure(ApiResult.fromCode(ApiResult.ResultCode.DAY_DATA_FAIL));
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onFailure(ApiResult.fromCode(ApiResult.ResultCode.DAY_DATA_FAIL));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Same mapping as the gym request, plus 403 mapped to
                // DAY_DATA_UID_NOT_CURRENT_USER_OR_COACH, and 409 mapped to DAY_DATA_ID_NOT_EXIST
                // instead of the gym code. Other statuses fall to the network code.
                ApiResult.ResultCode code;
               switch (statusCode){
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
                callback.onFailure(ApiResult.fromCode(code));
            }
        });
    }
}
