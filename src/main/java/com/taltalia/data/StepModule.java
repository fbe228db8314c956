/*
 * Serves as the entry point for step data. fetchSteps pulls a user's step segments from the
 * server, turns result.data into StepSegment objects with parseSegments and stores them through
 * CoachRepository. getSegment and getSegments only read what CoachRepository already holds. The
 * fetch callback receives just the string OK on success, so the new segments are reached only
 * through the repository reads. One eagerly created instance is shared through getInstance.
 */
package com.taltalia.data;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述：步数模块对外唯一接口
 */

public class StepModule {
    private static StepModule instance = new StepModule();

    private StepModule() {
    }

    public static StepModule getInstance() {
        return instance;
    }

    /**
     * 根据服务器返回的json数组解析StepSegment片段
     *
     * @param segmentJsonArray
     * @return stepSegmentList
     */
    private ArrayList<StepSegment> parseSegments(JSONArray segmentJsonArray) {
        ArrayList<StepSegment> stepSegmentList = new ArrayList<>();
        // When an element is not a JSON object, the first failure ends the loop and the segments
        // parsed before it are returned. Later elements are dropped. Missing fields inside an
        // element do not stop the loop, because the StepSegment constructor catches those itself.
        try {
            for (int i = 0; i < segmentJsonArray.length(); i++) {
                JSONObject subObject = segmentJsonArray.getJSONObject(i);
                StepSegment segment = new StepSegment(subObject);
                stepSegmentList.add(segment);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return stepSegmentList;
    }

    /**
     * 根据起始时间、用户id取出时间片段；
     *
     * @param startTime
     * @param userId
     * @param context
     * @return
     */
    public StepSegment getSegment(Long startTime, int userId, Context context) {
        // Delegates straight to CoachRepository; no network request is made.
        return CoachRepository.getInstance().getStepSegment(startTime, userId, context);
    }

    /**
     * 根据起始时间、截止时间、用户id取出时间片段；
     *
     * @param startTime
     * @param endTime
     * @param userId
     * @param context
     * @return
     */
    public ArrayList<StepSegment> getSegments(long startTime, long endTime, int userId, Context context) {
        return CoachRepository.getInstance().getStepSegments(startTime, endTime, userId, context);
    }


    /**
     * 取步数
     *
     * @param userId
     * @param context
     * @param callback
     */
    public void fetchSteps(final int userId, final Context context, final GeTuiCallback callback) {
        // Posts the user id as uid. On success the segments are saved before the callback reports
        // OK.
        Log.d("DAY_STEP_MODULE", "Get steps for user " + userId);

        String url = ApiClient.baseUrl + "/steps/get";
        RequestParams params = new RequestParams();
        params.put("uid", userId);

        ApiClient.getClient(context).post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    JSONObject root = new JSONObject(responseString);
                    // A missing result or data key throws and is reported as DAY_DATA_FAIL by the
                    // catch below.
                    JSONArray stepArray = root.getJSONObject("result").getJSONArray("data");
                    if (stepArray != null) {
                        ArrayList<StepSegment> stepList = parseSegments(stepArray);
                        // Saving comes first because the callback carries no data, so the
                        // repository is the only way the new segments reach callers.
                        CoachRepository.getInstance().saveStepSegments(stepList, context);
                        callback.onSuccess("OK");

                    } else {
                        callback.onFailure(ApiResult.fromCode(ApiResult.ResultCode.DAY_DATA_FAIL));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onFailure(ApiResult.fromCode(ApiResult.ResultCode.DAY_DATA_FAIL));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Maps 500, 400, 401 and 403 to their own codes and any other status to a network
                // failure.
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
                        code = ApiResult.ResultCode.DAY_DATA_NOT_STEP_ROOT;
                        break;
                    default:
                        code = ApiResult.ResultCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                        break;
                }
                // A 403 never reaches the callback as its own code. It is reported as
                // DAY_DATA_FAIL, the same as a 500.
                if (code == ApiResult.ResultCode.DAY_DATA_NOT_STEP_ROOT){
                    callback.onFailure(ApiResult.fromCode(ApiResult.ResultCode.DAY_DATA_FAIL));
                }else{
                    callback.onFailure(ApiResult.fromCode(code));
                }
            }
        });
    }
}
