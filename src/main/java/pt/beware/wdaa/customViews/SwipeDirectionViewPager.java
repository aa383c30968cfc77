package pt.beware.wdaa.customViews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping can be limited to one direction or turned off.
 */
public class SwipeDirectionViewPager extends ViewPager {

    /**
     * Directions of the finger: left moves to the next page, right to the previous one.
     */
    public enum SwipeDirection {
        all, left, right, none
    }

    private SwipeDirection direction = SwipeDirection.all;
    private float initialX;

    public SwipeDirectionViewPager(Context context) {
        super(context);
    }

    public SwipeDirectionViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAllowedSwipeDirection(SwipeDirection direction) {
        this.direction = direction;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return isSwipeAllowed(event) && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return isSwipeAllowed(event) && super.onInterceptTouchEvent(event);
    }

    private boolean isSwipeAllowed(MotionEvent event) {
        if (direction == SwipeDirection.all) return true;
        if (direction == SwipeDirection.none) return false;

        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            initialX = event.getX();
            return true;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float diffX = event.getX() - initialX;
            // A finger moving right (diffX > 0) goes back; moving left goes forward.
            if (diffX > 0 && direction == SwipeDirection.left) return false;
            if (diffX < 0 && direction == SwipeDirection.right) return false;
        }
        return true;
    }
}
