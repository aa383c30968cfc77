/*
 * Declares the asynchronous storage operations for locally kept concierge messages. They cover
 * paged reads per entity, inserts, updates, clearing, and lookups of the newest message and its
 * date, each returned as a Bolts Task instead of blocking the caller.
 */
package pt.beware.wdaa.Interactors;

import bolts.Task;

import java.util.Date;
import java.util.List;

import pt.beware.wdaa.concierge.DB.CMessage;
import pt.beware.wdaa.concierge.Pojos.Message;

public interface ConciergeDbInteractor {

    Task<List<CMessage>> getMessages(final int entityId, final long limit);

    Task<List<CMessage>> getMessages(final int entityId, final long limit, final long lastMessageDate);

    Task<Integer> saveMessage(final CMessage message);

    Task<Void> saveMessages(final List<CMessage> messages);

    Task<Void> updateMessage(final int messageId, final Message message);

    Task<Void> cleanAllMessages();

    Task<CMessage> getLastMessage();

    Task<Boolean> isEmpty(final int entityId);

    Task<Date> getLastMessageDate();

    Task<Void> convertAndSaveMessages(final List<Message> messages);

}
