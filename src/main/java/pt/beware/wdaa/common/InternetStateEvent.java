/*
 * Immutable value holding one online or offline flag, fixed at construction.
 */
package pt.beware.wdaa.common;

public class InternetStateEvent {

    private boolean online;

    public InternetStateEvent(boolean online) {
        this.online = online;
    }

    public boolean isOnline() {
        return online;
    }

}
