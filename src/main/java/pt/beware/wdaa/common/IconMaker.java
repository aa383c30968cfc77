/*
 * Builds small marker bitmaps: a colored ring sized in dp, and a colored disc with an optional
 * image tinted white at its center. The private constructor leaves only the static methods.
 */
package pt.beware.wdaa.common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;

import com.renleren.common.utils.ImageUtils;

public class IconMaker extends BaseIconMaker {

    private IconMaker() {}

    public static Bitmap getConcentricCircles(int pointSizeDp, @ColorInt int colorOutside) {

        final int size = (int) (pointSizeDp * density);
        // The extra 3dp keeps the 2dp stroke, which reaches 1dp outside the radius, inside the
        // bitmap; for example, 30dp at density 2 gives a 66px bitmap, a radius of 30 and a center
        // at 33.
        final int bitmapSize = size + ImageUtils.dp2px(3);
        final Bitmap bitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);

        int radius = size / 2;

        Paint p = new Paint();
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(ImageUtils.dp2px(2));
        p.setAntiAlias(true);
        p.setColor(colorOutside);
        canvas.drawCircle(bitmapSize / 2, bitmapSize / 2, radius, p);

        return bitmap;
    }

    public static Bitmap wrapWithCircle(int circleColor, @Nullable Bitmap bitmap1, int radiusDP) {
        final Bitmap bitmap = ImageUtils.getCircleBitmap(ImageUtils.dp2px(radiusDP), circleColor);
        // A null image yields the plain disc.
        if (bitmap1 != null) {
            final Bitmap tinted = ImageUtils.tintBitmap(bitmap1, Color.WHITE);
            ImageUtils.drawOnMiddle(bitmap, tinted);
        }
        return bitmap;
    }

}
