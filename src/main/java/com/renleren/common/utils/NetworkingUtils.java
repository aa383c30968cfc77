/*
 * Checks whether there is a connected network, and can register a single receiver for connectivity
 * broadcasts that posts a NetStatus on the default EventBus at each change. The receiver is held
 * in a static field, and the synchronized start and stop methods guard it, so repeated starts
 * register it only once. The two IOException types tell having no network apart from a server
 * error. It also cuts the last path segment from a URL.
 */
package com.renleren.common.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.Nullable;

import com.renleren.common.CFApp;

import java.io.IOException;

import de.greenrobot.event.EventBus;

public class NetworkingUtils {

    private static final String TAG = CodeUtils.getTag(NetworkingUtils.class);

    /**
     * Posted on EventBus at each connectivity change while listening.
     */
    public enum NetStatus {
        CONNECTED, DISCONNECTED
    }

    /**
     * There is no network connection.
     */
    public static class NotConnectedException extends IOException {
        public NotConnectedException() {
            super("No internet connection");
        }
    }

    /**
     * The network is there but the server answered with an error (the message says which).
     */
    public static class ServerUnavailableException extends IOException {
        public ServerUnavailableException(String message) {
            super(message);
        }
    }

    private static BroadcastReceiver networkReceiver;

    public static boolean hasInternet() {
        // Uses the application context, so it can be called from anywhere.
        ConnectivityManager cm = (ConnectivityManager) CFApp.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when no network is active, which counts as no internet.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public static synchronized void listenForNetworkChanges() {
        // Already listening: a second call adds no second receiver.
        if (networkReceiver != null) return;
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Checks the state again instead of reading the broadcast's extras.
                NetStatus status = hasInternet() ? NetStatus.CONNECTED : NetStatus.DISCONNECTED;
                Log.d(TAG, "Network: " + status);
                EventBus.getDefault().post(status);
            }
        };
        // Registered on the application context, so it stays until stopListeningForNetworkChanges
        // is called.
        CFApp.getContext().registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static synchronized void stopListeningForNetworkChanges() {
        if (networkReceiver == null) return;
        CFApp.getContext().unregisterReceiver(networkReceiver);
        // Cleared so a later listen can register again.
        networkReceiver = null;
    }

    /**
     * "http://host/a/b/photo.jpg?x=1" gives "photo.jpg"; a plain name is returned as it is.
     */
    @Nullable
    public static String getLastSegmentOfURL(@Nullable String url) {
        if (url == null) return null;
        String path = url;
        int end = path.indexOf('?');
        if (end >= 0) path = path.substring(0, end);
        end = path.indexOf('#');
        if (end >= 0) path = path.substring(0, end);
        // Query and fragment are cut first, so "a/b?c/d" gives "b"; a URL ending in '/' gives "",
        // and with no '/' lastIndexOf gives -1, so the whole string is returned.
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
