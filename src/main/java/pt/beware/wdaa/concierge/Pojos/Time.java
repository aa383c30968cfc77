/*
 * Read-only pair of message text and zone name, with getters only.
 */
package pt.beware.wdaa.concierge.Pojos;

public class Time {
    private String message;
    private String zoneName;

    public String getMessage() {
        return message;
    }

    public String getZoneName() {
        return zoneName;
    }
}
