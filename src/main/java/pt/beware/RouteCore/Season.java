package pt.beware.RouteCore;

import android.support.annotation.Nullable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * ORM row of a named calendar season (for example "summer") and the dates it runs between. A route
 * lists the seasons it runs in, and CalendarManager checks the date against these rows.
 */
@DatabaseTable(tableName = "seasons")
public class Season extends BaseDaoEnabled {

    @DatabaseField(generatedId = true)
    int id;

    @DatabaseField(index = true)
    String name;

    @DatabaseField
    Date startDate;

    @DatabaseField
    Date endDate;

    /**
     * ORMLite needs a no-argument constructor to build rows read from the database.
     */
    public Season() {
    }

    public Season(String name, @Nullable Date startDate, @Nullable Date endDate) {
        this.name = name;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public String getName() {
        return name;
    }
}
