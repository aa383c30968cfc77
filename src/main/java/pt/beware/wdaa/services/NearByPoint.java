/*
 * Keeps the local table of nearby points in step with the server. fetch reads the last known
 * device location, asks the API for nearby points around it, and hands a successful response to
 * processNewNearByPoints, which upserts each point, deletes stored rows absent from the response,
 * stores the response's translations and returns the points. getAll and count read the stored
 * table without calling the server.
 */
package pt.beware.wdaa.services;

import android.location.Location;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.TaskUtils;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pt.beware.RouteCore.DatabaseHelper;
import pt.beware.RouteCore.Point;
import pt.beware.wdaa.common.LocationManager;
import pt.beware.wdaa.old_stuff.MultimediaDownloader;

public class NearByPoint extends Point {
    public static final String TAG = CodeUtils.getTag(NearByPoint.class);

    /**
     * Runs asynchronously. If the API call faults or is cancelled, onSuccess skips processing and
     * the failure passes to the final continueWith step instead.
     */
    public static Task<List<pt.beware.RouteCore.NearByPoint>> fetch() {

        // Send the current location
        Location currentLocation = LocationManager.getManager().getLastLocation();
        String lat = null;
        String lon = null;
        // With no known location, lat and lon stay null and the API is called without coordinates
        // rather than being skipped.
        if (currentLocation != null) {
            lat = String.valueOf(currentLocation.getLatitude());
            lon = String.valueOf(currentLocation.getLongitude());
        } else {
            Log.d(TAG, "We don't have a location");
        }

        return API.getNearbyPointsV2(lat, lon, null)
                .onSuccess(new Continuation<pt.beware.RouteCore.NearByPoint.NearPointsData, List<pt.beware.RouteCore.NearByPoint>>() {
                    @Override
                    public List<pt.beware.RouteCore.NearByPoint> then(Task<pt.beware.RouteCore.NearByPoint.NearPointsData> task) throws Exception {
                        return processNewNearByPoints(task.getResult());
                    }
                })
                .continueWith(TaskUtils.getPassThruLogErrorContinuation("NearByPoint", "Error processing NearBy Points"));
    }

    protected static List<pt.beware.RouteCore.NearByPoint> processNewNearByPoints(pt.beware.RouteCore.NearByPoint.NearPointsData data) {

        MultimediaDownloader downloader = new MultimediaDownloader();
        ArrayList<Integer> ids = new ArrayList<Integer>();

        final RuntimeExceptionDao<pt.beware.RouteCore.NearByPoint, Integer> nearbyPointsDao = DatabaseHelper.getNearbyPointsDao();
        // Each received point is written with createOrUpdate, so repeated fetches update rows in
        // place instead of duplicating them.
        for (pt.beware.RouteCore.NearByPoint nearbyPoint : data.points) {
            nearbyPointsDao.createOrUpdate(nearbyPoint);
            ids.add(nearbyPoint.getId());

            downloader.addURL(nearbyPoint.getSubTypeMultimedia());
        }

        try {
            DeleteBuilder<pt.beware.RouteCore.NearByPoint, Integer> db = nearbyPointsDao.deleteBuilder();
            // Rows not in this response are removed. For example, with ids 1, 2 and 3 stored and a
            // response of 2 and 4, row 2 is updated, row 4 is created, and rows 1 and 3 are
            // deleted.
            db.where().notIn("id", ids);
            db.delete();
        } catch (SQLException e) {
            // A failed delete is only logged. Translations are still stored and the points are
            // still returned, so stale rows may remain until a later fetch.
            Log.w(TAG, e);
        }

        data.translations.store();

        return data.points;
    }

    public static List<pt.beware.RouteCore.NearByPoint> getAll() {
        final RuntimeExceptionDao<pt.beware.RouteCore.NearByPoint, Integer> nearbyPointsDao = DatabaseHelper.getNearbyPointsDao();
        return nearbyPointsDao.queryForAll();
    }

    public static long count() {
        return AppDatabaseHelper.getNearbyPointsDao().countOf();
    }
}
