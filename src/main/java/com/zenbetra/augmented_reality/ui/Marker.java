package com.zenbetra.augmented_reality.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.support.annotation.ColorInt;

import com.renleren.common.utils.ImageUtils;
import com.zenbetra.augmented_reality.common.Vector;
import com.zenbetra.augmented_reality.data.ARData;
import com.zenbetra.augmented_reality.ui.objects.PaintableGps;
import com.zenbetra.augmented_reality.ui.objects.PaintableText;

/**
 * A place shown in the AR view. Its position relative to the user (from the bearing and distance of
 * the user's location) is turned into a screen position by the device orientation; markers within
 * the radar radius and in front of the camera are drawn there. Markers sort by distance, nearest
 * first.
 */
public class Marker implements Comparable<Marker> {

    private static final float GPS_RADIUS = ImageUtils.dp2px(12);
    private static final float GPS_STROKE = ImageUtils.dp2px(3);
    private static final int TEXT_SIZE = ImageUtils.dp2px(14);

    protected final String name;
    protected final Location physicalLocation = new Location("Marker");
    @ColorInt protected final int color;
    /**
     * Metres east, north and up from the user. The altitude is taken as height above the user's
     * eye, so a marker given altitude 0 sits on the horizon.
     */
    private final Vector relativePosition = new Vector();
    /**
     * Pixels from the canvas' top-left corner; z is the depth in metres along the camera's axis.
     */
    private final Vector screenPosition = new Vector();
    private double distance = 0;
    private boolean inView = false;
    private boolean onRadar = false;
    private PaintableGps gpsSymbol;
    private PaintableText textBox;

    /**
     * Icon of this marker on the radar; the radar uses Radar.icon when it is null.
     */
    public Bitmap radarIcon;

    public Marker(String name, double latitude, double longitude, double altitude, @ColorInt int color) {
        this.name = name;
        this.color = color;
        physicalLocation.setLatitude(latitude);
        physicalLocation.setLongitude(longitude);
        physicalLocation.setAltitude(altitude);
    }

    public String getName() {
        return name;
    }

    /**
     * Metres from the user's location, as of the last calcRelativePosition.
     */
    public synchronized double getDistance() {
        return distance;
    }

    public synchronized Vector getScreenPosition() {
        return screenPosition;
    }

    /**
     * Metres east (x), north (y) and up (z) from the user.
     */
    public synchronized Vector getRelativePosition() {
        return relativePosition;
    }

    public synchronized boolean isInView() {
        return inView;
    }

    public synchronized boolean isOnRadar() {
        return onRadar;
    }

    /**
     * Places the marker relative to the user's location by distance and bearing.
     */
    public synchronized void calcRelativePosition(Location location) {
        float[] results = new float[2];
        Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                physicalLocation.getLatitude(), physicalLocation.getLongitude(), results);
        distance = results[0];
        double bearing = Math.toRadians(results[1]);
        relativePosition.set((float) (distance * Math.sin(bearing)), (float) (distance * Math.cos(bearing)),
                (float) physicalLocation.getAltitude());
    }

    /**
     * Projects the marker onto a canvas of the given size with the orientation, field of view and
     * radius held by ARData (a pinhole camera looking along the screen's -z axis).
     */
    public void update(float width, float height) {
        float[] r = ARData.getRotationMatrix();
        float fieldOfView = ARData.getFieldOfView();
        float radiusMeters = ARData.getRadius() * 1000;
        synchronized (this) {
            float east = relativePosition.getX();
            float north = relativePosition.getY();
            float up = relativePosition.getZ();
            // World to screen coordinates is the transposed rotation matrix.
            float x = r[0] * east + r[3] * north + r[6] * up;
            float y = r[1] * east + r[4] * north + r[7] * up;
            float depth = -(r[2] * east + r[5] * north + r[8] * up);

            onRadar = distance <= radiusMeters;
            if (depth <= 0) {
                inView = false;
                return;
            }
            float focal = (float) ((width / 2) / Math.tan(Math.toRadians(fieldOfView / 2)));
            screenPosition.set(width / 2 + focal * x / depth, height / 2 - focal * y / depth, depth);
            float halfWidth = getWidth() / 2;
            float halfHeight = getHeight() / 2;
            inView = screenPosition.getX() >= -halfWidth && screenPosition.getX() <= width + halfWidth
                    && screenPosition.getY() >= -halfHeight && screenPosition.getY() <= height + halfHeight;
        }
    }

    /**
     * Draws the marker at its screen position when it is in view and within the radar radius.
     */
    public synchronized void draw(Canvas canvas) {
        if (!inView || !onRadar) return;
        Vector position = getScreenPosition();
        canvas.save();
        canvas.translate(position.getX(), position.getY());
        drawIcon(canvas);
        canvas.restore();
    }

    /**
     * Paints the marker around the canvas origin: a circle in the marker's colour with the name
     * under it.
     */
    protected void drawIcon(Canvas canvas) {
        if (gpsSymbol == null) gpsSymbol = new PaintableGps(GPS_RADIUS, GPS_STROKE, false, color);
        gpsSymbol.paint(canvas);
        if (textBox == null) textBox = new PaintableText(name, Color.WHITE, TEXT_SIZE, true);
        else textBox.set(name, Color.WHITE, TEXT_SIZE, true);
        canvas.save();
        canvas.translate(0, GPS_RADIUS + textBox.getHeight());
        textBox.paint(canvas);
        canvas.restore();
    }

    /**
     * Width of what drawIcon paints, centred on the screen position.
     */
    public float getWidth() {
        return GPS_RADIUS * 2;
    }

    /**
     * Height of what drawIcon paints, centred on the screen position.
     */
    public float getHeight() {
        return GPS_RADIUS * 2;
    }

    /**
     * True when the screen point lies on the drawn marker.
     */
    public synchronized boolean isTouched(float x, float y) {
        if (!inView || !onRadar) return false;
        Vector position = getScreenPosition();
        return Math.abs(x - position.getX()) <= getWidth() / 2 && Math.abs(y - position.getY()) <= getHeight() / 2;
    }

    /**
     * True when both markers are drawn and their areas overlap on the screen.
     */
    public boolean overlaps(Marker other) {
        if (!isInView() || !isOnRadar() || !other.isInView() || !other.isOnRadar()) return false;
        Vector mine = getScreenPosition();
        Vector theirs = other.getScreenPosition();
        return Math.abs(mine.getX() - theirs.getX()) < (getWidth() + other.getWidth()) / 2
                && Math.abs(mine.getY() - theirs.getY()) < (getHeight() + other.getHeight()) / 2;
    }

    @Override
    public int compareTo(Marker another) {
        return Double.compare(getDistance(), another.getDistance());
    }
}
