package com.renleren.common.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands an activity's lifecycle events to the listeners that parts of the screen register. The
 * activity that owns it calls onStart, onStop and onBackPressed from its own.
 */
public class ActivityStateListener {

    /**
     * A listener that overrides only the events it needs.
     */
    public abstract static class SimpleInterface {
        public void onStart() {
        }

        public void onStop(boolean isFinishing) {
        }

        /**
         * Returns true when it handled the back press (the activity then does nothing more).
         */
        public boolean onBackPressed() {
            return false;
        }
    }

    private final List<SimpleInterface> listeners = new ArrayList<>();
    private boolean started;

    public void addListener(SimpleInterface listener) {
        listeners.add(listener);
    }

    public void removeListener(SimpleInterface listener) {
        listeners.remove(listener);
    }

    /**
     * Adds the listener and, when the activity is already started, calls its onStart now.
     */
    public void addListenerAndNotify(SimpleInterface listener) {
        addListener(listener);
        if (started) listener.onStart();
    }

    public void onStart() {
        started = true;
        for (SimpleInterface listener : new ArrayList<>(listeners)) {
            listener.onStart();
        }
    }

    public void onStop(boolean isFinishing) {
        started = false;
        for (SimpleInterface listener : new ArrayList<>(listeners)) {
            listener.onStop(isFinishing);
        }
    }

    /**
     * Asks the listeners, last added first, until one handles it.
     */
    public boolean onBackPressed() {
        for (int i = listeners.size() - 1; i >= 0; i--) {
            if (listeners.get(i).onBackPressed()) return true;
        }
        return false;
    }
}
