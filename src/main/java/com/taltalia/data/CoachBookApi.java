/*
 * Singleton client for the coach booking endpoints: each public method builds form parameters,
 * posts them through ApiClient and reports back only through the supplied callback. Times arrive
 * in milliseconds and are sent as whole seconds, and most requests also carry the gym id read from
 * CoachManager at call time. On success the JSON envelope's "result.data" is turned into
 * BookRecord, Promotion or string results. On failure each endpoint maps HTTP status codes to
 * ApiResult codes with its own table, so the same status can mean different errors on different
 * endpoints. The two private parse helpers are shared by the success paths.
 */
package com.taltalia.data;

import cz.msebera.android.httpclient.Header;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CoachBookApi {
    /**
     * Created eagerly when the class loads; the object holds no other fields, so every caller
     * shares one stateless client.
     */
    private static CoachBookApi instance = new CoachBookApi();

    private CoachBookApi() {}

    public static CoachBookApi getInstance() {
        return instance;
    }

    /**
     * Builds a Promotion from each array element and caches its image with the given context as it
     * goes. If any element is not a JSON object, the whole result is discarded and null is
     * returned, so callers can receive null rather than a partial list.
     */
    private ArrayList<Promotion> parseLessons(JSONArray jsonData, Context context) {
        ArrayList<Promotion> lessonList = new ArrayList<>();

        try {
            for (int i = 0; i < jsonData.length(); i++) {
                JSONObject jsonObject = jsonData.getJSONObject(i);

                Promotion lesson = new Promotion(jsonObject);
                lesson.cacheImage(context);
                lessonList.add(lesson);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return lessonList;
    }

    /**
     * Same all-or-nothing rule as parseLessons: one malformed element yields null instead of the
     * records parsed so far. Each record is built with the context-taking BookRecord constructor.
     */
    private ArrayList<BookRecord> parseBookRecords(JSONArray jsonData, Context context) {
        ArrayList<BookRecord> recordList = new ArrayList<>();
        try {
            for (int i = 0; i < jsonData.length(); i++) {
                JSONObject jsonObject = jsonData.getJSONObject(i);
                recordList.add(new BookRecord(jsonObject, context));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return recordList;
    }

    /**
     * Books a coach slot for the selected gym and returns the created booking as a one-element
     * list. start_time and end_time are boxed and unboxed for the division, so they must not be
     * null or the call throws before any request is sent.
     */
    public void reserveCoach(int cid, int studentId, int lesson_type, Long start_time, Long end_time, String supplement, Context context, final BookCallback callback){

        Log.d("DAY_COACHBOOK_MODULE", "book coach:  " + String.valueOf(cid));

        // The gym id is looked up at call time, so a change of selected gym affects the next
        // booking without any other call.
        int gid = CoachManager.getInstance().getSelectedGymId(context);
        String url = ApiClient.baseUrl + "/coachTimes/coachReserveWithGid";
        RequestParams params = new RequestParams();
        params.put("cid", cid);
        // -1 means no student is given
        if (studentId != -1) {
            params.put("uid", studentId);
        }
        params.put("lesson_type", lesson_type);
        // Integer division turns milliseconds into whole seconds and drops any remainder, e.g.
        // 1,700,000,000,999 ms is sent as 1,700,000,000.
        params.put("start_time", start_time/1000);
        params.put("end_time", end_time/1000);
        params.put("gid", gid);
        // The supplement key is left out entirely when null, rather than sent as an empty value.
        if (supplement != null) {
            params.put("supplement", supplement);
        }

        ApiClient.getClient(context).post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Codes 414 and 415 appear out of numeric order but each has its own case. 500
                // maps to the generic DAY_DATA_FAIL here, unlike updateBooking, and any status not
                // listed becomes DAY_DATA_NETWORK_ACCESS_FAIL.
                ApiResult.ResultCode errCode;
                switch (statusCode) {
                    case 400:
                        errCode = ApiResult.ResultCode.DAY_DATA_FORMAT_INCORRECT;
                        break;
                    case 401:
                        errCode = ApiResult.ResultCode.DAY_DATA_NOT_LOGIN;
                        break;
                    case 402:
                        errCode = ApiResult.ResultCode.DAY_DATA_NO_LESSON;
                        break;
                    case 403:
                        errCode = ApiResult.ResultCode.DAY_DATA_TWO_HOUR_NOT_BOOK;
                        break;
                    case 406:
                        errCode = ApiResult.ResultCode.DAY_DATA_BOOK_TIME_TOO_MANY;
                        break;
                    case 410:
                        errCode = ApiResult.ResultCode.DAY_DATA_MODIFY_TIME_OUT_OF_RANGE;
                        break;
                    case 411:
                        errCode = ApiResult.ResultCode.DAY_DATA_TOO_LATER_FORBIDDEN;
                        break;
                    case 412:
                        errCode = ApiResult.ResultCode.DAY_DATA_BOOK_TIME_ALREADY_HOLDING;
                        break;
                    case 413:
                        errCode = ApiResult.ResultCode.DAY_DATA_CID_NOT_EXIST;
                        break;
                    case 415:
                        errCode = ApiResult.ResultCode.DAY_DATA_LESSON_TYPE_CAN_NOT_PAY;
                        break;
                    case 414:
                        errCode = ApiResult.ResultCode.DAY_DATA_EXPIRED_USABLE_CARD_EXIST;
                        break;
                    case 500:
                        errCode = ApiResult.ResultCode.DAY_DATA_FAIL;
                        break;
                    default:
                        errCode = ApiResult.ResultCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                        break;
                }
                callback.onFailure(ApiResult.fromCode(errCode));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    // A body without "result" or "result.data" as objects throws JSONException,
                    // which is reported as DAY_DATA_FAIL below.
                    JSONObject result = (new JSONObject(responseString)).getJSONObject("result");
                    JSONObject data = result.getJSONObject("data");
                    if (data != null) {
                        BookRecord record;
                        // When a "record" key is present the context-taking constructor is used;
                        // otherwise the single-argument constructor builds the record from data
                        // alone.
                        if (data.has("record")) {
                            record = new BookRecord(data, context);
                        } else {
                            record = new BookRecord(data);
                        }
                        // The single record is wrapped in a list because BookCallback delivers
                        // results as lists.
                        ArrayList<BookRecord> list = new ArrayList<>();
                        list.add(record);
                        callback.onSuccess(list);
                    } else {
                        callback.onFailure(ApiResult.fromCode(ApiResult.ResultCode.DAY_DATA_FAIL));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onFailure(ApiResult.fromCode(ApiResult.ResultCode.DAY_DATA_FAIL));
                }
            }
        });
    }


    /**
     * Changes type, time range and optional supplement of an existing booking by its id. Unlike
     * reserveCoach it sends no gym id, and the reply is always parsed with the context-taking
     * BookRecord constructor.
     */
    public void updateBooking(int bookingId, int lessonType, long startTime, long endTime, String supplement, Context context, final BookCallback callback){

        Log.d("DAY_COACHBOOK_MODULE", "update book");

        String url = ApiClient.baseUrl + "/coachTimes/newUpdate";
        RequestParams params = new RequestParams();
        params.put("id", bookingId);
        params.put("lesson_type", lessonType);
        params.put("start_time", startTime/1000);
        params.put("end_time", endTime/1000);
        if (supplement != null) {
            params.put("supplement", supplement);
        }

        ApiClient.getClient(context).post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                ApiResult.ResultCode errCode;
                // This table differs from reserveCoach: 407 means the time is out of range, 410
                // means modifying the lesson is forbidden, and 500 becomes DAY_DATA_SERVER_FAIL
                // instead of DAY_DATA_FAIL.
                switch (statusCode) {
                    case 400:
                        errCode = ApiResult.ResultCode.DAY_DATA_FORMAT_INCORRECT;
                        break;
                    case 401:
                        errCode = ApiResult.ResultCode.DAY_DATA_NOT_LOGIN;
                        break;
                    case 402:
                        errCode = ApiResult.ResultCode.DAY_DATA_NO_LESSON;
                        break;
                    case 407:
                        errCode = ApiResult.ResultCode.DAY_DATA_MODIFY_TIME_OUT_OF_RANGE;
                        break;
                    case 406:
                        errCode = ApiResult.ResultCode.DAY_DATA_BOOK_TIME_TOO_MANY;
                        break;
                    case 412:
                        errCode = ApiResult.ResultCode.DAY_DATA_BOOK_TIME_ALREADY_HOLDING;
                        break;
                    case 411:
                        errCode = ApiResult.ResultCode.DAY_DATA_TOO_LATER_FORBIDDEN;
                        break;
                    case 410:
                    	errCode = ApiResult.ResultCode.DAY_DATA_MODIFY_LESSON_FORBIDDEN;
                        break;
                    case 500:
                        errCode = ApiResult.ResultCode.DAY_DATA_SERVER_FAIL;
                        break;
                    default:
                        errCode = ApiResult.ResultCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                        break;
                }
                callback.onFailure(ApiResult.fromCode(errCode));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    JSONObject result = (new JSONObject(responseString)).getJSONObject("result");
                    // A missing or non-object "data" throws and ends in DAY_DATA_FAIL through the
                    // catch block.
                    JSONObject data = result.getJSONObject("data");
                    if (data != null) {
                        ArrayList<BookRecord> list = new ArrayList<>();
                        list.add(new BookRecord(data, context));
                        callback.onSuccess(list);
                    } else {
                        callback.onFailure(ApiResult.fromCode(ApiResult.ResultCode.DAY_DATA_FAIL));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onFailure(ApiResult.fromCode(ApiResult.ResultCode.DAY_DATA_FAIL));
                }
            }
        });
    }

    /**
     * Cancels a booking by id. On success the callback receives an empty string; the content of
     * "data" is read but not passed on.
     */
    public void unreserveCoach(int bookingId, Context context, final GeTuiCallback callback) {
        Log.d("DAY_COACHBOOK_MODULE", "unreserve coach:  " + bookingId);

        String url = ApiClient.baseUrl + "/coachTimes/newUnreserve";
        RequestParams params = new RequestParams();
        params.put("id", bookingId);

        ApiClient.getClient(context).post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                ApiResult.ResultCode errCode;
                // Both 403 and 410 map to DAY_DATA_MODIFY_LESSON_FORBIDDEN, while 412 here means
                // the time is out of range rather than already held as in the booking calls.
                switch (statusCode) {
                    case 400:
                        errCode = ApiResult.ResultCode.DAY_DATA_FORMAT_INCORRECT;
                        break;
                    case 401:
                        errCode = ApiResult.ResultCode.DAY_DATA_NOT_LOGIN;
                        break;
                    case 406:
                        errCode = ApiResult.ResultCode.DAY_DATA_ALREADY_ADD_LESSON;
                        break;
                    case 409:
                        errCode = ApiResult.ResultCode.DAY_DATA_ID_NOT_EXIST;
                        break;
                    case 403:
                    case 410:
                        errCode = ApiResult.ResultCode.DAY_DATA_MODIFY_LESSON_FORBIDDEN;
                        break;
                    case 412:
                        errCode = ApiResult.ResultCode.DAY_DATA_MODIFY_TIME_OUT_OF_RANGE;
                        break;
                    case 500:
                        errCode = ApiResult.ResultCode.DAY_DATA_FAIL;
                        break;
                    default:
                        errCode = ApiResult.ResultCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                        break;
                }
                callback.onFailure(ApiResult.fromCode(errCode));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    JSONObject result = (new JSONObject(responseString)).getJSONObject("result");
                    // getString needs a "data" key; a reply without one throws and is reported as
                    // DAY_DATA_FAIL.
                    String data = result.getString("data");
                    if (data != null) {
                        callback.onSuccess("");
                    } else {
                        callback.onFailure(ApiResult.fromCode(ApiResult.ResultCode.DAY_DATA_FAIL));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onFailure(ApiResult.fromCode(ApiResult.ResultCode.DAY_DATA_FAIL));
                }
            }
        });
    }

    /**
     * Fetches a coach's bookings for the week starting at start_time together with seven per-day
     * counts, for the currently selected gym.
     */
    public void getCoachWeekTimes(int cid, Long start_time, Context context, final LessonCallback callback) {
        Log.d("DAY_COACHBOOK_MODULE", "get coach time:  " + String.valueOf(cid));

        String url = ApiClient.baseUrl + "/coachTimes/coachGetWeekWithGid";
        RequestParams params = new RequestParams();
        params.put("cid", cid);
        params.put("gid", CoachManager.getInstance().getSelectedGymId(context));
        // start_time must be non-null milliseconds; it is sent in seconds like the other calls.
        params.put("start_time", start_time/1000);

        ApiClient.getClient(context).post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                ApiResult.ResultCode errCode;
                switch (statusCode) {
                    case 400:
                        errCode = ApiResult.ResultCode.DAY_DATA_FORMAT_INCORRECT;
                        break;
                    case 401:
                        errCode = ApiResult.ResultCode.DAY_DATA_NOT_LOGIN;
                        break;
                    case 403:
                        errCode = ApiResult.ResultCode.DAY_DATA_NO_RIGHTS_RECORD_LESSON;
                        break;
                    case 500:
                        errCode = ApiResult.ResultCode.DAY_DATA_FAIL;
                        break;
                    default:
                        errCode = ApiResult.ResultCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                        break;
                }
                callback.onFailure(ApiResult.fromCode(errCode));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    JSONObject result = (new JSONObject(responseString)).getJSONObject("result");
                    JSONObject data = result.getJSONObject("data");
                    if (data != null) {
                        JSONArray bookRecord = data.getJSONArray("bookRecord");
                        // May be null if any record fails to parse; the counts are still read and
                        // delivered alongside it.
                        ArrayList<BookRecord> recordList = parseBookRecords(bookRecord, context);
                        // one count per day of the week
                        JSONArray countArray = data.getJSONArray("count");
                        // Exactly seven entries are read; a "count" array shorter than seven makes
                        // getInt throw, and the whole call then fails with DAY_DATA_FAIL. Extra
                        // entries are ignored.
                        int[] counts = new int[7];
                        for (int i = 0; i < 7; i++) {
                            counts[i] = countArray.getInt(i);
                        }
                        callback.onSuccess(recordList, counts);
                    } else {
                        callback.onSuccess(new ArrayList<BookRecord>(), null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onFailure(ApiResult.fromCode(ApiResult.ResultCode.DAY_DATA_FAIL));
                }
            }
        });
    }

    /**
     * Loads the lesson types for the selected gym and hands them to the callback as parsed by
     * OnlineAccount.parseList.
     */
    public void getLessonTypes(Context context, final LessonTypeCallback callback) {
        Log.d("DAY_COACHBOOK_MODULE", "Get Coaches Lesson Type for me");

        int gid = CoachManager.getInstance().getSelectedGymId(context);
        String url = ApiClient.baseUrl + "/coachTimes/getLessonTypesWithGid";

        RequestParams params = new RequestParams();
        params.put("gid", gid);

        ApiClient.getClient(context).post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    JSONObject result = (new JSONObject(responseString)).getJSONObject("result");
                    // "data" must be an array here; an object or missing key throws and ends in
                    // DAY_DATA_FAIL.
                    JSONArray lessonlist = result.getJSONArray("data");
                    if (lessonlist != null) {
                        ArrayList<OnlineAccount> lessonTypeList = OnlineAccount.parseList(lessonlist);
                        callback.onSuccess(lessonTypeList);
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
                ApiResult.ResultCode errCode;
                // Only 400 is distinguished; every other failure status, including 401 and 500, is
                // reported as DAY_DATA_NETWORK_ACCESS_FAIL.
                switch (statusCode) {
                    case 400:
                        errCode = ApiResult.ResultCode.DAY_DATA_FORMAT_INCORRECT;
                        break;
                    default:
                        errCode = ApiResult.ResultCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                        break;
                }
                callback.onFailure(ApiResult.fromCode(errCode));
            }
        });
    }

    /**
     * Requests the coach's lesson total for the month starting at start_time. No gym id is sent,
     * unlike the other coach time queries.
     */
    public void getMonthLessonSum(Long start_time, Context context, final GeTuiCallback callback) {

        Log.d("DAY_COACHBOOK_MODULE", "getCoachMonthLessonSum");

        String url = ApiClient.baseUrl + "/coachTimes/coachGetMonthCount";

        RequestParams params = new RequestParams();
        params.put("start_time",start_time/1000);

        ApiClient.getClient(context).post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    JSONObject result = (new JSONObject(responseString)).getJSONObject("result");
                    // getString coerces a non-string value to text, so a numeric data of 12
                    // reaches the callback as "12"; callers must parse it themselves.
                    String data = result.getString("data");
                    if (data != null) {
                        callback.onSuccess(data);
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
                ApiResult.ResultCode errCode;
                switch (statusCode) {
                    case 400:
                        errCode = ApiResult.ResultCode.DAY_DATA_FORMAT_INCORRECT;
                        break;
                    case 401:
                        errCode = ApiResult.ResultCode.DAY_DATA_NOT_LOGIN;
                        break;
                    case 403:
                        errCode = ApiResult.ResultCode.DAY_DATA_NO_RIGHTS_RECORD_LESSON;
                        break;
                    case 500:
                        errCode = ApiResult.ResultCode.DAY_DATA_FAIL;
                        break;
                    default:
                        errCode = ApiResult.ResultCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                        break;
                }
                callback.onFailure(ApiResult.fromCode(errCode));
            }
        });
    }

    /**
     * Lists the coach's lessons between two millisecond times for the selected gym, delivered as
     * Promotion objects with their images cached during parsing.
     */
    public void getDailyLessonDetail(Long start_time, Long end_time, Context context, final LessonListCallback callback){

        Log.d("DAY_COACHBOOK_MODULE", "get coach daily lesson detail");

        String url = ApiClient.baseUrl + "/coachTimes/coachGetLessonListWithGid";

        RequestParams params = new RequestParams();
        params.put("start_time", start_time/1000);
        params.put("end_time", end_time/1000);
        params.put("gid",CoachManager.getInstance().getSelectedGymId(context));

        ApiClient.getClient(context).post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    JSONObject result = (new JSONObject(responseString)).getJSONObject("result");
                    JSONArray lessonlist = result.getJSONArray("data");
                    if (lessonlist != null) {
                        // parseLessons returns null if any element is malformed, so the callback
                        // can receive null here instead of a list.
                        ArrayList<Promotion> coachLessonList = parseLessons(lessonlist, context);
                        callback.onSuccess(coachLessonList);
                    } else {
                        callback.onSuccess(new ArrayList<Promotion>());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onFailure(ApiResult.fromCode(ApiResult.ResultCode.DAY_DATA_FAIL));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                ApiResult.ResultCode errCode;
                // Same mapping as getMonthLessonSum and getCoachWeekTimes: 403 means no rights to
                // record lessons, and unlisted statuses fall to DAY_DATA_NETWORK_ACCESS_FAIL.
                switch (statusCode) {
                    case 400:
                        errCode = ApiResult.ResultCode.DAY_DATA_FORMAT_INCORRECT;
                        break;
                    case 401:
                        errCode = ApiResult.ResultCode.DAY_DATA_NOT_LOGIN;
                        break;
                    case 403:
                        errCode = ApiResult.ResultCode.DAY_DATA_NO_RIGHTS_RECORD_LESSON;
                        break;
                    case 500:
                        errCode = ApiResult.ResultCode.DAY_DATA_FAIL;
                        break;
                    default:
                        errCode = ApiResult.ResultCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                        break;
                }
                callback.onFailure(ApiResult.fromCode(errCode));
            }
        });
    }
}
