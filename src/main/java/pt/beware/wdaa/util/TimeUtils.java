/*
 * Provides time-zone lookup, date formatting and date arithmetic, plus clock text views that
 * refresh every minute. getTimeZone returns the zone name cached in Registry, or else calls
 * updateTimeZone. That method takes coordinates from EntityLocation or from the current Entity,
 * asks the time interactor for the zone, and caches the zone's name. getFormattedLocalTime renders
 * the current time in that zone. simpleUpdateTime and setupClock write it into a TextView through
 * updateEveryMinute, which runs the callback at once, on each activity start and on every system
 * minute tick. Several formatters are static fields shared across calls.
 */
package pt.beware.wdaa.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.CFActivity;
import com.renleren.common.utils.ActivityStateListener;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Image;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.TaskUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import pt.beware.RouteCore.RCLocation;
import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.Interactors.TimeInteractor;
import pt.beware.wdaa.R;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.concierge.Pojos.Time;
import pt.beware.wdaa.concierge.Utils.Constants;
import pt.beware.wdaa.services.Entity;
import pt.beware.wdaa.services.EntityLocation;

public final class TimeUtils {
    private static final String TAG = CodeUtils.getTag(TimeUtils.class);

    /**
     * A short time format created on first use; its zone is set again on every call.
     */
    static DateFormat formattedLocalTime = null;

    public static Task<String> getFormattedLocalTime(final boolean includeDow) {
        final Task<TimeZone> task = getTimeZone();

        return task.onSuccess(new Continuation<TimeZone, String>() {
            @Override
            public String then(Task<TimeZone> task) throws Exception {
                TimeZone timeZone = task.getResult();

                // A calendar in the target zone, set to the current instant.
                final GregorianCalendar gc = new GregorianCalendar(timeZone);
                if (formattedLocalTime == null) {
                    formattedLocalTime = DateFormat.getTimeInstance(DateFormat.SHORT);
                }
                // The zone must be reset each time because the shared instance may still hold the
                // zone from an earlier call.
                formattedLocalTime.setTimeZone(timeZone);
                final String stringTime = formattedLocalTime.format(gc.getTime());

                String result;
                if (includeDow) {
                    String dayOfWeek = gc.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
                    // In an English locale, for example, "Tue" and "9:05 pm" become "TUE, 9:05
                    // PM".
                    result = String.format("%s, %s", dayOfWeek, stringTime).toUpperCase();
                } else {
                    result = stringTime.toUpperCase();
                }
                return result;
            }
        });
    }

    public static Task<TimeZone> getTimeZone() {

        String tzName = Registry.getTimezoneName();
        if (tzName != null) {
            Log.d(TAG, "Cached Timezone: " + tzName);
            TimeZone tz = TimeZone.getTimeZone(tzName);
            if (tz != null) {
                return Task.forResult(tz);
            }
        }

        return updateTimeZone();
    }

    public static Task<TimeZone> updateTimeZone() {

        // The location comes first from the EntityLocation matching the original entity id, and
        // the current Entity's location is the fallback.
        EntityLocation entityLocation = EntityLocation.getByOriginaEntitylId(Registry.getOriginalEntityId());
        String latitude;
        String longitude;
        if (entityLocation == null) {
            Entity current = Entity.getEntity();
            RCLocation location = current.getLocation();
            if (location == null) {
                Log.w(TAG, "No EntityLocation; No Coordinate contact on Entity. Returning Default TimeZone.");
                // The device default zone is returned without caching, so the next getTimeZone
                // call tries the lookup again.
                return Task.forResult(TimeZone.getDefault());
            }
            latitude = String.valueOf(location.getLatitude());
            longitude = String.valueOf(location.getLongitude());
        } else {
            latitude = entityLocation.getLatitude();
            longitude = entityLocation.getLongitude();
        }


        final TimeInteractor timeInteractor = BaseApp.interactorsFactory.getTimeInteractor();
        Task<Time> timeTask = timeInteractor.getTime(latitude, longitude);
        return timeTask.onSuccess(new Continuation<Time, TimeZone>() {
            @Override
            public TimeZone then(Task<Time> task) throws Exception {
                Time result = task.getResult();
                // A null response faults the task, so nothing is cached.
                if (result == null) throw new RuntimeException("Time API didn't return correctly.");

                String zoneName = result.getZoneName();
                TimeZone tz = TimeZone.getTimeZone(zoneName);
                Log.d(TAG, "Time Zone: "+result.getZoneName()+" -> " + tz);
                if (tz == null) throw new RuntimeException("Zone Name didn't parse.");
                // Once the name is cached, later getTimeZone calls return at once without asking
                // the interactor.
                Registry.get().setTimezoneName(zoneName);
                return tz;
            }
        });
    }


