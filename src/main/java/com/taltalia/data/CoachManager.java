/*
 * Singleton that runs coach login and gym selection on top of ApiClient, CoachRepository and two
 * SQLite tables. Password login, token check and SMS verification each POST through ApiClient and
 * answer asynchronously on a TextHttpResponseHandler. On failure, the handler maps the HTTP status
 * to a ResultCode. On success, the password and profile flows store the coach through
 * CoachRepository, upsert its gyms into coach_gyms, record a row in coach_gym_selected, and then
 * call LoginCallback. The readers getSelectedGymId, getSelectedGym and getGyms key their queries
 * on the id of the coach CoachRepository has stored, so they rely on an earlier flow having saved
 * one.
 */
package com.taltalia.data;

import cz.msebera.android.httpclient.Header;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.taltalia.data.ApiResult.ResultCode;
import com.taltalia.crypto.AesCipher;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CoachManager {
    /**
     * Created eagerly when the class loads; the constructor is private, so getInstance returns
     * this single object.
     */
    private static CoachManager instance = new CoachManager();

    private int pendingCount = 0;
    private int syncCount = 0;

    private CoachManager() {
    }

    public static CoachManager getInstance() {
        return instance;
    }

    private void saveCoachInfo(CoachInfo coach, Context context) {
        CoachRepository coachRepository = CoachRepository.getInstance();
        coachRepository.saveCoach(coach, context);
    }

    /**
     * Upserts each gym keyed on (cid, gid): it updates the row when one exists and inserts
     * otherwise, so repeated syncs do not add duplicate rows. Gyms in the table but absent from
     * the list are left untouched.
     */
    private void saveGyms(ArrayList<CoachGym> gyms, Context context) {
        final DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);

        ContentValues content = null;
        final SQLiteDatabase db = databaseHelper.openDatabase(context);

        for (CoachGym gym : gyms) {
            // A fresh cursor per gym, closed at the end of each iteration.
            Cursor cr = db.rawQuery("select * from coach_gyms WHERE cid=? AND gid=?;",
                    new String[]{
                            Integer.toString(gym.getCoachId()),
                            Integer.toString(gym.getGymId()),
                    });

            // The same values serve update and insert, so an update rewrites cid and gid with the
            // values they already hold.
            content = new ContentValues();
            content.put("cid", gym.getCoachId());
            content.put("gid", gym.getGymId());
            content.put("gym_name", gym.getName());
            content.put("gym_name_en", gym.getNameEn());

            if (cr.moveToNext()) {
                db.update("coach_gyms",  content, "cid=? and gid=?",
                        new String[]{
                                Integer.toString(gym.getCoachId()),
                                Integer.toString(gym.getGymId()),
                        });
            } else {
                db.insert("coach_gyms", null,  content);
            }

            cr.close();
        }

        // Releases the database obtained through openDatabase before the loop.
        DatabaseHelper.getInstance(context).closeDatabase();
    }

    /**
     * Posts with no parameters, so the server identifies the coach only from the client's stored
     * cookies; checkLogin calls it only when cookies exist.
     */
    private void viewProfile(final Context context, final LoginCallback callback) {
        Log.d("DAY_COACH_MODULE", "Do ViewProfile for Coach: " + CoachRepository.getInstance().getCoachSummary(context));
        String coachUrl = ApiClient.baseUrl + "/coachProfiles/view";
        ApiClient client = ApiClient.getClient(context);
        client.post(coachUrl, null, new TextHttpResponseHandler(){
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                              String responseString, Throwable throwable) {
                ResultCode code;
                // For example, 401 gives DAY_DATA_NOT_LOGIN, 500 gives DAY_DATA_FAIL, and any
                // other status, such as 404, gives DAY_DATA_NETWORK_ACCESS_FAIL.
                switch (statusCode) {
                    case 401: //Token invalid
                        code = ResultCode.DAY_DATA_NOT_LOGIN;
                        break;
                    case 500: //Internal
                        code = ResultCode.DAY_DATA_FAIL;
                        break;
                    default:
                        code = ResultCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                        break;
                }
                callback.onError(ApiResult.fromCode(code));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String text) {
                try {
                    JSONObject jres = new JSONObject(text);
                    // A response without a "result" object holding a "data" object throws
                    // JSONException, which the catch reports as DAY_DATA_FAIL.
                    JSONObject jdata = jres.getJSONObject("result").getJSONObject("data");

                    if(jdata != null) {
                        CoachInfo coach = new CoachInfo(jdata);
                        // Resolved before saving so that the stored coach already carries local
                        // image paths.
                        coach.resolveUrls(context);

                        saveCoachInfo(coach, context);

                        // A missing "gyms" array throws here after the coach is already saved, so
                        // the stored coach remains while the callback receives DAY_DATA_FAIL.
                        ArrayList<CoachGym> gyms = CoachGym.parseCoaches(jdata.getJSONArray("gyms"));
                        saveGyms(gyms, context);

                        // Must follow saveCoachInfo and saveGyms: selectGym reloads the stored
                        // coach and looks up this gym's names in coach_gyms.
                        selectGym(coach.getGymId(), context);
                        callback.onSuccess(coach);
                    } else {
                        callback.onError(ApiResult.fromCode(ResultCode.DAY_DATA_FAIL));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(ApiResult.fromCode(ResultCode.DAY_DATA_FAIL));
                }
            }
        });
    }

    /**
     * @return CoachInfo related information
     */
    public CoachInfo getCoachInfo(Context context) {
        CoachRepository coachRepository = CoachRepository.getInstance();
        return coachRepository.loadCoach(context);
    }

    /**
     * Copies the gym's names from coach_gyms into coach_gym_selected, which holds one row per
     * coach keyed by cid alone. If no coach_gyms row matches, the selection is still written, with
     * empty names.
     */
    public void selectGym(int gymId, Context context){
        CoachInfo coach = getCoachInfo(context);
        int coachId = coach.getCoachId();

        final SQLiteDatabase db = DatabaseHelper.getInstance(context).openDatabase(context);
        String gymName = "";
        String gymNameEn = "";

        Cursor cr = db.rawQuery("select * from coach_gyms WHERE cid=? AND gid=?;",
                new String[]{
                        Integer.toString(coachId),
                        Integer.toString(gymId),
                });

        if (cr.moveToNext()) {
        	// Columns are read by position: index 2 is gym_name and index 3 is gym_name_en,
        	// matching the column order getGyms relies on.
        	gymName = cr.getString(2);
        	gymNameEn = cr.getString(3);
        }

        cr.close();

        cr = db.rawQuery("SELECT gid FROM coach_gym_selected WHERE cid=?;", new String[]{
                Integer.toString(coach.getCoachId())
        });
        ContentValues content = new ContentValues();
        content.put("cid", coachId);
        content.put("gid", gymId);
        content.put("gym_name", gymName);
        content.put("gym_name_en", gymNameEn);

        // Updates by cid only, so choosing another gym replaces the coach's previous selection
        // instead of adding a row.
        if (cr.moveToNext()) {
            db.update("coach_gym_selected", content, "cid=?", new String[]{
                    Integer.toString(coachId)
            });
        } else {
            db.insert("coach_gym_selected", null, content);
        }

        cr.close();

        DatabaseHelper.getInstance(context).closeDatabase();
    }

    /**
     * Has three outcomes. With no stored coach, it reports DAY_DATA_EMPTY_USER. With a coach but
     * no cookies, it reports DAY_DATA_NOT_LOGIN. Both of these are reported synchronously.
     * Otherwise the result comes later from viewProfile.
     */
    public void checkLogin(final Context context, final LoginCallback loginCallback) {
        Log.d("DAY_COACH_MODULE", "Check if coach login");

        ResultCode code;
        final CoachInfo coach = getCoachInfo(context);
        if (coach == null) {
            code = ResultCode.DAY_DATA_EMPTY_USER;
        } else {
            boolean tokenEmpty = ApiClient.getClient(context).hasNoCookies(context);
            if (!tokenEmpty) {
                //Token present, fetch the profile
                viewProfile(context, loginCallback);
                return;
            }
            code = ResultCode.DAY_DATA_NOT_LOGIN;
        }

        loginCallback.onError(ApiResult.fromCode(code));
    }

    /**
     * The phone number is sent under the "name" parameter, and the password is passed through
     * AesCipher.encryptText before it is sent.
     */
    public void loginByPassword(final String phone,
                                final String password,
                                final Context context,
                                final LoginCallback callback) {
        Log.d("DAY_COACH_MODULE",
                "Do coach login for phone:  " + phone);
        String coachUrl = ApiClient.baseUrl + "/users/coachLogin";
        com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
        params.put("name", phone);
        params.put("password", AesCipher.encryptText(password));

        ApiClient client = ApiClient.getClient(context);
        client.post(coachUrl, params, new TextHttpResponseHandler() {
        	@Override
            public void onFailure(int statusCode, Header[] headers,
                                              String responseString, Throwable throwable) {
                ResultCode code;
                // For example, 403 gives DAY_DATA_USERNAME_PASSWORD_WRONG and 410 gives
                // DAY_DATA_PASSWORD_ERROR_MANY; unlisted statuses fall back to
                // DAY_DATA_NETWORK_ACCESS_FAIL.
                switch (statusCode) {
                    case 500://Internal error
                        code = ResultCode.DAY_DATA_FAIL;
                        break;
                    case 400: //Format incorrect
                        code = ResultCode.DAY_DATA_FORMAT_INCORRECT;
                        break;
                    case 403: //UserName or Password wrong
                        code = ResultCode.DAY_DATA_USERNAME_PASSWORD_WRONG;
                        break;
                    case 410: //Password error many times
                        code = ResultCode.DAY_DATA_PASSWORD_ERROR_MANY;
                        break;
                    default:
                        code = ResultCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                        break;
                }
                callback.onError(ApiResult.fromCode(code));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String rawJSON) {
                // Runs on every successful response before parsing, so it happens even when
                // parsing then fails.
                GeTuiManager.getInstance().clearUploadedClientId(context);
                try {
                    JSONObject jres = new JSONObject(rawJSON);
                    JSONObject jdata = jres.getJSONObject("result").getJSONObject("data");

                    if(jdata != null) {
                        CoachInfo coach = new CoachInfo(jdata);
                        coach.resolveUrls(context);

                        saveCoachInfo(coach, context);

                        ArrayList<CoachGym> gyms = CoachGym.parseCoaches(jdata.getJSONArray("gyms"));
                        saveGyms(gyms, context);

                        selectGym(coach.getGymId(), context);
                        callback.onSuccess(coach);
                    } else {
                        callback.onError(ApiResult.fromCode(ResultCode.DAY_DATA_FAIL));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(ApiResult.fromCode(ResultCode.DAY_DATA_FAIL));
                }
            }
        });
    }

    /**
     * Returns 0 when the coach has no selection row, so 0 means nothing is selected. This method
     * opens the database with getReadableDatabase and closes it itself, not through openDatabase
     * and closeDatabase.
     */
    public int getSelectedGymId(Context context){
        int gymId = 0;

        CoachInfo coach = getCoachInfo(context);

        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase db= databaseHelper.getReadableDatabase();

        Cursor cr = db.rawQuery("SELECT gid FROM coach_gym_selected WHERE cid=?;", new String[]{
                Integer.toString(coach.getCoachId())
        });
        if (cr.moveToNext()) {
            gymId = cr.getInt(0);
        }

        cr.close();
        db.close();

        return gymId;
    }

    /**
     * The response provides only "uid"; the gym id comes from GymManager's current gym. If
     * CoachRepository already holds a coach with that id, that record is saved again and returned
     * with its name and images. Otherwise a minimal coach with empty strings is saved. This flow
     * neither fetches gyms nor calls selectGym.
     */
    public void verifySmsCode(final String phone, final String authCode,
                              final Context context,
                              final LoginCallback callback) {
        Log.d("DAY_COACH_MODULE", "Do SMS verify for phone: " + phone);
        String checkSmsUrl = ApiClient.baseUrl + "/shortmsgs/verify";
        com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
        params.put("phone", phone);
        params.put("authCode", authCode);
        ApiClient client = ApiClient.getClient(context);
        client.post(checkSmsUrl, params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                              String responseString, Throwable throwable) {
                ResultCode code;
                switch (statusCode) {
                    case 500://Internal error
                        code = ResultCode.DAY_DATA_FAIL;
                        break;
                    case 400: //Format incorrect
                        code = ResultCode.DAY_DATA_FORMAT_INCORRECT;
                        break;
                    // 409 and 410 give different results, DAY_DATA_SMS_CODE_INCORRECT and
                    // DAY_DATA_SMS_CODE_INVALID.
                    case 409: //SMS code incorrect
                        code = ResultCode.DAY_DATA_SMS_CODE_INCORRECT;
                        break;
                    case 410: //SMS code invalid
                        code = ResultCode.DAY_DATA_SMS_CODE_INVALID;
                        break;
                    default:
                        code = ResultCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                        break;
                }
                callback.onError(ApiResult.fromCode(code));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String text) {
                GeTuiManager.getInstance().clearUploadedClientId(context);
                try {
                    JSONObject jres = new JSONObject(text);
                    JSONObject jdata = jres.getJSONObject("result").getJSONObject("data");
                    if(jdata != null) {
                        int coachId = jdata.getInt("uid");
                        int gymId = GymManager.getInstance().getCurrentGymId(context);
                        CoachInfo coach = new CoachInfo(coachId, gymId, phone);

                        //Prefer the stored coach if one exists
                        CoachInfo loadedCoach = CoachRepository.getInstance().findCoach(coach.getCoachId(), context);
                        if (loadedCoach != null) {
                            saveCoachInfo(loadedCoach, context);
                            callback.onSuccess(loadedCoach);
                        } else {
                            saveCoachInfo(coach, context);
                            callback.onSuccess(coach);
                        }
                    } else {
                        // This branch reports DAY_DATA_NETWORK_ACCESS_FAIL, whereas the other
                        // flows report DAY_DATA_FAIL for missing data.
                        callback.onError(ApiResult.fromCode(ResultCode.DAY_DATA_NETWORK_ACCESS_FAIL));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(ApiResult.fromCode(ResultCode.DAY_DATA_FAIL));
                }
            }
        });
    }

    /**
     * Returns null in three cases: no selection row, a selected gid of 0 or below, or no
     * coach_gyms row for that pair.
     */
    public CoachGym getSelectedGym(Context context) {
        CoachInfo coach = getCoachInfo(context);

        int coachId = coach.getCoachId();

        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        int selectedGymId = 0;

        Cursor cursor = db.rawQuery("SELECT gid FROM coach_gym_selected WHERE cid=?;", new String[]{
                Integer.toString(coachId)
        });

        if (cursor.moveToNext()) {
            selectedGymId = cursor.getInt(0);
        }

        cursor.close();

        CoachGym coachGym = null;

        // 0 is the value left when no selection row was found, so the second query is skipped.
        if (selectedGymId > 0) {

            cursor = db.rawQuery("SELECT * FROM coach_gyms WHERE cid=? and gid=?", new String[]{
                    Integer.toString(coachId),
                    Integer.toString(selectedGymId),
            });

            if (cursor.moveToNext()) {
                String name = cursor.getString(2);
                String nameEn = cursor.getString(3);
                coachGym = new CoachGym(coachId, selectedGymId, name, nameEn);
            }

            cursor.close();
        }

        db.close();

        return coachGym;
    }

    /**
     * Returns an empty list when the coach has no rows in coach_gyms; gid is read from column
     * index 1.
     */
    public ArrayList<CoachGym> getGyms(Context context) {
        CoachInfo coach = getCoachInfo(context);

        int coachId = coach.getCoachId();

        ArrayList<CoachGym> gyms = new ArrayList<>();

        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor = db.rawQuery("select * from coach_gyms WHERE cid=?;", new String[]{
                Integer.toString(coachId)
        });

        while(cursor.moveToNext()) {
            int gymId = cursor.getInt(1);
            String name = cursor.getString(2);
            String nameEn = cursor.getString(3);

            CoachGym gym = new CoachGym(coachId, gymId, name, nameEn);
            gyms.add(gym);
        }

        cursor.close();
        db.close();

        return gyms;
    }

    /**
     * True only with two or more gyms; zero or one gives false.
     */
    public Boolean hasMultipleGyms(Context context) {
        ArrayList<CoachGym> gyms = getGyms(context);
        return gyms.size() > 1;
    }
}
