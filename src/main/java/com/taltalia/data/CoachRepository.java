/*
 * Reads and writes the app's SQLite tables for the signed-in coach, gyms, users and student
 * records. Writes pair openDatabase with closeDatabase, and reads take getReadableDatabase and end
 * with db.close(). Both take and release one reference on the shared connection, so a read made
 * during another call does not close the connection under it. The signed-in coach is the single
 * cid in coach_login, and loadCoach, getUserId and getUser all start from it. Every time value
 * crosses into or out of the database by dividing or multiplying by 1000.
 */
package com.taltalia.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local store of the signed-in coach, gyms, users and the students' records. Times are kept in
 * seconds in the database and in milliseconds in the objects.
 */
public class CoachRepository {
    /**
     * Created eagerly; it keeps no state, so every method depends only on the database.
     */
    private static CoachRepository instance = new CoachRepository();

    private CoachRepository() {
    }

    public static CoachRepository getInstance() {
        return instance;
    }

    /**
     * rawQuery takes String selection arguments, so args(5, 86400L) gives {"5", "86400"}.
     */
    private static String[] args(Object... values) {
        String[] strings = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            strings[i] = String.valueOf(values[i]);
        }
        return strings;
    }

    /**
     * Each write takes one reference for its statement and releases it right after.
     */
    private void write(Context context, String sql, Object... values) {
        DatabaseHelper.getInstance(context).openDatabase(context).execSQL(sql, values);
        DatabaseHelper.getInstance(context).closeDatabase();
    }

    public void saveCoach(CoachInfo coach, Context context) {
        // The values follow the column order of the coach table, and a row with the same cid is
        // replaced.
        write(context, "INSERT OR REPLACE INTO coach VALUES (?,?,?,?,?,?,?,?,?,?);", coach.getCoachId(), coach.getGymId(),
                coach.getName(), coach.getPhone(), coach.getTitle(), coach.getInfo(), coach.getImgUrl(),
                coach.getImgPath(), coach.getHeadUrl(), coach.getHeadPath());
        // Clearing before the insert keeps coach_login at one row, so the subquery in loadCoach
        // finds this coach.
        clearLoginData(context);
        write(context, "INSERT INTO coach_login VALUES (?);", coach.getCoachId());
    }

    private CoachInfo queryCoach(String sql, String[] values, Context context) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();
        Cursor c = db.rawQuery(sql, values);
        CoachInfo coach = null;
        // Only the first row is read, with columns taken by position in the coach table's order;
        // the result is null when nothing matches.
        if (c.moveToNext()) {
            coach = new CoachInfo(c.getInt(0), c.getInt(1), c.getString(2), c.getString(3), c.getString(4),
                    c.getString(5), c.getString(6), c.getString(7), c.getString(8), c.getString(9));
        }
        c.close();
        db.close();
        return coach;
    }

    public CoachInfo loadCoach(Context context) {
        // With coach_login empty, the subquery yields NULL, nothing matches, and the result is
        // null.
        return queryCoach("SELECT * FROM coach WHERE cid=(SELECT cid FROM coach_login);", null, context);
    }

    public CoachInfo findCoach(int coachId, Context context) {
        return queryCoach("SELECT * FROM coach WHERE cid=?;", args(coachId), context);
    }

    public String getCoachSummary(Context context) {
        CoachInfo coach = loadCoach(context);
        return coach == null ? "none" : coach.getCoachId() + " " + coach.getName();
    }

    public void clearLoginData(Context context) {
        // After this, loadCoach returns null and getUserId returns 0 until saveCoach runs again.
        write(context, "DELETE FROM coach_login;");
    }

    public int getUserId(Context context) {
        CoachInfo coach = loadCoach(context);
        // The signed-in coach's id is used as the user id, and 0 means nobody is signed in.
        return coach == null ? 0 : coach.getCoachId();
    }

    public User getUser(Context context) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();
        // getUserId runs its own query first, taking and releasing its own reference.
        Cursor c = db.rawQuery("SELECT * FROM user WHERE uid=?;", args(getUserId(context)));
        User user = c.moveToNext() ? parseUser(c) : null;
        c.close();
        db.close();
        return user;
    }

    public void saveUser(SQLiteDatabase db, User user) {
        // Uses the caller's database without opening or closing it, so the caller owns the
        // reference; the birthday goes from milliseconds to seconds.
        db.execSQL("INSERT OR REPLACE INTO user VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?);", new Object[]{user.getUserId(),
                user.getPhone(), user.getVerified(), user.getBirthday() / 1000, user.getGender(), user.getHeight(),
                user.getNickname(), user.getOccupation(), user.getTarget(), user.getTargetAddition(), user.getImage(),
                user.getImagePath(), user.getIdCard()});
    }

    public User parseUser(Cursor c) {
        // A NULL is_verified stays null instead of becoming false, any positive value is true, and
        // the birthday goes back to milliseconds.
        return new User(c.getInt(0), c.getString(1), c.isNull(2) ? null : c.getInt(2) > 0, c.getLong(3) * 1000,
                c.getInt(4), c.getInt(5), c.getString(6), c.getInt(7), c.getInt(8), c.getString(9), c.getString(10),
                c.getString(11), c.getString(12));
    }

    public int getGymIdOfUser(int userId, Context context) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();
        Cursor c = db.rawQuery("SELECT gid FROM coach_students WHERE uid=?;", args(userId));
        // Reads the first matching coach_students row, giving 0 when the user has no row there.
        int gymId = c.moveToNext() ? c.getInt(0) : 0;
        c.close();
        db.close();
        return gymId;
    }

    public void saveGymInfo(GymInfo gym, Context context) {
        // Open and close times are stored in seconds, and getGymInfo multiplies them back.
        write(context, "INSERT OR REPLACE INTO gym_info VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);", gym.getId(), gym.getName(),
                gym.getNameEn(), gym.getLogoUrl(), gym.getLogoPath(), gym.getImageUrl(), gym.getImagePath(),
                gym.getVideoUrl(), gym.getLocation(), gym.getTel(), gym.getInfo(), gym.getOpenTime() / 1000,
                gym.getCloseTime() / 1000, gym.getLatitude(), gym.getLongitude());
    }

    public GymInfo getGymInfo(int gymId, Context context) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM gym_info WHERE id=?;", args(gymId));
        GymInfo gym = null;
        if (c.moveToNext()) {
            gym = new GymInfo(c.getInt(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4),
                    c.getString(5), c.getString(6), c.getString(7), c.getString(8), c.getString(9), c.getString(10),
                    c.getLong(11) * 1000, c.getLong(12) * 1000, c.getInt(13), c.getInt(14));
        }
        c.close();
        db.close();
        return gym;
    }

    public void saveRecords(ArrayList<CoachSchedule> schedules, Context context) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context).openDatabase(context);
        try {
            for (CoachSchedule schedule : schedules) {
                JSONArray items = new JSONArray();
                for (ItemQuantity item : schedule.getItems()) {
                    items.put(new JSONObject().put("fid", item.getItemId()).put("count", item.getQuantity()));
                }
                JSONArray photos = new JSONArray();
                for (ImageItem photo : schedule.getPhotos()) {
                    photos.put(new JSONObject().put("img", photo.getUrl()));
                }
                // The key (uid, tid, timestamp) makes a second save of the same meal replace the
                // first row; items and photos are stored as JSON text.
                db.execSQL("INSERT OR REPLACE INTO diet_records VALUES (?,?,?,?,?);", new Object[]{schedule.getUserId(),
                        schedule.getMealType(), schedule.getTimestamp() / 1000, items.toString(), photos.toString()});
            }
        } catch (JSONException e) {
            // A JSONException ends the loop and leaves the earlier rows written, and the reference
            // is still released below.
            e.printStackTrace();
        }
        DatabaseHelper.getInstance(context).closeDatabase();
    }

    /**
     * The record of that meal type within the day that starts at timestamp; null when none.
     */
    public CoachSchedule getSchedule(int uid, int tid, Long timestamp, Context context) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();
        // The window is one day in seconds, half-open: a timestamp of 86400000 ms searches from
        // 86400 up to, but not including, 172800.
        Cursor c = db.rawQuery("SELECT * FROM diet_records WHERE uid=? AND tid=? AND timestamp>=? AND timestamp<?;",
                args(uid, tid, timestamp / 1000, timestamp / 1000 + 86400));
        CoachSchedule schedule = null;
        try {
            if (c.moveToNext()) {
                // Only the first matching row is used, and unparsable JSON leaves the result null.
                schedule = new CoachSchedule(uid, tid, c.getLong(2) * 1000,
                        ItemQuantity.parseList(new JSONArray(c.getString(3))),
                        ImageItem.parseList(new JSONArray(c.getString(4)), context));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        c.close();
        db.close();
        return schedule;
    }

    public void saveHealthRecords(ArrayList<HealthRecord> records, Context context) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context).openDatabase(context);
        for (HealthRecord record : records) {
            // Rows with the same uid, device and timestamp replace each other, and items are
            // stored as their JSON text.
            db.execSQL("INSERT OR REPLACE INTO health_records VALUES (?,?,?,?);", new Object[]{record.getUserId(),
                    record.getDevMac(), record.getTimestamp() / 1000, record.getItems().toString()});
        }
        DatabaseHelper.getInstance(context).closeDatabase();
    }

    private ArrayList<HealthRecord> queryRecords(String table, int uid, long start, long end, Context context) {
        ArrayList<HealthRecord> records = new ArrayList<>();
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();
        // The table name is joined in as text, and only fixed names are passed in below;
        // milliseconds are cut to whole seconds, so 1500 becomes 1.
        Cursor c = db.rawQuery("SELECT * FROM " + table + " WHERE uid=? AND timestamp>=? AND timestamp<?;",
                args(uid, start / 1000, end / 1000));
        try {
            while (c.moveToNext()) {
                // A row with bad JSON stops the scan and returns the records read so far.
                records.add(new HealthRecord(uid, c.getString(1), c.getLong(2) * 1000, new JSONArray(c.getString(3))));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        c.close();
        db.close();
        return records;
    }

    public ArrayList<HealthRecord> getHealthRecords(int uid, long start, long end, Context context) {
        return queryRecords("health_records", uid, start, end, context);
    }

    public ArrayList<HealthRecord> getSniffRecords(int uid, long start, long end, Context context) {
        return queryRecords("sniff_records", uid, start, end, context);
    }

    public ArrayList<HealthRecord> getAllHealthRecords(int uid, Context context) {
        // Long.MAX_VALUE / 1000 is still above any stored second, so the range covers every row.
        return queryRecords("health_records", uid, 0, Long.MAX_VALUE, context);
    }

    public ArrayList<HealthRecord> getAllSniffRecords(int uid, Context context) {
        return queryRecords("sniff_records", uid, 0, Long.MAX_VALUE, context);
    }

    public void saveStepSegments(ArrayList<StepSegment> segments, Context context) {
        SQLiteDatabase db = DatabaseHelper.getInstance(context).openDatabase(context);
        for (StepSegment segment : segments) {
            // The duration goes into the seconds column as whole seconds.
            db.execSQL("INSERT OR REPLACE INTO step_segments VALUES (?,?,?,?);", new Object[]{segment.getUserId(),
                    segment.getStartTime() / 1000, segment.getCount(), segment.getDuration() / 1000});
        }
        DatabaseHelper.getInstance(context).closeDatabase();
    }

    public ArrayList<StepSegment> getStepSegments(long start, long end, int uid, Context context) {
        ArrayList<StepSegment> segments = new ArrayList<>();
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();
        // Ordered by start time, so the list, and the first element that getStepSegment takes, run
        // from earliest to latest.
        Cursor c = db.rawQuery("SELECT * FROM step_segments WHERE uid=? AND start_time>=? AND start_time<? ORDER BY start_time;",
                args(uid, start / 1000, end / 1000));
        while (c.moveToNext()) {
            segments.add(new StepSegment(uid, c.getLong(1) * 1000, c.getInt(2), c.getLong(3) * 1000));
        }
        c.close();
        db.close();
        return segments;
    }

    /**
     * The first segment of the day that starts at startTime; null when none.
     */
    public StepSegment getStepSegment(Long startTime, int uid, Context context) {
        // 86400000 ms is the 24-hour window, and a segment starting exactly at its end falls into
        // the next day.
        ArrayList<StepSegment> segments = getStepSegments(startTime, startTime + 86400000L, uid, context);
        return segments.isEmpty() ? null : segments.get(0);
    }
}
