/*
 * Map fragment that grows from its place in the layout to fill the activity when its overlay is
 * tapped, and shrinks back on back press or on the nav bar's close button. To grow, it saves the
 * view's parent and layout params, re-adds the root view to the activity content at the same size
 * and position, then animates its height and Y to cover everything below the nav bar. To shrink,
 * it reverses the same animator and puts the view back into the saved parent. isMapFullscreen and
 * the shared animator field keep a second transition from starting while one is running. The
 * directions and mode buttons fade with the animation fraction.
 */
package pt.beware.wdaa.common;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

import com.renleren.common.CFActivity;
import com.renleren.common.utils.ActivityStateListener;
import com.renleren.common.utils.ViewUtils;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;

import pt.beware.wdaa.NavBar;

public class ResizableMySightMapFragment extends MySightMapFragment {

    /**
     * Becomes true only at the end of the grow animation and false only at the end of the shrink,
     * so during an animation it keeps its previous value.
     */
    boolean isMapFullscreen = false;

    @Nullable
    private NavBar navBar;
    /**
     * Saved by makeMapFullscreen and restored by makeMapSmall.
     */
    private ViewGroup.MarginLayoutParams smallLayoutParams;
    private ViewGroup smallParent;
    /**
     * Created on each grow and reversed for the shrink.
     */
    private ValueAnimator animator;

    @Nullable
    public NavBar getNavBar() {
        return navBar;
    }

    public void setNavBar(@Nullable NavBar navBar) {
        this.navBar = navBar;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof CFActivity) {
            CFActivity a = (CFActivity) context;
            a.getActivityStateListener().addListener(new ActivityStateListener.SimpleInterface() {
                @Override
                public boolean onBackPressed() {
                    // The back press is consumed only while the map is fullscreen; otherwise it
                    // passes on.
                    if (!isMapFullscreen) return false;
                    makeMapSmall();
                    return true;
                }
            });
        }
    }

    @Override
    protected void configure() {
        super.configure();
        getMap().getUiSettings().setMyLocationButtonEnabled(false);
        setOnOverlayClickListener(clickToFull);
        // Alpha 0 keeps these buttons invisible while the map is small.
        ViewUtils.setAlphaVisibility(0,getDirectionsButton(),modeButton);
    }

    private final View.OnClickListener clickToFull = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Taps are ignored while already fullscreen or while a transition is running.
            if (!isMapFullscreen && (animator == null || !animator.isRunning())) makeMapFullscreen();
        }
    };

    private void makeMapFullscreen() {
        View mapView = getRootView();
        // keep the small layout and parent to restore them later
        smallLayoutParams = (ViewGroup.MarginLayoutParams) mapView.getLayoutParams();
        // Replaces the height with the measured pixel height, because animateToFullScreen starts
        // from this params height and needs a real size.
        smallLayoutParams.height = mapView.getHeight();
        smallParent = (ViewGroup) mapView.getParent();

        int smallTopMargin = ViewUtils.getVerticalPositionOfViewInActivity(getActivity(), mapView);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mapView.getWidth(), mapView.getHeight());
        // Gives the same size and on-screen position, so the reparented view does not appear to
        // jump.
        params.topMargin = smallTopMargin;

        // The view has to leave its parent before addContentView, since a view can have only one
        // parent.
        ViewUtils.remove(mapView);
        getActivity().addContentView(mapView, params);
        if (navBar != null) navBar.setDefaultCloseButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isMapFullscreen) makeMapSmall();
            }
        });

        final ValueAnimator animator = animateToFullScreen();

        animator.addListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                isMapFullscreen = true;
                setOnOverlayClickListener(null);

                // animateToSmall reverses this same animator, and without removing the listener
                // this grow-end handler would run again when the shrink ends.
                animator.removeListener(this);

                // If theres only one point, no need to plot all points
                if (getPointIfSingle() == null) setMode(MapMode.ALL);
            }
        });
    }

    private void makeMapSmall() {
        // A shrink is refused while any transition runs.
        if (animator != null && animator.isRunning()) return;
        setOnOverlayClickListener(clickToFull);
        if (navBar != null) navBar.setDefaultBackButton();

        // Returns to single-point mode when there is only one point, otherwise to showing all
        // points.
        if (getPointIfSingle() != null) setMode(MapMode.POINT);
        else setMode(MapMode.ALL);

        final ValueAnimator animator = animateToSmall();

        animator.addListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                View mapView = getRootView();
                // The view is taken out of the activity content and returned to its original
                // parent with the saved params.
                ViewUtils.remove(mapView);
                // put back into the original parent
                smallParent.addView(mapView, smallLayoutParams);

                isMapFullscreen = false;

                // Detaches the handler so it fires only once.
                animator.removeListener(this);
            }
        });
    }

    private ValueAnimator animateToFullScreen() {
        View mapView = getRootView();
        // The target top is the nav bar height, or 0 without one, and the target height is the
        // content height minus that. For example, with content 1800, nav bar 150 and a map at y
        // 600 with height 400, y goes from 600 to 150 and height from 400 to 1650.
        int start = 0;
        if (navBar != null) start = navBar.getHeight();
        View contentView = ((ViewGroup) getActivity().findViewById(android.R.id.content)).getChildAt(0);
        int finalHeight = contentView.getHeight() - start;
        int startingHeight = mapView.getLayoutParams().height;
        int startingY = ((ViewGroup.MarginLayoutParams) mapView.getLayoutParams()).topMargin;
        animator = animateView(mapView, startingY, start, startingHeight, finalHeight);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The fraction runs from 0 to 1, so the buttons fade in; when reversed they fade
                // out.
                ViewUtils.setAlphaVisibility((Float) animation.getAnimatedValue(),getDirectionsButton(),modeButton);
            }
        });
        return animator;
    }

    private ValueAnimator animateToSmall() {
        // Needs the animator from a previous grow. Reversing it runs the fraction from 1 back to
        // 0, which restores the starting height and Y.
        animator.reverse();
        return animator;
    }

    private static ValueAnimator animateView(final View view, final int startingY, final int finalY, final int startingHeight, final int finalHeight) {
        // These are deltas, so each frame sets start + delta × fraction; the animation runs 500 ms
        // with ease-in-out and starts immediately.
        final int endingHeight = finalHeight - startingHeight;
        final int endingY = finalY - startingY;
        ValueAnimator va = ValueAnimator.ofFloat(0f, 1f);
        va.setDuration(500);
        va.setInterpolator(new AccelerateDecelerateInterpolator());
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                Float value = (Float) animation.getAnimatedValue();
                view.getLayoutParams().height = (int) (endingHeight * value + startingHeight);
                view.setY(endingY * value + startingY);
                view.requestLayout();
            }
        });
        va.start();
        return va;
    }
}
