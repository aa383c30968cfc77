/*
 * Draws a location marker bitmap: a filled disc in the given color with an opaque white disc of
 * half its radius at the center. Pixel sizes come from the screen density, read once when the
 * class loads, so the app context must exist by then.
 */
package pt.beware.wdaa.common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.ColorInt;

import com.renleren.common.CFApp;

abstract class BaseIconMaker {

    protected static final float density = CFApp.getContext().getResources().getDisplayMetrics().density;

    public static Bitmap drawLocationBitmap(int sizeDP, @ColorInt int color) {
        // 30dp at density 2.0 gives 60px, a radius of 30 and an inner radius of 15.
        final int size = (int) (sizeDP * density);
        final int radius = size / 2;
        final float innerRadius = radius / 2;
        final Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        final Canvas c = new Canvas(bitmap);

        final Paint p1 = new Paint();
        p1.setAntiAlias(true);
        p1.setColor(color);
        c.drawCircle(radius, radius, radius, p1);

        Paint p2 = new Paint();
        p2.setAntiAlias(true);
        p2.setColor(-1);
        c.drawCircle(radius, radius, innerRadius, p2);

        return bitmap;
    }
}
