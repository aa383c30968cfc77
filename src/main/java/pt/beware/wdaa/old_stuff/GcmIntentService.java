package pt.beware.wdaa.old_stuff;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.DrawableRes;

import com.renleren.common.utils.GoogleCloudMessagingIntentService;

import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.R;
import pt.beware.wdaa.Router;

/**
 * The app's push listener. Each message becomes a notification titled with the app name; tapping
 * it starts the app through the splash, which syncs and opens the home screen. The message extras
 * travel with that intent.
 */
public class GcmIntentService extends GoogleCloudMessagingIntentService {

    @Override
    protected void sendNotification(String message, Bundle extras) {
        Intent intent = Router.getSyncIntent(this);
        if (extras != null) intent.putExtras(extras);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String title = getApplicationInfo().loadLabel(getPackageManager()).toString();

        sendBasicNotification(this, message, title, Notif.defaultSmallIcon(), BaseApp.theme().colorOverWhite(),
                BitmapFactory.decodeResource(getResources(), Notif.defaultLargeIconRes()), contentIntent);
    }

    /**
     * Icons shared by every notification of the app (pushes and the chat SDK's).
     */
    public static final class Notif {

        private Notif() { }

        @DrawableRes
        public static int defaultSmallIcon() {
            return R.mipmap.launcher_icon;
        }

        @DrawableRes
        public static int defaultLargeIconRes() {
            return R.mipmap.launcher_icon;
        }
    }
}
