/*
 * Fluent builder that collects CMessage column values and passes them to CMessage's all-args
 * constructor in build. Each setter stores one value and returns this, so calls chain. Fields left
 * unset keep Java defaults: 0 for numbers, null for strings and false for flags. One instance can
 * build several messages, and each build reuses whatever values are currently set.
 */
package pt.beware.wdaa.concierge.DB;

public class CMessageBuilder {
    /**
     * An id left at 0 lets ORMLite assign the generated id when the row is created.
     */
    private int id, messageState, messageUserId, messageType, messagingUserState, entityId;
    private String message, messageUserName, deviceIdentifier;
    private boolean isFromUser;
    private long messageDate;
    private boolean isPending;
    private boolean hasClarice;

    public CMessageBuilder setId(int id) {
        this.id = id;
        return this;
    }

    public CMessageBuilder setMessage(String message) {
        this.message = message;
        return this;
    }

    public CMessageBuilder setMessageState(int messageState) {
        this.messageState = messageState;
        return this;
    }

    public CMessageBuilder setMessageUserId(int messageUserId) {
        this.messageUserId = messageUserId;
        return this;
    }

    public CMessageBuilder setMessageUserName(String messageUserName) {
        this.messageUserName = messageUserName;
        return this;
    }

    public CMessageBuilder setMessageType(int messageType) {
        this.messageType = messageType;
        return this;
    }

    public CMessageBuilder setMessagingUserState(int messagingUserState) {
        this.messagingUserState = messagingUserState;
        return this;
    }

    public CMessageBuilder setDeviceIdentifier(String deviceIdentifier) {
        this.deviceIdentifier = deviceIdentifier;
        return this;
    }

    public CMessageBuilder setEntityId(int entityId) {
        this.entityId = entityId;
        return this;
    }

    public CMessageBuilder setIsFromUser(boolean isFromUser) {
        this.isFromUser = isFromUser;
        return this;
    }

    /**
     * Milliseconds since the epoch, the unit CMessage turns into a Date.
     */
    public CMessageBuilder setMessageDate(long messageDate) {
        this.messageDate = messageDate;
        return this;

    }

    public CMessageBuilder setIsPending(boolean isPending) {
        this.isPending = isPending;
        return this;
    }

    /**
     * Sets the hasClarice flag, though unlike the other setters its name has no "set" prefix.
     */
    public CMessageBuilder hasClarice(boolean val) {
        hasClarice = val;
        return this;
    }

    /**
     * Arguments must follow CMessage's field declaration order. Swapping two int fields, such as
     * messageUserId and messageType, would still compile but store the values in the wrong
     * columns.
     */
    public CMessage build() {
        return new CMessage(id, message, messageState, messageUserId, messageUserName, messageType, messagingUserState, deviceIdentifier, entityId, isFromUser, messageDate, isPending, hasClarice);
    }
}