    /**
     * A shared formatter whose backing StringBuilder is cleared before each use.
     */
    private static Formatter formatter;

    /***
     * Formats a Calendar from and to, if the year is different than the current it shows them too.
     * @param startDate Calendar for the "from".
     * @param endDate Calendar for the "to".
     */
    public static String getFormattedDateToDate(@NonNull Calendar startDate, @NonNull Calendar endDate) {
        // The first call creates the formatter; later calls set the builder's length to zero so
        // earlier output isn't prepended.
        if (formatter == null) {
            formatter = new Formatter(new StringBuilder());
        } else {
            ((StringBuilder) formatter.out()).setLength(0);
        }

        TimeZone tz = startDate.getTimeZone();
        // Zone ID of the start date's time zone.
        final String timeZone = tz.getID();

        // Both ends are formatted in the start date's zone, even if endDate carries a different
        // zone.
        DateUtils.formatDateRange(null, formatter, startDate.getTimeInMillis(), endDate.getTimeInMillis() + 1, DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE, timeZone);
        String str = formatter.toString();
        // For Portuguese the " de " connectors are dropped, so "5 de mar" becomes "5 mar".
        if (Locale.getDefault().getLanguage().equals("pt")) {
            str = str.replace(" de ", " ");
        }

        return str;
    }

