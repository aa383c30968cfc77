/*
 * Posts one local notification about a randomly chosen Point from the app database. onHandleIntent
 * gets the point from getPoint, builds a title and a shortened description from it, and wraps a
 * place-detail intent from Router in a PendingIntent that the notification opens when tapped. When
 * the database has no points, nothing is posted.
 */
package pt.beware.wdaa.concierge.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.renleren.common.utils.Log;

import java.util.List;
import java.util.Random;

import pt.beware.RouteCore.Point;
import pt.beware.wdaa.R;
import pt.beware.wdaa.Router;
import pt.beware.wdaa.services.AppDatabaseHelper;

/**
 * Service to publish new notifications from the Local Notifications module.
 */
public class LocalNotificationsService extends IntentService {

    public static final String TAG = "LocalNotificationsService";
    /**
     * The ID is fixed, so each new notification replaces the one already shown instead of
     * stacking.
     */
    public static final int NOTIFICATION_ID = 1001;

    public LocalNotificationsService() {
        super("LocalNotificationsService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "Init local notifications service");

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);

        final Point point = getPoint();

        if(point == null) {
            return;
        }

        String title = "Hi it's Clarice, check this out " + point.getName();
        // Descriptions over 80 characters are cut to their first 80, so a 120-character
        // description becomes 80. Shorter ones are used as they are.
        String description = point.getDescription().length() > 80 ?
                point.getDescription().substring(0, 80) : point.getDescription();

        Log.d(TAG, "Point id: "+point.getId());

        Intent placeActivityIntent = Router
                .getPlaceDetailIntentBuilder(this)
                .point(point)
                .build();

        // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent each time and
        // replaces its extras, so tapping opens the point from the latest notification.
        PendingIntent contentIntent = PendingIntent.getActivity(
                getApplicationContext(),
                0,
                placeActivityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder
                .setContentTitle(title)
                .setContentText(description)
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.launcher_icon))
                .setSmallIcon(R.mipmap.launcher_icon);

        NotificationManagerCompat mNotifyMgr = NotificationManagerCompat.from(getApplicationContext());

        mNotifyMgr.notify(NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * Loads every point with queryForAll and picks one uniformly. nextInt(size) gives an index
     * from 0 to size - 1, so with 4 points the index is 0 to 3. Returns null for an empty table.
     */
    private Point getPoint() {
        List<Point> pointList = AppDatabaseHelper.getPointRuntimeDao().queryForAll();

        Log.d(TAG, "Points size: " + pointList.size());

        if (pointList.isEmpty()) {
            return null;
        }

        Random random = new Random();
        int randomIndex = random.nextInt(pointList.size());

        return pointList.get(randomIndex);
    }
}
