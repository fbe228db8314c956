/*
 * Uploads the device's push client id to the server once per user and id. The last successfully
 * uploaded uid and client id are kept in the default SharedPreferences. updateClientId skips the
 * request when both match, and clearUploadedClientId forgets them so the next call uploads again.
 */
package com.taltalia.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.taltalia.data.ApiResult.ResultCode;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

public class GeTuiManager {

  private static GeTuiManager INSTANCE = new GeTuiManager();

  private GeTuiManager() {
  }

  public static GeTuiManager getInstance() {
    return INSTANCE;
  }

  /**
   * Called only after a successful upload; both keys are written in one edit, and apply commits
   * them asynchronously.
   */
  private void saveUploadedClientId(Context context, int uid, String clientId) {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = preferences.edit();
    editor.putInt("ClientIdUploadedForUid", uid);
    editor.putString("ClientIdUploaded", clientId);
    editor.apply();
  }

  /**
   * True only when both the stored uid and the stored client id match, so a different user on the
   * same device, or a changed id, makes it false.
   */
  private Boolean isClientIdUploaded(Context context, int uid, String clientId) {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    int uploadedUid = preferences.getInt("ClientIdUploadedForUid", 0);
    String uploadedClientId = preferences.getString("ClientIdUploaded", "");
    // same user with same client Id
    return (uploadedUid == uid && uploadedClientId.equals(clientId));
  }

  /**
   * Removing both keys makes the next updateClientId upload even with an unchanged id and user.
   */
  public void clearUploadedClientId(Context context) {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = preferences.edit();
    editor.remove("ClientIdUploadedForUid");
    editor.remove("ClientIdUploaded");
    editor.apply();
  }

  public void updateClientId(final String clientId, int type, final Context context,
      final GeTuiCallback callback) {
    Log.d("Day_Ge_Tui_Module:", "updateClientId");
    // The uid is read at call time and captured for the save on success, so the pair stored later
    // uses this uid even if the repository changes during the request.
    final int uid = CoachRepository.getInstance().getUserId(context);
    if (isClientIdUploaded(context, uid, clientId)) {
      Log.d("Day_Ge_Tui_Module:", "client Id not changed, ignore");
      // Returns without calling the callback, so callers get no notification when nothing is
      // uploaded.
      return;
    }
    String url = ApiClient.baseUrl + "/remotePushes/uploadInfo";
    RequestParams params = new RequestParams();
    params.put("cid", clientId);
    params.put("type", type);

    ApiClient.getClient(context).post(url, params, new TextHttpResponseHandler() {
      @Override
      public void onSuccess(int statusCode, Header[] headers, String response) {
        callback.onSuccess(null);
        // Saving comes after the callback and only on success, so a failed upload keeps the old
        // pair and the next call retries.
        saveUploadedClientId(context, uid, clientId);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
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
          // 403 represents App not configured with GeTui
          case 403:
            errorCode = ResultCode.DAY_DATA_APP_NOT_GE_TUI;
            break;
          default:
            errorCode = ResultCode.DAY_DATA_NETWORK_ACCESS_FAIL;
        }
        callback.onFailure(ApiResult.fromCode(errorCode));
      }
    });
  }
}
