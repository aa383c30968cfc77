package com.renleren.common.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.util.concurrent.Callable;

import bolts.Task;

/**
 * Google Play services and the Play Store.
 */
public final class GooglePlay {

    private static final String TAG = CodeUtils.getTag(GooglePlay.class);
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private GooglePlay() {
    }

    /**
     * Whether usable Google Play services are installed.
     */
    public static boolean isAvailable(Context context) {
        int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (result != ConnectionResult.SUCCESS) {
            Log.w(TAG, "Google Play services not available: " + result);
        }
        return result == ConnectionResult.SUCCESS;
    }

    /**
     * Shows Google's dialog that leads the user to install, update or enable Google Play services,
     * when the user can fix the problem.
     */
    public static void displayGooglePlayInstallerDialog(Activity activity) {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int result = availability.isGooglePlayServicesAvailable(activity);
        if (availability.isUserResolvableError(result)) {
            Dialog dialog = availability.getErrorDialog(activity, result, PLAY_SERVICES_RESOLUTION_REQUEST);
            if (dialog != null) dialog.show();
        } else {
            Log.w(TAG, "Google Play services problem the user can't resolve: " + result);
        }
    }

    /**
     * Opens this app's page in the Play Store app, or on the Play Store web site when there is no
     * store app.
     */
    public static void openGooglePlayForCurrentApp(Context context) {
        String packageName = context.getPackageName();
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /**
     * Google Cloud Messaging (push notifications).
     */
    public static class CloudMessaging {

        /**
         * Gets this install's registration token for the sender (the GCM project number) in the
         * background. The task faults when no token can be had.
         */
        public static Task<String> registerCloudMessaging(final Context context, final String projectNumber) {
            return Task.callInBackground(new Callable<String>() {
                @Override
                public String call() throws Exception {
                    String token = InstanceID.getInstance(context).getToken(projectNumber, GoogleCloudMessaging.INSTANCE_ID_SCOPE);
                    Log.i(TAG, "GCM registration token: " + token);
                    return token;
                }
            });
        }
    }
}
