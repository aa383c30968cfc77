// Stand-in for com.google.android.gms.gcm.GcmReceiver of Google Cloud Messaging (play-services-gcm),
// which is not served at any version here; the app's manifest names it. Only what the manifest
// entry needs. No message arrives unless one is delivered: a broadcast of action
// GcmListenerService.ACTION_RECEIVE (extras: the message data and "from") sent to this app.
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * Receives push message broadcasts and hands each one to the app's listener service (the service
 * of this app whose intent filter takes the same action).
 */
public class GcmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!GcmListenerService.ACTION_RECEIVE.equals(intent.getAction())) return;

        Intent query = new Intent(GcmListenerService.ACTION_RECEIVE).setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(query, 0);
        if (services == null || services.isEmpty()) return;

        Intent message = new Intent(intent);
        message.setComponent(new ComponentName(context.getPackageName(), services.get(0).serviceInfo.name));
        context.startService(message);
    }
}
