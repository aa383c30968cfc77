package com.zenbetra.augmented_reality.ui.objects;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.ColorInt;

/**
 * Base of the objects the AR view paints. Each object paints itself around its own origin with the
 * helpers below, which share one anti-aliased Paint; the caller moves the canvas to where the
 * object goes.
 */
public abstract class PaintableObject {

    /**
     * Corner radius of paintRoundedRect, in pixels.
     */
    private static final float CORNER_RADIUS = 10f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public abstract void paint(Canvas canvas);

    public abstract float getWidth();

    public abstract float getHeight();

    /**
     * True fills shapes, false draws only their outline.
     */
    public void setFill(boolean fill) {
        paint.setStyle(fill ? Paint.Style.FILL : Paint.Style.STROKE);
    }

    public void setColor(@ColorInt int color) {
        paint.setColor(color);
    }

    public void setStrokeWidth(float width) {
        paint.setStrokeWidth(width);
    }

    public void setFontSize(float size) {
        paint.setTextSize(size);
    }

    public float getTextWidth(String text) {
        return paint.measureText(text);
    }

    /**
     * Height of the text above the baseline (the Paint's ascent is negative).
     */
    public float getTextAsc() {
        return -paint.ascent();
    }

    public float getTextDesc() {
        return paint.descent();
    }

    public void paintRect(Canvas canvas, float x, float y, float width, float height) {
        canvas.drawRect(x, y, x + width, y + height, paint);
    }

    public void paintRoundedRect(Canvas canvas, float x, float y, float width, float height) {
        canvas.drawRoundRect(new RectF(x, y, x + width, y + height), CORNER_RADIUS, CORNER_RADIUS, paint);
    }

    public void paintCircle(Canvas canvas, float x, float y, float radius) {
        canvas.drawCircle(x, y, radius, paint);
    }

    /**
     * y is the baseline of the text.
     */
    public void paintText(Canvas canvas, float x, float y, String text) {
        canvas.drawText(text, x, y, paint);
    }
}
