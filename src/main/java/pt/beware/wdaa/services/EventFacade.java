/*
 * Downloads the event list for the stored location, content levels and trip profile, saves it
 * locally and reads it back in date order. fetch builds the request from Registry and preferences.
 * processNewEvents then writes all events in one ORMLite batch, stores the translations and
 * downloads each event's icon. The "valid" queries share one date filter, which
 * getEventIntegerQueryBuilder builds from today's date formatted as yyyy-MM-dd.
 */
package pt.beware.wdaa.services;

import android.support.annotation.NonNull;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.PreferencesManager;
import com.renleren.common.utils.TaskUtils;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import pt.beware.RouteCore.DatabaseHelper;
import pt.beware.RouteCore.Event;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.old_stuff.MultimediaDownloader;

public class EventFacade {
    private static final String TAG = CodeUtils.getTag(EventFacade.class);

    /**
     * Shared formatter for the text dates compared in the date filter. Locale.US keeps the digits
     * Western whatever the device locale is.
     */
    static SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    public static Task<List<Event>> fetch() {
        // Copies the content levels into a new list before handing them to the API.
        ArrayList<Integer> cl = new ArrayList<>(Registry.getContentLevels());

        int locationID = PreferencesManager.getParameter(null, "locationID", 0);
        int tripProfile = PreferencesManager.getParameter(null, "trip_profile_id", 0);

        // onSuccess runs only on a successful response. Errors from the request or from processing
        // pass to the final continueWith.
        return API.getEvents(locationID, cl, tripProfile)
                .onSuccess(new Continuation<Event.EventsData, List<Event>>() {
                    @Override
                    public List<Event> then(Task<Event.EventsData> task) throws Exception {
                        return processNewEvents(task.getResult());
                    }
                }).continueWith(TaskUtils.<List<Event>>getPassThruLogErrorContinuation(TAG, "Error fetching Events"));
    }

    protected static List<Event> processNewEvents(Event.EventsData data) {
        MultimediaDownloader downloader = new MultimediaDownloader();

        final RuntimeExceptionDao<Event, Integer> dao = AppDatabaseHelper.getEventsDao();
        final List<Event> events = new ArrayList<>();

        // Icon URLs are queued while the events are copied, but the download runs only after the
        // database and translations are written.
        for (Event event : data.events) {
            events.add(event);
            downloader.addURL(event.icon_link);
        }

        // All upserts run inside one callBatchTasks call instead of one by one. Events missing
        // from this payload are not deleted.
        dao.callBatchTasks(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                for (Event event : events) {
                    dao.createOrUpdate(event);
                }
                return null;
            }
        });

        data.translations.store();
        downloader.download();

        Log.d("INITIAL_FLOW", "Events processed");
        return data.events;
    }

    @NonNull
    public static List<Event> getAll() {
        try {
            // Sorted by startDate and then by StartTime, both ascending.
            return DatabaseHelper.getEventsDao().queryBuilder().orderBy("startDate", true).orderBy("StartTime", true).query();
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
            // When the query fails, the whole events table is cleared before the empty list is
            // returned.
            DatabaseHelper.deleteAll(DatabaseHelper.getEventsDao());
        }
        return Collections.emptyList();
    }

    @NonNull
    public static List<Event> getAllValid() {
        try {
            return getEventIntegerQueryBuilder().orderBy("startDate", true).orderBy("StartTime", true).query();
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }
        return Collections.emptyList();
    }

    @NonNull
    public static List<Event> getValidEvents(int howMany) {
        try {
            return getEventIntegerQueryBuilder()
                    .orderBy("startDate", true)
                    .orderBy("StartTime", true)
                    .limit((long) howMany)
                    .query();
        } catch (SQLException e) {
            // Unlike the other queries, a failure here is rethrown as an unchecked exception
            // instead of being logged.
            throw new RuntimeException(e);
        }
    }

    public static long count() {
        return AppDatabaseHelper.getEventsDao().countOf();
    }

    public static long validCount() {
        try {
            return getEventIntegerQueryBuilder().countOf();
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }
        return 0;
    }

    /**
     * Dates are compared as yyyy-MM-dd text, which sorts in the same order as the dates
     * themselves.
     */
    private static QueryBuilder<Event, Integer> getEventIntegerQueryBuilder() throws SQLException {
        String today = EventFacade.df.format(new Date());
        QueryBuilder<Event, Integer> eventIntegerQueryBuilder = AppDatabaseHelper.getEventsDao().queryBuilder();
        // ORMLite's where builder works like a stack. The first or(2) joins the two ge tests,
        // and(2) joins the two isNull tests, and the last or(2) joins those two groups, giving
        // (startDate >= today OR endDate >= today) OR (startDate IS NULL AND endDate IS NULL). An
        // event that started earlier but ends after today passes through the endDate test, and an
        // event with no dates at all passes through the null group.
        eventIntegerQueryBuilder.where()
                .ge("startDate", today)
                .ge("endDate", today)
                .or(2)
                .isNull("startDate")
                .isNull("endDate")
                .and(2)
                .or(2);
        return eventIntegerQueryBuilder;
    }

    public static boolean isNotEmpty() {
        // Counts every stored event, not only those that pass the date filter.
        return count() > 0;
    }
}
