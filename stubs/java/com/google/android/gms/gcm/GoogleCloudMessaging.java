// Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging (Google Play services GCM), written for this app.
// There is no push service: register() hands out an id made of the package name and a random UUID, kept in
// SharedPreferences so that later calls give the same id. A push reaches the app as the broadcast its GCM
// receiver is declared for (action com.google.android.c2dm.intent.RECEIVE), sent by a test or by hand.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    /**
     * Unlike GCM's register(), which asks the service over the network and can throw IOException,
     * this never throws.
     */
    public String register(String... senderIds) throws IOException {
        SharedPreferences prefs = context.getSharedPreferences("gcm_stand_in", Context.MODE_PRIVATE);
        String key = "regid:" + android.text.TextUtils.join(",", senderIds);
        String id = prefs.getString(key, null);
        if (id == null) {
            id = context.getPackageName() + ":" + UUID.randomUUID();
            prefs.edit().putString(key, id).commit();
        }
        return id;
    }

    // A push carries its type in the "message_type" extra; a plain message has none.
    public String getMessageType(Intent intent) {
        if (!ACTION_RECEIVE.equals(intent.getAction())) {
            return null;
        }
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
