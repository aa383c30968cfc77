package com.zenbetra.augmented_reality.activity;

import android.graphics.Canvas;

import com.zenbetra.augmented_reality.ui.Marker;
import com.zenbetra.augmented_reality.ui.TargetMarker;

import java.util.List;

/**
 * An AR view that aims: of the target markers drawn across the vertical centre line of the view,
 * the one nearest to it is the target and shows its name and distance.
 */
public class TargetedAugmentedReality extends AugmentedReality {

    /**
     * Height of the AR canvas in pixels, as of the last draw.
     */
    public static float CANVAS_HEIGHT = 0;

    @Override protected void updateMarkers(Canvas canvas, List<Marker> markers) {
        CANVAS_HEIGHT = canvas.getHeight();
        super.updateMarkers(canvas, markers);

        float centre = canvas.getWidth() / 2f;
        TargetMarker target = null;
        float targetOffset = 0;
        for (Marker marker : markers) {
            if (!(marker instanceof TargetMarker)) continue;
            ((TargetMarker) marker).setTarget(false);
            if (!marker.isInView() || !marker.isOnRadar()) continue;
            float offset = Math.abs(marker.getScreenPosition().getX() - centre);
            if (offset <= marker.getWidth() / 2 && (target == null || offset < targetOffset)) {
                target = (TargetMarker) marker;
                targetOffset = offset;
            }
        }
        if (target != null) target.setTarget(true);
    }
}
