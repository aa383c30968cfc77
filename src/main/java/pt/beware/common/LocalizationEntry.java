package pt.beware.common;

import android.support.annotation.Nullable;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One translated text: the text of a key in one language. The id joins language and key, so a key
 * has one row per language, and storing it again replaces the text. The connection names what the
 * row came with (for example "APP" or "Route-12-3"), so the rows of one source can be removed
 * together.
 */
@DatabaseTable(tableName = "LocalizationEntry")
public class LocalizationEntry extends BaseDaoEnabled<LocalizationEntry, String> {

    @DatabaseField(id = true)
    String id;

    @DatabaseField(index = true)
    String key;

    @DatabaseField(index = true)
    String lang;

    @DatabaseField
    String translation;

    @DatabaseField(index = true)
    @Nullable
    String connection;

    /**
     * ORMLite needs a no-argument constructor to build rows read from the database.
     */
    LocalizationEntry() {
    }

    public LocalizationEntry(String key, String lang, String translation, @Nullable String connection) {
        this.id = makeSearchId(key, lang);
        this.key = key;
        this.lang = lang;
        this.translation = translation;
        this.connection = connection;
    }

    /**
     * The id of the row of key in lang, for example "pt:Route_name_12".
     */
    public static String makeSearchId(String key, String lang) {
        return lang + ":" + key;
    }

    /**
     * Inserts the row, or replaces the one with the same id.
     *
     * @return The number of rows changed.
     */
    public int store(RuntimeExceptionDao<LocalizationEntry, String> dao) {
        return dao.createOrUpdate(this).getNumLinesChanged();
    }
}
