// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor of the Google Maps Android API.
// The maps client is not used here: it draws nothing and never calls back without Google Play
// services and its map renderer, which these machines don't have. Only the members the project calls.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * The image of a marker.
 */
public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * Stand-in only (no such getter in the real API): the bitmap, for tests.
     */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
