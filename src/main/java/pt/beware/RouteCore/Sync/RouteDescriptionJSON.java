/*
 * Holds a route description read from JSON and finishes it after deserialization. It registers the
 * multimedia base URL, runs the post-load hook of each route point and each POI, then rewrites
 * mapPoint from geometry text into coordinate text.
 */
package pt.beware.RouteCore.Sync;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.JSONDeserializable;
import com.renleren.common.utils.Log;
import com.google.gson.Gson;

import java.util.ArrayList;

import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.RouteCore;
import pt.beware.RouteCore.RoutePoint;
import pt.beware.common.TranslationsJSON;

public class RouteDescriptionJSON implements JSONDeserializable {
    private static final String TAG = CodeUtils.getTag(RouteDescriptionJSON.class);
    public String baseMultimediaUrl;
    public TranslationsJSON translations;
    public ArrayList<Point> pois;
    public ArrayList<RoutePoint> routePoints;
    public String mapPoint;

    /**
     * Example: "LINESTRING(1 2,3 4)" gives "1 2,3 4". Text without the prefix gives "", and so
     * does any exception, which is logged first.
     */
    private String convertLineString(String s) {
        try {
            if (!s.startsWith("LINESTRING")) {
                return "";
            } else {
                return s.substring("LINESTRING(".length(), s.length() - 1);
            }
        } catch (Exception e) {
            Log.e(TAG, s);
            Log.e(TAG, "Exception", e);
            return "";
        }
    }

    public void afterDeserialization() {
        RouteCore.getCore().setBaseMultimediaUrlIfNull(baseMultimediaUrl);
        // Both lists must be non-null at this point, and so must mapPoint below.
        for (RoutePoint rp : routePoints) rp.performAfterJSONSerialization();
        for (Point p : pois) p.performAfterJSONSerialization();
        if (mapPoint.length() > 0) {
            if (mapPoint.startsWith("GEOMETRYCOLLECTION(")) {
                // The delimiters are type names with their brackets. For example,
                // "GEOMETRYCOLLECTION(LINESTRING(1 2),LINESTRING(3 4))" splits into "", "1 2" and
                // "3 4", which are then stored as a JSON array string.
                String[] parts = mapPoint.split("(\\)?\\(?,?[A-Z]+\\(?|\\)\\))+");
                mapPoint = new Gson().toJson(parts);
            } else {
                mapPoint = convertLineString(mapPoint);
            }
        }
    }
}
