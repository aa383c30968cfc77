package com.renleren.common.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * A Location that can carry its distance from another location.
 */
public class CFLocation extends Location {

    private static final String TAG = CodeUtils.getTag(CFLocation.class);
    private static final String PROVIDER = "CFLocation";

    /**
     * Metres from the location given at construction (0 when none was).
     */
    public float distance;

    public CFLocation(double latitude, double longitude) {
        super(PROVIDER);
        setLatitude(latitude);
        setLongitude(longitude);
    }

    /**
     * A copy of location with its distance from `from`.
     */
    public CFLocation(Location location, Location from) {
        super(location);
        distance = location.distanceTo(from);
    }

    /**
     * Whether the location's fix is at most that many seconds old.
     */
    public static boolean isLocationNewerThan(Location location, int seconds) {
        return java.lang.System.currentTimeMillis() - location.getTime() <= seconds * 1000L;
    }

    /**
     * The locality (town or city) at the coordinates, named in the locale's language; null when
     * the geocoder has none. It blocks while the geocoder looks it up.
     */
    @Nullable
    public static String reverseGeocodeLocality(Context context, double latitude, double longitude, Locale locale) {
        try {
            List<Address> addresses = new Geocoder(context, locale).getFromLocation(latitude, longitude, 1);
            if (addresses == null || addresses.isEmpty()) return null;
            return addresses.get(0).getLocality();
        } catch (IOException e) {
            Log.w(TAG, "Reverse geocoding failed", e);
            return null;
        }
    }
}
