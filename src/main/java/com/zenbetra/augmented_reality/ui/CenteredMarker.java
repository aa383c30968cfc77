/*
 * A Marker whose vertical screen position is pinned to mid-canvas while centring is on, which is
 * the default until setFixedAtCenter(false) is called.
 */
package com.zenbetra.augmented_reality.ui;

import android.graphics.Bitmap;
import android.support.annotation.ColorInt;

import com.zenbetra.augmented_reality.activity.TargetedAugmentedReality;
import com.zenbetra.augmented_reality.common.Vector;

public class CenteredMarker extends Marker {

    private boolean fixedAtCenter = true;
    public Bitmap radarIcon;

    public CenteredMarker(String name, double latitude, double longitude, double altitude, @ColorInt int colour) {
        super(name, latitude, longitude, altitude, colour);
    }

    public void setFixedAtCenter(boolean fixedAtCenter) {
        this.fixedAtCenter = fixedAtCenter;
    }

    @Override
    public synchronized Vector getScreenPosition() {
        Vector v = super.getScreenPosition();
        // Only Y is overwritten; for a canvas height of 800 it becomes 400, whatever the
        // superclass computed.
        if (fixedAtCenter) v.setY(TargetedAugmentedReality.CANVAS_HEIGHT / 2);
        return v;
    }
}
