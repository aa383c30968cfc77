/*
 * Carries one boolean, set at construction and read back through isActive.
 */
package com.renleren.common.Events;

public class ConciergeStateChangedEvent {

    private boolean active;

    public ConciergeStateChangedEvent(boolean active) {

        this.active = active;
    }

    public boolean isActive() {
        return active;
    }
}
