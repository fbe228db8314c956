/*
 * Singleton wrapper for four group lesson requests: adding or removing a student, and adding or
 * deleting a lesson record. Each method posts item_id and gid, plus uid for student changes, to
 * its own endpoint and reports through the callback. Student changes return the lesson's parsed
 * student list, while record changes return the item_id string from the response. Each endpoint
 * maps HTTP statuses to its own ResultCodes, so the same status can mean different things, and
 * unlisted statuses fall to DAY_DATA_NETWORK_ACCESS_FAIL.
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

public class GroupLessonApi {

  /**
   * Created eagerly; the class holds no per-request state, so one instance serves all calls.
   */
  private static GroupLessonApi INSTANCE = new GroupLessonApi();

  private GroupLessonApi() {
  }

  public static GroupLessonApi getInstance() {
    return INSTANCE;
  }

  /**
   * Adds user uid to lesson itemId in gym gymId. On success the callback receives the lesson's
   * full student list from the response, not only the added student.
   */
  public void addStudentToGroupLesson(int itemId, int uid, int gymId, final Context context,
      final StudentCallback callback) {

    Log.d("DAY_GROUP_LESSON_MODULE", "add student to group lesson " + Integer.toString(itemId));
    String url = ApiClient.baseUrl + "/groupLessons/addStudent";
    RequestParams params = new RequestParams();
    params.put("item_id", itemId);
    params.put("uid", uid);
    params.put("gid", gymId);
    ApiClient.getClient(context).post(url, params, new TextHttpResponseHandler() {
      @Override
      public void onSuccess(int statusCode, Header[] headers, String response) {
        try {
          JSONObject json = new JSONObject(response);
          JSONObject result = json.getJSONObject("result");
          JSONObject data = result.getJSONObject("data");
          // A missing result, data or stus key throws JSONException and reports DAY_DATA_FAIL
          // instead of a partial list.
          JSONArray stus = data.getJSONArray("stus");
          ArrayList<User> students = new ArrayList<>();
          for (int i = 0; i < stus.length(); i++) {
            JSONObject stuJson = (JSONObject) stus.get(i);
            User student = new User(stuJson);
            // Each student's image path is resolved before the list reaches the callback.
            student.resolveImagePath(context);
            students.add(student);
          }
          callback.onSuccess(students);
        } catch (JSONException e) {
          e.printStackTrace();
          // A parse failure reports DAY_DATA_FAIL, the same result as a 500 status, so callers
          // cannot tell the two apart.
          callback.onError(ApiResult.fromCode(ResultCode.DAY_DATA_FAIL));
        }
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
        // Logs the raw status before it is reduced to a ResultCode, since the default branch would
        // otherwise hide which status arrived.
        Log.d("DAY_GROUP_LESSON_MODULE", "error code is " + Integer.toString(statusCode));
        ResultCode errorCode;
        // Mapping for adding a student: 409 reports DAY_DATA_BOOK_TIME_ALREADY_HOLDING and 410
        // reports DAY_DATA_USER_DUPLICATE, while a status such as 411 or 502 falls to the default.
        switch (statusCode) {
          case 401:
            errorCode = ResultCode.DAY_DATA_NOT_LOGIN;
            break;
          case 400:
            errorCode = ResultCode.DAY_DATA_FORMAT_INCORRECT;
            break;
          case 500:
            errorCode = ResultCode.DAY_DATA_FAIL;
            break;
          // 403 means DAY_DATA_NOT_COACH here but DAY_DATA_EMPTY_USER in
          // deleteStudentFromGroupLesson, so these tables cannot be merged as they are.
          case 403:
            errorCode = ResultCode.DAY_DATA_NOT_COACH;
            break;
          // Three statuses share one result: 402, 405 and 406 all report DAY_DATA_NO_MEMBER_CARD.
          case 402:
          case 405:
          case 406:
            errorCode = ResultCode.DAY_DATA_NO_MEMBER_CARD;
            break;
          case 409:
            errorCode = ResultCode.DAY_DATA_BOOK_TIME_ALREADY_HOLDING;
            break;
          case 404:
            errorCode = ResultCode.DAY_DATA_EMPTY_USER;
            break;
          case 407:
            errorCode = ResultCode.DAY_DATA_MODIFY_TIME_OUT_OF_RANGE;
            break;
          case 408:
            errorCode = ResultCode.DAY_DATA_BOOK_TIME_TOO_MANY;
            break;
          case 410:
            errorCode = ResultCode.DAY_DATA_USER_DUPLICATE;
            break;
          default:
            errorCode = ResultCode.DAY_DATA_NETWORK_ACCESS_FAIL;
        }
        // Failures go to onError here, while the record methods below use onFailure on
        // GeTuiCallback.
        callback.onError(ApiResult.fromCode(errorCode));
      }
    });
  }

  /**
   * Removes user uid from lesson itemId in gym gymId; as with adding, success yields the lesson's
   * full student list parsed from the response.
   */
  public void deleteStudentFromGroupLesson(int itemId, int uid, int gymId, final Context context,
      final StudentCallback callback) {

    Log.d("DAY_GROUP_LESSON_MODULE", "delete student from group lesson " + Integer.toString(itemId));
    String url = ApiClient.baseUrl + "/groupLessons/deleteStudent";
    RequestParams params = new RequestParams();
    params.put("item_id", itemId);
    params.put("uid", uid);
    params.put("gid", gymId);
    ApiClient.getClient(context).post(url, params, new TextHttpResponseHandler() {
      @Override
      public void onSuccess(int statusCode, Header[] headers, String response) {
        try {
          JSONObject json = new JSONObject(response);
          JSONObject result = json.getJSONObject("result");
          JSONObject data = result.getJSONObject("data");
          // Same parsing as addStudentToGroupLesson; an empty stus array gives an empty list, not
          // an error.
          JSONArray stus = data.getJSONArray("stus");
          ArrayList<User> students = new ArrayList<>();
          for (int i = 0; i < stus.length(); i++) {
            JSONObject stuJson = (JSONObject) stus.get(i);
            User student = new User(stuJson);
            student.resolveImagePath(context);
            students.add(student);
          }
          callback.onSuccess(students);
        } catch (JSONException e) {
          e.printStackTrace();
          callback.onError(ApiResult.fromCode(ResultCode.DAY_DATA_FAIL));
        }
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
        Log.d("DAY_GROUP_LESSON_MODULE", "error code is " + Integer.toString(statusCode));
        ResultCode errorCode;
        // Shorter table than for adding: only 400, 401, 403, 407 and 500 are told apart, so a 409
        // or 410 here reports DAY_DATA_NETWORK_ACCESS_FAIL.
        switch (statusCode) {
          case 401:
            errorCode = ResultCode.DAY_DATA_NOT_LOGIN;
            break;
          case 400:
            errorCode = ResultCode.DAY_DATA_FORMAT_INCORRECT;
            break;
          case 500:
            errorCode = ResultCode.DAY_DATA_FAIL;
            break;
          case 403:
            errorCode = ResultCode.DAY_DATA_EMPTY_USER;
            break;
          case 407:
            errorCode = ResultCode.DAY_DATA_MODIFY_TIME_OUT_OF_RANGE;
            break;
          default:
            errorCode = ResultCode.DAY_DATA_NETWORK_ACCESS_FAIL;
        }
        // Only the ResultCode reaches the caller; the response body and throwable are not passed
        // on.
        callback.onError(ApiResult.fromCode(errorCode));
      }
    });
  }

  // return the item Id of added lesson
  public void addGroupLessonRecord(int itemId, final int gymId, final Context context,
      final GeTuiCallback callback) {

    Log.d("DAY_GROUP_LESSON_MODULE", "add record for group lesson " + Integer.toString(itemId));
    String url = ApiClient.baseUrl + "/groupLessons/addLesson";
    RequestParams params = new RequestParams();
    params.put("item_id", itemId);
    params.put("gid", gymId);
    // Unlike the student methods, this sends only item_id and gid, and uses GeTuiCallback, whose
    // onSuccess receives the item_id as a String.
    ApiClient.getClient(context).post(url, params, new TextHttpResponseHandler() {
      @Override
      public void onSuccess(int statusCode, Header[] headers, String response) {
        try {
          JSONObject json = new JSONObject(response);
          JSONObject result = json.getJSONObject("result");
          JSONObject data = result.getJSONObject("data");
          // A response without data or item_id throws here and reports DAY_DATA_FAIL through
          // onFailure.
          callback.onSuccess(data.getString("item_id"));
        } catch (JSONException e) {
          e.printStackTrace();
          callback.onFailure(ApiResult.fromCode(ResultCode.DAY_DATA_FAIL));
        }
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
        Log.d("DAY_GROUP_LESSON_MODULE", "error code is " + Integer.toString(statusCode));
        ResultCode errorCode;
        // Here 405 reports DAY_DATA_MODIFY_TIME_OUT_OF_RANGE, which the student methods signal
        // with 407, and a 407 from this endpoint falls to the default.
        switch (statusCode) {
          case 401:
            errorCode = ResultCode.DAY_DATA_NOT_LOGIN;
            break;
          case 400:
            errorCode = ResultCode.DAY_DATA_FORMAT_INCORRECT;
            break;
          case 500:
            errorCode = ResultCode.DAY_DATA_FAIL;
            break;
          case 402:
            errorCode = ResultCode.DAY_DATA_ALREADY_ADD_LESSON;
            break;
          case 403:
            errorCode = ResultCode.DAY_DATA_LESSON_TIMES_INSUFFICIENT;
            break;
          case 404:
            errorCode = ResultCode.DAY_DATA_NOT_BOOK;
            break;
          case 405:
            errorCode = ResultCode.DAY_DATA_MODIFY_TIME_OUT_OF_RANGE;
            break;
          case 412:
            errorCode = ResultCode.DAY_DATA_NO_RIGHTS_RECORD_LESSON;
            break;
          default:
            errorCode = ResultCode.DAY_DATA_NETWORK_ACCESS_FAIL;
        }
        callback.onFailure(ApiResult.fromCode(errorCode));
      }
    });
  }

  // return the item Id of deleted lesson
  public void deleteGroupLessonRecord(int itemId, final int gymId, final Context context,
      final GeTuiCallback callback) {

    Log.d("DAY_GROUP_LESSON_MODULE", "delete record for group lesson " + Integer.toString(itemId));
    String url = ApiClient.baseUrl + "/groupLessons/deleteLesson";
    RequestParams params = new RequestParams();
    params.put("item_id", itemId);
    params.put("gid", gymId);
    // Mirrors addGroupLessonRecord with the deleteLesson endpoint; success again returns the
    // item_id string from the response data.
    ApiClient.getClient(context).post(url, params, new TextHttpResponseHandler() {
      @Override
      public void onSuccess(int statusCode, Header[] headers, String response) {
        try {
          JSONObject json = new JSONObject(response);
          JSONObject result = json.getJSONObject("result");
          JSONObject data = result.getJSONObject("data");
          callback.onSuccess(data.getString("item_id"));
        } catch (JSONException e) {
          e.printStackTrace();
          callback.onFailure(ApiResult.fromCode(ResultCode.DAY_DATA_FAIL));
        }
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
        Log.d("DAY_GROUP_LESSON_MODULE", "error code is " + Integer.toString(statusCode));
        ResultCode errorCode;
        // 402 means DAY_DATA_NO_LESSON here, not DAY_DATA_ALREADY_ADD_LESSON as in
        // addGroupLessonRecord, and 407 again means the modify window; 403, 404, 405 and 412 fall
        // to the default.
        switch (statusCode) {
          case 401:
            errorCode = ResultCode.DAY_DATA_NOT_LOGIN;
            break;
          case 400:
            errorCode = ResultCode.DAY_DATA_FORMAT_INCORRECT;
            break;
          case 500:
            errorCode = ResultCode.DAY_DATA_FAIL;
            break;
          case 402:
            errorCode = ResultCode.DAY_DATA_NO_LESSON;
            break;
          case 407:
            errorCode = ResultCode.DAY_DATA_MODIFY_TIME_OUT_OF_RANGE;
            break;
          default:
            errorCode = ResultCode.DAY_DATA_NETWORK_ACCESS_FAIL;
        }
        callback.onFailure(ApiResult.fromCode(errorCode));
      }
    });
  }
}