    public static String getFormattedDate(@NonNull Calendar startDate) {
        // Unlike the range formatter, this always shows the year.
        String str = DateUtils.formatDateTime(null, startDate.getTimeInMillis(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
        if (Locale.getDefault().getLanguage().equals("pt")) {
            str = str.replace(" de ", " ");
        }

        return str;
    }

    public static String getFormattedDateTime(@NonNull Calendar startDate) {
        // The date and year are followed by the time in 24-hour form.
        String str = DateUtils.formatDateTime(null, startDate.getTimeInMillis(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_24HOUR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
        if (Locale.getDefault().getLanguage().equals("pt")) {
            str = str.replace(" de ", " ");
        }
        return str;
    }

    public static int minutesDiff(Date earlierDate, Date laterDate) {
        if (earlierDate == null || laterDate == null) {
            return 0;
        }
        // Each instant is cut to whole minutes before subtracting, so the result counts minute
        // boundaries crossed: 10:00:59 to 10:01:00 gives 1, and a null argument gives 0.
        return (int) (laterDate.getTime() / 60000 - earlierDate.getTime() / 60000);
    }

    public static int hoursDiff(Date earlierDate, Date laterDate) {
        // Integer division of the millisecond difference truncates toward zero, so 119 minutes
        // gives 1, and swapped arguments give a negative result.
        return (int) ((laterDate.getTime() - earlierDate.getTime()) / 3600000);
    }

    public static int daysDiff(final Calendar day1, final Calendar day2) {
        // The clones keep the add calls below from changing the caller's calendars.
        Calendar earlyDay = (Calendar) day1.clone();
        Calendar lateDay = (Calendar) day2.clone();

        // are we on the same year?
        if (earlyDay.get(Calendar.YEAR) == lateDay.get(Calendar.YEAR)) {
            // Within one year the result is the absolute day-of-year gap, so day 10 and day 45
            // give 35.
            return Math.abs(earlyDay.get(Calendar.DAY_OF_YEAR) - lateDay.get(Calendar.DAY_OF_YEAR));
        }

        // ensure earlyDay holds the later year
        if (lateDay.get(Calendar.YEAR) > earlyDay.get(Calendar.YEAR)) {
            Calendar t = earlyDay;
            earlyDay = lateDay;
            lateDay = t;
        }

        // add up the days of the years in between
        int earlyDays = 0;
        // This is read before the loop because stepping back a year can move a leap day and change
        // the day of year.
        final int earlyDayOfYear = earlyDay.get(Calendar.DAY_OF_YEAR);
        // Each step back adds the length of the year landed in. With earlyDay on day 10 of the
        // year after a leap year and lateDay on day 360 of that leap year, one step adds 366, and
        // 366 - 360 + 10 = 16.
        while (earlyDay.get(Calendar.YEAR) > lateDay.get(Calendar.YEAR)) {
            earlyDay.add(Calendar.YEAR, -1);
            earlyDays += earlyDay.getActualMaximum(Calendar.DAY_OF_YEAR);
        }

        return earlyDays - lateDay.get(Calendar.DAY_OF_YEAR) + earlyDayOfYear;
    }

    /**
     * Locale.US keeps the pattern's digits and names the same whatever the device locale is.
     */
    public static SimpleDateFormat df = new SimpleDateFormat(Constants.DATE_PATTERN, Locale.US);

    public static String getNowDate() {
        return getDateAsString(new Date());
    }

    public static String getDateAsString(Date date) {
        return df.format(date);
    }

    public static long getTimeInMillis(final String date, SimpleDateFormat df) {
        long datereturn = 0;
        try {
            // A parse failure is logged and 0 is returned, so a result of 0 can mean either
            // failure or the epoch.
            datereturn = df.parse(date).getTime();

        } catch (ParseException e) {
            Log.w(TAG, e);
        }
        return datereturn;
    }

    public static String getNowDate(SimpleDateFormat df) {
        return df.format(new Date(System.currentTimeMillis()));
    }

    /**
     * Turns a zero-based month into its one-based number with two digits.
     *
     * @param month Zero-based month.
     * @return The month number, zero-padded to two digits.
     */
    public static String getMonthWithDoubleDigit(int month) {
        final String monthInDoubleDigit;
        // The month is shifted to one-based and padded, so 0 gives "01", 8 gives "09" and 11 gives
        // "12".
        if ((month + 1) < 10) {
            monthInDoubleDigit = "0" + String.valueOf(month + 1);
        } else {
            monthInDoubleDigit = String.valueOf(month + 1);
        }
        return monthInDoubleDigit;
    }

    /**
     * With Locale.US, the abbreviated month name is English on every device.
     */
    private static SimpleDateFormat monthFormat = new SimpleDateFormat("MMM", Locale.US);

    public static String getMonth(Calendar date) {
        return monthFormat.format(date.getTime());
    }

    public static void simpleUpdateTime(final CFActivity activity, final TextView timeView) {
        updateEveryMinute(activity, new Runnable() {
            @Override
            public void run() {
                // This includes the day of week, and any failure is only logged.
                getFormattedLocalTime(true).onSuccess(new Continuation<String, Void>() {
                    @Override
                    public Void then(Task<String> task) throws Exception {
                        timeView.setText(task.getResult());
                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR).continueWith(TaskUtils.LogErrorContinuation);
            }
        });
    }

    public static void setupClock(final CFActivity activity, final TextView textView, final int color) {
        textView.setTextColor(color);

        textView.setAllCaps(true);
        // The view stays hidden until the first formatted time arrives, so if the lookup keeps
        // failing it never appears.
        textView.setVisibility(View.GONE);

        textView.setCompoundDrawablePadding(ImageUtils.dp2px(5));

        // A 12dp clock icon, tinted to match the text, sits left of the text.
        Image
                .icon(R.drawable.ic_clock)
                .square(ImageUtils.dp2px(12))
                .tint(color)
                .placeOn(textView, Image.PlacementCompound.LEFT);

        updateEveryMinute(activity, new Runnable() {
            @Override
            public void run() {
                getFormattedLocalTime(false).onSuccess(new Continuation<String, Void>() {
                    @Override
                    public Void then(Task<String> task) throws Exception {
                        textView.setVisibility(View.VISIBLE);
                        textView.setText(task.getResult());
                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR).continueWith(TaskUtils.LogErrorContinuation);
            }
        });
    }

    public static void updateEveryMinute(final CFActivity activity, final Runnable runnable) {
        // The callback runs once immediately, before any lifecycle notification.
        runnable.run();

        // This flag stops a second registration when onStart is reported again without a stop in
        // between.
        final AtomicBoolean isRegistered = new AtomicBoolean();
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                // The system sends ACTION_TIME_TICK once a minute, and only to receivers
                // registered at runtime like this one.
                if (intent.getAction().compareTo(Intent.ACTION_TIME_TICK) == 0) {
                    runnable.run();
                }
            }
        };

        activity.getActivityStateListener().addListenerAndNotify(new ActivityStateListener.SimpleInterface() {
            @Override
            public void onStart() {
                if (isRegistered.compareAndSet(false, true)) {
                    activity.registerReceiver(receiver, new IntentFilter(Intent.ACTION_TIME_TICK));
                    // A refresh on start lets the view catch up after time spent stopped.
                    runnable.run();
                }
            }

            @Override
            public void onStop(boolean isFinishing) {
                // Clearing the flag lets the next start register the receiver again.
                isRegistered.set(false);
                activity.unregisterReceiver(receiver);
            }
        });
    }
}
