/*
 * Carries a message count, fixed at construction and read back through getNrMessages.
 */
package com.renleren.common.Events;

public class NewMessagesFromConcierge {

    private int nrMessages;

    public NewMessagesFromConcierge(int msgs) {
        nrMessages = msgs;
    }

    public int getNrMessages() {
        return nrMessages;
    }
}
