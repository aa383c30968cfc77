package com.zenbetra.augmented_reality.data;

import android.location.Location;

import com.zenbetra.augmented_reality.ui.Marker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The state the AR view draws from: the markers, the user's location, the device orientation (as a
 * rotation matrix from screen to world coordinates), the radar radius and the distance units. The
 * sensors and the location write it, the view reads it, possibly from different threads.
 */
public abstract class ARData {

    private static final Object lock = new Object();
    private static final List<Marker> markers = new ArrayList<Marker>();
    /**
     * Stays at 0,0 until the first fix; callers read 0,0 as "unknown".
     */
    private static final Location currentLocation = new Location("ARData");
    /**
     * Identity until the sensors report: the screen faces up, so the camera looks at the ground.
     */
    private static final float[] rotationMatrix = {1, 0, 0, 0, 1, 0, 0, 0, 1};
    /**
     * Radar radius in km: markers farther away are neither drawn nor put on the radar.
     */
    private static float radius = 2f;
    /**
     * Camera field of view across the width of the screen, in degrees.
     */
    private static float fieldOfView = 60f;
    private static boolean imperial = false;

    /**
     * Adds the markers not yet held (the same marker object is kept once) and places them relative
     * to the current location.
     */
    public static void addMarkers(Collection<Marker> newMarkers) {
        synchronized (lock) {
            for (Marker marker : newMarkers) {
                if (markers.contains(marker)) continue;
                marker.calcRelativePosition(currentLocation);
                markers.add(marker);
            }
        }
    }

    public static void clearMarkers() {
        synchronized (lock) {
            markers.clear();
        }
    }

    /**
     * A copy of the markers, nearest first.
     */
    public static List<Marker> getMarkers() {
        List<Marker> copy;
        synchronized (lock) {
            copy = new ArrayList<Marker>(markers);
        }
        Collections.sort(copy);
        return copy;
    }

    /**
     * Never null; latitude and longitude are 0 while the location is unknown.
     */
    public static Location getCurrentLocation() {
        synchronized (lock) {
            return new Location(currentLocation);
        }
    }

    /**
     * Stores the user's location and places every marker again relative to it.
     */
    public static void setCurrentLocation(Location location) {
        synchronized (lock) {
            currentLocation.set(location);
            for (Marker marker : markers) marker.calcRelativePosition(currentLocation);
        }
    }

    public static void setRotationMatrix(float[] matrix) {
        synchronized (lock) {
            System.arraycopy(matrix, 0, rotationMatrix, 0, rotationMatrix.length);
        }
    }

    /**
     * A copy of the 3x3 row-major matrix that turns screen coordinates (x right, y up, z out of the
     * screen) into world coordinates (x east, y north, z up).
     */
    public static float[] getRotationMatrix() {
        synchronized (lock) {
            return rotationMatrix.clone();
        }
    }

    /**
     * The compass heading the camera looks at, in degrees from north, clockwise. The camera looks
     * along the screen's -z axis, whose world coordinates are the negated third column.
     */
    public static float getAzimuth() {
        synchronized (lock) {
            float azimuth = (float) Math.toDegrees(Math.atan2(-rotationMatrix[2], -rotationMatrix[5]));
            return azimuth < 0 ? azimuth + 360 : azimuth;
        }
    }

    public static void setRadius(float radiusKm) {
        synchronized (lock) {
            radius = radiusKm;
        }
    }

    public static float getRadius() {
        synchronized (lock) {
            return radius;
        }
    }

    public static void setFieldOfView(float degrees) {
        synchronized (lock) {
            fieldOfView = degrees;
        }
    }

    public static float getFieldOfView() {
        synchronized (lock) {
            return fieldOfView;
        }
    }

    public static void setImperial(boolean useImperial) {
        synchronized (lock) {
            imperial = useImperial;
        }
    }

    /**
     * Metres as shown to the user: "850 m" / "1.2 km", or "900 ft" / "1.4 mi" in imperial units.
     */
    public static String formatDistance(double meters) {
        boolean useImperial;
        synchronized (lock) {
            useImperial = imperial;
        }
        if (useImperial) {
            double feet = meters * 3.28084;
            if (feet < 1000) return String.format(Locale.getDefault(), "%.0f ft", feet);
            return String.format(Locale.getDefault(), "%.1f mi", meters / 1609.344);
        }
        if (meters < 1000) return String.format(Locale.getDefault(), "%.0f m", meters);
        return String.format(Locale.getDefault(), "%.1f km", meters / 1000);
    }
}
