package com.zenbetra.augmented_reality.ui.objects;

import android.graphics.Canvas;
import android.graphics.Color;
import android.support.annotation.ColorInt;

/**
 * This class is a simple concrete implementation of the abstract class PaintableObject.
 * It paints either a filled retangle or a rectangle of hollow lines.
 */
public class PaintableBox extends PaintableObject {

    private float width = 0;
    private float height = 0;
    private int borderColor = Color.rgb(255, 255, 255);
    /**
     * Alpha 128 of 255 makes the default background black at about half opacity.
     */
    private int backgroundColor = Color.argb(128, 0, 0, 0);
    /**
     * Field initialisers run before constructor bodies, so the four-argument constructor reads
     * false here and always builds square corners.
     */
    private boolean rounded = false;

    /**
     * The constructor initializes the width, height, border color, and background color with the
     * passed in values.
     * @param width the received value of the object's width.
     * @param height the received value of the object's height.
     * @param borderColor the received value of the line's color to draw.
     * @param backgroundColor the received value of the background's color.
     */
    public PaintableBox(float width, float height, int borderColor, int backgroundColor) {
        set(width, height, borderColor, backgroundColor, rounded);
    }

    /**
     * A second constructor initializes the width, height, border color, and background color
     * with the passed in values, and initializes the rounded member with the passed in value.
     * @param width the received value of the object's width.
     * @param height the received value of the object's height.
     * @param borderColor the received value of the line's color to draw.
     * @param backgroundColor the received value of the background's color.
     * @param rounded the received flag. True means the box should have rounded corners; false
     * means the corners should be square.
     */
    public PaintableBox(float width, float height, int borderColor, int backgroundColor, boolean rounded) {
        set(width, height, borderColor, backgroundColor, rounded);
    }

    /**
     * This constructor calls the 4-parameter first constructor with the defualt value for the line
     * to be painted and the default background.
     * @param width the received value of the object's width.
     * @param height the received value of the object's height.
     */
    public PaintableBox(float width, float height) {
        // These defaults repeat the field initialisers: a white border and a half-transparent
        // black fill.
        this(width, height, Color.rgb(255, 255, 255), Color.argb(128, 0, 0, 0));
    }

    /**
     * This constructor calls the 5-parameter 2nd constructor using the default values for the
     * border color and background color.
     * @param width the received value of the object's width.
     * @param height the received value of the object's height.
     * @param rounded the received flag. True means the box should have rounded corners; false
     * means the corners should be square.
     */
    public PaintableBox(float width, float height, boolean rounded) {
        this(width, height, Color.rgb(255, 255, 255), Color.argb(128, 0, 0, 0), rounded);
    }

    /**
     * This utility method sets the width and height, keeping the current colors and rounding.
     * @param width the width of the object to paint with this instance of PaintableBox.
     * @param height the height of the object to paint with this instance of PaintableBox.
     */
    public void set(float width, float height) {
        set(width, height, borderColor, backgroundColor, rounded);
    }

    /**
     * Another utility method that initializes all the member variables of the object.
     * @param width the received value which is used to set the member width.
     * @param height the received value which is used to set the member height.
     * @param borderColor the received value which will be painted as the line color.
     * @param backgroundColor the received value for the background color which will be painted
     * as a fill.
     * @param rounded the received flag for the rounded feature of the rectangle.
     */
    public void set(float width, float height, int borderColor, int backgroundColor, boolean rounded) {
        // Only stores the values; nothing is measured or drawn until paint runs.
        this.width = width;
        this.height = height;
        this.borderColor = borderColor;
        this.backgroundColor = backgroundColor;
        this.rounded = rounded;
    }


    /**
     * Implementation of the abstract member method from the base class. When called.
     * this object will paint the box assumed to be set up up to use the member values.
     * @param canvas the canvas that supports the object being painted.
     */
    @Override
    public void paint(Canvas canvas) {
        // A null canvas fails here, before the fill or colour state is changed.
        if (canvas == null)
            throw new NullPointerException();

        // A colour value of 0 skips the pass entirely, so passing 0 as background draws an outline
        // only.
        if (backgroundColor != 0) {
            setFill(true);
            setColor(backgroundColor);
            if (rounded)
                paintRoundedRect(canvas, 0, 0, width, height);
            else
                paintRect(canvas, 0, 0, width, height);
        }
        // The outline is drawn after the fill so it stays on top; a border colour of 0 leaves a
        // fill with no outline.
        if (borderColor != 0) {
            setFill(false);
            setColor(borderColor);
            if (rounded)
                paintRoundedRect(canvas, 0, 0, width, height);
            else
                paintRect(canvas, 0, 0, width, height);
        }
    }

    /**
     * This is an implementation of the abstract member method from the base class. When used it returns the width
     * member variable.
     * @return the width of the box assumed to be set up to paint.
     */
    @Override
    public float getWidth() {
        // The box is drawn from the origin to (width, height), so this is its full extent and not
        // half of it.
        return width;
    }

    /**
     * This is an implementation of the abstract member method from the base class. When used it returns the height
     * member variable.
     * @return the height of the box assumed to be set up to paint.
     */
    @Override
    public float getHeight() {
        return height;
    }

    /**
     * This helper method sets up the member values of the passed in instance of PaintableBox if
     * it is not null. If the passed in object instance is null a new instance of the PaintableBox
     * class is created and it's member values are initialized with the remaining parameter info.
     * @param paintableBox the instance of PaintableBox is received and if it's not null it is
     * initialized with the member values. If it is null an instance is created and then it's member
     * values are set.
     * @param width the received width value used to set up the member.
     * @param height the received height value used to set up the member.
     * @param color the received color value used to set up the member.
     * @param colorBackground the received back-ground color which will be painted as a fill.
     * @param isRounded the received flag used to set up the member to create a rounded-corner
     * rectangle.
     * @return the result is the passed in instance, if not null and is initialized with the
     * member values or a new instance is created.
     */
    public static PaintableBox setup(PaintableBox paintableBox, float width, float height, @ColorInt int color,
                                     @ColorInt int colorBackground, boolean isRounded) {
        // Reuses the given instance instead of allocating a new one. Callers must keep the
        // returned reference, because a null argument yields a new object.
        if (paintableBox == null)
            paintableBox = new PaintableBox(width, height, color, colorBackground, isRounded);
        else
            paintableBox.set(width, height, color, colorBackground, isRounded);
        return paintableBox;
    }
}
