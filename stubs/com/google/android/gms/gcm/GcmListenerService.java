// Stand-in for com.google.android.gms.gcm.GcmListenerService of Google Cloud Messaging
// (play-services-gcm), which is not served at any version here. Only the members the project calls.
// No message arrives unless one is delivered: start the service with an Intent of action
// ACTION_RECEIVE whose extras are the message data (and "from", the sender).
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Base of the service that receives push messages. Each delivered message is handed to
 * onMessageReceived.
 */
public abstract class GcmListenerService extends Service {
    /**
     * Action of the Intent that carries a received message.
     */
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    /**
     * Called for each received message, with the sender and the message data.
     */
    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_RECEIVE.equals(intent.getAction())) {
            Bundle data = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
            String from = data.getString("from");
            data.remove("from");
            onMessageReceived(from, data);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
