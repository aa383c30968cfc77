/*
 * Clips all drawing of the layout's children to a rounded rectangle inset by its padding. The
 * radius is read once at construction from the styled attributes. dispatchDraw wraps the
 * children's drawing between a canvas save that applies the clip and a restore to the saved count.
 * A static variant applies the same clip to the whole canvas bounds for callers outside this view.
 */
package com.renleren.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.FrameLayout;

/**
 * FrameLayout that clips its children to a rounded rectangle inside its padding,
 * using the {@code cornerRadius} attribute as the radius.
 */
@SuppressWarnings("UnusedDeclaration")
public class RoundedCornerLayout extends FrameLayout {

    /**
     * Fallback radius, converted from dp in the null-array branch but passed unchanged to
     * getDimension as its default.
     */
    private static final float CORNER_RADIUS = 6f;
    private float cornerRadius;

    public RoundedCornerLayout(Context context) {
        super(context);
        init(context, null);
    }

    public RoundedCornerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public RoundedCornerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs){
        TypedArray attributeArray = getContext().obtainStyledAttributes(attrs, R.styleable.RoundedCornerLayout);
        // When no array is returned, the 6 dp fallback is scaled by screen density, e.g. 12 px at
        // density 2.0.
        if(attributeArray == null) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, CORNER_RADIUS, metrics);
        } else {
            // getDimension gives the attribute already in pixels; the array is recycled once it
            // has been read.
            cornerRadius = attributeArray.getDimension(R.styleable.RoundedCornerLayout_cornerRadius, CORNER_RADIUS);
            attributeArray.recycle();
        }

        // clipPath needs software rendering
        setLayerType(LAYER_TYPE_SOFTWARE, null);

    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The clip is set before the children draw so all of them are clipped, and restoring to
        // saveCount afterwards removes it for whatever draws later on this canvas.
        int saveCount = roundedCornersClipPath(canvas);
        super.dispatchDraw(canvas);

        canvas.restoreToCount(saveCount);
    }

    /**
     * Clips from the origin to the width and height of the current clip bounds, ignoring padding;
     * the caller must pass the returned count to restoreToCount.
     */
    public static int roundedCornersClipPath(Canvas canvas, float cornerRadius) {

        int saveCount = canvas.save();

        final Path clip = new Path();
        clip.addRoundRect(new RectF(0, 0, canvas.getClipBounds().width(), canvas.getClipBounds().height()),
                cornerRadius, cornerRadius, Path.Direction.CW);
        canvas.clipPath(clip);
        return saveCount;
    }

    public int roundedCornersClipPath(Canvas canvas) {

        int saveCount = canvas.save();

        final Path clip = new Path();
        // The rectangle is inset by padding: with clip bounds 200 wide and left and right padding
        // of 10, it runs from x 10 to x 190.
        clip.addRoundRect(new RectF(getPaddingLeft(), getPaddingTop(),
                        canvas.getClipBounds().width()-getPaddingRight(), canvas.getClipBounds().height()-getPaddingBottom()),
                cornerRadius, cornerRadius, Path.Direction.CW);
        canvas.clipPath(clip);
        return saveCount;
    }

    public float getCornerRadius() {
        return cornerRadius;
    }

    /**
     * Only stores the value; it takes effect at the next dispatchDraw.
     */
    public void setCornerRadius(float cornerRadius) {
        this.cornerRadius = cornerRadius;
    }
}
