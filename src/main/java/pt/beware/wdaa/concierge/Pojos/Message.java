/*
 * Value object for one chat message, built through the Lombok-generated builder on the
 * constructor. The constructor derives the messageDate string from the date through TimeUtils. No
 * setter exists for date, so the two fields stay consistent after construction. The only field
 * that can change later is hasClarice, through its fluent setter. The date and isPending fields
 * are transient, so Java serialization skips them.
 */
package pt.beware.wdaa.concierge.Pojos;

import java.util.Date;

import lombok.AccessLevel;
import lombok.Getter;
import pt.beware.wdaa.util.TimeUtils;

@Getter
public class Message {
    private int id;
    private String message;
    private int messageState;
    private int messageUserId;
    private String messageUserName;
    private int messageType;
    private int messagingUserState;
    private String deviceIdentifier;
    private int entityId;
    /**
     * For a boolean field named with an "is" prefix, Lombok names the getter isFromUser(), which
     * MessageMapper and toString call.
     */
    private boolean isFromUser;
    private transient Date date;
    private String messageDate;
    private transient boolean isPending;
    /**
     * The generated getter is suppressed so that the hand-written hasClarice() accessor below is
     * used instead of Lombok's isHasClarice().
     */
    @Getter(AccessLevel.NONE)
    private boolean hasClarice;

    @lombok.Builder
    public Message(int id, String message, int messageState, int messageUserId, String messageUserName, int messageType, int messagingUserState, String deviceIdentifier, int entityId, boolean isFromUser, Date date, boolean isPending, boolean hasClarice) {
        this.id = id;
        this.message = message;
        this.messageState = messageState;
        this.messageUserId = messageUserId;
        this.messageUserName = messageUserName;
        this.messageType = messageType;
        this.messagingUserState = messagingUserState;
        this.deviceIdentifier = deviceIdentifier;
        this.entityId = entityId;
        this.isFromUser = isFromUser;
        this.date = date;
        // messageDate is computed once here. It is the string form that MessageMapper.fromMessage
        // parses back into milliseconds.
        this.messageDate = TimeUtils.getDateAsString(date);
        this.isPending = isPending;
        this.hasClarice = hasClarice;
    }

    /**
     * Fluent setter that returns this, so it can be chained, for example
     * message.hasClarice(true).toString().
     */
    public Message hasClarice(boolean hasClarice) {
        this.hasClarice = hasClarice;
        return this;
    }

    public boolean hasClarice() {
        return hasClarice;
    }

    @Override
    public String toString() {
        // Written by hand because hasClarice has no generated getter. The output includes both the
        // raw date and its messageDate string.
        return "Message(id=" + getId() + ", message=" + getMessage() + ", messageState=" + getMessageState()
                + ", messageUserId=" + getMessageUserId() + ", messageUserName=" + getMessageUserName()
                + ", messageType=" + getMessageType() + ", messagingUserState=" + getMessagingUserState()
                + ", deviceIdentifier=" + getDeviceIdentifier() + ", entityId=" + getEntityId() + ", isFromUser="
                + isFromUser() + ", messageDate=" + getMessageDate() + ", hasClarice=" + hasClarice() + ", isPending="
                + isPending() + ", date=" + getDate() + ")";
    }
}
