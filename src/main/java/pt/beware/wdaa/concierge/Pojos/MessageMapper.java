/*
 * Converts message lists in both directions between database CMessage rows and Message objects.
 * fromCMessage turns stored epoch milliseconds into a Date. fromMessage parses each messageDate
 * string back into milliseconds with a shared UTC formatter. On the way to the database, pending
 * is forced to false and the entity id comes from the current Entity rather than from the message.
 */
package pt.beware.wdaa.concierge.Pojos;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;

import pt.beware.wdaa.concierge.DB.CMessage;
import pt.beware.wdaa.concierge.DB.CMessageBuilder;
import pt.beware.wdaa.concierge.Utils.Constants;
import pt.beware.wdaa.services.Entity;

public class MessageMapper {

    private static final String TAG = CodeUtils.getTag(MessageMapper.class);

    /**
     * One formatter instance is shared by every call. It is configured once, in the static block
     * below.
     */
    private static SimpleDateFormat df = new SimpleDateFormat(Constants.DATE_PATTERN, Locale.US);

    static {
        // DATE_PATTERN has no zone field, so this zero offset makes every parsed string count as
        // UTC.
        SimpleTimeZone utcZone = new SimpleTimeZone(0, "UTC");
        df.setTimeZone(utcZone);
        df.applyPattern(Constants.DATE_PATTERN);
    }

    /**
     * Copies only id, text, user name, date, pending, from-user and clarice. The other builder
     * fields keep Java defaults of 0 or null. An empty input list gives an empty result.
     */
    public static List<Message> fromCMessage(List<CMessage> cmessages) {
        List<Message> messages = new ArrayList<>();
        for (CMessage cm : cmessages) {
            messages.add(Message.builder()
                    .id(cm.getId())
                    .message(cm.getMessage())
                    .messageUserName(cm.getMessageUserName())
                    .date(new Date(cm.getMessageDate()))
                    .isPending(cm.isPending())
                    .isFromUser(cm.isFromUser())
                    .hasClarice(cm.hasClarice())
                    .build());
        }
        Log.d("Mapper", "Mapped " + messages.size() + " messages");
        return messages;
    }

    public static List<CMessage> fromMessage(List<Message> messages) {
        List<CMessage> cmessages = new ArrayList<>();

        // One builder is reused for every element, and each iteration sets the same fields again
        // before build().
        CMessageBuilder builder = new CMessageBuilder();
        for (Message m : messages) {
            // isPending is always written as false, whatever the message holds. The entity id is
            // taken from Entity.getEntity() and not from m.getEntityId().
            cmessages.add(
                    builder.setMessage(m.getMessage())
                            .setMessageUserName(m.getMessageUserName())
                            .setMessageDate(getMessageDateInMillis(m.getMessageDate()))
                            .setIsPending(false)
                            .setIsFromUser(m.isFromUser())
                            .setMessageUserId(m.getMessageUserId())
                            .setMessageState(m.getMessageState())
                            .setEntityId(Entity.getEntity().getId())
                            .setDeviceIdentifier(m.getDeviceIdentifier())
                            .setMessagingUserState(m.getMessagingUserState())
                            .hasClarice(m.hasClarice())
                            .build()
            );
        }

        Log.d("Mapper", "Mapped " + cmessages.size() + " messages");
        return cmessages;
    }

    /**
     * Only ParseException is caught. An unparsable string is logged and stored as 0, the epoch.
     */
    private static long getMessageDateInMillis(String date) {
        long time;
        try {
            time = df.parse(date).getTime();
        } catch (ParseException e) {
            Log.w(TAG, e);
            time = 0;
        }
        return time;
    }
}
