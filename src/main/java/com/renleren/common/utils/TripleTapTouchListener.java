package com.renleren.common.utils;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Calls its listener when the view is tapped three times in a row, each tap within the double-tap
 * timeout of the one before.
 */
public class TripleTapTouchListener implements View.OnTouchListener {

    public interface OnTripleTapListener {
        /**
         * Gets the third tap's down event; returns whether the touch was consumed.
         */
        boolean onTripleTapEvent(MotionEvent event);
    }

    private final OnTripleTapListener listener;
    private int taps;
    private long lastTapTime;

    public TripleTapTouchListener(OnTripleTapListener listener) {
        this.listener = listener;
    }

    public static void set(View view, OnTripleTapListener listener) {
        view.setOnTouchListener(new TripleTapTouchListener(listener));
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getActionMasked() != MotionEvent.ACTION_DOWN) return false;

        long time = event.getEventTime();
        if (taps > 0 && time - lastTapTime > ViewConfiguration.getDoubleTapTimeout()) taps = 0;
        taps++;
        lastTapTime = time;

        if (taps == 3) {
            taps = 0;
            return listener.onTripleTapEvent(event);
        }
        return false;
    }
}
