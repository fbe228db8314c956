package com.taltalia.data2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The food/sport database: the file bundled in assets, copied to databasePath and replaced there by
 * a newer download. Its version is the file's user_version.
 */
public class DatabaseHelper {
    private static final String NAME = "FoodSportDb.db";
    private static DatabaseHelper instance;
    public static String databasePath;
    public static int newVersion;

    public static void setVersion(int version) {
        newVersion = version;
    }

    public static void init(Context context) {
        File file = context.getDatabasePath(NAME);
        file.getParentFile().mkdirs();
        databasePath = file.getPath();
    }

    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            init(context);
            instance = new DatabaseHelper();
        }
        return instance;
    }

    public static synchronized void reset() {
        instance = null;
    }

    public SQLiteDatabase getReadableDatabase() {
        return SQLiteDatabase.openOrCreateDatabase(databasePath, null);
    }

    public static int getLocalVersion() {
        if (!new File(databasePath).exists()) {
            return 0;
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READONLY);
        int version = db.getVersion();
        db.close();
        return version;
    }

    public static void clearDatabase(Context context) {
        reset();
        context.deleteDatabase(NAME);
    }

    public static void copyDatabase(Context context) throws IOException {
        reset();
        init(context);
        InputStream in = context.getAssets().open(NAME);
        OutputStream out = new FileOutputStream(databasePath);
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        out.close();
    }
}
