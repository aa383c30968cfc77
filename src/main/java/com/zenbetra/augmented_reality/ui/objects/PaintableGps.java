package com.zenbetra.augmented_reality.ui.objects;

import android.graphics.Canvas;
import android.support.annotation.ColorInt;

/**
 * This class is a simple concrete implementation of the abstract class PaintableObject.
 * This class specializes in drawing a circle to act as a GPS Location indication.
 */
public class PaintableGps extends PaintableObject {

    /**
     * Extra space added to both width and height on top of the circle's diameter.
     */
    private static final int FRAME_SIZE = 15;
    private float radius = 0;
    private float strokeWidth = 0;
    private boolean fill = false;
    private int color = 0;

    /**
     * This constructor will set the received values into the class's member variables
     * and save them.
     * @param radius the received radius value to be used as the circle's radius.
     * @param strokeWidth the received float value used as the base width used to paint
     * the circle with.
     * @param fill the received flag value used to dictate whether a circle is filled, or
     * just outlined. It is true for a filled circle.
     * @param color the received color value to be used as the circle color.
     */
    public PaintableGps(float radius, float strokeWidth, boolean fill, @ColorInt int color) {
        set(radius, strokeWidth, fill, color);
    }

    /**
     * This utility helper method will assign the received values to the members for
     * setting up the object.
     * @param radius the received value to set up this object with for the circle radius.
     * @param strokeWidth the received float value used to set the strokeWidth member.
     * @param fill The received flag which, if true, fills the circle, otherwise just paints
     * a thin circle line outline.
     * @param color the received color value which will be assigned to the circle line.
     */
    public void set(float radius, float strokeWidth, boolean fill, @ColorInt int color) {
        // Only stores the values; they are applied to the paint state when paint runs.
        this.radius = radius;
        this.strokeWidth = strokeWidth;
        this.fill = fill;
        this.color = color;
    }

    /**
     * This is an implementation of the abstract method from the base class, and it is
     * the method that will be used to paint on the canvas container.
     * @param canvas the canvas onto which is to be painted with the circle instance
     * values already set up.
     */
    @Override
    public void paint(Canvas canvas) {
        if (canvas == null)
            throw new NullPointerException();
        // The stroke width is set before drawing because it decides the outline thickness when
        // fill is false.
        setStrokeWidth(strokeWidth);
        setFill(fill);
        setColor(color);
        // Centred on the origin, so the circle itself spans only the diameter of the reported
        // size. The rest is the FRAME_SIZE margin.
        paintCircle(canvas, 0, 0, radius);
    }

    /**
     * This is an implementation of the abstract method from the base class that will return
     * the width of the area to paint the object upon.
     * @return the sum of the circle's diameter and the frame size.
     */
    @Override
    public float getWidth() {
        // Diameter plus frame: radius 10 gives 20 + 15 = 35.
        return (radius * 2) + FRAME_SIZE;
    }

    /**
     * This is an implementation of the abstract method from the base class that will return
     * the height of the area to paint the object upon.
     * @return the sum of the circle's diameter and the frame size.
     */
    @Override
    public float getHeight() {
        return (radius * 2) + FRAME_SIZE;
    }
}
