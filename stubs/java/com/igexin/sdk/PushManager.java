// Stand-in for the GeTui push SDK's PushManager: starts the push service, gives the intent service a client id, delivers pushed messages.
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushManager {
    private static final PushManager INSTANCE = new PushManager();
    private Context context;
    private Class<?> intentService;

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context, Class<?> pushService) {
        context.startService(new Intent(context, pushService));
    }

    public void registerPushIntentService(Context context, Class<?> service) {
        this.context = context.getApplicationContext();
        intentService = service;
        SharedPreferences preferences = context.getSharedPreferences("igexin", Context.MODE_PRIVATE);
        String clientId = preferences.getString("client_id", null);
        if (clientId == null) {
            // This stub makes the client id locally as a random UUID kept in preferences, unlike
            // the GeTui SDK, which gets it from GeTui's servers.
            clientId = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString("client_id", clientId).apply();
        }
        context.startService(new Intent(context, service).putExtra(PushIntentService.CLIENT_ID, clientId));
    }

    // The push server's side: hands a message payload to the registered intent service.
    public void deliver(byte[] payload) {
        context.startService(new Intent(context, intentService).putExtra(PushIntentService.PAYLOAD, payload));
    }
}
