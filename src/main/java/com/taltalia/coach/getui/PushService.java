/*
 * Hosts the push SDK as an empty component with no logic of its own, and refuses binding by
 * returning null.
 */
package com.taltalia.coach.getui;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service the push SDK runs in; PushManager.initialize starts it.
 */
public class PushService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
