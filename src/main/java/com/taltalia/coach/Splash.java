/*
 * Runs the launch screen: it rebuilds the local database managed by DatabaseHelper, asks the
 * server whether a newer database version exists, downloads it through the system DownloadManager
 * when the server version is higher than the local one, and then routes to login or the main
 * screen based on the login check. onCreate calls prepareDatabase, which leads to checkDbVersion.
 * From there either checkLoginState runs directly, or startDownload begins and checkLoginState
 * waits for the receiver's listener. Download completion is watched two ways at once: a completion
 * broadcast received while the screen is resumed, and a Runnable that queries the download status
 * every pollIntervalMs through pollHandler. The poller's stored download id is the shared state
 * that lets onResume restart polling after a pause.
 */
package com.taltalia.coach;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltalia.coach.download.DownloadReceiver;
import com.taltalia.coach.loader.ImageCache;
import com.taltalia.data.ApiResult;
import com.taltalia.data.CoachInfo;
import com.taltalia.data.CoachManager;
import com.taltalia.data.DbVersionCallback;
import com.taltalia.data.DbVersionInfo;
import com.taltalia.data.FoodSportDbApi;
import com.taltalia.data.LoginCallback;
import com.taltalia.data2.DatabaseHelper;
import com.taltalia.everyday.coach.jiaheng.R;

import java.io.IOException;

public class Splash extends AppCompatActivity {
    /**
     * Created in onCreate and registered in onResume for ACTION_DOWNLOAD_COMPLETE.
     * queryDownloadStatus also calls it directly when a poll finds the download finished.
     */
    private DownloadReceiver downloadReceiver;
    /**
     * Set only in startDownload, and queryDownloadStatus depends on it. The non-zero id check in
     * schedulePoll keeps polling from starting before a download has been enqueued.
     */
    private DownloadManager downloadManager;
    private RelativeLayout progressArea;
    private TextView progressText;

    /**
     * The server is asked for the current version, given the local one. On success the reported
     * version is handed to DatabaseHelper before it is compared with the local version. A newer
     * version triggers a download and leaves the login check to the download listener; otherwise
     * the local database is copied again and the login check runs. A failed version check does not
     * block startup and goes straight to the login check.
     */
    private void checkDbVersion(int currentVersion, Context context) {
        FoodSportDbApi.getInstance().checkDbVersion(currentVersion, context, new DbVersionCallback() {
            @Override
            public void onSuccess(DbVersionInfo dbVersionInfo) {
                DatabaseHelper.setVersion(dbVersionInfo.getVersion());
                DatabaseHelper.init(getApplicationContext());
                if (DatabaseHelper.newVersion > DatabaseHelper.getLocalVersion()) {
                    startDownload(dbVersionInfo.getUrl());
                } else {
                    // A copy failure is only logged, and the login check still runs after it.
                    try {
                        DatabaseHelper.copyDatabase(getApplicationContext());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    checkLoginState();
                }
            }

            @Override
            public void onFailure(ApiResult apiResult) {
                checkLoginState();
            }
        });
    }

    /**
     * Created while the activity is built on the main thread, so the poller's queries and text
     * updates run on that thread.
     */
    Handler pollHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };
    /**
     * Delay between status queries: at 1000 ms, a running download is checked about once a second.
     */
    int pollIntervalMs = 1000;
    DownloadStatusPoller poller = new DownloadStatusPoller();

    /**
     * Queries the download and then reposts itself, so it repeats until stopPolling removes it
     * from pollHandler. Its downloadId is shared with schedulePoll and onResume.
     */
    class DownloadStatusPoller implements Runnable {
        long downloadId;

        @Override
        public void run() {
            queryDownloadStatus(downloadId);
            pollHandler.postDelayed(poller, pollIntervalMs);
        }
    }

    private void schedulePoll(long downloadId) {
        // An id of 0 means no download has started, because the poller's field starts at 0. This
        // keeps onResume from polling before startDownload has run.
        if (downloadId != 0) {
            poller.downloadId = downloadId;
            pollHandler.postDelayed(poller, pollIntervalMs);
        }
    }

