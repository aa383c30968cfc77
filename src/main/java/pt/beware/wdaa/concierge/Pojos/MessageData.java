/*
 * Read-only holder that pairs a list of messages with the concierge service state. Its toString
 * leaves the state out.
 */
package pt.beware.wdaa.concierge.Pojos;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString(exclude = "conciergeServiceState")
public class MessageData {

    private List<Message> messages;
    private ConciergeState conciergeServiceState;

    /**
     * Equality compares all five fields, so ConciergeUtils treats a change in any one of them as a
     * new state.
     */
    @Getter
    @EqualsAndHashCode
    @ToString
    public static class ConciergeState {
        private int id;
        private String name;
        private String message;
        private String color;
        private boolean isUserInputBlocked;
    }

}
