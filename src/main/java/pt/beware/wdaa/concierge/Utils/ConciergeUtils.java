/*
 * Keeps the concierge user's name, code and id in Registry. Detects concierge state changes and
 * broadcasts them on the default EventBus. UserRegistrationHelper chains the sign-up steps:
 * register on the server, register for cloud messaging, fetch messages up to now, save them, and
 * then check the returned state. If registration fails, the saved user data is cleared and the
 * stored messages are wiped before the error is rethrown.
 */
package pt.beware.wdaa.concierge.Utils;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.Events.ConciergeStateChangedEvent;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;

import de.greenrobot.event.EventBus;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.Interactors.ConciergeDbInteractor;
import pt.beware.wdaa.Interactors.ConciergeServerInteractor;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.concierge.Pojos.Message;
import pt.beware.wdaa.concierge.Pojos.MessageData;
import pt.beware.wdaa.concierge.Pojos.RegisterRes;

public class ConciergeUtils {

    private static final String TAG = CodeUtils.getTag(ConciergeUtils.class);

    /* User data */
    @SuppressWarnings("MethodNamesAreCamelCase")
    public static void saveUsername(String username) {
        // StringUtils.trim removes edge whitespace, so " abc " is stored as "abc". A null input is
        // passed on as null.
        Registry.get().setConciergeUserName(StringUtils.trim(username));
    }

    @SuppressWarnings("MethodNamesAreCamelCase")
    public static void savePhoneNumber(@Nullable String phoneNumber) {
        // A null phone number is allowed and is stored as null after trimming.
        Registry.get().setConciergeUserCode(StringUtils.trim(phoneNumber));
    }

    @SuppressWarnings("MethodNamesAreCamelCase")
    public static void saveId(int id) {
        Registry.get().setConciergeId(id);
    }

    @SuppressWarnings({"WeakerAccess", "MethodNamesAreCamelCase"})
    public static void clearSavedData() {
        // The id is reset to -1 so that isRegistered() reports false afterwards.
        Registry.get()
                .setConciergeUserName(null)
                .setConciergeId(-1)
                .setConciergeUserCode(null);
    }

    @SuppressWarnings("MethodNamesAreCamelCase")
    public static boolean hasUsername() {
        // Checks only whether the key exists, not what value it holds.
        return Registry.hasKey(Constants.CUSERNAME);
    }

    @SuppressWarnings("MethodNamesAreCamelCase")
    public static boolean hasPhoneNumber() {
        return Registry.hasKey(Constants.CUSERCODE);
    }

    @SuppressWarnings("MethodNamesAreCamelCase")
    public static String phoneNumber() {
        return Registry.getConciergeUserCode();
    }

    @SuppressWarnings("MethodNamesAreCamelCase")
    public static String username() {
        return Registry.getConciergeUserName();
    }

    @SuppressWarnings("MethodNamesAreCamelCase")
    public static boolean isRegistered() {
        // Only positive ids count as registered, so 0 and the -1 written by clearSavedData both
        // give false.
        return Registry.getConciergeId() > 0;
    }

    /**
     * Compares the incoming state with the one last stored. Any field difference stores the new
     * state and posts an event whose flag is true when user input is not blocked. Returns true
     * only when the stored state was replaced.
     */
    public static boolean checkConciergeStateDiffers(@NonNull MessageData.ConciergeState state) {
        boolean changed = false;
        boolean newStateIsActive = !state.isUserInputBlocked();
        MessageData.ConciergeState lastConciergeState = Registry.getConciergeState();
        if (!CodeUtils.equals(lastConciergeState, state)) {
            Log.d(TAG, "New Concierge state is: " + (newStateIsActive ? "ACTIVE" : "OFFLINE"));
            Registry.get().setConciergeState(state);
            EventBus.getDefault().post(new ConciergeStateChangedEvent(newStateIsActive));
            changed = true;
        }
        return changed;
    }

    /**
     * Both interactors are fetched from the factory once, when each helper is constructed.
     */
    public static class UserRegistrationHelper {
        ConciergeServerInteractor server = BaseApp.interactorsFactory.getConciergeServerInteractor();
        ConciergeDbInteractor db = BaseApp.interactorsFactory.getConciergeDbInteractor();

        /**
         * continueWithTask runs even when registration fails, so the failure can be reverted.
         * onSuccess is skipped when either the registration step threw or the fetch failed, and
         * the returned task then carries that error.
         */
        public Task<List<Message>> registerUserAndFetchMessages(final Activity context) {
            return server.registerUser().continueWithTask(new Continuation<RegisterRes, Task<MessageData>>() {
                @SuppressWarnings("FeatureEnvy")
                @Override
                public Task<MessageData> then(Task<RegisterRes> task) throws Exception {
                    if (task.isFaulted()) {
                        // Clears the saved user data right away and starts the message wipe. The
                        // error is then rethrown so the chain fails.
                        revertRegister();
                        Log.w(TAG, "There was an error with the operation ", task.getError());
                        throw task.getError();
                    }
                    // Cloud messaging registration happens only after registration succeeds, and
                    // before messages are fetched.
                    pt.beware.wdaa.util.Utils.cloudMessagingRegistration(context);
                    // Passing the current time asks the server for messages up to now.
                    return server.getOlderMessagesFromServer(new Date());
                }
            }).onSuccess(new Continuation<MessageData, List<Message>>() {
                @Override
                public List<Message> then(Task<MessageData> task) throws Exception {
                    return saveMessagesAndState(task.getResult());
                }
            });
        }

        @SuppressWarnings("WeakerAccess")
        Task<Void> revertRegister() {
            clearSavedData();
            return db.cleanAllMessages();
        }

        @NonNull
        List<Message> saveMessagesAndState(MessageData data) {
            List<Message> messages = data.getMessages();

            if (messages.isEmpty()) {
                Log.d(TAG, "No new messages, return");
                messages = Collections.emptyList();
            } else {
                Log.d(TAG, "Got " + messages.size() + " messages from server");
                db.convertAndSaveMessages(messages);
            }

            MessageData.ConciergeState state = data.getConciergeServiceState();
            if (state != null) {
                checkConciergeStateDiffers(state);
            }

            return messages;
        }
    }
}
