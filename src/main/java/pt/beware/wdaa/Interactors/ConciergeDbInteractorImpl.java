/*
 * Stores and reads concierge messages through an ORMLite DAO, running each database call on a
 * Bolts background thread and handing callers a Task. Reads page backwards from a date cutoff and
 * return each page oldest first. Inserts happen one at a time or as a batch inside BaseDatabase's
 * transactional call. A shared static date formatter, set to UTC whenever an instance is made and
 * locked while in use, turns server date strings into epoch milliseconds. Before a server batch is
 * saved, any date older than the newest stored message is moved past it.
 */
package pt.beware.wdaa.Interactors;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.BaseDatabase;
import com.renleren.common.utils.CFListUtils;
import com.renleren.common.utils.Log;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.concurrent.Callable;

import pt.beware.wdaa.concierge.DB.CMessage;
import pt.beware.wdaa.concierge.Pojos.Message;
import pt.beware.wdaa.concierge.Pojos.MessageMapper;
import pt.beware.wdaa.concierge.Utils.Constants;
import pt.beware.wdaa.services.AppDatabaseHelper;

public class ConciergeDbInteractorImpl implements ConciergeDbInteractor {

    private static final String TAG = "ConciergeDbInteractorImpl";
    /**
     * SimpleDateFormat is not thread-safe, and this one instance is shared by every instance of
     * the class, so each use here is wrapped in synchronized (df).
     */
    private static SimpleDateFormat df = new SimpleDateFormat(Constants.DATE_PATTERN, Locale.US);

    public static ConciergeDbInteractorImpl newInstance() {
        // Resets the shared formatter to UTC each time an instance is made, so dates parsed in
        // updateMessage are read as UTC.
        synchronized (df) {
            df.setTimeZone(new SimpleTimeZone(0, "UTC"));
        }
        return new ConciergeDbInteractorImpl();
    }

    @Override
    public Task<List<CMessage>> getMessages(final int entityId, final long limit) {
        // Long.MAX_VALUE as the cutoff lets the strict less-than below match every stored date, so
        // this returns the newest limit messages of the entity.
        return getMessages(entityId, limit, Long.MAX_VALUE);
    }

    @Override
    public Task<List<CMessage>> getMessages(final int entityId, final long limit, final long lastMessageDate){
        return Task.callInBackground(new Callable<List<CMessage>>() {
            @Override
            public List<CMessage> call() throws Exception {
                Log.d(TAG, "Get messages in DB");
                RuntimeExceptionDao<CMessage, Integer> dao = AppDatabaseHelper.getCMessageDao();
                QueryBuilder<CMessage, Integer> qb = dao.queryBuilder();
                // The strict lt leaves out a message exactly at the cutoff, so passing the date of
                // the oldest message already shown fetches only older ones without repeating it.
                qb.where().eq("entityId", entityId).and().lt("messageDate", lastMessageDate);
                // Sorting newest first, with id descending to break date ties, makes limit keep
                // the most recent rows; with limit 20 the 20 newest messages before the cutoff are
                // taken and then reversed to oldest first.
                qb.orderBy("messageDate", false).orderBy("id", false).limit(limit);
                List<CMessage> m = qb.query();
                Log.d(TAG, "Messages "+ m);
                //Revert Orientation
                Collections.reverse(m);
                return m;
            }
        });
    }

