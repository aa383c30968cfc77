/*
 * Resends chat messages that were saved locally while offline, each time a connectivity-change
 * broadcast arrives. A "has_pending_messages" preference gates the work, and a static
 * AtomicBoolean keeps a second resend from starting while one is running. In the background it
 * checks internet access, loads the pending rows oldest first, sends them one at a time, and marks
 * each accepted row as sent. finalHandler then posts MessagesDataChanged and clears the preference
 * only if the whole chain succeeded. The running flag is reset in a last continuation, whatever
 * the outcome.
 */
package pt.beware.wdaa.concierge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.PreferencesManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;

import de.greenrobot.event.EventBus;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import pt.beware.RouteCore.Sync.MySightApi2;
import pt.beware.wdaa.BuildConfig;
import pt.beware.wdaa.Interactors.ConciergeDbInteractorImpl;
import pt.beware.wdaa.concierge.DB.CMessage;
import pt.beware.wdaa.concierge.Events.MessagesDataChanged;
import pt.beware.wdaa.concierge.Utils.Utils;
import pt.beware.wdaa.old_stuff.Config;
import pt.beware.wdaa.services.AppDatabaseHelper;

public class ConnectivityReceiver extends BroadcastReceiver {
    private static final String TAG = "ConnectivityReceiver";
    /**
     * Static, so it is shared by every instance of this receiver in the process, not just this
     * one.
     */
    private static final AtomicBoolean sending = new AtomicBoolean(false);
    /**
     * Assigned in onReceive before any work starts; isPending and finalHandler both read it.
     */
    private SharedPreferences prefs;
    private EventBus bus;

