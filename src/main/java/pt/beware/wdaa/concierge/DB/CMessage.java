/*
 * Maps one concierge chat message to the ORMLite table "CMessage". Lombok generates the getters,
 * toString, both constructors, and equals/hashCode over this class's own fields only. The all-args
 * constructor takes its parameters in field declaration order, which CMessageBuilder.build depends
 * on.
 */
package pt.beware.wdaa.concierge.DB;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import pt.beware.wdaa.util.TimeUtils;

@Getter
@ToString
@AllArgsConstructor
@NoArgsConstructor
@DatabaseTable(tableName = "CMessage")
@EqualsAndHashCode(callSuper = false)
public class CMessage extends BaseDaoEnabled {

    /**
     * ORMLite fills this in when the row is created.
     */
    @DatabaseField(generatedId = true) private int id;
    @DatabaseField private String message;
    @DatabaseField private int messageState;
    @DatabaseField private int messageUserId;
    @DatabaseField private String messageUserName;
    @DatabaseField private int messageType;
    @DatabaseField private int messagingUserState;
    @DatabaseField private String deviceIdentifier;
    @DatabaseField private int entityId;
    @DatabaseField private boolean isFromUser;
    /**
     * Milliseconds since the epoch, as passed to new Date. Pending rows are resent in ascending
     * order of this value.
     */
    @Setter @DatabaseField private long messageDate;
    /**
     * ConnectivityReceiver queries rows where this is true and resends them.
     */
    @Getter @Setter @DatabaseField private boolean isPending;
    /**
     * The Lombok getter is suppressed, so hasClarice() below is the accessor rather than a
     * generated isHasClarice.
     */
    @Getter(AccessLevel.NONE) @DatabaseField private boolean hasClarice = false;

    public boolean hasClarice() {
        return hasClarice;
    }
    public boolean isFromServer() {
        return !isFromUser;
    }
    public String toStringMin() {
        return "CMessage{" +
                "messageDate=" + getDateAsString() +
                ", message='" + message + '\'' +
                ", id=" + id +
                ", entityId=" + entityId +
                '}';
    }
    public String getDateAsString() {
        return TimeUtils.getDateAsString(new Date(messageDate));
    }

}
