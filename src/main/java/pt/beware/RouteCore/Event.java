/*
 * Holds an event as a Point subtype stored in its own events table. It is filled from JSON and
 * then adapted so the shared Point code can use it. afterDeserialization copies the JSON-only
 * name, summary and description codes, coordinates, event type and multimedia list into the
 * inherited Point fields and sets the point type to event. Start and end are stored as separate
 * date and time strings and are combined into a Calendar only when read.
 */
package pt.beware.RouteCore;

import android.support.annotation.Nullable;

import com.renleren.common.utils.CFCalendar;
import com.renleren.common.utils.CFListUtils;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.JSONDeserializable;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.NetworkingUtils;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

import pt.beware.common.Localization;
import pt.beware.common.TranslationsJSON;

@DatabaseTable(tableName="events")
public class Event extends Point implements JSONDeserializable {
    private static final String TAG = CodeUtils.getTag(Event.class);

    private static final String HOUR_FORMAT = "HH:mm";
    private static final String DATE_FORMAT = "yyyy-MM-dd";
    /**
     * Shared by every parse. tryToParseDates switches its pattern and time zone before each parse
     * because date and hour parsing use the same object.
     */
    static SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT, Locale.US);

    @DatabaseField
    String startDate;
    @DatabaseField
    String endDate;
    @DatabaseField
    String StartTime;
    @DatabaseField
    String EndTime;

    @DatabaseField
    boolean isFree;

    /**
     * Fields without DatabaseField come only from JSON; afterDeserialization copies them into the
     * inherited Point fields.
     */
    String nameCode;
    String summaryCode;
    String descriptionCode;

    private double latitude;
    private double longitude;

    @SerializedName("multimedias")
    ArrayList<String> simpleMultimedias;

    EventType eventType;
    @DatabaseField
    String eventNameCode;

    public boolean isFree() {
        return isFree;
    }

    @Nullable
    public static Event getById(Integer eventId) {
        return DatabaseHelper.getEventsDao().queryForId(eventId);
    }

    /**
     * Call after JSON parsing. It stores the gallery list and, when the type has an icon, an icon
     * category, then calls prepareUpdate and sets the type to event.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void afterDeserialization() {
        code_name = nameCode;
        code_summary = summaryCode;
        code_description = descriptionCode;
        transformMultimedias();

        lat = latitude;
        lng = longitude;

        if (eventType !=null) {
            eventNameCode = eventType.nameCode;

            if (eventType.icon != null) {
                icon_link = eventType.icon;
                // Only the last URL segment goes into the icon category, while icon_link keeps the
                // full URL.
                ArrayList<String> eventIcon = CFListUtils.list(NetworkingUtils.getLastSegmentOfURL(icon_link));
                getMultimedia().put("icon", eventIcon);
            }
        }

        Log.d(TAG, "Event experiences");

        prepareUpdate();

        this.setPointType(PointType.event);
    }

    /**
     * Replaces any existing gallery entry with the JSON list, even when that list is null.
     */
    public void transformMultimedias() {
        getMultimedia().put("gallery", simpleMultimedias);
    }

    public String getEventNameCode() {
        return eventNameCode;
    }

    public String getEventName() {
        return Localization.t(eventNameCode);
    }

    public static class EventsData implements JSONDeserializable {
        public List<Event> events;
        public TranslationsJSON translations;

        /**
         * Forwards post-processing to each event in the batch; a null events list is skipped.
         */
        @Override
        public void afterDeserialization() {
            if (events !=null) {
                for (Event event : events) {
                    event.afterDeserialization();
                }
            }
        }
    }

    private static class EventType {
        String nameCode;
        int id;
        String icon;
    }

    @Nullable
    public Calendar getStartDate() {
        return tryToParseDates(startDate, getStartTime());
    }

    @Nullable
    public Calendar getEndDate() {
        return tryToParseDates(endDate, getEndTime());
    }

    /**
     * Builds a local-time Calendar from a yyyy-MM-dd date, an HH:mm time, or both. A date alone
     * gives that day at midnight. A time alone gives today at that hour and minute, keeping the
     * current seconds. Both give that day at that time, so time 09:30 sets hour 9 and minute 30. A
     * time that fails to parse returns null, and so does a bad or absent date with no time.
     */
    @Nullable
    private static Calendar tryToParseDates(String date, @Nullable String time) {
        Calendar cal = null;
        TimeZone localTz = TimeZone.getDefault();

        if (date != null) {
            cal = Calendar.getInstance(localTz);
            try {
                df.applyPattern(DATE_FORMAT);
                df.setTimeZone(localTz);
                cal.setTime(df.parse(date));
            } catch (ParseException e) {
                Log.w(TAG, e);
                cal = null;
            }
        }

        if (time != null) {
            if (cal == null) cal = Calendar.getInstance(localTz);

            df.applyPattern(HOUR_FORMAT);
            df.setTimeZone(localTz);
            try {
                // Only hour and minute are taken from the parsed time; its own date part is
                // ignored.
                GregorianCalendar c = new CFCalendar(df.parse(time));
                cal.set(Calendar.HOUR_OF_DAY, c.get(Calendar.HOUR_OF_DAY));
                cal.set(Calendar.MINUTE, c.get(Calendar.MINUTE));
            } catch (ParseException e) {
                Log.w(TAG, e);
                cal = null;
            }
        }

        return cal;
    }

    /**
     * A blank or whitespace-only stored time becomes null, so tryToParseDates leaves the time of
     * day untouched.
     */
    public String getStartTime() {
        return StringUtils.stripToNull(StartTime);
    }

    public String getEndTime() {
        return StringUtils.stripToNull(EndTime);
    }

}
