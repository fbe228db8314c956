/*
 * Keeps a local SQLite copy of one user's lessons in one group (uid, gid), filled from the server
 * in pages. fetchAllLessons asks for 30 lessons from a start id and stores the page. It then asks
 * again from the page's highest id plus one, until a page comes back short, and passes every
 * stored lesson for the pair to the caller. Confirmed lessons at least 60 days old go to
 * frozen_lessons and the rest to temp_lessons, which refreshLessons wipes and fetches again.
 * Images sit in lesson_images by lesson id, page totals in lesson_sum. Times are milliseconds in
 * memory and seconds on disk.
 */
package com.taltalia.data;

import cz.msebera.android.httpclient.Header;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.taltalia.crypto.Clock;
import com.taltalia.crypto.ImageUrlResolver;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LessonManager {
    final static String TAG = "DAY_LESSON_MODULE";

    /**
     * Created eagerly when the class loads. The class keeps no mutable state, so every method
     * works only from its arguments and the database.
     */
    static private LessonManager instance = new LessonManager();

    private LessonManager() {}

    /**
     * Gives the next paging start point. It starts from 0, so an empty list, or one whose ids are
     * all 0 or below, returns 0.
     */
    private int maxLessonId(ArrayList<Lesson> lessons) {
        int max = 0;
        for (Lesson lesson : lessons) {
            if (lesson.getId() > max) {
                max = lesson.getId();
            }
        }
        return max;
    }

    static public LessonManager getInstance() {
        return instance;
    }

    /**
     * Shared by the frozen and temp loaders; the table name is formatted into the SQL, while uid
     * and gid are bound. Columns are read by position, in the order the insert statements write
     * them: id, uid, gid, cid, four times, then message. Each row's images are loaded through the
     * same open handle, so they must be read before the db.close at the end.
     */
    private ArrayList<Lesson> queryLessons(int uid, int gid, String tableName, Context context) {
        ArrayList<Lesson> lessons = new ArrayList<Lesson>();
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(String.format("SELECT * FROM %s WHERE uid=? AND gid=?;", tableName),
                new String[]{Integer.toString(uid), Integer.toString(gid)});
        while (cursor.moveToNext()) {
            int id = cursor.getInt(0);
            int cid = cursor.getInt(3);
            // Seconds on disk become milliseconds here: a stored 1,500,000,000 comes back as
            // 1,500,000,000,000.
            Long recordTime = cursor.getLong(4) * 1000;
            Long startTime = cursor.getLong(5) * 1000;
            Long endTime = cursor.getLong(6) * 1000;
            Long confirmTime = cursor.getLong(7) * 1000;
            String content = cursor.getString(8);
            ArrayList<LessonImage> images = loadLessonDetails(db, id);
            Lesson lesson = new Lesson(id, uid, gid, cid, recordTime, startTime, endTime, confirmTime, content, images);
            lessons.add(lesson);
        }
        cursor.close();
        db.close();
        return lessons;
    }

    /**
     * Uses the caller's open database and leaves it open for the caller to close. Column 1 holds
     * the remote URL and column 2 the local path. A lesson with no image rows gets an empty list,
     * never null.
     */
    private ArrayList<LessonImage> loadLessonDetails(SQLiteDatabase db, int lid) {
        Log.d(TAG, "load lesson detail from db");
        Cursor c = db.rawQuery("SELECT * FROM lesson_images WHERE lid=?;",
                new String[]{Integer.toString(lid)});
        ArrayList<LessonImage> images = new ArrayList<LessonImage>();
        while (c.moveToNext()) {
            String uri = c.getString(1);
            String path = c.getString(2);
            LessonImage image = new LessonImage(lid, uri, path);
            images.add(image);
        }
        c.close();
        return images;
    }

    /**
     * If an element fails to parse, the whole page fails. A shortened page would read as the last
     * one and end the paging.
     */
    private ArrayList<Lesson> parseLessons(JSONArray jsonArray, Context context) throws JSONException {
        ArrayList<Lesson> lessons = new ArrayList<Lesson>();
        try {
            for (int i = 0; i < jsonArray.length(); ++i) {
                Lesson lesson = new Lesson(jsonArray.getJSONObject(i), context);
                lessons.add(lesson);
            }
        } catch (JSONException e) {
            // Logged and rethrown, so the response handler in fetchLessons turns it into
            // DAY_DATA_FAIL.
            e.printStackTrace();
            throw e;
        }
        return lessons;
    }

    /**
     * Posts one page request; start is a lesson id, not an offset, and span is the page size. The
     * callback gets only the parsed page, while the page's totals are saved to lesson_sum as a
     * side effect. Nothing is written to the lesson tables here; the caller does that.
     */
    private void fetchLessons(int start, final int gid, final int uid, int count,final Context context,
                              final LessonListCallback2 callback) {
        Log.d(TAG, "Get student Lesson");
        String url = ApiClient.baseUrl + "/lessons/get";
        RequestParams params = new RequestParams();
        params.put("gid", gid);
        params.put("uid", uid);
        params.put("start", start);
        params.put("span", count);
        ApiClient client = ApiClient.getClient(context);
        client.post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                ApiResult.ResultCode code;
                // Maps status codes to result codes: 500 to DAY_DATA_FAIL, 400 to
                // DAY_DATA_FORMAT_INCORRECT, 401 to DAY_DATA_NOT_LOGIN, and any other status to
                // DAY_DATA_NETWORK_ACCESS_FAIL.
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
                    default:
                        code = ApiResult.ResultCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                }
                callback.onError(ApiResult.fromCode(code));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    // Any missing key from result.data down to records, or a bad record, throws and
                    // is reported as DAY_DATA_FAIL. The summary is then not saved.
                    JSONObject object = new JSONObject(responseString);
                    JSONObject result = object.getJSONObject("result");
                    JSONObject data = result.getJSONObject("data");
                    if (data != null) {
                        int total = data.getInt("total");
                        int learnt =data.getInt("learnt");
                        int remain = data.getInt("remain");
                        int remainMoney = data.getInt("remain_money");
                        LessonSummary lessonSum = new LessonSummary(uid, gid, total, learnt, remain, remainMoney);
                        JSONArray array = data.getJSONArray("records");
                        ArrayList<Lesson> lessons = parseLessons(array, context);
                        // Written before the callback runs, so a caller that reads
                        // getLessonSummary on success sees the new totals. Each page overwrites
                        // the row, so the last page's totals are the ones kept.
                        saveLessonSummary(lessonSum, context);

                        callback.onLessonsLoaded(lessons);
                    } else {
                        callback.onError(ApiResult.fromCode(ApiResult.ResultCode.DAY_DATA_FAIL));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(ApiResult.fromCode(ApiResult.ResultCode.DAY_DATA_FAIL));
                }
            }
        });
    }

    /**
     * Opens one database handle for both tables and closes it after both passes. Temp rows take
     * their gid from the argument, while frozen rows take it from each lesson.
     */
    private void saveLessons(int gid, int uid, ArrayList<Lesson> lessons, Context context) {
        ArrayList<Lesson> frozenLessons = new ArrayList<Lesson>();
        ArrayList<Lesson> tempLessons = new ArrayList<Lesson>();
        splitLessons(lessons, frozenLessons, tempLessons);
        Log.d(TAG, String.format("save lessons to db, frozen %d and temp %d", frozenLessons.size(), tempLessons.size()));

        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.openDatabase(context);
        saveFrozenLessons(frozenLessons, db, context);
        saveTempLessons(gid, uid, tempLessons, db, context);

        dbHelper.closeDatabase();
    }

    /**
     * Insert-only: a lesson whose id is already in temp_lessons is skipped, so its fields and
     * images stay as first stored. Only newly inserted lessons get their image rows replaced.
     */
    private void saveTempLessons(int gid, int uid, ArrayList<Lesson> lessons, SQLiteDatabase db,
                                 Context context) {
        for (int i = 0; i < lessons.size(); ++i) {
            Lesson lesson = lessons.get(i);
            Cursor cursor = db.rawQuery("SELECT * FROM temp_lessons WHERE id=? ;",
                    new String[]{Integer.toString(lesson.getId())});
            if (cursor.moveToNext()) {
                cursor.close();
            } else {
                cursor.close();
                // Integer division turns times back into whole seconds and drops the milliseconds:
                // 1,500,000,000,999 is stored as 1,500,000,000.
                db.execSQL("INSERT INTO temp_lessons (id," +
                                "uid,gid,cid,record_time,start_time,end_time,confirm_time,message) VALUES " +
                                "(?, ?, ?, ?, ?, ?, ?, ?, ?);",
                        new String[]{Integer.toString(lesson.getId()),
                                Integer.toString(lesson.getUid()),
                                Integer.toString(gid),
                                Integer.toString(lesson.getCid()),
                                Long.toString(lesson.getRecordTime() / 1000),
                                Long.toString(lesson.getStartTime() / 1000),
                                Long.toString(lesson.getEndTime() / 1000),
                                Long.toString(lesson.getConfirmTime() / 1000),
                                lesson.getMessage()});
                replaceLessonImages(lesson.getId(), lesson.getImages(), db, context);
            }
        }
    }

    /**
     * First step of an image upload. It asks the server for an upload key, a token and two base
     * URLs, and sends the lesson id as the target. Besides the codes fetchLessons uses, status 410
     * maps to DAY_DATA_MODIFY_LESSON_FORBIDDEN.
     */
    private void applyLessonImageUpload(int lid, final Context context,
                                        final ImageUploadCallback callback) {
        Log.d(TAG, "uploadingLessonImage");
        String url = ApiClient.baseUrl + "/imgs/applyUpload";
        RequestParams params = new RequestParams();
        params.put("type", 9);
        params.put("target_id", lid);
        ApiClient client = ApiClient.getClient(context);
        client.post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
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
                    case 410:
                        code = ApiResult.ResultCode.DAY_DATA_MODIFY_LESSON_FORBIDDEN;
                        break;
                    default:
                        code = ApiResult.ResultCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                }
                callback.onError(ApiResult.fromCode(code));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    JSONObject object = new JSONObject(responseString);
                    JSONObject data = object.getJSONObject("result").getJSONObject("data");
                    if (data != null) {
                        String key = data.getString("key");
                        String token = data.getString("token");
                        String uploadBase = data.getString("uploadBase");
                        String imageBase = data.getString("imageBase");
                        callback.onUploadInfo(key, token, uploadBase, imageBase);
                    } else {
                        callback.onError(ApiResult.fromCode(ApiResult.ResultCode.DAY_DATA_FAIL));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError(ApiResult.fromCode(ApiResult.ResultCode.DAY_DATA_FAIL));
                }
            }
        });
    }

    /**
     * Deletes by lesson id and remote URL together; a pair with no matching row deletes nothing
     * and raises no error.
     */
    private void deleteLessonImageRecord(int lid, String imageUri, Context context) {
        Log.d(TAG, "DeleteLessonImageFromDb");
        DatabaseHelper dbo = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = dbo.openDatabase(context);
        db.execSQL("DELETE FROM lesson_images WHERE lid=? AND image_uri=?;",
                new String[]{Integer.toString(lid), imageUri});
        dbo.closeDatabase();
    }

    /**
     * Plain insert with no existence check, so recording the same pair twice leaves two rows.
     */
    private void saveLessonImageRecord(int lessonId, String imageUri, String localUri,
                                 Context context) {
        Log.d(TAG, "SaveLessonImage");
        DatabaseHelper dbo = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = dbo.openDatabase(context);
        db.execSQL("INSERT INTO lesson_images (lid,image_uri,image_path) VALUES (?,?,?);",
                new String[]{Integer.toString(lessonId), imageUri, localUri});
        dbo.closeDatabase();
    }

    /**
     * Runs on the caller's open handle. All image rows for lid are deleted first. Each image is
     * then inserted under the lesson id it carries, not under lid. An empty list leaves the lesson
     * with no image rows.
     */
    private void replaceLessonImages(int lid, ArrayList<LessonImage> lessonImages, SQLiteDatabase db, Context context) {
        db.execSQL("DELETE from lesson_images WHERE lid=?;",
                new String[]{Integer.toString(lid)});
        for (int i = 0; i < lessonImages.size(); ++i) {
            LessonImage image = lessonImages.get(i);
            db.execSQL("INSERT INTO lesson_images (lid,image_uri,image_path) VALUES (?,?,?);",
                    new String[]{Integer.toString(image.getLessonId()), image.getUrl(), image.getLocalPath()});
        }
    }

    /**
     * Upsert keyed on uid and gid: an existing row has its four totals overwritten, otherwise a
     * new row is added. The cursor stays open across the write and is closed after it.
     */
    private void saveLessonSummary(LessonSummary lessonSum, Context context) {
        Log.d(TAG, "save lesson sum to db");
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.openDatabase(context);
        Cursor cursor = db.rawQuery("SELECT * FROM lesson_sum WHERE uid=? AND gid=?;",
                new String[]{Integer.toString(lessonSum.getUid()), Integer.toString(lessonSum.getGid())});
        if (cursor.moveToNext()) {
            db.execSQL("UPDATE lesson_sum SET " +
                            "total=?, learnt=?, remain=?, remain_money=? WHERE uid=? AND gid=?;",
                    new String[]{Integer.toString(lessonSum.getTotal()),
                            Integer.toString(lessonSum.getLearnt()),
                            Integer.toString(lessonSum.getRemain()),
                            Integer.toString(lessonSum.getRemainMoney()),
                            Integer.toString(lessonSum.getUid()),
                            Integer.toString(lessonSum.getGid())});
        } else {
            db.execSQL("INSERT INTO lesson_sum " +
                            "(uid,gid,total,learnt,remain,remain_money) VALUES " +
                            "(?, ?, ?, ?, ?, ?);",
                    new String[]{Integer.toString(lessonSum.getUid()),
                            Integer.toString(lessonSum.getGid()),
                            Integer.toString(lessonSum.getTotal()),
                            Integer.toString(lessonSum.getLearnt()),
                            Integer.toString(lessonSum.getRemain()),
                            Integer.toString(lessonSum.getRemainMoney())});
        }
        cursor.close();
        dbHelper.closeDatabase();
    }

    /**
     * Follows the same insert-only rule as saveTempLessons: once a lesson id is in frozen_lessons,
     * later fetches never change its row or images through this method.
     */
    private void saveFrozenLessons(ArrayList<Lesson> lessons, SQLiteDatabase db, Context context) {
        for (int i = 0; i < lessons.size(); ++i) {
            Lesson lesson = lessons.get(i);
            Cursor cursor = db.rawQuery("SELECT * FROM frozen_lessons WHERE id=? ;",
                    new String[]{Integer.toString(lesson.getId())});
            if (cursor.moveToNext()) {
                cursor.close();
            } else {
                cursor.close();
                db.execSQL("INSERT INTO frozen_lessons (id," +
                                "uid,gid,cid,record_time,start_time,end_time,confirm_time,message) VALUES " +
                                "(?, ?, ?, ?, ?, ?, ?, ?, ?);",
                        new String[]{Integer.toString(lesson.getId()),
                        Integer.toString(lesson.getUid()),
                        Integer.toString(lesson.getGid()),
                        Integer.toString(lesson.getCid()),
                        Long.toString(lesson.getRecordTime() / 1000),
                        Long.toString(lesson.getStartTime() / 1000),
                        Long.toString(lesson.getEndTime() / 1000),
                        Long.toString(lesson.getConfirmTime() / 1000),
                        lesson.getMessage()});
                replaceLessonImages(lesson.getId(), lesson.getImages(), db, context);
            }
        }
    }

    /**
     * Equals 60 days: 2 × 30 × 24 × 3600 = 5,184,000 seconds, and times 1000 gives 5,184,000,000
     * ms. The long literal makes that last product 64-bit, since the result would not fit in an
     * int.
     */
    private static final Long CLOSE_TIME_DELTA_MS = 2 * 30 * 24 * 3600 * 1000L; // 2 month

    /**
     * A lesson is frozen only when it is confirmed and its record time is at least 60 days before
     * now, boundary included. With now at day 100, a confirmed lesson recorded on day 40 is frozen
     * and one from day 41 is temp; an unconfirmed lesson is temp at any age. Clock.now is compared
     * with millisecond times, so it must return milliseconds.
     */
    private void splitLessons(ArrayList<Lesson> allLessons, ArrayList<Lesson> frozenLessons,
                              ArrayList<Lesson> tempLessons) {
        Long now = Clock.now();
        for (Lesson l : allLessons) {
            if (l.getRecordTime() <= now - CLOSE_TIME_DELTA_MS && l.isConfirmed()) {
                frozenLessons.add(l);
            } else {
                tempLessons.add(l);
            }
        }
    }

    /**
     * MAX over no matching rows still returns one row, holding NULL. refreshLessons relies on
     * getInt reading that NULL as 0, so fetching then starts at id 1.
     */
    private int loadMaxFrozenId(int uid, int gid, Context context) {
        Log.d(TAG, "load max lesson from db");
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT MAX(id) FROM frozen_lessons WHERE uid=? AND gid=?",
                new String[]{Integer.toString(uid), Integer.toString(gid)});
        int maxId = 0;
        if (cursor.moveToNext()) {
            maxId = cursor.getInt(0);
        }
        cursor.close();
        db.close();
        return maxId;
    }

    /**
     * Frozen lessons come first, then temp ones. Neither query has an ORDER BY, so the order
     * inside each group is whatever SQLite returns.
     */
    private ArrayList<Lesson> loadAllLessons(int uid, int gid, Context context) {
        ArrayList<Lesson> lessons = loadFrozenLessons(uid, gid, context);
        lessons.addAll(loadTempLessons(uid, gid, context));
        return lessons;
    }

    private ArrayList<Lesson> loadFrozenLessons(int uid, int gid, Context context) {
        return queryLessons(uid, gid, "frozen_lessons", context);
    }

    private ArrayList<Lesson> loadTempLessons(int uid, int gid, Context context) {
        return queryLessons(uid, gid, "temp_lessons", context);
    }

    /**
     * Image rows are removed first, while the temp ids can still be read, and then the temp rows
     * themselves. Only rows for this gid and uid are touched.
     */
    private void clearTempLessons(int gid, int uid, Context context) {
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.openDatabase(context);
        Cursor cursor = db.rawQuery("SELECT id FROM temp_lessons WHERE gid=? AND uid=?;",
                new String[]{Integer.toString(gid), Integer.toString(uid)});
        while (cursor.moveToNext()) {
            db.execSQL("DELETE from lesson_images WHERE lid=?;",
                    new String[]{Integer.toString(cursor.getInt(0))});
        }
        cursor.close();
        db.execSQL("DELETE FROM temp_lessons WHERE gid=? AND uid=?;",
                new String[]{Integer.toString(gid), Integer.toString(uid)});
        dbHelper.closeDatabase();
    }

    /**
     * Returns null when no summary has been stored for the pair yet, for example before the first
     * successful fetch. Columns 2 to 5 are read by position as total, learnt, remain and remain
     * money.
     */
    private LessonSummary loadLessonSummary(int uid, int gid, Context context) {
        Log.d(TAG, "load lesson sum from db");
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM lesson_sum WHERE uid=? AND gid=?;",
                new String[]{Integer.toString(uid), Integer.toString(gid)});
        LessonSummary lessonSum = null;
        if (cursor.moveToNext()) {
            int total = cursor.getInt(2);
            int learnt = cursor.getInt(3);
            int remain = cursor.getInt(4);
            int remainMoney = cursor.getInt(5);
            lessonSum = new LessonSummary(uid, gid, total, learnt, remain, remainMoney);
        }
        cursor.close();
        db.close();
        return lessonSum;
    }

    /**
     * Reads the local database only and fetches nothing; fetchAllLessons or refreshLessons bring
     * the data up to date.
     */
    public ArrayList<Lesson> getLessons(int uid, int gid, Context context) {
        return loadAllLessons(uid, gid, context);
    }

    /**
     * Runs the same query as loadLessonDetails, but opens and closes its own database handle.
     */
    public ArrayList<LessonImage> loadLessonImages(int lid, Context context) {
        Log.d(TAG, "LoadLessonImagesFromDb");
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM lesson_images WHERE lid=?;",
                new String[]{Integer.toString(lid)});
        ArrayList<LessonImage> lessonImages = new ArrayList<LessonImage>();
        while (c.moveToNext()) {
            String uri = c.getString(1);
            String path = c.getString(2);
            LessonImage li = new LessonImage(lid, uri, path);
            lessonImages.add(li);
        }
        c.close();
        db.close();
        return lessonImages;
    }

    /**
     * The recursion runs through network callbacks, so each page is requested after the previous
     * response arrives and the stack does not grow. Example: starting at 1, a full page of 30 with
     * highest id 30 is saved and id 31 is requested next. A page of 12 is then saved and, being
     * short, ends the paging. The caller gets every stored lesson for the pair, not only the
     * fetched ones. An error on any page stops paging and keeps the pages already saved. A null
     * callback is allowed, and pages are still saved.
     */
    public void fetchAllLessons(final int start, final int gid, final int uid,
                                final Context context, final LessonListCallback2 callback) {
        Log.d(TAG, "Get student Lesson");
        fetchLessons(start, gid, uid, 30, context, new LessonListCallback2() {
            @Override
            public void onLessonsLoaded(ArrayList<Lesson> lessons) {
                int max = maxLessonId(lessons);
                saveLessons(gid, uid, lessons, context);
                if (lessons.size() < 30) {
                    if (callback != null) {
                        ArrayList<Lesson> allLessons = loadAllLessons(uid, gid, context);
                        callback.onLessonsLoaded(allLessons);
                    }
                } else {
                    fetchAllLessons(max + 1, gid, uid, context, callback);
                }
            }

            @Override
            public void onError(ApiResult result) {
                if (callback != null) {
                    callback.onError(result);
                }
            }
        });
    }

    /**
     * The order matters. The frozen maximum and the lowest temp id are read first, temp rows are
     * cleared, and fetching resumes after the last frozen id, or at the lowest temp id when that is
     * lower. This re-downloads the non-frozen lessons. With no frozen rows, fetching starts at id 1.
     */
    public void refreshLessons(int gid, int uid, Context context, LessonListCallback2 callback) {
        int start = loadMaxFrozenId(uid, gid, context) + 1;
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT MIN(id) FROM temp_lessons WHERE uid=? AND gid=?",
                new String[]{Integer.toString(uid), Integer.toString(gid)});
        // MIN over no temp rows gives NULL, which isNull filters out, so start stays one past the
        // frozen maximum. Example: a frozen maximum of 40 and a lowest temp id of 35 give start
        // 35.
        if (cursor.moveToNext() && !cursor.isNull(0)) {
            start = Math.min(start, cursor.getInt(0));
        }
        cursor.close();
        db.close();
        // The clear must come first because saveTempLessons skips ids already present; stale temp
        // rows left in place would never take the downloaded values.
        clearTempLessons(gid, uid, context);
        fetchAllLessons(start, gid, uid, context, callback);
    }

    /**
     * Three steps run in order: ask for upload details, upload the file, then copy it locally and
     * record both locations. A failure at either network step goes to onFailure, and nothing is
     * stored.
     */
    public void addLessonImage(final int lid, final File file, final Context context,
                               final GeTuiCallback callback) {
        Log.d(TAG, "addLessonImage");
        applyLessonImageUpload(lid, context, new ImageUploadCallback() {
            @Override
            public void onUploadInfo(String key, String token, String uploadBase, String imageBase) {
                ImageManager.getInstance().uploadImage(uploadBase, file, key, token, context, new GeTuiCallback() {
                    @Override
                    public void onSuccess(String str) {
                        // The public URL is the image base with the key appended as is, and the
                        // local copy goes to the path the resolver derives from the same key.
                        String url = imageBase + key;
                        String path = ImageUrlResolver.resolve(context, key);
                        // If the local copy fails, the caller gets DAY_DATA_FILE_IO_ERROR and no
                        // row is recorded, even though the upload itself has already completed.
                        try {
                            ImageUrlResolver.copyFile(file, path);
                        } catch (IOException e) {
                            e.printStackTrace();
                            callback.onFailure(ApiResult.fromCode(ApiResult.ResultCode.DAY_DATA_FILE_IO_ERROR));
                            return;
                        }
                        saveLessonImageRecord(lid, url, path, context);
                        callback.onSuccess("");
                    }

                    @Override
                    public void onFailure(ApiResult result) {
                        callback.onFailure(result);
                    }
                });
            }

            @Override
            public void onError(ApiResult result) {
                callback.onFailure(result);
            }
        });
    }

    /**
     * The server is asked first, and only a successful response removes the local row; the
     * response body is not read. Failure codes map as in applyLessonImageUpload, 410 included, and
     * the local row is kept.
     */
    public void deleteLessonImage(final int lid, final String imageUri, Context context,
                                  final GeTuiCallback callback) {
        Log.d(TAG, "deleteLessonImage");
        String url = ApiClient.baseUrl + "/lessons/deleteImage";
        RequestParams params = new RequestParams();
        params.put("lid", lid);
        params.put("img", imageUri);
        ApiClient client = ApiClient.getClient(context);
        client.post(url, params,  new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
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
                    case 410:
                        code = ApiResult.ResultCode.DAY_DATA_MODIFY_LESSON_FORBIDDEN;
                        break;
                    default:
                        code = ApiResult.ResultCode.DAY_DATA_NETWORK_ACCESS_FAIL;
                }
                callback.onFailure(ApiResult.fromCode(code));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                deleteLessonImageRecord(lid, imageUri, context);
                callback.onSuccess("");
            }
        });
    }

    /**
     * Reads locally only and may return null, as loadLessonSummary does when no row exists.
     */
    public LessonSummary getLessonSummary(int uid, int gid, Context context) {
        return loadLessonSummary(uid, gid, context);
    }
}
