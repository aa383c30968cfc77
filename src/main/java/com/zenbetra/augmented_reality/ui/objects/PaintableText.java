package com.zenbetra.augmented_reality.ui.objects;

import android.graphics.Canvas;
import android.graphics.Color;
import android.support.annotation.ColorInt;

/**
 * This class is a simple concrete implementation of the abstract class PaintableObject.
 * It paints text on the canvas container.
 */
public class PaintableText extends PaintableObject {

    /**
     * Padding is added on each side: width = text width + 8, and height = ascent + descent + 4.
     */
    private static final float WIDTH_PAD = 4.0f;
    private static final float HEIGHT_PAD = 2.0f;
    private String text = null;
    private int color = 0;
    private int size = 0;
    private float width = 0;
    private float height = 0;
    private boolean bg = false;

    /**
     * This method sets the specified values to the members used to set up
     * the object instance (color, size, width, height)
     * @param text the received text to paint as a text object.
     * @param color the received color value which specifies how the text is to be drawn.
     * @param textSize the size of the text font to be drawn.
     * @param paintBG the flag that controls the painting of a black background on which the
     * text is drawn.
     */
    public PaintableText(String text, @ColorInt int color, int textSize, boolean paintBG) {
        set(text, color, textSize, paintBG);
    }

    /**
     * This is a helper method that sets up the internal members with the passed in values:
     * The received text string is checked for validity, and if it is null an NPE is thrown.
     * @param text the received text to paint. If it is null a NullPointerException is thrown.
     * @param color the received color value which will be painted along with the text.
     * @param textSize the received size of the font to paint.
     * @param paintBG the received flag which, if true, will paint a black backgound with the
     * text.
     */
    public void set(String text, @ColorInt int color, int textSize, boolean paintBG) {
        // Rejecting null here keeps text non-null for the measurements below and for paint.
        if (text == null)
            throw new NullPointerException();

        this.text = text;
        this.bg = paintBG;
        this.color = color;
        this.size = textSize;
        // Width and height are measured once here, from the text metrics the base class reports at
        // this moment. getWidth and getHeight return these cached values.
        this.width = getTextWidth(text) + (WIDTH_PAD * 2);
        this.height = (getTextAsc() + getTextDesc()) + (HEIGHT_PAD * 2);
    }

    /**
     * This is the overriden method called to paint the text on the canvas. If the
     * canvas is null, or the text is null, a NPE is thrown. Since the object sets
     * up the values that specify the color, size of the font, and whether or not to
     * paint a background (black), these are simply sent to the canvas as needed. If
     * a background is desired, the object constructs a black background fill on the
     * canvas. Then the text is painted on top of any background.
     * @param canvas the canvas supporting the painting of the text with the values
     * already set.
     */
    @Override
    public void paint(Canvas canvas) {
        if (canvas == null || text == null)
            throw new NullPointerException();

        setColor(color);
        setFontSize(size);
        // The background box is centred on the origin, from -width/2 to +width/2, with a black
        // fill and then a white outline on top.
        if (bg) {
            setColor(Color.rgb(0, 0, 0));
            setFill(true);
            paintRect(canvas, -width / 2, -height / 2, width, height);
            setColor(Color.rgb(255, 255, 255));
            setFill(false);
            paintRect(canvas, -width / 2, -height / 2, width, height);
            setColor(color);
            setFill(true);
        }
        // x starts WIDTH_PAD inside the left edge. y is the baseline: top edge plus HEIGHT_PAD
        // plus ascent. With width 58, x = 4 - 29 = -25.
        paintText(canvas, WIDTH_PAD - (width / 2), (getTextAsc() + HEIGHT_PAD) - (height / 2), text);
    }

    /**
     * This is an implementation of the abstract member method from the base class. When used it returns the width
     * member variable.
     * @return the width of the text area assumed to be set up to paint.
     */
    @Override
    public float getWidth() {
        return width;
    }

    /**
     * This is an implementation of the abstract member method from the base class. When used it returns the height
     * member variable.
     * @return the height of the text area assumed to be set up to paint.
     */
    @Override
    public float getHeight() {
        return height;
    }
}
