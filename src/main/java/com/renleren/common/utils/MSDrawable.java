/*
 * Collects one Source per state (normal, selected, pressed) through chained setters, and build
 * turns each Source into a Drawable inside a new StateListDrawable. Source is an inner class, so
 * it reads this builder's resources and shape at make time. A pressed colour can be derived from
 * the normal colour at build time instead of being given, which makes the order of the setter
 * calls irrelevant for that case.
 */
package com.renleren.common.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.Shape;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.view.View;

import com.renleren.common.CFApp;
import com.renleren.common.shapes.ShapeUtils;

/**
 * Builds a multi-state drawable (pressed, selected, normal) from drawables, drawable resources
 * (optionally tinted) or colours. Each build() makes new drawables from resources and colours.
 */
public class MSDrawable {

    /**
     * How much darker the derived pressed colour is (see ResourceUtils.computeDarkerColor).
     */
    private static final double PRESSED_DARKNESS = 0.25;

    /**
     * Used by Source.make to load drawable resources.
     */
    private final Resources resources;
    @Nullable private Shape shape;

    private Source normal;
    private Source selected;
    private Source pressed;
    /**
     * When true and the normal source is a colour, build ignores pressed and darkens the normal
     * colour instead; the explicit pressed setters clear it.
     */
    private boolean pressedFromNormal;

    public MSDrawable() {
        // Falls back to the application context's resources.
        this(CFApp.getContext().getResources());
    }

    public MSDrawable(Context context) {
        this(context.getResources());
    }

    public MSDrawable(Resources resources) {
        this.resources = resources;
    }

    // region states

    public MSDrawable normal(Drawable drawable) {
        normal = new Source(drawable);
        return this;
    }

    public MSDrawable selected(Drawable drawable) {
        selected = new Source(drawable);
        return this;
    }

    public MSDrawable pressed(Drawable drawable) {
        pressed = new Source(drawable);
        // An explicit pressed drawable replaces any derived pressed colour.
        pressedFromNormal = false;
        return this;
    }

    public MSDrawable normalRes(@DrawableRes int res) {
        return normalRes(res, 0);
    }

    /**
     * A tint of 0 leaves the drawable as it is.
     */
    public MSDrawable normalRes(@DrawableRes int res, @ColorInt int tint) {
        normal = new Source(res, tint);
        return this;
    }

    public MSDrawable selectedRes(@DrawableRes int res) {
        return selectedRes(res, 0);
    }

    public MSDrawable selectedRes(@DrawableRes int res, @ColorInt int tint) {
        selected = new Source(res, tint);
        return this;
    }

    public MSDrawable normalColor(@ColorInt int color) {
        normal = new Source(color);
        return this;
    }

    public MSDrawable pressedColor(@ColorInt int color) {
        pressed = new Source(color);
        pressedFromNormal = false;
        return this;
    }

    /**
     * The pressed state gets a darker version of the normal colour.
     */
    public MSDrawable pressedColor() {
        // Leaves pressed as it is, so if normal is not a colour when build runs, an earlier
        // pressed source is still used, or there is no pressed state at all.
        pressedFromNormal = true;
        return this;
    }

    /**
     * The shape the colours are drawn in (a plain rectangle when none).
     */
    public MSDrawable icon(Shape shape) {
        // Only colour sources use it; drawables and resources keep their own shape.
        this.shape = shape;
        return this;
    }

    // endregion

    public StateListDrawable build() {
        StateListDrawable drawable = new StateListDrawable();
        Source pressedSource = pressed;
        // With normal 0xFF808080, each channel 128 becomes round(128 × 0.75) = 96, giving
        // 0xFF606060.
        if (pressedFromNormal && normal != null && normal.isColor) {
            pressedSource = new Source(ResourceUtils.computeDarkerColor(normal.color, PRESSED_DARKNESS));
        }
        // A StateListDrawable uses the first state set that matches, so pressed is added before
        // selected to win when both apply.
        if (pressedSource != null) drawable.addState(new int[]{android.R.attr.state_pressed}, pressedSource.make());
        if (selected != null) drawable.addState(new int[]{android.R.attr.state_selected}, selected.make());
        // The empty state set matches every state, so normal must come last or it would hide the
        // others; with no normal, an unpressed, unselected view draws nothing.
        if (normal != null) drawable.addState(new int[]{}, normal.make());
        return drawable;
    }

    public void asBackground(View view) {
        // Builds a new StateListDrawable on each call.
        view.setBackground(build());
    }

    /**
     * Where one state's drawable comes from.
     */
    private class Source {
        /**
         * Only one kind is set: drawable when given directly, isColor with color for a colour,
         * otherwise res with tint.
         */
        @Nullable final Drawable drawable;
        final int res;
        final int tint;
        final boolean isColor;
        final int color;

        Source(Drawable drawable) {
            this.drawable = drawable;
            this.res = 0;
            this.tint = 0;
            this.isColor = false;
            this.color = 0;
        }

        Source(int res, int tint) {
            this.drawable = null;
            this.res = res;
            this.tint = tint;
            this.isColor = false;
            this.color = 0;
        }

        Source(int color) {
            this.drawable = null;
            this.res = 0;
            this.tint = 0;
            this.isColor = true;
            this.color = color;
        }

        Drawable make() {
            // A given drawable is returned as the same instance on every build.
            if (drawable != null) return drawable;
            if (isColor) return (shape != null) ? ShapeUtils.shapeDrawable(shape, color) : new ColorDrawable(color);
            // mutate() keeps the tint from changing the shared state of other drawables loaded
            // from the same resource.
            Drawable d = resources.getDrawable(res).mutate();
            // A tint of 0 means no tint, so fully transparent black cannot be used as a tint.
            return (tint != 0) ? ImageUtils.tint(d, tint) : d;
        }
    }
}
