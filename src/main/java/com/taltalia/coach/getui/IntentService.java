/*
 * Handles the push SDK's two callbacks. It uploads the client id as an Android device through
 * GeTuiManager. It decodes each message payload as UTF-8 JSON into a PushMessage and posts it as a
 * notification; a payload that is not JSON is logged and dropped. The channel is ensured on every
 * message before notify is called.
 */
package com.taltalia.coach.getui;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.igexin.sdk.PushIntentService;
import com.taltalia.coach.MainActivity;
import com.taltalia.data.ApiResult;
import com.taltalia.data.GeTuiCallback;
import com.taltalia.data.GeTuiManager;
import com.taltalia.data.PushMessage;
import com.taltalia.everyday.coach.jiaheng.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;

/**
 * Uploads the push client id and shows each pushed message as a notification that opens the
 * first page of MainActivity.
 */
public class IntentService extends PushIntentService {
    private static final String TAG = "GETUI";
    private static final String CHANNEL_ID = "push";
    private static final int TYPE_ANDROID = 1;
    /**
     * It is incremented before each notify, so ids start at 1 and each message adds a notification
     * instead of replacing the last one; the count restarts with the process.
     */
    private static int notificationId = 0;

    @Override
    public void onReceiveClientId(Context context, String clientId) {
        // Both outcomes are only logged, and a failed upload is not retried here.
        GeTuiManager.getInstance().updateClientId(clientId, TYPE_ANDROID, context, new GeTuiCallback() {
            @Override
            public void onSuccess(String result) {
                Log.d(TAG, "client id uploaded");
            }

            @Override
            public void onFailure(ApiResult error) {
                Log.d(TAG, "client id upload failed");
            }
        });
    }

    @Override
    public void onReceiveMessageData(Context context, byte[] payload) {
        PushMessage message;
        try {
            message = new PushMessage(new JSONObject(new String(payload, Charset.forName("UTF-8"))));
        } catch (JSONException e) {
            Log.d(TAG, "push message is not JSON", e);
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26, where a notification on an unregistered channel is not
        // shown; creating an existing id again adds no second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // The extra asks MainActivity for page 0, and NEW_TASK is needed because the activity is
        // started from a non-activity context.
        Intent intent = new Intent(context, MainActivity.class).putExtra("show_one_level_pager", 0)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT makes all these notifications share one
        // PendingIntent, and each one carries the same extra.
        PendingIntent open = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        manager.notify(++notificationId, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(message.getTitle())
                .setContentText(message.getMsg())
                .setContentIntent(open)
                .setAutoCancel(true)
                .build());
    }
}
