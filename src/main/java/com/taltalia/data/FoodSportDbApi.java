/*
 * Asks the server whether a food and sport database newer than the given version exists. The
 * reply's data object becomes a DbVersionInfo passed to the callback. HTTP errors and malformed
 * JSON become ApiResult failures, with a distinct code when the version is already the latest.
 */
package com.taltalia.data;

import android.content.Context;
import android.util.Log;

import com.taltalia.data.ApiResult.ResultCode;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class FoodSportDbApi {

  private static final FoodSportDbApi INSTANCE = new FoodSportDbApi();

  private FoodSportDbApi() {
  }

  public static FoodSportDbApi getInstance() {
    return INSTANCE;
  }

  public void checkDbVersion(int version, Context context, DbVersionCallback callback) {
    Log.d("DayFoodSportDbModule:", "checkFoodSportDbVersion");
    String url = ApiClient.baseUrl + "/foodsportDbs/getNewDb";
    RequestParams params = new RequestParams();
    params.put("version", version);

    ApiClient.getClient(context).post(url, params, new TextHttpResponseHandler() {
      @Override
      public void onSuccess(int statusCode, Header[] headers, String response) {
        try {
          JSONObject json = new JSONObject(response);
          JSONObject result = json.getJSONObject("result");
          JSONObject data = result.getJSONObject("data");
          if (data != null) {
            // DbVersionInfo leaves missing fields at their defaults instead of throwing, so a data
            // object without version or url still reaches onSuccess.
            DbVersionInfo versionInfo = new DbVersionInfo(data);
            callback.onSuccess(versionInfo);
          } else {
            callback.onFailure(ApiResult.fromCode(ResultCode.DAY_DATA_FAIL));
          }
        } catch (JSONException e) {
          e.printStackTrace();
          // A missing result or data key, or a body that is not JSON, lands here and reports
          // DAY_DATA_FAIL, the same code as a 500 status.
          callback.onFailure(ApiResult.fromCode(ResultCode.DAY_DATA_FAIL));
        }
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
        // 400, 401 and 500 map as in the other request classes; statuses not listed here,
        // including 403 and 404, report DAY_DATA_NETWORK_ACCESS_FAIL.
        ResultCode errorCode;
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
          case 409:
            // database already in version up-to-date
            errorCode = ResultCode.DAY_DATA_VERSION_ALREADY_LATEST;
            break;
          default:
            errorCode = ResultCode.DAY_DATA_NETWORK_ACCESS_FAIL;
        }
        callback.onFailure(ApiResult.fromCode(errorCode));
      }
    });
  }
}
