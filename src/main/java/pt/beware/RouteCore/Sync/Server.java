/*
 * Reads JSON files into JSONObject instances, with the calendar file as the one fixed source.
 * Parse failures are logged and turned into null, so callers must handle a null result.
 */
package pt.beware.RouteCore.Sync;

import android.support.annotation.Nullable;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.FileUtils;
import com.renleren.common.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

public final class Server {
    private static final String TAG = CodeUtils.getTag(Server.class);

    private Server() {
    }

    @Nullable
    static JSONObject JSONFromFile(String sFile) {

        try {
            return new JSONObject(FileUtils.StrFromFile(sFile));
        } catch (JSONException e) {
            Log.e(TAG, "Exception", e);
            return null;
        }
    }

    /**
     * May return null, since it passes on the result of JSONFromFile unchanged.
     */
    public static JSONObject fetchCalendarData() {
        return JSONFromFile("@assets/calendar.json");
    }
}
