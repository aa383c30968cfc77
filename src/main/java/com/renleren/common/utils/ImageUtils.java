package com.renleren.common.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import bolts.Task;

public final class ImageUtils {

    private ImageUtils() {
    }

    public static int dp2px(float dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    // region tint

    /**
     * Tints the drawable in place (SRC_IN: the colour takes the drawable's alpha). Mutate it first
     * if its state is shared.
     */
    public static Drawable tint(Drawable drawable, @ColorInt int color) {
        drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        return drawable;
    }

    public static Drawable tint(Resources resources, @DrawableRes int res, @ColorInt int color) {
        return tint(resources.getDrawable(res).mutate(), color);
    }

    public static void tint(ImageView imageView, @ColorInt int color) {
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * A new bitmap of the same size, the colour drawn through the source's alpha.
     */
    public static Bitmap tintBitmap(Bitmap bitmap, @ColorInt int color) {
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        new Canvas(result).drawBitmap(bitmap, 0, 0, paint);
        return result;
    }

    public static Bitmap tintBitmap(Resources resources, @DrawableRes int res, @ColorInt int color) {
        return tintBitmap(BitmapFactory.decodeResource(resources, res), color);
    }

    public static Drawable desaturate(Drawable drawable) {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        drawable.mutate().setColorFilter(new ColorMatrixColorFilter(matrix));
        return drawable;
    }

    // endregion

    // region shapes and bitmaps

    public static Drawable getOvalDrawable(@ColorInt int color) {
        ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
        drawable.getPaint().setColor(color);
        return drawable;
    }

    /**
     * An oval outline (no fill) of the given stroke width.
     */
    public static Drawable getBorderedOvalDrawable(@ColorInt int color, int strokeWidth) {
        ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
        Paint paint = drawable.getPaint();
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setAntiAlias(true);
        return drawable;
    }

    /**
     * A mutable side x side bitmap with a filled circle.
     */
    public static Bitmap getCircleBitmap(int side, @ColorInt int color) {
        Bitmap bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        new Canvas(bitmap).drawCircle(side / 2f, side / 2f, side / 2f, paint);
        return bitmap;
    }

    public static Bitmap getColorBitmap(int width, int height, @ColorInt int color) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /**
     * Draws overlay centred on base (which must be mutable) and returns base.
     */
    public static Bitmap drawOnMiddle(Bitmap base, Bitmap overlay) {
        float left = (base.getWidth() - overlay.getWidth()) / 2f;
        float top = (base.getHeight() - overlay.getHeight()) / 2f;
        new Canvas(base).drawBitmap(overlay, left, top, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        return base;
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        ensureBounds(drawable);
        Rect bounds = drawable.copyBounds();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(bounds.width(), 1), Math.max(bounds.height(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.translate(-bounds.left, -bounds.top);
        drawable.draw(canvas);
        return bitmap;
    }

    public static Bitmap scaleBitmapToFit(Bitmap bitmap, int maxWidth, int maxHeight) {
        float scale = fitScale(bitmap.getWidth(), bitmap.getHeight(), maxWidth, maxHeight);
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        if (width == bitmap.getWidth() && height == bitmap.getHeight()) return bitmap;
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Writes the bitmap as PNG off the main thread.
     */
    public static Task<File> writeImageInBackground(final File file, final Bitmap bitmap) {
        return Task.callInBackground(new Callable<File>() {
            @Override
            public File call() throws Exception {
                FileOutputStream out = new FileOutputStream(file);
                try {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                } finally {
                    out.close();
                }
                return file;
            }
        });
    }

    // endregion

    // region bounds

    /**
     * Gives the drawable its intrinsic bounds when it has none.
     */
    public static Drawable ensureBounds(Drawable drawable) {
        if (drawable.getBounds().isEmpty()) {
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        }
        return drawable;
    }

    /**
     * Sets bounds of the drawable's intrinsic proportions, as large as fits in maxWidth x maxHeight.
     */
    public static void setBoundsThatFit(Drawable drawable, int maxWidth, int maxHeight) {
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        if (width <= 0 || height <= 0) {
            drawable.setBounds(0, 0, Math.max(width, 0), Math.max(height, 0));
            return;
        }
        float scale = fitScale(width, height, maxWidth, maxHeight);
        drawable.setBounds(0, 0, Math.round(width * scale), Math.round(height * scale));
    }

    /**
     * Fits in a square of the given side.
     */
    public static void setBoundsThatFit(Drawable drawable, int maxSide) {
        setBoundsThatFit(drawable, maxSide, maxSide);
    }

    /**
     * A new drawable from the same constant state, with the same bounds.
     */
    public static Drawable newDrawableWithBounds(Drawable drawable, Resources resources) {
        Drawable.ConstantState state = drawable.getConstantState();
        Drawable copy = (state == null) ? drawable.mutate() : state.newDrawable(resources).mutate();
        copy.setBounds(drawable.getBounds());
        return copy;
    }

    /**
     * Moves bounds (keeping its size) to the centre of rect.
     */
    public static void center(Rect bounds, Rect rect) {
        bounds.offsetTo(rect.centerX() - bounds.width() / 2, rect.centerY() - bounds.height() / 2);
    }

    /**
     * Scales rect (in place, from its top-left) to the proportions-kept size that fits inside
     * (inside = true) or covers (false) the container.
     */
    public static void scaleRectToFit(Rect rect, Rect container, boolean inside) {
        if (rect.width() <= 0 || rect.height() <= 0) return;
        float sx = container.width() / (float) rect.width();
        float sy = container.height() / (float) rect.height();
        float scale = inside ? Math.min(sx, sy) : Math.max(sx, sy);
        rect.right = rect.left + Math.round(rect.width() * scale);
        rect.bottom = rect.top + Math.round(rect.height() * scale);
    }

    private static float fitScale(int width, int height, int maxWidth, int maxHeight) {
        return Math.min(maxWidth / (float) width, maxHeight / (float) height);
    }

    // endregion
}
