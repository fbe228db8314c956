/*
 * Keeps a coach's student list in step between the server and the local SQLite database, and
 * answers screens from the local copy. Network methods post through ApiClient and report to a
 * StudentCallback. On success, fetchAllStudents writes user rows and coach_students rows,
 * updateStudentTarget and addStudent write the user row only, and deleteStudent removes one
 * coach_students row. loadStudents and loadStudentsInGroup read only the database, so they show
 * what earlier requests stored. Each request turns a failure status into an ApiResult code with
 * its own table, and any unlisted status is reported as a network access failure.
 */
package com.taltalia.data;

import cz.msebera.android.httpclient.Header;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.taltalia.data.ApiResult.ResultCode;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CoachStudentRepository {
    /**
     * Created eagerly when the class loads; the class holds no other fields, so every caller
     * shares this one instance.
     */
    private static CoachStudentRepository instance = new CoachStudentRepository();

    private CoachStudentRepository() {
    }

    public static CoachStudentRepository getInstance() {
        return instance;
    }

    /**
     * Replaces every coach_students row of coach cid with the given list. The delete runs first,
     * so an empty list leaves the coach with no rows, and a student missing from the list
     * disappears locally. The database comes from openDatabase and is released with closeDatabase
     * at the end.
     */
    private void saveEnrollments(int cid, ArrayList<GymMembership> students, Context context) {
        Log.d("COACH_STUDENTS_MODULE", "save coach and student to db");
        DatabaseHelper dbHlp = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = dbHlp.openDatabase(context);

        String sql = "DELETE FROM coach_students WHERE cid=?;";
        db.execSQL(sql, new String[]{Integer.toString(cid)});

        for (int i = 0; i < students.size(); i++) {
            GymMembership student = students.get(i);
            // The boolean is stored as 1 or 0, and queryStudentsLocally reads any value above 0
            // back as true.
            int valid = student.getValid() ? 1 : 0;
            String insertCSSql = "INSERT INTO coach_students (uid, cid,gid,is_valid,last_arrive, remain_day) VALUES (?,?,?,?,?,?);";
            // Values bind by position to the column list above. last_arrive is stored in seconds:
            // 1700000123456 ms is saved as 1700000123, and queryStudentsLocally multiplies it back
            // to 1700000123000, so the sub-second digits are lost.
            db.execSQL(insertCSSql, new String[]{
                    Integer.toString(student.getRecordId()),
                    Integer.toString(student.getUserId()),
                    Integer.toString(student.getGymId()),
                    Integer.toString(valid),
                    Long.toString(student.getLastArrive() / 1000),
                    Integer.toString(student.getRemainDays())
            });
        }

        DatabaseHelper.getInstance(context).closeDatabase();
    }

    /**
     * Writes each user through CoachRepository.saveUser on one opened database shared by the whole
     * loop; nothing is written to coach_students here.
     */
    private void saveStudents(ArrayList<User> students, Context context) {
        Log.d("COACH_STUDENTS_MODULE", "saving students data to db");
        DatabaseHelper dbHlp = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = dbHlp.openDatabase(context);
        for (User student : students) {
            CoachRepository.getInstance().saveUser(db, student);
        }
        DatabaseHelper.getInstance(context).closeDatabase();
    }

    /**
     * Builds the list from coach_students rows and runs a second query for each row to fetch its
     * user. A gid above 0 narrows the rows to that group, while 0 or below returns every group of
     * the coach. A row whose uid has no user row is skipped, so the list can be shorter than the
     * number of enrollments.
     */
    private ArrayList<User> queryStudentsLocally(int cid, int gid, Context context) {
        Log.d("COACH_STUDENTS_MODULE", "loading students locally");
        ArrayList<User> students = new ArrayList<>();
        DatabaseHelper dbh = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = dbh.getReadableDatabase();

        String sql = String.format("SELECT * FROM coach_students WHERE cid=%d;", cid);
        if (gid > 0) {
            sql = String.format("SELECT * FROM coach_students WHERE cid=%d AND gid=%d;", cid, gid);
        }
        Cursor csCursor = db.rawQuery(sql, null);
        while (csCursor.moveToNext()) {
            // Reads columns by index, which assumes the table's columns run uid, cid, gid,
            // is_valid, last_arrive, remain_day, the same order as the insert in saveEnrollments.
            int uid = csCursor.getInt(0);
            boolean valid = csCursor.getInt(3) > 0;
            // Converts seconds back to milliseconds; the 1000L operand makes the product a long,
            // so it cannot overflow int.
            Long lastArrive = csCursor.getInt(4) * 1000L;
            int remainDays = csCursor.getInt(5);
            Cursor userCursor = db.rawQuery("SELECT * FROM user WHERE uid=?;", new String[]{Integer.toString(uid)});
            if (userCursor.moveToNext()) {
                User user = CoachRepository.getInstance().parseUser(userCursor);
                // These three fields come from the coach_students row and are set on top of
                // whatever parseUser built from the user row.
                user.setValid(valid);
                user.setLastArrive(lastArrive);
                user.setRemainDays(remainDays);
                students.add(user);
            }
            userCursor.close();
        }
        csCursor.close();
        db.close();
        return students;
    }

    /**
     * Removes only the pairing of uid with coach cid; the student's row in the user table stays.
     */
    private void deleteStudentLocally(int uid, int cid, Context context) {
        Log.d("COACH_STUDENTS_MODULE", "delete student");
        DatabaseHelper dbHlp = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = dbHlp.openDatabase(context);
        String sql = "DELETE FROM coach_students WHERE uid=? AND cid=?;";
        db.execSQL(sql, new String[]{Integer.toString(uid), Integer.toString(cid)});
        DatabaseHelper.getInstance(context).closeDatabase();
    }

    /**
     * Reads the local database only; no request is sent.
     */
    public ArrayList<User> loadStudentsInGroup(int cid, int gid, Context context) {
        return queryStudentsLocally(cid, gid, context);
    }

    public ArrayList<User> loadStudents(int cid, Context context) {
        // Passing gid 0 means queryStudentsLocally applies no group filter.
        return queryStudentsLocally(cid, 0, context);
    }

    /**
     * Posts with no parameters. On success it parses each element of result.data twice, as a User
     * and as a GymMembership tied to cid. Users are saved before the coach's enrollment rows are
     * replaced, and the callback runs only after both writes, so a screen that reloads from the
     * database in onSuccess sees the new data.
     */
    public void fetchAllStudents(final int cid, final Context context, final StudentCallback callback) {
        Log.d("COACH_STUDENTS_MODULE", "get current gym all students");
        String url = ApiClient.baseUrl + "/students/getAllRelated";
        RequestParams params = new RequestParams();
        ApiClient.getClient(context).post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                try {
                    // getJSONObject and getJSONArray throw JSONException when result or data is
                    // missing or has the wrong type, which goes to the catch below and reports
                    // DAY_DATA_FAIL. An empty array instead succeeds with an empty list and clears
                    // the coach's rows.
                    JSONArray studentsData = new JSONObject(responseBody)
                            .getJSONObject("result")
                            .getJSONArray("data");
                    ArrayList<User> students = new ArrayList<>();
                    ArrayList<GymMembership> enrollments = new ArrayList<>();

                    if (studentsData == null) {
                        callback.onError(ApiResult.fromCode(ApiResult.ResultCode.DAY_DATA_FAIL));
                    } else {
                        for (int i = 0; i < studentsData.length(); i++) {
                            User student = new User((JSONObject) studentsData.get(i));
                            GymMembership enrollment = new GymMembership((JSONObject) studentsData.get(i), cid);
                            // Runs before saveStudents and the callback, so both receive the user
                            // after resolveImagePath has run.
                            student.resolveImagePath(context);
                            students.add(student);
                            enrollments.add(enrollment);
                        }
                        saveStudents(students, context);
                        saveEnrollments(cid, enrollments, context);
                        callback.onSuccess(students);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(ApiResult.fromCode(ApiResult.ResultCode.DAY_DATA_FAIL));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                Log.d("COACH_STUDENTS_MODULE", "error code is " + Integer.toString(statusCode));

                // Each listed status has its own code; any other status, such as 404 or 502,
                // becomes DAY_DATA_NETWORK_ACCESS_FAIL. For this request 403 means
                // DAY_DATA_UID_NOT_CURRENT_USER_OR_COACH, while other requests map 403 to other
                // codes.
                ResultCode code;
                switch (statusCode) {
                    case 400:
                        code = ResultCode.DAY_DATA_FORMAT_INCORRECT;
                        break;
                    case 401:
                        code = ResultCode.DAY_DATA_NOT_LOGIN;
                        break;
                    case 403:
                        code = ResultCode.DAY_DATA_UID_NOT_CURRENT_USER_OR_COACH;
                        break;
                    case 500:
                        code = ResultCode.DAY_DATA_FAIL;
                        break;
                    default:
                        code = ResultCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                }

                callback.onError(ApiResult.fromCode(code));
            }
        });
    }

    /**
     * Sends keyword as the filter parameter and returns the matching users without writing to the
     * database, so search results never show up in loadStudents.
     */
    public void searchStudents(final String keyword, final Context context, final StudentCallback callback) {
        Log.d("COACH_STUDENTS_MODULE", "query student");
        String url = ApiClient.baseUrl + "/students/filterStudents";
        RequestParams params = new RequestParams();
        params.put("filter", keyword);
        ApiClient.getClient(context).post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                try {
                    JSONArray studentsData = new JSONObject(responseBody)
                            .getJSONObject("result")
                            .getJSONArray("data");
                    ArrayList<User> students = new ArrayList<>();
                    if (studentsData == null) {
                        callback.onError(ApiResult.fromCode(ApiResult.ResultCode.DAY_DATA_FAIL));
                    } else {
                        for (int i = 0; i < studentsData.length(); i++) {
                            User student = new User((JSONObject) studentsData.get(i));
                            student.resolveImagePath(context);
                            students.add(student);
                        }
                        callback.onSuccess(students);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(ApiResult.fromCode(ApiResult.ResultCode.DAY_DATA_FAIL));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                ResultCode code;
                // Unlike fetchAllStudents, 403 maps to DAY_DATA_NOT_COACH here, and 409 maps to
                // DAY_DATA_STUDENT_NOT_EXIST.
                switch (statusCode) {
                    case 400:
                        code = ResultCode.DAY_DATA_FORMAT_INCORRECT;
                        break;
                    case 401:
                        code = ResultCode.DAY_DATA_NOT_LOGIN;
                        break;
                    case 403:
                        code = ResultCode.DAY_DATA_NOT_COACH;
                        break;
                    case 409:
                        code = ResultCode.DAY_DATA_STUDENT_NOT_EXIST;
                        break;
                    case 500:
                        code = ResultCode.DAY_DATA_FAIL;
                        break;
                    default:
                        code = ResultCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                }
                callback.onError(ApiResult.fromCode(code));
            }
        });
    }

    /**
     * Posts uid and target. The response data is a single user object, which is wrapped in a
     * one-element list so it can go through saveStudents and the list-based callback. Only the
     * user row is rewritten; coach_students is not touched.
     */
    public void updateStudentTarget(int uid, int target, final Context context, final StudentCallback callback) {
        Log.d("COACH_STUDENTS_MODULE", "updateStudentTarget");
        String url = ApiClient.baseUrl + "/students/updateTarget";
        RequestParams params = new RequestParams();
        params.put("uid", uid);
        params.put("target", target);
        ApiClient.getClient(context).post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                try {
                    JSONObject studentsData = new JSONObject(responseBody)
                            .getJSONObject("result")
                            .getJSONObject("data");
                    ArrayList<User> students = new ArrayList<>();
                    if (studentsData == null) {
                        callback.onError(ApiResult.fromCode(ApiResult.ResultCode.DAY_DATA_FAIL));
                    } else {
                        students.add(new User(studentsData));
                        students.get(0).resolveImagePath(context);
                        saveStudents(students, context);
                        callback.onSuccess(students);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(ApiResult.fromCode(ApiResult.ResultCode.DAY_DATA_FAIL));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                ResultCode code;
                switch (statusCode) {
                    case 400:
                        code = ResultCode.DAY_DATA_FORMAT_INCORRECT;
                        break;
                    case 401:
                        code = ResultCode.DAY_DATA_NOT_LOGIN;
                        break;
                    case 403:
                        // For this request 403 maps to DAY_DATA_NOT_ROOT_MODIFY_STUDENT_TARGET and
                        // 409 to DAY_DATA_ID_NOT_EXIST.
                        code = ResultCode.DAY_DATA_NOT_ROOT_MODIFY_STUDENT_TARGET;
                        break;
                    case 409:
                        code = ResultCode.DAY_DATA_ID_NOT_EXIST;
                        break;
                    case 500:
                        code = ResultCode.DAY_DATA_FAIL;
                        break;
                    default:
                        code = ResultCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                }
                callback.onError(ApiResult.fromCode(code));
            }
        });
    }

    /**
     * Posts uid only. On success the returned user is saved to the user table, but no
     * coach_students row is written, so loadStudents lists the new student only after
     * fetchAllStudents has rewritten the coach's rows.
     */
    public void addStudent(int cid, final int uid, final Context context, final StudentCallback callback) {
        Log.d("COACH_STUDENTS_MODULE", "add student to current coach");
        String url = ApiClient.baseUrl + "/students/addStudentWithUid";
        RequestParams params = new RequestParams();
        params.put("uid", uid);
        ApiClient.getClient(context).post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                try {
                    JSONObject studentData = new JSONObject(responseBody)
                            .getJSONObject("result").getJSONObject("data");
                    ArrayList<User> students = new ArrayList<>();
                    if (studentData == null) {
                        callback.onError(ApiResult.fromCode(ApiResult.ResultCode.DAY_DATA_FAIL));
                    } else {
                        students.add(new User(studentData));
                        students.get(0).resolveImagePath(context);
                        saveStudents(students, context);
                        callback.onSuccess(students);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(ApiResult.fromCode(ApiResult.ResultCode.DAY_DATA_FAIL));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                Log.d("COACH_STUDENTS_MODULE", "error code is " + Integer.toString(statusCode));

                ResultCode code;
                switch (statusCode) {
                    case 400:
                        code = ResultCode.DAY_DATA_FORMAT_INCORRECT;
                        break;
                    case 401:
                        code = ResultCode.DAY_DATA_NOT_LOGIN;
                        break;
                    case 403:
                        code = ResultCode.DAY_DATA_UID_NOT_CURRENT_USER_OR_COACH;
                        break;
                    // 409 and 410 tell apart a student who is already added from one who does not
                    // exist.
                    case 409:
                        code = ResultCode.DAY_DATA_STUDENT_ALREADY_ADD;
                        break;
                    case 410:
                        code = ResultCode.DAY_DATA_STUDENT_NOT_EXIST;
                        break;
                    case 500:
                        code = ResultCode.DAY_DATA_FAIL;
                        break;
                    default:
                        code = ResultCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                }

                callback.onError(ApiResult.fromCode(code));
            }
        });
    }

    /**
     * Only uid goes to the server; cid is used for the local delete that follows a successful
     * reply. onSuccess receives null rather than a list, so callers must not read its argument.
     */
    public void deleteStudent(final int uid, final int cid, final Context context, final StudentCallback callback) {
        Log.d("COACH_STUDENTS_MODULE", "delete student to current coach");
        String url = ApiClient.baseUrl + "/students/delete";
        RequestParams params = new RequestParams();
        params.put("uid", uid);
        ApiClient.getClient(context).post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                // Removes the local row only after the server confirms and ignores the response
                // body, so a failed request leaves the local list unchanged.
                deleteStudentLocally(uid, cid, context);
                callback.onSuccess(null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                Log.d("COACH_STUDENTS_MODULE", "error code is " + Integer.toString(statusCode));

                ResultCode code;
                switch (statusCode) {
                    case 400:
                        code = ResultCode.DAY_DATA_FORMAT_INCORRECT;
                        break;
                    case 401:
                        code = ResultCode.DAY_DATA_NOT_LOGIN;
                        break;
                    case 403:
                        code = ResultCode.DAY_DATA_UID_NOT_CURRENT_USER_OR_COACH;
                        break;
                    case 409:
                        // For this request 409 reports that the student could not be deleted.
                        code = ResultCode.DAY_DATA_NOT_DELETE_STUDENT;
                        break;
                    case 500:
                        code = ResultCode.DAY_DATA_FAIL;
                        break;
                    default:
                        code = ResultCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                }

                callback.onError(ApiResult.fromCode(code));
            }
        });
    }
}
