// Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging of Google Cloud Messaging
// (play-services-gcm), which is not served at any version here. Only what the project's GooglePlay
// helper needs to ask for a registration token (either way: register, or InstanceID.getToken with
// INSTANCE_ID_SCOPE).
package com.google.android.gms.gcm;

import android.content.Context;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

/**
 * The GCM client of this app.
 */
public class GoogleCloudMessaging {
    /**
     * The scope to ask InstanceID.getToken for, to get a GCM registration token.
     */
    public static final String INSTANCE_ID_SCOPE = "GCM";

    private static GoogleCloudMessaging instance;
    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) instance = new GoogleCloudMessaging(context.getApplicationContext());
        return instance;
    }

    /**
     * Registers this app install for messages from the given senders (GCM project numbers,
     * comma-joined when several) and returns the registration token.
     */
    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) throw new IOException("INVALID_SENDER");
        return InstanceID.getInstance(context).getToken(String.join(",", senderIds), INSTANCE_ID_SCOPE);
    }
}
