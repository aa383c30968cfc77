package com.github.ksoichiro.android.observablescrollview;

/**
 * ObservableScrollViewCallbacks that ignores every event; subclasses override the ones they need.
 */
public class SimpleObservableScrollViewCallbacks implements ObservableScrollViewCallbacks {

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        // Ignored unless overridden.
    }

    @Override
    public void onDownMotionEvent() {
        // Ignored unless overridden.
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        // Ignored unless overridden.
    }
}