    /**
     * Shows the progress area and enqueues the file into the app's external files directory as
     * foodSportDb/FoodSportDb.db, with no downloads-UI entry and no notification. It then starts
     * polling with the returned id and records that id in private preferences.
     */
    private void startDownload(String url) {
        progressArea.setVisibility(View.VISIBLE);
        downloadManager = (DownloadManager) getBaseContext().getSystemService(DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(
                Uri.parse(url));
        request.setDestinationInExternalFilesDir(getApplicationContext(), "foodSportDb", "FoodSportDb.db");
        request.setVisibleInDownloadsUi(false);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        long id = downloadManager.enqueue(request);
        schedulePoll(id);
        SharedPreferences prefs = getSharedPreferences("download_foodSportDb", MODE_PRIVATE);
        // Saved under the same preferences file and key that the completion listener in onCreate
        // removes.
        prefs.edit().putLong("downloadId", id).apply();
    }

    /**
     * The steps run in this order: open and close a readable database, clear it, copy it again,
     * then check the server with the local version from DatabaseHelper. A copy failure is logged,
     * and the version check still runs.
     */
    private void prepareDatabase() {
        DatabaseHelper.getInstance(getApplicationContext()).getReadableDatabase().close();
        DatabaseHelper.clearDatabase(getApplicationContext());
        try {
            DatabaseHelper.copyDatabase(getApplicationContext());
        } catch (IOException e) {
            e.printStackTrace();
        }
        checkDbVersion(DatabaseHelper.getLocalVersion(), this);
    }

    /**
     * A null or empty cursor shows nothing. A download paused waiting for network or Wi-Fi shows a
     * pause notice. Failure shows a restart notice. Success is passed to the receiver, whose
     * listener goes on, so a completion broadcast sent while this screen was paused is not lost.
     */
    private void queryDownloadStatus(long id) {
        // Filtering by one id yields at most one row, so only the first row is read.
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(id);
        Cursor cursor = downloadManager.query(query);
        if (cursor == null) {
            Log.d("[Splash]:", "queryState: Download not found!");
        } else {
            if (!cursor.moveToFirst()) {
                cursor.close();
                return;
            }
            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            // The reason column is read whatever the status. Only the two network-wait reasons
            // change the text; any other value falls through to the status switch.
            switch (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON))) {
                case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
                case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
                    this.showProgressText("更新暂停，请检查网络");
                    break;
            }

            // Paused, pending and running need no action here; the next poll checks again.
            switch (status) {
                case DownloadManager.STATUS_PAUSED:
                case DownloadManager.STATUS_PENDING:
                case DownloadManager.STATUS_RUNNING:
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    downloadReceiver.onReceive(this, new Intent().putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
                    break;
                case DownloadManager.STATUS_FAILED:
                    this.showProgressText("更新失败，请重新启动软件");
                    break;
            }
            cursor.close();
        }
    }

    private void showProgressText(String s) {
        this.progressText.setText(s);
    }

    /**
     * Success loads the avatar before opening the main screen. The empty-user code forces login,
     * the not-logged-in code goes to login, and every other error still opens the main screen.
     */
    private void checkLoginState() {
        CoachManager.getInstance().checkLogin(this, new LoginCallback() {
            @Override
            public void onSuccess(CoachInfo coachInfo) {
                loadAvatarThenEnter();
            }

            @Override
            public void onError(ApiResult apiResult) {
                if (apiResult.matchesCode(ApiResult.ResultCode.DAY_DATA_EMPTY_USER)) {
                    forceLogin();
                } else if (apiResult.matchesCode(ApiResult.ResultCode.DAY_DATA_NOT_LOGIN)) {
                    goToLogin();
                } else {
                    goToMain();
                }
            }
        });
    }

    /**
     * A non-blank head URL is loaded through ImageCache with the head path, and the main screen
     * opens only from its loaded callback. A blank URL opens the main screen at once.
     */
    private void loadAvatarThenEnter() {
        CoachInfo coach = CoachManager.getInstance().getCoachInfo(getBaseContext());
        if (!coach.getHeadUrl().trim().isEmpty()) {
            ImageCache.getInstance().display(coach.getHeadPath(), coach.getHeadUrl(), this, new ImageCache.BitmapCallback() {
                @Override
                public void onLoaded(Bitmap bitmap) {
                    goToMain();
                }
            });
        } else {
            goToMain();
        }
    }

    /**
     * finish removes the splash screen from the back stack, so pressing back on the next screen
     * does not return here.
     */
    private void goToLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    private void goToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    private void stopPolling() {
        pollHandler.removeCallbacks(poller);
    }

    /**
     * Has the same effect as goToLogin. checkLoginState reaches it through the empty-user error
     * code.
     */
    public void forceLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 3 is handled. A result of OK enters through the avatar load, and any
        // other result goes to login.
        switch (requestCode) {
            case 3:
                if (RESULT_OK == resultCode) {
                    loadAvatarThenEnter();
                } else {
                    goToLogin();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        progressArea = (RelativeLayout) findViewById(R.id.rl_download_progress_area);
        progressText = (TextView) findViewById(R.id.tv_download_progress);
        downloadReceiver = new DownloadReceiver();
        // When the download completes, a success message is shown and the login check continues.
        // The stored id is dropped, so the receiver takes the download only once, whether the
        // broadcast or the poller brings it.
        downloadReceiver.setListener(new DownloadReceiver.DownloadListener() {
            @Override
            public void onDownloadComplete() {
                getSharedPreferences("download_foodSportDb", MODE_PRIVATE).edit().remove("downloadId").apply();
                showProgressText("更新成功");
                checkLoginState();
            }
        });
        // The listener is set before this chain starts, because the chain can lead to a download
        // whose completion calls it.
        prepareDatabase();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The receiver is registered in onResume and unregistered here, so each register has a
        // matching unregister. Polling stops here and starts again in onResume.
        unregisterReceiver(downloadReceiver);
        stopPolling();
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // poller.downloadId stays 0 until startDownload runs, so before any download this
        // schedules nothing.
        schedulePoll(poller.downloadId);
    }
}
