package com.zenbetra.augmented_reality.activity;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Surface;

import com.zenbetra.augmented_reality.data.ARData;

/**
 * Reads the device's accelerometer and magnetic field sensor while started and turns them into the
 * rotation matrix of the screen (kept in ARData). Unless setUsingBuiltInLocation(false) is called
 * before it starts, it also follows the location from the LocationManager; the location goes to
 * ARData either way through onLocationChanged.
 */
public class SensorsActivity extends Fragment implements SensorEventListener, LocationListener {

    private static final String TAG = "SensorsActivity";
    /**
     * Weight of a new sensor reading in the low-pass filter that steadies the orientation.
     */
    private static final float FILTER_ALPHA = 0.15f;
    private static final long MIN_TIME = 30 * 1000;
    private static final float MIN_DISTANCE = 10;

    private final float[] gravity = new float[3];
    private final float[] geomagnetic = new float[3];
    private final float[] rotation = new float[9];
    private final float[] screenRotation = new float[9];
    private boolean hasGravity = false;
    private boolean hasGeomagnetic = false;
    private boolean usingBuiltInLocation = true;
    private SensorManager sensorManager;
    private LocationManager locationManager;

    /**
     * True when the device has what the AR view needs: a camera, an accelerometer and a magnetic
     * field sensor.
     */
    public static boolean isDeviceCompatible(Context context) {
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)
                && sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null
                && sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null;
    }

    /**
     * False leaves the location to the caller, who passes it to onLocationChanged. Takes effect at
     * the next start.
     */
    public void setUsingBuiltInLocation(boolean usingBuiltInLocation) {
        this.usingBuiltInLocation = usingBuiltInLocation;
    }

    @Override public void onStart() {
        super.onStart();

        hasGravity = false;
        hasGeomagnetic = false;
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                SensorManager.SENSOR_DELAY_GAME);

        if (usingBuiltInLocation) {
            locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME, MIN_DISTANCE, this);
            Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (last == null) last = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (last != null) onLocationChanged(last);
        }
    }

    @Override public void onStop() {
        super.onStop();

        sensorManager.unregisterListener(this);
        if (locationManager != null) {
            locationManager.removeUpdates(this);
            locationManager = null;
        }
    }

    @Override public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            lowPass(event.values, gravity, hasGravity);
            hasGravity = true;
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            lowPass(event.values, geomagnetic, hasGeomagnetic);
            hasGeomagnetic = true;
        }
        if (!hasGravity || !hasGeomagnetic) return;
        if (!SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)) return;

        // The sensors give the device's axes; the screen's x and y follow the display rotation.
        switch (getActivity().getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                SensorManager.remapCoordinateSystem(rotation, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, screenRotation);
                break;
            case Surface.ROTATION_180:
                SensorManager.remapCoordinateSystem(rotation, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y, screenRotation);
                break;
            case Surface.ROTATION_270:
                SensorManager.remapCoordinateSystem(rotation, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, screenRotation);
                break;
            default:
                System.arraycopy(rotation, 0, screenRotation, 0, rotation.length);
                break;
        }
        ARData.setRotationMatrix(screenRotation);
    }

    private static void lowPass(float[] input, float[] output, boolean hasPrevious) {
        for (int i = 0; i < output.length; i++) {
            output[i] = hasPrevious ? output[i] + FILTER_ALPHA * (input[i] - output[i]) : input[i];
        }
    }

    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {
        if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD && accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) {
            Log.w(TAG, "Compass data unreliable");
        }
    }

    @Override public void onLocationChanged(Location location) {
        ARData.setCurrentLocation(location);
    }
}
