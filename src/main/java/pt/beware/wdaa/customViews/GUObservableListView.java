/*
 * A list view whose scrolling can be switched off. While disabled it never intercepts touches from
 * its children and drops ACTION_DOWN in its own handling, so no scroll gesture can start. Every
 * other action is still passed to the parent implementation.
 */
package pt.beware.wdaa.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.github.ksoichiro.android.observablescrollview.ObservableListView;

public class GUObservableListView extends ObservableListView {
    /**
     * Starts enabled; the new value applies from the next touch event.
     */
    private boolean scrollingEnabled = true;

    public GUObservableListView(Context context) {
        super(context);
    }

    public GUObservableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GUObservableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean isScrollingEnabled() {
        return scrollingEnabled;
    }

    public void setScrollingEnabled(boolean scrollingEnabled) {
        this.scrollingEnabled = scrollingEnabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = false;

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (scrollingEnabled) {
                    handled = super.onTouchEvent(ev);
                }
                break;
            // Non-down actions are forwarded even while scrolling is disabled.
            default:
                handled = super.onTouchEvent(ev);
        }
        return handled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return scrollingEnabled && super.onInterceptTouchEvent(ev);
    }
}
