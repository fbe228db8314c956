/*
 * Singleton that fetches a user's diet records from the server and turns them into CoachSchedule
 * objects. listDietRecords posts the query, parses each returned record into items and images,
 * stores the list through CoachRepository and hands it to the callback. getDietRecord reads one
 * entry from the repository without sending any request. HTTP failures and parse errors both reach
 * the callback as an ApiResult built from a ResultCode, with status codes mapped through
 * errorForCode.
 */
package com.taltalia.data;

import android.content.Context;
import android.util.Log;

import com.taltalia.data.ApiResult.ResultCode;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DietRecordApi {

  /**
   * Created eagerly when the class loads, so every getInstance call returns this same object.
   */
  private static DietRecordApi INSTANCE = new DietRecordApi();

  private DietRecordApi() {
  }

  public static DietRecordApi getInstance() {
    return INSTANCE;
  }

  /**
   * Builds CoachSchedule entries from server records and stores them. A JSONException on any
   * record skips the save and reaches the caller.
   */
  private ArrayList<CoachSchedule> parseRecords(JSONArray records, Context context) throws JSONException {
    ArrayList<CoachSchedule> scheduleList = new ArrayList<>();
    try {
      for (int i = 0; i < records.length(); ++i) {
        JSONObject recordObj = records.getJSONObject(i);
        int uid = recordObj.getInt("uid");
        int tid = recordObj.getInt("tid");
        // convert seconds to milliseconds
        Long timestamp = recordObj.getLong("timestamp") * 1000;
        JSONArray itemArray = recordObj.getJSONArray("items");
        ArrayList<ItemQuantity> items = ItemQuantity.parseList(itemArray);
        JSONArray imageArray = recordObj.getJSONArray("photos");
        ArrayList<ImageItem> images = ImageItem.parseList(imageArray, context);
        scheduleList.add(new CoachSchedule(uid, tid, timestamp, items, images));
      }
      CoachRepository.getInstance().saveRecords(scheduleList, context);
    } catch (JSONException e) {
      e.printStackTrace();
      throw e;
    }
    return scheduleList;
  }

  /**
   * Looks the record up through CoachRepository only; this method itself sends no request.
   */
  public CoachSchedule getDietRecord(int uid, int tid, Long timestamp, Context context) {
    return CoachRepository.getInstance().getSchedule(uid, tid, timestamp, context);
  }

  public void listDietRecords(int uid, Long startTime, int span, Context context,
      DietRecordCallback callback) {
    Log.d("DAY_DIET_RECORD_MODULE", "list diet records of user");
    String url = ApiClient.baseUrl + "/dietRecords/get";
    RequestParams params = new RequestParams();
    params.put("uid", uid);
    // The server parameter is in seconds, so milliseconds are divided down and 90000 becomes 90.
    // startTime must not be null, or unboxing throws.
    params.put("start_time", startTime / 1000);
    params.put("span", span);

    // The response is handled asynchronously by this anonymous handler, and each branch below ends
    // in one callback call.
    ApiClient.getClient(context).post(url, params, new TextHttpResponseHandler() {
      @Override
      public void onSuccess(int statusCode, Header[] headers, String response) {

        try {
          JSONObject root = new JSONObject(response);
          JSONObject result = root.getJSONObject("result");
          JSONObject data = result.getJSONObject("data");
          if (data != null) {
            JSONArray records = data.getJSONArray("records");
            // parseRecords already saves the list before returning. A JSONException on any record
            // skips that save and jumps to the catch below, so no partial list reaches the
            // callback.
            ArrayList<CoachSchedule> updatedSchedules = parseRecords(records, context);
            CoachRepository.getInstance().saveRecords(updatedSchedules, context);
            callback.onSuccess(updatedSchedules);
          } else {
            // errorForCode(500) yields DAY_DATA_FAIL, the same result a parse error gives.
            callback.onFailure(errorForCode(500));
          }
        } catch (JSONException e) {
          e.printStackTrace();
          callback.onFailure(ApiResult.fromCode(ResultCode.DAY_DATA_FAIL));
        }
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
        callback.onFailure(errorForCode(statusCode));
      }
    });
  }

  /**
   * Maps an HTTP status to a ResultCode for this module: 409 gives DAY_DATA_ID_NOT_EXIST and 403
   * gives DAY_DATA_UID_NOT_CURRENT_USER_OR_COACH, while any unlisted status, such as 404, falls to
   * DAY_DATA_NETWORK_ACCESS_FAIL.
   */
  private ApiResult errorForCode(int code) {
    ResultCode errorCode;
    switch (code) {
      case 401:
        errorCode = ResultCode.DAY_DATA_NOT_LOGIN;
        break;
      case 400:
        errorCode = ResultCode.DAY_DATA_FORMAT_INCORRECT;
        break;
      case 500:
        errorCode = ResultCode.DAY_DATA_FAIL;
        break;
      case 409:
        errorCode = ResultCode.DAY_DATA_ID_NOT_EXIST;
        break;
      case 403:
        errorCode = ResultCode.DAY_DATA_UID_NOT_CURRENT_USER_OR_COACH;
        break;
      default:
        errorCode = ResultCode.DAY_DATA_NETWORK_ACCESS_FAIL;
    }
    return ApiResult.fromCode(errorCode);
  }
}
