/*
 * Builds rounded-rectangle shapes and filled drawables; makeRoundRectDrawable chains the other
 * two, so the shape gives the outline and the drawable's paint gives the fill colour.
 */
package com.renleren.common.shapes;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.support.annotation.ColorInt;

import java.util.Arrays;

public final class ShapeUtils {

    private ShapeUtils() {
    }

    /**
     * A rectangle with all corners rounded by the radius (px).
     */
    public static Shape makeRoundRectShape(int radius) {
        // RoundRectShape takes an x and a y radius for each of the four corners, so eight equal
        // values round every corner alike.
        float[] radii = new float[8];
        Arrays.fill(radii, radius);
        return new RoundRectShape(radii, null, null);
    }

    public static Drawable makeRoundRectDrawable(int radius, @ColorInt int color) {
        return shapeDrawable(makeRoundRectShape(radius), color);
    }

    public static ShapeDrawable shapeDrawable(Shape shape, @ColorInt int color) {
        ShapeDrawable drawable = new ShapeDrawable(shape);
        drawable.getPaint().setColor(color);
        return drawable;
    }
}
