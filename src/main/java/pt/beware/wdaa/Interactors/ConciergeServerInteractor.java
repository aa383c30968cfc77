/*
 * Declares the asynchronous server calls for the concierge chat: registering the user, posting a
 * request, sending one text message, and fetching messages newer or older than a date, each
 * returned as a Bolts Task.
 */
package pt.beware.wdaa.Interactors;

import bolts.Task;

import java.util.Date;

import pt.beware.wdaa.common.requests.SendRequest;
import pt.beware.wdaa.concierge.Pojos.Message;
import pt.beware.wdaa.concierge.Pojos.MessageData;
import pt.beware.wdaa.concierge.Pojos.RegisterRes;

public interface ConciergeServerInteractor {

    Task<RegisterRes> registerUser();

    Task<SendRequest> sendRequest(final SendRequest sendRequest);

    Task<Message> sendMessage (final String message);

    Task<MessageData> getNewMessagesFromServer(Date lastMessageDate);

    Task<MessageData> getOlderMessagesFromServer(Date lastMessageDate);

}
