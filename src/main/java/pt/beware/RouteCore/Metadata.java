/*
 * Keeps app-wide key/value settings as a JSON string in a single metadata row, with a parsed copy
 * cached in memory. getMetadata loads or creates the row once. put edits the cached JSON and
 * writes the whole row back, and get reads only the cache.
 */
package pt.beware.RouteCore;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "metadata")
public class Metadata extends BaseDaoEnabled {
    private static final String TAG = CodeUtils.getTag(Metadata.class);
    private static Metadata instance;
    private static RuntimeExceptionDao<Metadata, Integer> metadataDao;

    /**
     * put relies on the metadataDao set here, so instances must be obtained through this method.
     */
    public static synchronized Metadata getMetadata() {

        if (instance == null) {
            metadataDao = DatabaseHelper.getMetadataDao();

            if (metadataDao.countOf() > 0) {
                instance = metadataDao.queryForAll().get(0);
            } else {
                instance = metadataDao.createIfNotExists(new Metadata());
            }
        }

        return instance;
    }

    /**
     * The fixed id 1 makes createIfNotExists and update always target the same single row.
     */
    @DatabaseField(id=true)
    int id=1;

    @DatabaseField
    String vars = null;

    JSONObject jsonvars;

    Metadata() {
    }

    public synchronized void put(String name, Object value) {
        try {
            getJsonVars().put(name, value);
            vars = jsonvars.toString();
            metadataDao.update(this);
        } catch (JSONException e) {
            Log.e(TAG, "Exception", e);
        }
    }

    public Object get(String name) {
        return getJsonVars().opt(name);
    }

    /**
     * Parses vars only once. Null or malformed stored text gives an empty object, so get then
     * returns null for every key.
     */
    private JSONObject getJsonVars() {
        if (jsonvars == null) {
            try {
                if (vars == null) {
                    jsonvars = new JSONObject();
                } else {
                    jsonvars = new JSONObject(vars);
                }
            } catch (JSONException e) {
                jsonvars = new JSONObject();
            }
        }
        return jsonvars;
    }

}
