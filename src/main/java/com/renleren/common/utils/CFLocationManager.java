package com.renleren.common.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.google.android.gms.maps.LocationSource;
import com.renleren.common.CFApp;

import java.util.ArrayList;
import java.util.List;

import bolts.Task;
import bolts.TaskCompletionSource;

/**
 * Device location from android.location.LocationManager (GPS and network providers), handed to
 * the map (as its LocationSource) and to the other registered listeners. Updates arrive on the
 * main thread while started.
 */
public class CFLocationManager implements LocationSource, LocationListener {

    private static final String TAG = CodeUtils.getTag(CFLocationManager.class);

    private static final long MIN_TIME_MS = 1000;
    private static final float MIN_DISTANCE_M = 0;

    /**
     * For timed work of subclasses on the main thread.
     */
    protected Handler handler;
    /**
     * The system location service while updates are requested; null while stopped.
     */
    protected android.location.LocationManager mGoogleApiClient;
    /**
     * The map's listener, set by activate.
     */
    protected LocationSource.OnLocationChangedListener mapLocationChangedListener;

    private final List<LocationSource.OnLocationChangedListener> listeners = new ArrayList<>();
    private final List<TaskCompletionSource<Location>> waitingForLocation = new ArrayList<>();
    @Nullable
    private Location lastLocation;

    // region Start and stop

    /**
     * Requests updates from every enabled provider. Does nothing when already started. Without
     * location permission nothing is requested.
     */
    public void start() {
        if (mGoogleApiClient != null) return;

        android.location.LocationManager lm = getSystemLocationManager();
        boolean requested = false;
        for (String provider : lm.getProviders(true)) {
            if (android.location.LocationManager.PASSIVE_PROVIDER.equals(provider)) continue;
            try {
                lm.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this, Looper.getMainLooper());
                requested = true;
            } catch (SecurityException e) {
                Log.w(TAG, "No permission for " + provider, e);
            }
        }
        if (requested) {
            mGoogleApiClient = lm;
            Log.d(TAG, "Location updates started");
        } else {
            Log.w(TAG, "No location provider could be started");
        }
    }

    /**
     * Stops the updates. Listeners stay registered for the next start.
     */
    public void stop() {
        if (mGoogleApiClient == null) return;
        mGoogleApiClient.removeUpdates(this);
        mGoogleApiClient = null;
        Log.d(TAG, "Location updates stopped");
    }

    public boolean hasStarted() {
        return mGoogleApiClient != null;
    }

    // endregion

    // region LocationSource (the map)

    @Override
    public void activate(LocationSource.OnLocationChangedListener onLocationChangedListener) {
        mapLocationChangedListener = onLocationChangedListener;
        start();
        Location location = getLastLocation();
        if (location != null) onLocationChangedListener.onLocationChanged(location);
    }

    @Override
    public void deactivate() {
        deactivate(mapLocationChangedListener);
    }

    /**
     * Forgets the map's listener when it is the given one, or whichever it is when null.
     */
    public void deactivate(@Nullable LocationSource.OnLocationChangedListener onLocationChangedListener) {
        if (onLocationChangedListener == null || onLocationChangedListener == mapLocationChangedListener) {
            mapLocationChangedListener = null;
        }
    }

    // endregion

    // region Other listeners

    /**
     * Registers the listener, starts the updates and, when a location is already known, hands it
     * over at once.
     */
    public void addListenerAndLocate(LocationSource.OnLocationChangedListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
        start();
        Location location = getLastLocation();
        if (location != null) listener.onLocationChanged(location);
    }

    public void removeListener(LocationSource.OnLocationChangedListener listener) {
        listeners.remove(listener);
    }

    // endregion

    // region Last location

    /**
     * The last fix received, or else the most recent one the system knows; null when there is
     * none.
     */
    @Nullable
    public Location getLastLocation() {
        if (lastLocation != null) return lastLocation;

        android.location.LocationManager lm = getSystemLocationManager();
        Location best = null;
        for (String provider : lm.getProviders(true)) {
            try {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            } catch (SecurityException e) {
                Log.w(TAG, "No permission for " + provider, e);
            }
        }
        return best;
    }

    /**
     * A task with the last location; when none is known yet, the updates are started and the task
     * completes with the first fix, or is cancelled when no updates could be started.
     */
    public Task<Location> getLastLocationTask() {
        Location location = getLastLocation();
        if (location != null) return Task.forResult(location);

        TaskCompletionSource<Location> source = new TaskCompletionSource<>();
        synchronized (waitingForLocation) {
            waitingForLocation.add(source);
        }
        start();
        if (!hasStarted()) {
            synchronized (waitingForLocation) {
                waitingForLocation.remove(source);
            }
            source.trySetCancelled();
        }
        return source.getTask();
    }

    // endregion

    // region LocationListener

    @Override
    public void onLocationChanged(Location location) {
        if (location == null) return;
        lastLocation = location;

        if (mapLocationChangedListener != null) mapLocationChangedListener.onLocationChanged(location);
        for (LocationSource.OnLocationChangedListener listener : new ArrayList<>(listeners)) {
            listener.onLocationChanged(location);
        }

        List<TaskCompletionSource<Location>> waiting;
        synchronized (waitingForLocation) {
            waiting = new ArrayList<>(waitingForLocation);
            waitingForLocation.clear();
        }
        for (TaskCompletionSource<Location> source : waiting) {
            source.trySetResult(location);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.v(TAG, "Provider " + provider + " status " + status);
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.v(TAG, "Provider enabled: " + provider);
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.v(TAG, "Provider disabled: " + provider);
    }

    // endregion

    private static android.location.LocationManager getSystemLocationManager() {
        return (android.location.LocationManager) CFApp.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
