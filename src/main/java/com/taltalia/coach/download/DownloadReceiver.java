/*
 * Reacts to a DownloadManager broadcast for the one download whose id is kept under "downloadId"
 * in the "download_foodSportDb" preferences. When that download has succeeded, onReceive reads the
 * local file with readFile, decrypts it, writes the result over DatabaseHelper.databasePath with
 * writeBytes, deletes the downloaded file and then tells the listener. Other statuses and other
 * download ids are ignored. The listener is the only instance state, and onReceive reads it.
 */
package com.taltalia.coach.download;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.taltalia.crypto.AesCipher;
import com.taltalia.data2.DatabaseHelper;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class DownloadReceiver extends BroadcastReceiver {
    /**
     * Writes the whole array to fileName, replacing any content already there. Any failure is
     * printed and swallowed, so the caller gets no sign that the write did not happen.
     */
    public static void writeBytes(byte[] bytes, String fileName) {
        FileOutputStream fileOutputStream = null;
        BufferedOutputStream bufferedOutputStream = null;
        try {
            File file=new File(fileName);
            if (!file.exists()) {
                if (file.isDirectory()) {
                    file.mkdirs();
                }
            }
            fileOutputStream = new FileOutputStream(file);
            bufferedOutputStream =new BufferedOutputStream(fileOutputStream);
            bufferedOutputStream.write(bytes);
        } catch(Exception e) {
            e.printStackTrace();
        } finally{
            // Closing the buffered stream first flushes its buffer into fileOutputStream and
            // closes that stream too, so the later close of fileOutputStream has no further
            // effect.
            if(bufferedOutputStream!=null)
                try {
                    bufferedOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            if(fileOutputStream!=null)
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
    }

    /**
     * Reads the file into memory in 1 KiB chunks and returns all its bytes, or null when it cannot
     * be opened or read. A 2500-byte file takes reads of 1024, 1024 and 452 bytes before read
     * returns -1.
     */
    public static byte[] readFile(String filepath) {
        try {
            File file=new File(filepath);
            FileInputStream inputStream = new FileInputStream(file);
            int len = -1;
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            while ((len = inputStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, len);
            }
            inputStream.close();
            outStream.close();
            return outStream.toByteArray();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onReceive(Context context, Intent intent) {
        //获取这次下载的id
        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        SharedPreferences preferences = context.getSharedPreferences(
                "download_foodSportDb", Context.MODE_PRIVATE);
        // An intent without the id extra yields -1, while an unset preference yields 0, so such a
        // broadcast never matches. Broadcasts for other downloads are skipped as well.
        if (preferences.getLong("downloadId", 0) == downloadId) {
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            Cursor cursor = downloadManager.query(query);
            if(cursor!=null){
               if(cursor.moveToFirst()){
                    // The query filters on a single id, so only the first row is read.
                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    // Only STATUS_SUCCESSFUL does any work. Every other status leaves the database
                    // and the downloaded file untouched.
                    switch (status) {
                        case DownloadManager.STATUS_RUNNING:
                            // 正在下载
                            break;
                        case DownloadManager.STATUS_PENDING:
                            break;
                        case DownloadManager.STATUS_PAUSED:
                            // 暂停下载
                            break;
                        case DownloadManager.STATUS_SUCCESSFUL:
                            // 下载完成
                            Log.d("[DownloadReceiver]:", "onReceive: STATUS_SUCCESSFUL");
                            // COLUMN_LOCAL_URI holds a URI string rather than a plain path, which
                            // is why it goes through Uri.parse and getPath before the file is read
                            // or deleted.
                            String filename = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                            if (filename != null) {
                                Log.d("[DownloadReceiver]:", "filename:" + filename);
                                Log.d("=====", "下载完成的文件名为：" + filename);
                                byte[] buffer = readFile(Uri.parse(filename).getPath());
                                // The download is read and passed through AesCipher before
                                // DatabaseHelper.reset runs and the database file is overwritten.
                                // A download that cannot be read or decrypted leaves the database
                                // as it is. The listener hears of it only after this step.
                                buffer = AesCipher.decodeAndDecrypt(buffer);
                                if (buffer != null) {
                                    DatabaseHelper.reset();
                                    writeBytes(buffer, DatabaseHelper.databasePath);
                                }
                                // The downloaded file is deleted whether or not its content
                                // replaced the database, and the boolean result of delete is only
                                // logged.
                                Log.d("[DownloadReceiver]:", "onReceive: " + new File(Uri.parse(filename).getPath()).delete());
                                listener.onDownloadComplete();
                            }
                            break;
                        case DownloadManager.STATUS_FAILED:
                            // 下载失败
                            break;
                    }
                }

                // Reached for every non-null cursor, including one that has no row for this id.
                cursor.close();
            }
        }
    }

    public interface DownloadListener {
        void onDownloadComplete();
    }

    /**
     * Called after each successful download, also when its content could not replace the
     * database. It must be set before a successful broadcast arrives.
     */
    private DownloadListener listener;

    /**
     * Replaces any earlier listener, so one receiver notifies a single listener.
     */
    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }
}
