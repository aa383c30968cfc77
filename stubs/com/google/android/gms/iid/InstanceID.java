// Stand-in for com.google.android.gms.iid.InstanceID of Google Cloud Messaging (play-services-gcm /
// play-services-iid), which is not served here. Only what the project's GooglePlay helper needs to
// ask for a registration token. The token is made from this app install and the sender id; no
// server is asked.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * The identity of this app install, and the registration tokens issued to it.
 */
public class InstanceID {
    private static final String PREFS = "com.google.android.gms.iid";
    private static final String KEY_ID = "id";
    private static InstanceID instance;

    private final Context context;

    private InstanceID(Context context) {
        this.context = context;
    }

    public static synchronized InstanceID getInstance(Context context) {
        if (instance == null) instance = new InstanceID(context.getApplicationContext());
        return instance;
    }

    /**
     * The id of this app install: made once, then kept in the app's preferences.
     */
    public synchronized String getId() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_ID, null);
        if (id == null) {
            byte[] random = new byte[8];
            new SecureRandom().nextBytes(random);
            id = Base64.encodeToString(random, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            prefs.edit().putString(KEY_ID, id).apply();
        }
        return id;
    }

    /**
     * A registration token that lets the sender (authorizedEntity, the GCM project number) reach
     * this app install for the given scope. The same app, sender and scope always get the same
     * token.
     *
     * @throws IOException when no sender is given.
     */
    public String getToken(String authorizedEntity, String scope) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty()) throw new IOException("INVALID_SENDER");
        String id = getId();
        String source = context.getPackageName() + "|" + id + "|" + authorizedEntity + "|" + scope;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(source.getBytes(StandardCharsets.UTF_8));
            return id + ":" + Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
