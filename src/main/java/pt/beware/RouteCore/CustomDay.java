/*
 * Database entity for the custom_days table, one row per date naming the custom day that falls on
 * it, plus static helpers that test a date's weekday against Portuguese weekday names. The seven
 * names map to Calendar weekday constants in a lazily built map, and a lazily built SparseArray
 * maps each constant back to its name.
 */
package pt.beware.RouteCore;

import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@DatabaseTable(tableName = "custom_days")
public class CustomDay extends BaseDaoEnabled {

    public static Map<String, Integer> baseDays;
    private static SparseArray<String> iBaseDays;

    public static final String CN_NAME = "name";
    public static final String CN_DATE = "date";

    /**
     * The date is the id column, so at most one row exists per date.
     */
    @DatabaseField(id = true)
    Date date;

    @DatabaseField(index = true)
    String name;

    /**
     * ORMLite builds rows through this no-argument constructor.
     */
    public CustomDay() {
    }

    public CustomDay(@Nullable Date date, String name) {
        this.date = date;
        this.name = name;
    }

    public Date getDate() {
        return date;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);
        return ((date == null ? "null" : dateFormat.format(date)) + ":" + name);
    }

    /**
     * For segunda and a Monday date, MONDAY equals the DAY_OF_WEEK from a default-zone Calendar,
     * so the result is true.
     */
    public static boolean isValid(String day, Date date) {
        // Unknown names get null from the map and are never valid.
        Integer namedWeekDay = getBaseDays().get(day);

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int dateWeekDay = calendar.get(Calendar.DAY_OF_WEEK);

        // Testing for null first keeps the comparison from unboxing null.
        return namedWeekDay != null && namedWeekDay == dateWeekDay;
    }

    private static Map<String, Integer> getBaseDays() {
        if (baseDays == null) {
            baseDays = new HashMap<>();
            baseDays.put("domingo", Calendar.SUNDAY);
            baseDays.put("segunda", Calendar.MONDAY);
            baseDays.put("terca", Calendar.TUESDAY);
            baseDays.put("quarta", Calendar.WEDNESDAY);
            baseDays.put("quinta", Calendar.THURSDAY);
            baseDays.put("sexta", Calendar.FRIDAY);
            baseDays.put("sabado", Calendar.SATURDAY);
        }
        return baseDays;
    }

    private static SparseArray<String> getInvertediBaseDays() {
        if (iBaseDays == null) {
            iBaseDays = new SparseArray<>();
            for (Map.Entry<String, Integer> e : getBaseDays().entrySet()) {
                iBaseDays.put(e.getValue(), e.getKey());
            }
        }
        return iBaseDays;
    }


    /**
     * Converts the date's weekday back to its name and looks that name up in the list; a Wednesday
     * gives quarta, so the list must hold that exact lowercase name.
     */
    public static boolean isValid(List<String> days, Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        final int dateWeekDay = calendar.get(Calendar.DAY_OF_WEEK);
        final String day = getInvertediBaseDays().get(dateWeekDay);
        final boolean valid = days.contains(day);
        return valid;
    }

}
