/*
 * Helpers for view animations: animating a layout height with a nineoldandroids ValueAnimator,
 * fading a view in or out with its ViewPropertyAnimator, and cross-fading an ImageView's image or
 * a view's background. The three cross-fade methods share crossFade, which starts from whatever
 * the previous cross-fade ended on, so repeated calls don't stack transitions inside each other.
 */
package com.renleren.common.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nineoldandroids.animation.ValueAnimator;

public final class AnimationUtils {

    private AnimationUtils() {
    }

    /**
     * An android.animation listener that only needs the callbacks it overrides.
     */
    public abstract static class SimpleAnimatorListener extends AnimatorListenerAdapter {
    }

    /**
     * An animator (not started) that changes the view's layout height from one value to another.
     */
    public static ValueAnimator AnimateViewHeight(final View view, int fromHeight, int toHeight, long duration) {
        // ofInt makes getAnimatedValue return an Integer, which the cast in the update listener
        // relies on; for example, 0 to 300 over 200 ms sets the height to each value in between.
        ValueAnimator animator = ValueAnimator.ofInt(fromHeight, toHeight);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The view must already have layout params; each frame writes the new height back
                // through setLayoutParams, which asks for a new layout.
                ViewGroup.LayoutParams params = view.getLayoutParams();
                params.height = (Integer) animation.getAnimatedValue();
                view.setLayoutParams(params);
            }
        });
        return animator;
    }

    /**
     * From the view's current height.
     */
    public static ValueAnimator AnimateViewHeight(View view, int toHeight, long duration) {
        // getHeight is the laid-out height, 0 before the first layout, so the animation then
        // starts from 0.
        return AnimateViewHeight(view, view.getHeight(), toHeight, duration);
    }

    /**
     * Fades the view in (made visible first) or out (made invisible at the end).
     */
    public static void fade(final boolean visible, final View view, long duration) {
        // Cancelling stops an earlier fade first: a pending fade-out's listener sees the cancel
        // and so won't hide a view that is now fading in.
        view.animate().cancel();
        if (visible) {
            view.setVisibility(View.VISIBLE);
            view.animate().alpha(1f).setDuration(duration).setListener(null);
        } else {
            view.animate().alpha(0f).setDuration(duration).setListener(new SimpleAnimatorListener() {
                // Set by a cancel, so the end callback that follows it leaves visibility alone.
                boolean cancelled;

                @Override
                public void onAnimationCancel(Animator animation) {
                    cancelled = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Clears this listener so later animations on the same view don't call it.
                    view.animate().setListener(null);
                    if (!cancelled) view.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    public static void setImageDrawableWithXFade(ImageView view, Drawable drawable, int duration) {
        TransitionDrawable transition = crossFade(view.getDrawable(), drawable);
        view.setImageDrawable(transition);
        transition.startTransition(duration);
    }

    public static void setImageBitmapWithXFade(ImageView view, Bitmap bitmap, int duration) {
        setImageDrawableWithXFade(view, new BitmapDrawable(view.getResources(), bitmap), duration);
    }

    public static void setBackgroundDrawableWithXFade(View view, Drawable drawable, int duration) {
        TransitionDrawable transition = crossFade(view.getBackground(), drawable);
        view.setBackground(transition);
        transition.startTransition(duration);
    }

    /**
     * From what is showing now (the end of an earlier cross-fade; transparent when nothing) to the
     * new drawable.
     */
    private static TransitionDrawable crossFade(@Nullable Drawable current, Drawable next) {
        if (current instanceof TransitionDrawable) {
            TransitionDrawable previous = (TransitionDrawable) current;
            // The last layer is the drawable the earlier transition ended on, so after A to B the
            // next call fades B to C.
            current = previous.getDrawable(previous.getNumberOfLayers() - 1);
        }
        if (current == null) current = new ColorDrawable(Color.TRANSPARENT);
        TransitionDrawable transition = new TransitionDrawable(new Drawable[]{current, next});
        // With cross-fade on, the first layer fades out while the second fades in, instead of
        // staying drawn underneath.
        transition.setCrossFadeEnabled(true);
        return transition;
    }
}
