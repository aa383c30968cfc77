/*
 * Connects the app to the in-app chat SDK. The first call to openChat or setGcmToken initializes
 * the SDK once per process, pushes the current user's profile and metadata, and installs the
 * notification settings. Every public entry point returns immediately in B2B mode. updateUser can
 * also be called on its own to refresh the user from app-wide registries: name, phone, email,
 * concierge id, entity, location and last known device position.
 */
package pt.beware.wdaa;

import android.content.Context;
import android.location.Location;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.freshdesk.hotline.Hotline;
import com.freshdesk.hotline.HotlineConfig;
import com.freshdesk.hotline.HotlineNotificationConfig;
import com.freshdesk.hotline.HotlineUser;
import com.freshdesk.hotline.exception.HotlineInvalidUserPropertyException;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import pt.beware.wdaa.common.LocationManager;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.concierge.Utils.ConciergeUtils;
import pt.beware.wdaa.old_stuff.GcmIntentService;
import pt.beware.wdaa.services.Configuration;
import pt.beware.wdaa.services.Entity;

public class HotlineChat {
    private static final String TAG = CodeUtils.getTag(HotlineChat.class);
    /**
     * Static and atomic, so concurrent first calls still initialize the SDK only once per process.
     */
    private static final AtomicBoolean initialized = new AtomicBoolean(false);

    /**
     * compareAndSet lets only the first caller run setup; all later callers skip it. The flag is
     * set before setup runs, so setup that fails part way is not retried.
     */
    private static void init(Context applicationContext) {
        if (initialized.compareAndSet(false, true)) {
            HotlineConfig hlConfig = new HotlineConfig("YOUR_HOTLINE_APP_ID",
                    "YOUR_HOTLINE_APP_KEY");
            Hotline.getInstance(applicationContext).init(hlConfig);
            updateUser(applicationContext);
            setupNotifications(applicationContext);
        }
    }

    /**
     * Notification clicks follow deep links. When the chat screen finishes, the home activity
     * returns to the front.
     */
    private static void setupNotifications(Context applicationContext) {
        HotlineNotificationConfig notificationConfig = new HotlineNotificationConfig().setNotificationSoundEnabled(true)
                                                                                       .setSmallIcon(GcmIntentService.Notif.defaultSmallIcon())
                                                                                       .setLargeIcon(GcmIntentService.Notif.defaultLargeIconRes())
                                                                                       .launchDeepLinkTargetOnNotificationClick(true)
                                                                                       .launchActivityOnFinish(
                                                                                               Router.getHomeActivityClass()
                                                                                                     .getName());
        Hotline.getInstance(applicationContext).setNotificationConfig(notificationConfig);
    }

    /**
     * Without a stored username, a fixed default name is sent. The phone is set only when one is
     * known, and the external id only when the concierge id is non-zero.
     */
    public static void updateUser(Context context) {
        if (Registry.isB2B()) return;
        Log.d();

        final Hotline hotline = Hotline.getInstance(context);
        HotlineUser hlUser = hotline.getUser();

        if (ConciergeUtils.hasUsername()) {
            hlUser.setName(ConciergeUtils.username());
        } else {
            hlUser.setName("Clarice User");
        }

        if (ConciergeUtils.hasPhoneNumber()) {
            hlUser.setPhone("", ConciergeUtils.phoneNumber());
        }

        hlUser.setEmail(Registry.getEmail());

        // set user external id
        int conciergeId = Registry.getConciergeId();
        if (conciergeId != 0) {
            hlUser.setExternalId(String.valueOf(conciergeId));
        }

        // A rejected metadata property is logged and skipped, and the user profile below is still
        // sent.
        try {

            // set user meta data
            Map<String, String> userMeta = new HashMap<>();

            Entity entity = Entity.getEntity();
            String accommodationId = entity != null ? entity.getName() : null;
            userMeta.put("accommodationId", accommodationId);

            Configuration.Location location = Configuration.getConfiguration().getLocation(Registry.getLocationId());
            if (location != null) userMeta.put("locationid", location.getName());

            Location loc = LocationManager.getManager().getLastLocation();
            if (loc != null) {
                // Sent as "lat,lng" using the default text form of each double, for example
                // "38.7,-9.1".
                String coordinates = String.format("%s,%s", loc.getLatitude(), loc.getLongitude());
                userMeta.put("Coordinates", coordinates);
            }

            hotline.updateUserProperties(userMeta);
        } catch (HotlineInvalidUserPropertyException e) {
            Log.w(TAG, e);
        }

        hotline.updateUser(hlUser);
    }

    public static void openChat(Context context) {
        if (Registry.isB2B()) return;
        // Initialization happens lazily here, so the first time the chat opens it also sends the
        // user profile and notification settings.
        init(context.getApplicationContext());
        Hotline.showConversations(context);
    }

    public static void setGcmToken(Context context, String id) {
        if (Registry.isB2B()) return;
        init(context.getApplicationContext());
        // Initializing first ensures the token goes to an SDK instance that has already been
        // configured.
        Hotline.getInstance(context).updateGcmRegistrationToken(id);
    }
}
