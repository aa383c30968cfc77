/*
 * Decides whether a route runs on a given date, and keeps the local season and custom-day tables
 * in step with the server. update reloads both tables from the server's calendar JSON whenever the
 * server version differs from the one kept in Metadata. isRouteValidOnDate reads those tables,
 * along with the route's own start and end dates and its season and day names, and passes a date
 * only when all three checks pass.
 */
package pt.beware.RouteCore;

import android.support.annotation.Nullable;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.beware.RouteCore.Sync.Server;

class CalendarManager {
    private static final String TAG = CodeUtils.getTag(CalendarManager.class);
    private static final String CAL_VERSION_KEY = "calendar_version";
    private static final String DATE_FORMAT = "yyyy-MM-dd";

    public CalendarManager() {
    }

    static boolean isRouteValidOnDate(Route route, Date date) {
        RuntimeExceptionDao<Season, Integer> seasonDao = DatabaseHelper.getSeasonDao();
        RuntimeExceptionDao<CustomDay, Integer> customDayDao = DatabaseHelper.getCustomDayDao();
        // The percent sign is not a pattern letter, so it is copied literally after the day; the
        // resulting text is spliced into the raw season conditions below.
        DateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT + "%", Locale.UK);

        String dateString = dateFormat.format(date);

        Log.v(TAG, "ROUTE " + route.calendarToString());

        boolean valid_period;
        // Both bounds are strict and null means open-ended, so a date equal to startDate or
        // endDate to the millisecond fails the period check.
        if ((route.startDate == null || route.startDate.before(date)) &&
                (route.endDate == null || route.endDate.after(date))) {
            valid_period = true;
        } else {
            valid_period = false;
        }

        String season = null;
        boolean valid_season;
        ArrayList<String> validSeasons = route.getValidSeasons();
        // No season names means the route is not tied to a season.
        if (validSeasons == null || validSeasons.isEmpty()) {
            valid_season = true;
        } else {
            try {
                // Matches seasons that are named by the route and whose range covers the date; the
                // first match's name is kept only for the log line.
                Where<Season, Integer> cp_seasonQ = seasonDao.queryBuilder()
                        .where().in("name", validSeasons)
                        .and().raw("startDate <= '" + dateString + "'")
                        .and().raw("endDate >= '" + dateString + "'");
                final List<Season> seasons = cp_seasonQ.query();
                final int size = seasons.size();
                if (size > 0) {
                    valid_season = true;
                    season = seasons.get(0).getName();
                } else {
                    valid_season = false;
                }
            } catch (SQLException e) {
                Log.e(TAG, "Exception @ Seasons", e);
                valid_season = false;
            }
        }

        String day;
        boolean valid_date;
        ArrayList<String> validDays = route.getValidDays();
        if (validDays == null || validDays.isEmpty()) {
            valid_date = true;
            day = "none";
        } else {
            // The weekday check is provisional, because any custom day stored for this date
            // replaces it. For a route listing segunda and feriado, a Monday stored as feriado
            // passes, while a Monday stored as natal fails even though the weekday matched.
            valid_date = CustomDay.isValid(validDays, date);
            day = "base";
            List<CustomDay> customDays = customDayDao.queryForEq(CustomDay.CN_DATE, date);
            if (customDays.size() > 0) {
                valid_date = false;
                day = customDays.get(0).getName();
                for (CustomDay d : customDays) {
                    if (validDays.contains(d.getName())) {
                        valid_date = true;
                        day = d.getName();
                        break;
                    }
                }
            }
        }

        Log.v(TAG, " Period " + (valid_period ? "√" : "X") + "  Season " + (valid_season ? "√" : "X") + " " + (season == null ? "" : season) + " Date " + (valid_date ? "√" : "X") + (day == null ? "" : " " + day));
        return valid_period && valid_season && valid_date;
    }

    public static void update(int calendarVersion) {
        Integer currentCalV = (Integer) Metadata.getMetadata().get(CAL_VERSION_KEY);
        Log.v(TAG, "Current cal version: " + currentCalV + " Server cal version: " + calendarVersion);

        // The null test comes first so the comparison never unboxes a null; any difference,
        // including a lower server version, triggers a full reload.
        if ((currentCalV == null) || (calendarVersion != currentCalV)) {

            JSONObject json = Server.fetchCalendarData();
            Log.v(TAG, json.toString());

            JSONObject seasons;
            JSONObject customDates;
            try {
                // Both sections are required; if either is missing, the method returns before
                // anything is deleted, leaving the stored version untouched.
                seasons = json.getJSONObject("seasons");
                customDates = json.getJSONObject("customDates");
            } catch (JSONException e) {
                Log.e(TAG, "Exception", e);
                return;
            }

            RuntimeExceptionDao<Season, Integer> seasonDao = DatabaseHelper.getSeasonDao();
            RuntimeExceptionDao<CustomDay, Integer> customDayDao = DatabaseHelper.getCustomDayDao();

            try {
                // Both tables are cleared before the refill; a failed delete is only logged and
                // the refill still runs.
                seasonDao.deleteBuilder().delete();
                customDayDao.deleteBuilder().delete();
            } catch (SQLException e) {
                Log.e(TAG, "Exception", e);
            }

            boolean complete = true;
            try {
                // Each key is a season name mapping to an object with start_date and end_date in
                // yyyy-MM-dd form; a bad entry ends the loop, keeping the seasons already created.
                for (Iterator<String> iter = seasons.keys(); iter.hasNext(); ) {
                    String name = iter.next();
                    JSONObject s;
                    s = seasons.getJSONObject(name);

                    String start_date = s.getString("start_date");
                    String end_date = s.getString("end_date");
                    Log.v(TAG, "Season: " + name + " " + start_date + " " + end_date);
                    seasonDao.create(new Season(name, convertDate(start_date), convertDate(end_date)));
                }
            } catch (JSONException e) {
                Log.e(TAG, "JSON Error creating Season Object", e);
                complete = false;
            } catch (ParseException e) {
                Log.e(TAG, "Date Parse error creating Season Object", e);
                complete = false;
            }

            try {
                // Each key names a custom day and maps to an array of date strings, each stored as
                // its own row under that name.
                for (Iterator<String> iter = customDates.keys(); iter.hasNext(); ) {
                    String name = iter.next();
                    JSONArray cd;
                    cd = customDates.getJSONArray(name);

                    for (int i = 0; i < cd.length(); i++) {
                        String date = cd.getString(i);
                        Log.v(TAG, "CustomDay: " + name + " " + date);
                        customDayDao.create(new CustomDay(convertDate(date), name));
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "JSON Error creating Season Object", e);
                complete = false;
            } catch (ParseException e) {
                Log.e(TAG, "Date Parse error creating Season Object", e);
                complete = false;
            }

            // The version is stored only if neither loop above stopped early, so an incomplete
            // table is fetched again on the next update.
            if (complete) {
                Metadata.getMetadata().put(CAL_VERSION_KEY, calendarVersion);
            }
        }
    }

    @Nullable
    static Date convertDate(@Nullable String date) throws ParseException {
        if (date == null) return null;

        DateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.UK);
        return sdf.parse(date);
    }
}
