package com.zenbetra.augmented_reality.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;

import com.renleren.common.utils.ImageUtils;
import com.zenbetra.augmented_reality.common.Vector;
import com.zenbetra.augmented_reality.data.ARData;
import com.zenbetra.augmented_reality.ui.objects.PaintableText;

import java.util.List;

/**
 * The mini radar in the top-left corner of the AR view: the markers within the radar radius around
 * the user, turned so that the direction the camera looks at points up, and the radius under it.
 */
public class Radar {

    private static final float RADIUS = ImageUtils.dp2px(50);
    private static final float PAD_X = ImageUtils.dp2px(10);
    private static final float ICON_SIZE = ImageUtils.dp2px(12);
    private static final int TEXT_SIZE = ImageUtils.dp2px(12);

    /**
     * Background of the radar, drawn to fill its circle.
     */
    public static Bitmap circleImage;
    /**
     * Radar icon of the markers that have no radarIcon.
     */
    public static Bitmap icon;
    /**
     * Distance of the radar from the top of the view, in dp.
     */
    private static int paddingY = 10;

    private PaintableText rangeText;

    public static void setPaddingY(int paddingY) {
        Radar.paddingY = paddingY;
    }

    public void draw(Canvas canvas, List<Marker> markers) {
        float cx = PAD_X + RADIUS;
        float cy = ImageUtils.dp2px(paddingY) + RADIUS;
        canvas.drawBitmap(circleImage, null, new RectF(cx - RADIUS, cy - RADIUS, cx + RADIUS, cy + RADIUS), null);

        float radiusMeters = ARData.getRadius() * 1000;
        double azimuth = Math.toRadians(ARData.getAzimuth());
        float cos = (float) Math.cos(azimuth);
        float sin = (float) Math.sin(azimuth);
        float scale = RADIUS / radiusMeters;
        for (Marker marker : markers) {
            if (marker.getDistance() > radiusMeters) continue;
            Vector position = marker.getRelativePosition();
            // Turns east/north into right/ahead of the camera's heading.
            float right = position.getX() * cos - position.getY() * sin;
            float ahead = position.getX() * sin + position.getY() * cos;
            float x = cx + right * scale;
            float y = cy - ahead * scale;
            Bitmap bitmap = marker.radarIcon != null ? marker.radarIcon : icon;
            canvas.drawBitmap(bitmap, null,
                    new RectF(x - ICON_SIZE / 2, y - ICON_SIZE / 2, x + ICON_SIZE / 2, y + ICON_SIZE / 2), null);
        }

        String range = ARData.formatDistance(radiusMeters);
        if (rangeText == null) rangeText = new PaintableText(range, Color.WHITE, TEXT_SIZE, false);
        else rangeText.set(range, Color.WHITE, TEXT_SIZE, false);
        canvas.save();
        canvas.translate(cx, cy + RADIUS + rangeText.getHeight() / 2);
        rangeText.paint(canvas);
        canvas.restore();
    }
}