    @Override
    public Task<Integer> saveMessage(final CMessage cMessage) {
        return Task.callInBackground(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                RuntimeExceptionDao<CMessage, Integer> dao = AppDatabaseHelper.getCMessageDao();
                dao.create(cMessage); //will set the ID
                Log.d(TAG, "Inserted message in DB: " + cMessage.toStringMin());
                // The id returned is the one ORMLite assigned during create, so it can be passed
                // as the messageId of updateMessage.
                return cMessage.getId();
            }
        });
    }

    @Override
    public Task<Void> saveMessages(final List<CMessage> cMessages) {
        // Unlike saveMessage, the inserts run through BaseDatabase.callInTransactionBackground. An
        // empty list inserts nothing and the Task completes with null.
        return BaseDatabase.callInTransactionBackground(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                RuntimeExceptionDao<CMessage, Integer> dao = AppDatabaseHelper.getCMessageDao();
                for(CMessage cm : cMessages) {
                    dao.create(cm); //will set the ID
                    Log.d(TAG, "Inserted message in DB: " + cm.toStringMin());
                }
                return null;
            }
        });
    }

    @Override
    public Task<Void> updateMessage(final int messageId, final Message message) {
        return Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                Log.d(TAG, "Updating message with ID: " + messageId);
                RuntimeExceptionDao<CMessage, Integer> dao = AppDatabaseHelper.getCMessageDao();
                // queryForId returns null for an unknown id; the next line then throws and the
                // Task becomes faulted with nothing written.
                CMessage cmessage = dao.queryForId(messageId);
                cmessage.setPending(false);
                long messageDate;
                synchronized (df) {
                    // parse throws ParseException for a string that does not fit
                    // Constants.DATE_PATTERN, which faults the Task before the update runs.
                    messageDate = df.parse(message.getMessageDate()).getTime();
                }
                cmessage.setMessageDate(messageDate);
                // The whole loaded row is written back with its new pending flag and date; the
                // affected-row count is only logged.
                int affected = dao.update(cmessage);
                Log.d(TAG, "Affected rows " + affected);
                return null;
            }
        });
    }

    @Override
    public Task<Void> cleanAllMessages() {
        return Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                Log.d(TAG, "Deleting rows");
                RuntimeExceptionDao<CMessage, Integer> dao = AppDatabaseHelper.getCMessageDao();
                // A delete builder with no where clause removes every row in the message table,
                // for all entities at once.
                dao.deleteBuilder().delete();
                Log.d(TAG, "Deleted rows");
                return null;
            }
        });
    }

    @Override
    public Task<CMessage> getLastMessage() {
        return Task.callInBackground(new Callable<CMessage>() {
            @Override
            public CMessage call() throws Exception {
                RuntimeExceptionDao<CMessage, Integer> dao = AppDatabaseHelper.getCMessageDao();
                QueryBuilder<CMessage, Integer> qb = dao.queryBuilder();
                // Sorts across all entities, not just one, and keeps the single row with the
                // latest messageDate; equal dates are not ordered by id here.
                qb.orderBy("messageDate", false);
                qb.limit((long)1);
                List<CMessage> list = dao.query(qb.prepare());
                Log.d(TAG, "Last message: " + list);
                return CFListUtils.first(list);
            }
        });
    }

    @Override
    public Task<Boolean> isEmpty(final int entityId) {
        return Task.callInBackground(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // True when no stored message has this entityId; the check reads the matching rows
                // and tests the returned list.
                return AppDatabaseHelper.getCMessageDao().queryForEq("entityId", entityId).isEmpty();
            }
        });
    }

    @Override
    public Task<Date> getLastMessageDate() {
        return getLastMessage()
                .onSuccess(new bolts.Continuation<CMessage, Date>() {
                    @Override
                    public Date then(Task<CMessage> task) throws Exception {
                        // With no stored message the current time stands in; otherwise the stored
                        // epoch milliseconds become the Date.
                        return task.getResult() == null ? new Date() : new Date(task.getResult().getMessageDate());
                    }
                });
    }

    @Override
    public Task<Void> convertAndSaveMessages(final List<Message> messages) {
        // onSuccessTask makes the save wait until the newest stored date is known, and if that
        // lookup fails nothing is saved.
        return getLastMessage().onSuccessTask(
                new bolts.Continuation<CMessage, Task<Void>>() {
                    @Override
                    public Task<Void> then(Task<CMessage> task) throws Exception {
                        List<CMessage> cMessages = MessageMapper.fromMessage(messages);
                        // With an empty table there is no reference date, so the mapped server
                        // dates are kept unchanged.
                        if(task.getResult() != null) {
                            Long lastDate = task.getResult().getMessageDate();
                            correctDates(cMessages, lastDate);
                        }
                        return saveMessages(cMessages);
                    }
                });
    }

    /**
     * Walks the batch in list order and moves any date older than the current reference to one
     * past it, advancing the reference each time; dates equal to or after the reference are kept
     * and do not move it. With lastDate 1000 and dates 900, 950, 2000 the result is 1001, 1002,
     * 2000.
     */
    private void correctDates(List<CMessage> cMessages, long lastDate) {
        Log.d(TAG, "LastDate: " + lastDate);
        for(CMessage m : cMessages) {
            Log.d(TAG, "MessageDate: " + m.getMessageDate());
            if(m.getMessageDate() < lastDate) {
                Log.d(TAG, "The received message has smaller date than last message, fix it set to: " + lastDate);
                lastDate++;
                m.setMessageDate(lastDate);
            }
        }
    }

}
