/*
 * Gathers the account calls for the current user: password reset and change, logout and SMS code
 * requests, plus a local read of the stored user. Each request call except logout posts through
 * ApiClient and answers through a SimpleCallback. Success there means the response had a result
 * object, and failure is mapped from the HTTP status to an ApiResult code. Passwords are encrypted
 * with AesCipher before they are sent. logout ignores the server reply and clears local state at
 * once.
 */
package com.taltalia.data;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

import com.taltalia.crypto.AesCipher;

/**
 * 描述：User模块对外唯一接口
 */
public class UserModule {
    /**
     * Created lazily by the first getInstance call.
     */
    private static UserModule instance;

    private UserModule() {
    }

    public static UserModule getInstance() {
        if (instance == null) {
            instance = new UserModule();
        }
        return instance;
    }

    /**
     * Reads the user stored locally by CoachRepository; no request is sent.
     */
    public User getUser(Context context) {
        return CoachRepository.getInstance().getUser(context);
    }

    /**
     * Sends only the new password, under the key new; no old password is involved. A 409 reply
     * becomes DAY_DATA_SMS_VERIFY_NEEDED.
     */
    public void resetPassword(String password, final Context context, final SimpleCallback callback) {
        Log.d("DAY_USER_MODULE", "Do password reset for current user");

        String url = ApiClient.baseUrl + "/users/PasswordReset";
        RequestParams params = new RequestParams();

        // Only the AesCipher output goes into the request, never the plain password.
        params.put("new", AesCipher.encryptText(password));

        ApiClient.getClient(context).post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    JSONObject root = new JSONObject(responseString);
                    // getJSONObject throws when result is missing, so a body without it lands in
                    // the catch and reports DAY_DATA_FAIL.
                    if (root.getJSONObject("result") != null) {
                        callback.onSuccess(null);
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
                // Maps 500, 400, 401 and 409 to their own codes; anything else is reported as a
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
                    case 409:
                        code = ApiResult.ResultCode.DAY_DATA_SMS_VERIFY_NEEDED;
                        break;
                    default:
                        code = ApiResult.ResultCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                        break;
                }

                callback.onError(ApiResult.fromCode(code));
            }
        });
    }


    /**
     * Both passwords are encrypted and sent as old and new. A 403 becomes
     * DAY_DATA_OLD_PASSWORD_WRONG and a 410 becomes DAY_DATA_PASSWORD_ERROR_MANY, while unlisted
     * statuses become network failures.
     */
    public void updatePassword(String oldPassWord, String newPassWord, final Context context, final SimpleCallback callback) {
        Log.d("DAY_USER_MODULE", "Do password update for current user");

        String url = ApiClient.baseUrl + "/users/passwordModify";
        RequestParams params = new RequestParams();
        params.put("old",AesCipher.encryptText(oldPassWord));
        params.put("new",AesCipher.encryptText(newPassWord));

        ApiClient.getClient(context).post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    JSONObject root = new JSONObject(responseString);
                    if (root.getJSONObject("result") != null) {
                        callback.onSuccess(null);
                    } else {
                        callback.onError(ApiResult.fromCode(ApiResult.ResultCode.DAY_DATA_NETWORK_ACCESS_FAIL));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(ApiResult.fromCode(ApiResult.ResultCode.DAY_DATA_FAIL));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // The 403 and 410 codes come only from this endpoint's mapping; 500, 400 and 401
                // match the other calls.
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
                        code = ApiResult.ResultCode.DAY_DATA_OLD_PASSWORD_WRONG;
                        break;
                    case 410:
                        code = ApiResult.ResultCode.DAY_DATA_PASSWORD_ERROR_MANY;
                        break;
                    default:
                        code = ApiResult.ResultCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                        break;
                }

                callback.onError(ApiResult.fromCode(code));
            }
        });
    }
    /**
     * 登出并清空本地登录数据
     *
     * @param context
     */
    public void logout(final Context context) {
        // The request and the local cleanup are independent. The handler ignores both outcomes,
        // and local state is cleared as soon as the asynchronous post call returns.
        Log.d("DAY_USER_MODULE", "Do Logout");

        String url = ApiClient.baseUrl + "/users/logout";

        // Posts with null params, so no form fields are sent.
        ApiClient.getClient(context).post(url, null, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            }
        });
        // Clears cookies and then stored login data without waiting for the reply, so the local
        // logout still happens when the server never answers.
        ApiClient.getClient(context).clearCookies();
        CoachRepository.getInstance().clearLoginData(context);
    }

    /**
     * 发送申请短信验证码
     *
     * @param phone
     * @param context
     * @param callback
     */
    public void sendSmsCode(String phone, final Context context, final SimpleCallback callback) {
        // Posts the phone number under the key phone; success only means the body held a result
        // object.
        Log.d("DAY_USER_MODULE", "Do SMS apply for phone: " + phone);

        String url = ApiClient.baseUrl + "/shortmsgs/authcode";
        RequestParams params = new RequestParams();
        params.put("phone", phone);

        ApiClient.getClient(context).post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    // Logs the raw response body under the dev tag before parsing.
                    Log.d("dev",responseString);
                    JSONObject root = new JSONObject(responseString);
                    if (root.getJSONObject("result") != null) {
                        callback.onSuccess(null);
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
                // Here 409 becomes DAY_DATA_PHONE_NOT_REGISTER and 410
                // DAY_DATA_SMS_APPLY_OVER_LIMITED. 401 has no case here and falls to network
                // failure.
                ApiResult.ResultCode code;
                switch (statusCode) {
                    case 500:
                        code = ApiResult.ResultCode.DAY_DATA_FAIL;
                        break;
                    case 400:
                        code = ApiResult.ResultCode.DAY_DATA_FORMAT_INCORRECT;
                        break;
                    case 409:
                        code = ApiResult.ResultCode.DAY_DATA_PHONE_NOT_REGISTER;
                        break;
                    case 410:
                        code = ApiResult.ResultCode.DAY_DATA_SMS_APPLY_OVER_LIMITED;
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
