/*
 * Defines the single database file at version 1 and creates every table the first time it is
 * opened. It shares one connection among all callers through reference counts: openDatabase and
 * the overridden getReadableDatabase each add a reference, while closeDatabase or db.close() takes
 * one away. The connection closes only when the last reference goes, and the next call reopens it.
 */
package com.taltalia.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's own database. Every open, and every getReadableDatabase that callers end with
 * db.close(), takes one reference on the one shared connection, so a close never ends another
 * caller's use of it.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Holds the application context, so the helper, which lives as long as the process, keeps no
     * Activity alive.
     */
    private static DatabaseHelper instance;
    private final Context context;

    private DatabaseHelper(Context context) {
        super(context, "coach.db", null, 1);
        this.context = context;
    }

    /**
     * Synchronized, so two first calls cannot create two helpers with two connections.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Shared by frozen_lessons and temp_lessons, so both tables hold the same lesson columns.
        String lesson = " (id INTEGER, uid INTEGER, gid INTEGER, cid INTEGER, record_time INTEGER,"
                + " start_time INTEGER, end_time INTEGER, confirm_time INTEGER, message TEXT)";
        // Shared by health_records and sniff_records; the composite key lets INSERT OR REPLACE
        // overwrite a reading with the same user, device and time.
        String health = " (uid INTEGER, dev_mac TEXT, timestamp INTEGER, items TEXT, PRIMARY KEY (uid, dev_mac, timestamp))";
        // Tables without a primary key accept duplicate rows, so coach_login relies on
        // CoachRepository clearing it before each insert.
        String[] tables = {
                "coach_gyms (cid INTEGER, gid INTEGER, gym_name TEXT, gym_name_en TEXT)",
                "coach_gym_selected (cid INTEGER, gid INTEGER, gym_name TEXT, gym_name_en TEXT)",
                "coach_students (uid INTEGER, cid INTEGER, gid INTEGER, is_valid INTEGER, last_arrive INTEGER, remain_day INTEGER)",
                "user (uid INTEGER PRIMARY KEY, phone TEXT, is_verified INTEGER, birthday INTEGER, gender INTEGER, height INTEGER,"
                        + " nickname TEXT, occupation INTEGER, target INTEGER, target_addition TEXT, img TEXT, img_path TEXT, id_card TEXT)",
                "frozen_lessons" + lesson,
                "temp_lessons" + lesson,
                "lesson_images (lid INTEGER, image_uri TEXT, image_path TEXT)",
                "lesson_sum (uid INTEGER, gid INTEGER, total INTEGER, learnt INTEGER, remain INTEGER, remain_money INTEGER)",
                "workout_plan_template (tem_id INTEGER, cid INTEGER, tem_name TEXT, focus TEXT, timestamp INTEGER, item0 TEXT,"
                        + " item1 TEXT, item2 TEXT, item3 TEXT, item4 TEXT, item5 TEXT, item6 TEXT)",
                "coach (cid INTEGER PRIMARY KEY, gid INTEGER, name TEXT, phone TEXT, title TEXT, info TEXT, img_url TEXT,"
                        + " img_path TEXT, head_url TEXT, head_path TEXT)",
                "coach_login (cid INTEGER)",
                "gym_info (id INTEGER PRIMARY KEY, name TEXT, name_en TEXT, logo_url TEXT, logo_path TEXT, image_url TEXT,"
                        + " image_path TEXT, video_url TEXT, location TEXT, tel TEXT, info TEXT, open_time INTEGER,"
                        + " close_time INTEGER, lat INTEGER, lon INTEGER)",
                "health_records" + health,
                "sniff_records" + health,
                "diet_records (uid INTEGER, tid INTEGER, timestamp INTEGER, items TEXT, photos TEXT, PRIMARY KEY (uid, tid, timestamp))",
                "step_segments (uid INTEGER, start_time INTEGER, count INTEGER, seconds INTEGER, PRIMARY KEY (uid, start_time))",
                "workout_records (id INTEGER PRIMARY KEY, uid INTEGER, timestamp INTEGER, items TEXT)"};
        // SQLiteOpenHelper calls onCreate only when the database file does not exist yet, so each
        // table is created once.
        for (String table : tables) {
            db.execSQL("CREATE TABLE " + table + ";");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public SQLiteDatabase openDatabase(Context context) {
        // While the connection is open this returns the same object each time, so the reference
        // below is taken on the shared connection.
        SQLiteDatabase db = getWritableDatabase();
        db.acquireReference();
        return db;
    }

    public void closeDatabase() {
        // Fetches that same open connection to release the reference openDatabase took, so every
        // call must follow exactly one open.
        getWritableDatabase().releaseReference();
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        // Readers get the writable connection with an extra reference, which their db.close()
        // releases instead of closing the connection for everyone.
        return openDatabase(context);
    }
}