    public ConnectivityReceiver() {
        this.bus = EventBus.getDefault();
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {


        // Broadcasts with any other action are ignored.
        if (CodeUtils.equals(intent.getAction(), ConnectivityManager.CONNECTIVITY_ACTION)) {
            this.prefs = PreferencesManager.getSharedPreferences();
            if (! isPending()) {
                Log.d(TAG, "No pending messages get out");
                return;
            }
            // compareAndSet claims the flag atomically, so of two overlapping broadcasts only one
            // proceeds.
            if (! sending.compareAndSet(false, true)) {
                Log.d(TAG, "Resend already running get out");
                return;
            }

            Callable<Void> callable = new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    // When this is false nothing is sent and the preference stays set, so a later
                    // broadcast retries.
                    if (Utils.hasInternetAccess()) {
                        Log.d(TAG, "We have internet");
                        // If the query fails, onSuccessTask skips this step, so finalHandler never
                        // runs, no event is posted and the flag stays set.
                        getPendingMessages()
                                .onSuccessTask(new Continuation<List<CMessage>, Task<Object>>() {
                                    @Override
                                    public Task<Object> then(Task<List<CMessage>> task) throws Exception {
                                        Log.d(TAG, "We have " + task.getResult().size() + " pending to send");
                                        Log.d(TAG, "Messages " + task.getResult());
                                        return resendMessages(task.getResult())
                                                .continueWith(finalHandler);
                                    }
                                })
                                .waitForCompletion();
                    } else {
                        Log.d(TAG, "No internet access get out");
                    }
                    return null;
                }
            };
            // continueWith runs on success or fault of the callable, so the flag is always
            // released and later broadcasts can resend.
            Task.callInBackground(callable).continueWith(new Continuation<Void, Void>() {
                @Override
                public Void then(Task<Void> task) throws Exception {
                    sending.set(false);
                    return null;
                }
            });
        }
    }

    /**
     * The event is posted even when the chain faulted, because some rows may already have been
     * marked sent. The preference is removed only on success, so failed messages are retried on
     * the next connectivity change.
     */
    private Continuation<Void, Object> finalHandler = new Continuation<Void, Object>() {
        @Override
        public Void then(Task<Void> task) throws Exception {
            if (bus != null) bus.post(new MessagesDataChanged());
            if (task.isFaulted()) {
                task.getError().printStackTrace();
                Log.d(TAG, "There was an error: " + task.getError().toString());
            } else {
                prefs.edit().remove("has_pending_messages").apply();
                Log.d(TAG, "Every message was sent");
            }
            return null;
        }
    };

    /**
     * The column names must match CMessage's field names, since ORMLite uses those by default.
     * With no pending rows the list is empty, the chain completes at once, and the preference is
     * cleared.
     */
    private Task<List<CMessage>> getPendingMessages() {
        return Task.callInBackground(new Callable<List<CMessage>>() {
            @Override
            public List<CMessage> call() throws Exception {
                RuntimeExceptionDao<CMessage, Integer> dao = AppDatabaseHelper.getCMessageDao();
                QueryBuilder<CMessage, Integer> qb = dao.queryBuilder();
                qb.where().eq("isPending", true);
                qb.orderBy("messageDate", true);
                return dao.query(qb.prepare());
            }
        });
    }

    // Sends the messages one after another, marking each as sent in the database
    private Task<Void> resendMessages(List<CMessage> list) {
        // A completed null task seeds the chain, so each message links onto the one before it.
        Task<Void> t = Task.forResult(null);
        for (CMessage m : list) {
            // continueWithTask runs even after an earlier fault, so one failure doesn't stop later
            // sends. Example: with three messages where the second fails, the first and third are
            // marked sent, the second stays pending, and its error reaches finalHandler.
            t = t.continueWithTask(new Continuation<Void, Task<Void>>() {
                @Override
                public Task<Void> then(final Task<Void> task) throws Exception {
                    // onSuccess marks the row as sent only if its own send succeeded. A failed
                    // message stays pending in the database, and an earlier failure is carried on.
                    return sendMessage(m)
                            .onSuccess(getUpdateDBContinuation(m.getId()))
                            .continueWithTask(new Continuation<Void, Task<Void>>() {
                                @Override
                                public Task<Void> then(Task<Void> sent) throws Exception {
                                    // If both the earlier step and this send fail, the earlier
                                    // error is the one kept.
                                    return task.isFaulted() ? task : sent;
                                }
                            });
                }
            });
        }
        return t;
    }

    private boolean isPending() {
        // Defaults to false, so nothing is resent unless some code has set the key.
        return prefs.getBoolean("has_pending_messages", false);
    }

    private Task<pt.beware.wdaa.concierge.Pojos.Message> sendMessage(CMessage m) throws UnsupportedEncodingException {
        final String devId = m.getDeviceIdentifier();
        int hospitalityID = m.getEntityId();
        int userId = m.getMessageUserId();
        int appId = BuildConfig.APPID;
        String customerId = String.valueOf(Config.CustomerID);
        // Form-encoding turns spaces into '+' and escapes ';' and '=', so the message text cannot
        // split the parameter list below.
        String encodedMessage = URLEncoder.encode(m.getMessage(), "UTF-8");

        // The request is a single ';'-separated list of key=value pairs.
        final String params =
                "messagingsendmessage=true" +
                        ";applicationId=" + appId +
                        ";customerId=" + customerId +
                        ";hospitalityid=" + hospitalityID +
                        ";deviceidentifier=" + devId +
                        ";messaginguserid=" + userId +
                        ";message=" + encodedMessage;

        Log.d(TAG, "Encoded msg: " + encodedMessage);
        Log.d(TAG, "Params: " + params);
        return MySightApi2.Get().get2(params, pt.beware.wdaa.concierge.Pojos.Message.class);
    }

    /**
     * Used through onSuccess, so it runs only after a successful send, and getResult is the
     * server's reply.
     */
    private Continuation<pt.beware.wdaa.concierge.Pojos.Message, Void> getUpdateDBContinuation(final int id) {
        return new Continuation<pt.beware.wdaa.concierge.Pojos.Message, Void>() {
            @Override
            public Void then(Task<pt.beware.wdaa.concierge.Pojos.Message> task) throws Exception {
                Log.d(TAG, "Updating id: " + id);
                // Marked as sent with the server's date, as a normal send does, so the next poll
                // (messages after the newest stored date) doesn't store the server's copy again.
                // If the row was deleted meanwhile, this continuation fails.
                Task<Void> update = ConciergeDbInteractorImpl.newInstance().updateMessage(id, task.getResult());
                // Waiting here makes the database update part of this message's step, so the next
                // message starts only after the row is updated. The rethrow turns a failed update
                // into a fault on the chain.
                update.waitForCompletion();
                if (update.isFaulted()) throw update.getError();
                return null;
            }
        };
    }
}
