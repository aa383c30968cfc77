/*
 * Polls the Concierge server for messages newer than the last one stored locally, saves any it
 * gets and announces them on the default EventBus. Each intent runs one Bolts task chain: read the
 * last stored message, request messages since its date, save them, then post events. When the
 * stored concierge ID is 0, none of this runs. Each step is chained with onSuccess or
 * onSuccessTask, so a failed or cancelled step skips every later step, including the events.
 */
package pt.beware.wdaa.concierge.services;

import android.app.IntentService;
import android.content.Intent;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.Events.NewMessagesFromConcierge;
import com.renleren.common.utils.Log;

import de.greenrobot.event.EventBus;

import java.util.Date;
import java.util.List;

import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.Interactors.ConciergeDbInteractor;
import pt.beware.wdaa.Interactors.ConciergeServerInteractor;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.concierge.DB.CMessage;
import pt.beware.wdaa.concierge.Events.MessagesDataChanged;
import pt.beware.wdaa.concierge.Pojos.Message;
import pt.beware.wdaa.concierge.Pojos.MessageData;
import pt.beware.wdaa.concierge.Utils.ConciergeUtils;

/**
 * Service for checking for new messages from the Concierge Server.
 *
 */
public class CheckForNewMessagesService extends IntentService {

    private static final String TAG = "CheckForNewMessagesService";

    private EventBus bus = EventBus.getDefault();
    /**
     * Both interactors come from the shared factory on BaseApp when the service object is
     * constructed, and the same instances are used for every intent it handles.
     */
    private ConciergeDbInteractor dbInteractor = BaseApp.interactorsFactory.getConciergeDbInteractor();
    private ConciergeServerInteractor serverInteractor = BaseApp.interactorsFactory.getConciergeServerInteractor();


    public CheckForNewMessagesService() {
        super("CheckForNewMessagesService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "Checking for messages!");
        // A concierge ID of 0 is treated as none. BaseApp.cancelConciergeService is called and the
        // intent is dropped before any database or server work.
        if(Registry.getConciergeId() == 0) {
            BaseApp.cancelConciergeService();
            Log.d(TAG, "No Concierge ID. Shutting down service.");
            return;
        }

        dbInteractor.getLastMessage()
                .onSuccessTask(new Continuation<CMessage, Task<MessageData>>() {
                    @Override
                    public Task<MessageData> then(Task<CMessage> task) throws Exception {
                        Task<MessageData> serverTask = null;
                        // The result is null when no message is stored yet, which is why
                        // lastMessage is null-checked before its date is read.
                        CMessage lastMessage = task.getResult();
                        // The server is queried from the last stored message's date, or from the
                        // start of time when no message is stored yet.
                        Date lastDate = new Date(0);
                        if(lastMessage != null) {
                            lastDate = new Date(lastMessage.getMessageDate());
                        }
                        Log.d(TAG, "Last message date is: " + lastDate);
                        serverTask = serverInteractor.getNewMessagesFromServer(lastDate);
                        return serverTask;
                    }
                })
                .onSuccessTask(new Continuation<MessageData, Task<Integer>>() {
                    @Override
                    public Task<Integer> then(Task<MessageData> task) throws Exception {
                        Task<Integer> saveTask = null;
                        MessageData data = task.getResult();
                        List<Message> messages = data.getMessages();

                        // The concierge service state is checked on every successful response,
                        // before the empty check, so it is compared even when no messages arrived.
                        ConciergeUtils.checkConciergeStateDiffers(data.getConciergeServiceState());

                        if(messages.isEmpty()) {
                            Log.d(TAG, "No new messages");
                            // Returning a cancelled task stops the chain here. The final onSuccess
                            // is skipped, so no events are posted when the server has nothing new.
                            saveTask = Task.cancelled();
                        } else {
                            saveTask = saveMessagesInDB(messages);
                        }

                        return saveTask;
                    }
                })
                .onSuccess(new Continuation<Integer, Void>() {
                    @Override
                    public Void then(Task<Integer> task) throws Exception {
                        // The result is the count from saveMessagesInDB, so 3 saved messages give
                        // NewMessagesFromConcierge(3). MessagesDataChanged is posted first and
                        // carries no data.
                        Log.d(TAG, "Notify with: " + String.valueOf(task.getResult()));
                        bus.post(new MessagesDataChanged());
                        bus.post(new NewMessagesFromConcierge(task.getResult()));
                        return null;
                    }
                });
    }

    /**
     * converts the network {@link pt.beware.wdaa.concierge.Pojos.Message}s to
     * {@link pt.beware.wdaa.concierge.DB.CMessage}s and saves them in the DB.
     * @param messages list of messages to save
     * @return the task containing the number of messages saved after the save completes.
     */
    private Task<Integer> saveMessagesInDB(final List<Message> messages) {
        // The count is the size of the input list, read once the save succeeds, not counted from
        // the database, so 5 messages passed in yield 5. If the save fails, this continuation is
        // skipped and the returned task carries the failure.
        return dbInteractor.convertAndSaveMessages(messages)
                .onSuccess(new Continuation<Void, Integer>() {
                    @Override
                    public Integer then(Task<Void> task) throws Exception {
                        return messages.size();
                    }
                });
    }
}
