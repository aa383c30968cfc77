/*
 * Static helpers that change Android views. Most multi-view methods skip null entries. The
 * single-view setters pass through to View or LayoutParams calls. The position and measuring
 * helpers compute pixel values from the view's window location or a trial measure pass.
 */
package com.renleren.common.utils;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public class ViewUtils {

    /**
     * Takes the view out of its parent (if any) and returns it.
     */
    public static <V extends View> V remove(V view) {
        // The instanceof test also covers a null parent, so a detached view is returned unchanged
        // and callers can chain, as in addView(remove(v)).
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        return view;
    }

    public static void setVisibility(int visibility, View... views) {
        for (View view : views) {
            if (view != null) view.setVisibility(visibility);
        }
    }

    public static void setAlpha(float alpha, View... views) {
        for (View view : views) {
            if (view != null) view.setAlpha(alpha);
        }
    }

    /**
     * Sets the alpha, and hides (GONE) the views that are fully transparent.
     */
    public static void setAlphaVisibility(float alpha, View... views) {
        for (View view : views) {
            if (view == null) continue;
            view.setAlpha(alpha);
            // Any alpha above 0 makes the view VISIBLE again, so fading back in also re-shows a
            // view hidden here.
            view.setVisibility(alpha <= 0 ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * The view's top in the activity's content area, in px.
     */
    public static int getVerticalPositionOfViewInActivity(Activity activity, View view) {
        int[] viewLocation = new int[2];
        view.getLocationInWindow(viewLocation);
        int[] contentLocation = new int[2];
        activity.findViewById(android.R.id.content).getLocationInWindow(contentLocation);
        // Both locations are in window coordinates, so the subtraction drops whatever sits above
        // the content area. A view at y 300 under content starting at 75 gives 225.
        return viewLocation[1] - contentLocation[1];
    }

    /**
     * The height the view wants at its current width.
     */
    public static int measureHeight(View view) {
        // The width is the view's current laid-out width, so a view not yet laid out is measured
        // at width 0.
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY);
        // MEASURED_SIZE_MASK is the largest size a spec can hold, so with AT_MOST the height is in
        // effect unbounded.
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(View.MEASURED_SIZE_MASK, View.MeasureSpec.AT_MOST);
        view.measure(widthMeasureSpec, heightMeasureSpec);
        return view.getMeasuredHeight();
    }

    public static void setLayoutHeight(View view, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Changing the field alone does not request a new layout; passing the params back through
        // setLayoutParams does.
        params.height = height;
        view.setLayoutParams(params);
    }

    public static void setLayoutWidth(View view, int width) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = width;
        view.setLayoutParams(params);
    }

    // region padding

    public static void setPadding(int padding, View... views) {
        for (View view : views) {
            view.setPadding(padding, padding, padding, padding);
        }
    }

    public static void setPadding(View view, int leftRight, int topBottom) {
        view.setPadding(leftRight, topBottom, leftRight, topBottom);
    }

    public static void setPaddingTop(View view, int padding) {
        // The other three sides are read back from the view so that only one side changes; the
        // other per-side setters work the same way.
        view.setPadding(view.getPaddingLeft(), padding, view.getPaddingRight(), view.getPaddingBottom());
    }

    public static void setPaddingBottom(View view, int padding) {
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), padding);
    }

    public static void setPaddingLeft(View view, int padding) {
        view.setPadding(padding, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
    }

    public static void setPaddingRight(View view, int padding) {
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), padding, view.getPaddingBottom());
    }

    public static void setPaddingLeftRight(View view, int padding) {
        view.setPadding(padding, view.getPaddingTop(), padding, view.getPaddingBottom());
    }

    public static void setPaddingTopBottom(View view, int padding) {
        view.setPadding(view.getPaddingLeft(), padding, view.getPaddingRight(), padding);
    }

    /**
     * Start and end follow the layout direction, so in a right-to-left layout start is the right
     * edge.
     */
    public static void setPaddingRelative(View view, int start, int top, int end, int bottom) {
        view.setPaddingRelative(start, top, end, bottom);
    }

    // endregion
}
