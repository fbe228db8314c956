/*
 * Works out which gym applies to the signed-in user or coach, fetches that gym's details from the
 * server and stores them through CoachRepository. fetchGymInfo posts the gym id and turns the
 * returned data object into a GymInfo. It then resolves the images and saves the record, and only
 * after that hands it to the callback. HTTP failures are mapped to ApiResult codes.
 * getCachedGymInfo reads back the stored record for the id that getCurrentGymId picks.
 */
package com.taltalia.data;

import cz.msebera.android.httpclient.Header;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class GymManager {
    /**
     * Created eagerly when the class loads, so getInstance always returns the same object.
     */
    private static GymManager instance = new GymManager();
    private GymManager(){}

    public static GymManager getInstance(){
        return instance;
    }

    public int getGymIdOfUser(int userId, Context context) {
        return CoachRepository.getInstance().getGymIdOfUser(userId, context);
    }

    /**
     * A logged-in user takes precedence: that user's gym comes from the repository. Otherwise the
     * coach's own gym id is used, and -1 means neither is available. Both lookups run before
     * either result is checked.
     */
    public int getCurrentGymId(Context context){
        User currentUser = UserModule.getInstance().getUser(context);
        CoachInfo coachInfo = CoachManager.getInstance().getCoachInfo(context);
        if (currentUser != null){
            return getGymIdOfUser(currentUser.getUserId(), context);
        }
        if (coachInfo != null){
            return coachInfo.getGymId();
        }
        return -1;
    }

    public void fetchGymInfo(int gymId, final Context context, final GymInfoCallback callback){
        Log.d("DAY_GYM_MODULE", "Get GymInfo For Gym:  " + gymId);
        String url = ApiClient.baseUrl + "/gyms/view";
        RequestParams params = new RequestParams();
        params.put("gid", gymId);
        ApiClient.getClient(context).post(url, params, new com.loopj.android.http.TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    // Expects a body shaped like result.data; a missing result or data key throws
                    // and is reported as DAY_DATA_FAIL.
                    JSONObject resultObj = new JSONObject(responseString).getJSONObject("result");
                    GymInfo gymInfo = null;
                    JSONObject dataObj = resultObj.getJSONObject("data");
                    if (dataObj != null) {
                        gymInfo =  new GymInfo(dataObj);
                        // Images are resolved before saving, so the stored copy carries the local
                        // paths and the callback receives that same object.
                        gymInfo.cacheImages(context);
                        CoachRepository.getInstance().saveGymInfo(gymInfo, context);
                        callback.onSuccess(gymInfo);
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
                ApiResult.ResultCode code;
                // Only 400, 401, 409 and 500 get specific codes. Every other status falls back
                // to DAY_DATA_NETWORK_ACCESS_FAIL.
                switch (statusCode){
                    case 400:
                        code = ApiResult.ResultCode.DAY_DATA_FORMAT_INCORRECT;
                        break;
                    case 401:
                        code = ApiResult.ResultCode.DAY_DATA_NOT_LOGIN;
                        break;
                    case 409:
                        code = ApiResult.ResultCode.DAY_DATA_GYM_NOT_EXIST;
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

    /**
     * When getCurrentGymId finds neither a user nor a coach, the repository is queried with gym id
     * -1.
     */
    public GymInfo getCachedGymInfo(Context context){
        return CoachRepository.getInstance().getGymInfo(getCurrentGymId(context), context);
    }
}
