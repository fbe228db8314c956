/*
 * Locates the food and sport database file in the app's database directory and installs the
 * bundled asset copy there only when the file already present has a lower version. init fixes
 * databasePath, which getReadableDatabase, getLocalVersion and copyDatabase all need, so init,
 * getInstance or copyDatabase must run first. reset drops the cached instance so the next
 * getInstance runs init again.
 */
package com.taltalia.data2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * The food/sport database: the file bundled in assets, copied to databasePath unless one as new is
 * there, and replaced there by a newer download. Its version is the file's user_version.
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
        // Creates the databases directory so a later open or write at databasePath has its parent.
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
        // No file counts as version 0, so any bundled copy with a higher version gets installed.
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
    }

    public static void copyDatabase(Context context) throws IOException {
        reset();
        init(context);
        InputStream in = context.getAssets().open(NAME);
        byte[] buffer = new byte[8192];
        // The first 64 bytes are the SQLite header; bytes 60 to 63 hold the big-endian
        // user_version, which ByteBuffer reads in that order by default.
        new DataInputStream(in).readFully(buffer, 0, 64);
        // Copies only when the bundle is newer: local 3 against bundled 3 keeps the present file,
        // local 0 against bundled 3 copies.
        if (getLocalVersion() >= ByteBuffer.wrap(buffer, 60, 4).getInt()) {
            in.close();
            return;
        }
        OutputStream out = new FileOutputStream(databasePath);
        // The header was already read from the stream, so it is written first and the rest follows
        // through the same buffer.
        out.write(buffer, 0, 64);
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        out.close();
    }
}
