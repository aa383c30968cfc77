package com.zenbetra.augmented_reality.ui.objects;

import android.graphics.Canvas;
import android.support.annotation.ColorInt;

/**
 * This class is a simple concrete implementation of the abstract class PaintableObject.
 * It paints an object as a circle.
 */
public class PaintableCircle extends PaintableObject {
    /**
     * With colour 0 and radius 0, nothing visible is drawn until set supplies real values.
     */
    private int color = 0;
    private float radius = 0;
    private boolean fill = false;

    /**
     * This method initializes the circle's color, radius and fill members with the passed in param
     * values.
     * @param color the received color value used to paint the circle.
     * @param radius the received value is used for the circle's radius.
     * @param fill the received flag which will dictate whether the circle is painted as filled,
     * or as lines, depending on whether true(filled) or false (lines).
     */
    public PaintableCircle(@ColorInt int color, float radius, boolean fill) {
        set(color, radius, fill);
    }

    /**
     * This helper initializes the member values with the values received, then saved to the
     * member variables.
     * @param color the color value of the circle to be painted.
     * @param radius the received value is assigned to the member of the radius of the circle.
     * @param fill the flag used to determine whether the circle is to be painted as filled or not.
     */
    public void set(@ColorInt int color, float radius, boolean fill) {
        this.color = color;
        this.radius = radius;
        this.fill = fill;
    }

    /**
     * This is an overridden method that paints the circle (which is the object of the derived class)
     * on the canvas.
     * @param canvas the received canvas which is assumed to support the object being painted.
     */
    @Override
    public void paint(Canvas canvas) {
        if (canvas == null)
            throw new NullPointerException();
        // Style and colour are applied at paint time, so each paint uses the values from the
        // latest set call.
        setFill(fill);
        setColor(color);
        // The circle is centred on the origin and reaches radius in every direction. This is why
        // the reported size is the diameter: radius 10 gives width and height 20.
        paintCircle(canvas, 0, 0, radius);
    }

    /**
     * This is an overridden abstract member method that returns the width of this object
     * for layout purposes.
     * @return the width of this circle object to be painted.
     */
    @Override
    public float getWidth() {
        return (radius * 2);
    }

    /**
     * This is an overridden abstract member method that returns the height of this object
     * for layout purposes.
     * @return the height of this circle object to be painted.
     */
    @Override
    public float getHeight() {
        return (radius * 2);
    }
}
