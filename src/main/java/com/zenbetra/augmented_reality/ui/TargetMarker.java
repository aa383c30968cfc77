/*
 * Draws a marker as a square image in a white-bordered frame, centred on the point the caller has
 * moved the canvas to. While the target flag is set, the marker's name and distance are drawn
 * under the frame. The frame is built on the first draw and kept, and the label object is reused
 * between draws. setTarget is synchronized, so another thread can switch the label on or off.
 */
package com.zenbetra.augmented_reality.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;

import com.renleren.common.utils.ImageUtils;
import com.zenbetra.augmented_reality.data.ARData;
import com.zenbetra.augmented_reality.ui.objects.PaintableBox;
import com.zenbetra.augmented_reality.ui.objects.PaintableText;

/**
 * A marker drawn as a framed image of its place. While it is the target (the marker the camera is
 * aimed at, chosen by TargetedAugmentedReality) its name and distance are shown under the image.
 */
public class TargetMarker extends Marker {

    private static final float IMAGE_SIZE = ImageUtils.dp2px(50);
    private static final float BORDER = ImageUtils.dp2px(2);
    private static final int TEXT_SIZE = ImageUtils.dp2px(14);

    /**
     * Image drawn for markers given no image of their own.
     */
    public static Bitmap ArMarker;

    private final Bitmap image;
    /**
     * Centred on the origin, so the image sits on the marker's projected point.
     */
    private final RectF imageBounds = new RectF(-IMAGE_SIZE / 2, -IMAGE_SIZE / 2, IMAGE_SIZE / 2, IMAGE_SIZE / 2);
    private boolean target = false;
    private PaintableBox frame;
    private PaintableText label;

    public TargetMarker(String name, double latitude, double longitude, double altitude, Bitmap image) {
        super(name, latitude, longitude, altitude, Color.WHITE);
        this.image = image;
    }

    public synchronized void setTarget(boolean target) {
        this.target = target;
    }

    @Override
    protected void drawIcon(Canvas canvas) {
        if (frame == null) frame = new PaintableBox(IMAGE_SIZE + BORDER * 2, IMAGE_SIZE + BORDER * 2, color, 0);
        canvas.save();
        // Moves to the frame's top-left corner so the frame is centred. With a 50dp image and a
        // 2dp border, it spans from -27dp to 27dp on each axis.
        canvas.translate(-IMAGE_SIZE / 2 - BORDER, -IMAGE_SIZE / 2 - BORDER);
        frame.paint(canvas);
        canvas.restore();
        canvas.drawBitmap(image != null ? image : ArMarker, null, imageBounds, null);

        if (target) {
            String text = name + " " + ARData.formatDistance(getDistance());
            if (label == null) label = new PaintableText(text, Color.WHITE, TEXT_SIZE, true);
            else label.set(text, Color.WHITE, TEXT_SIZE, true);
            canvas.save();
            // Drops the label below the frame by half the image, plus the border, plus the label's
            // own height.
            canvas.translate(0, IMAGE_SIZE / 2 + BORDER + label.getHeight());
            label.paint(canvas);
            canvas.restore();
        }
    }

    @Override
    public float getWidth() {
        // The size includes the border on both sides: 50 + 2 × 2 = 54dp.
        return IMAGE_SIZE + BORDER * 2;
    }

    @Override
    public float getHeight() {
        return IMAGE_SIZE + BORDER * 2;
    }
}
