package pt.beware.wdaa.customViews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

import com.renleren.common.utils.ImageUtils;

/**
 * RelativeLayout that reports a vertical swipe (up or down) over it. Taps and horizontal drags
 * still reach the children; a drag that turns out vertical is taken over by this layout.
 */
public class SwipeRelativeLayout extends RelativeLayout {

    public interface OnSwipeListener {
        void onSwipe();
    }

    /**
     * Vertical travel, in dp, that counts as a swipe when the finger lifts.
     */
    private static final int MIN_SWIPE_DP = 100;

    private OnSwipeListener onSwipeListener;
    private final int touchSlop;
    private float downX;
    private float downY;

    public SwipeRelativeLayout(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public SwipeRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public SwipeRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnSwipeListener(OnSwipeListener onSwipeListener) {
        this.onSwipeListener = onSwipeListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(event.getX() - downX);
                float dy = Math.abs(event.getY() - downY);
                // Mostly vertical and past the slop: the rest of the gesture comes to onTouchEvent.
                if (dy > touchSlop && dy > dx) return true;
                break;
        }
        return false;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                float dx = Math.abs(event.getX() - downX);
                float dy = Math.abs(event.getY() - downY);
                if (dy >= ImageUtils.dp2px(MIN_SWIPE_DP) && dy > dx && onSwipeListener != null) {
                    onSwipeListener.onSwipe();
                }
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_CANCEL:
                return true;
        }
        return super.onTouchEvent(event);
    }
}
