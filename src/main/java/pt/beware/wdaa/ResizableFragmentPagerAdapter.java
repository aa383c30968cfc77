/*
 * Resizes the hosting pager to fit the height of the fragment shown as the primary item. When the
 * primary position changes, the fragment's view is measured at the container's width and the
 * container's height is animated to the result. A layout observer then watches that view and
 * animates again whenever its measured height differs from the container's. Only one observer is
 * kept; the previous one is detached on each switch. An optional listener receives events from
 * every animation.
 */
package pt.beware.wdaa;

import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.renleren.common.utils.AnimationUtils;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.ViewUtils;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;

import pt.beware.wdaa.common.SimpleAnimatorListener;

/**
 * PagerAdapter that resizes its ViewPager to fit the current fragment.
 */
public abstract class ResizableFragmentPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Starts at -1 so the first primary item always counts as a change.
     */
    private int mCurrentPosition = -1;
    private ResizableFragmentPagerAdapter.LayoutObserver layoutListener;
    @Nullable SimpleAnimatorListener animationListener;

    public ResizableFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Nullable public SimpleAnimatorListener getAnimationListener() {
        return animationListener;
    }

    public void setAnimationListener(@Nullable SimpleAnimatorListener animationListener) {
        this.animationListener = animationListener;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // Resizing happens only inside a ResizableViewPager and only when the position changes,
        // because the pager calls setPrimaryItem repeatedly for the same page.
        if (position != mCurrentPosition && container instanceof ResizableViewPager) {
            Fragment fragment = (Fragment) object;
            if (fragment != null) {
                View fView = fragment.getView();
                // A fragment whose view does not exist yet is skipped without recording the
                // position, so a later call for the same position tries again.
                if (fView != null) {

                    if (layoutListener != null) {
                        layoutListener.remove();
                    }

                    mCurrentPosition = position;

                    // Animates container size:

                    int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(container.getWidth(), View.MeasureSpec.EXACTLY);
                    // AT_MOST with the largest size a MeasureSpec can hold, 2^24-1, lets the view
                    // take its natural height.
                    int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec((1 << 24) - 1, View.MeasureSpec.AT_MOST);

                    fView.measure(widthMeasureSpec, heightMeasureSpec);
                    // Clamped between the container's minimum height and Integer.MAX_VALUE >> 8,
                    // which is 8388607.
                    int measuredHeight = CodeUtils.clamp(fView.getMeasuredHeight(), container.getMinimumHeight(), Integer.MAX_VALUE >> 8);

                    ValueAnimator animator = AnimationUtils.AnimateViewHeight(container, container.getHeight(), measuredHeight, 500L);
                    if (animationListener != null) animator.addListener(animationListener);
                    animator.start();

                    // Add a LayoutObserver that waits for a change in the height of the content view and changes the size again

                    layoutListener = new LayoutObserver(fView, container, animationListener);
                }
            }
        }
    }

    static class LayoutObserver implements ViewTreeObserver.OnGlobalLayoutListener {

        private final View fView;
        private final ViewGroup container;
        /**
         * Set while an animation runs, so layout passes caused by that animation do not start
         * another one until it ends.
         */
        private boolean animating;
        private Animator.AnimatorListener animationListener;

        public LayoutObserver(View fView, ViewGroup container, Animator.AnimatorListener animationListener) {
            this.fView = fView;
            this.container = container;
            this.animationListener = animationListener;
            this.fView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        }

        @Override
        public void onGlobalLayout() {
            if (!animating) {
                // Uses the same clamp as setPrimaryItem. If the container already has this height,
                // nothing starts.
                int height = CodeUtils.clamp(ViewUtils.measureHeight(fView), container.getMinimumHeight(), Integer.MAX_VALUE >> 8);
                if (container.getHeight() != height) {
                    animating = true;
                    ValueAnimator animator = AnimationUtils.AnimateViewHeight(container, height, 500L);
                    animator.addListener(new SimpleAnimatorListener() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            animating = false;
                        }
                    });
                    if (animationListener != null) animator.addListener(animationListener);
                    animator.start();
                }
            }
        }

        /**
         * Detaches the observer from its fragment view; otherwise it stays registered on the old
         * view after a page switch.
         */
        public void remove() {
            fView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
    }

}
