package pt.beware.wdaa.common;

import com.nineoldandroids.animation.Animator;

/**
 * Listener for nineoldandroids animators with every callback doing nothing, so callers override
 * only the ones they need.
 */
public abstract class SimpleAnimatorListener implements Animator.AnimatorListener {

    @Override
    public void onAnimationStart(Animator animation) { }

    @Override
    public void onAnimationEnd(Animator animation) { }

    @Override
    public void onAnimationCancel(Animator animation) { }

    @Override
    public void onAnimationRepeat(Animator animation) { }
}
