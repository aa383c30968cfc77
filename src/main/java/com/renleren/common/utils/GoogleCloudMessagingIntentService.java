/*
 * Base for a GCM listener service that hands each incoming message's "alert" string and full data
 * bundle to the subclass's sendNotification. Subclasses can build the notification through
 * sendBasicNotification, which posts it under one fixed ID. When no small icon is given on
 * Lollipop and later, it also hides the leftover icon view in the notification's layouts.
 */
package com.renleren.common.utils;

import android.R;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.view.View;

import com.google.android.gms.gcm.GcmListenerService;

public abstract class GoogleCloudMessagingIntentService extends GcmListenerService {

    /**
     * Every notification is posted under this ID, so a new one replaces the one still shown.
     */
    public static final int NOTIFICATION_ID = 1;
    private static final String TAG = CodeUtils.getTag(GoogleCloudMessagingIntentService.class);

    @Override
    public void onMessageReceived(String from, Bundle data) {
        // Bundle.getString returns null when the message has no "alert" key; that null is passed
        // on as it is.
        sendNotification(data.getString("alert"), data);
        Log.i(TAG, "Received from: " + from + " -> " + data.getString("alert"));
    }

    protected abstract void sendNotification(String message, Bundle extras);

    protected static void sendBasicNotification(Context context, String messageText, String messageTitle, int iconRes, @ColorInt int color, @Nullable Bitmap bitmap, PendingIntent contentIntent) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);

        // The big text style shows the full message when the notification is expanded, the content
        // text holds the collapsed line, and the default notification sound plays.
        mBuilder.setSmallIcon(iconRes)
                .setLargeIcon(bitmap)
                .setColor(color)
                .setContentTitle(messageTitle)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(messageText))
                .setContentText(messageText)
                .setTicker(messageText)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI);

        mBuilder.setContentIntent(contentIntent);
        Notification notification = mBuilder.build();

        // Without a small icon, hide the empty icon view on the right of the notification.
        if (iconRes == 0) hideSmallIcon(context, notification);

        mNotificationManager.notify(NOTIFICATION_ID, notification);

    }

    private static void hideSmallIcon(Context context, Notification notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // R here is android.R, so the id is looked up by name in the framework's "android"
            // package; getIdentifier returns 0 when no such id exists.
            int right_icon_id = context.getResources().getIdentifier("right_icon", "id", R.class.getPackage().getName());
            if (right_icon_id != 0) {
                // Any of the three layouts may be null, so each is checked on its own before its
                // icon view is hidden.
                if (notification.contentView != null)
                    notification.contentView.setViewVisibility(right_icon_id, View.INVISIBLE);
                if (notification.headsUpContentView != null)
                    notification.headsUpContentView.setViewVisibility(right_icon_id, View.INVISIBLE);
                if (notification.bigContentView != null)
                    notification.bigContentView.setViewVisibility(right_icon_id, View.INVISIBLE);
            }
        }
    }

}
