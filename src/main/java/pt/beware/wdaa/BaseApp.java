/*
 * Application subclass that runs the startup sequence and keeps process-wide static state: the
 * analytics tracker, screen-size flags, the colorizer, the theme and the concierge alarm. init
 * reads the customer and app ids and calls setupAfterCustomerId. That method needs both ids set,
 * then configures RouteCore, loads translations when none are stored and applies the theme.
 * clearCaches and clearAndSetNewPin undo or replace that configuration when the entity changes. A
 * lifecycle handler counts started and stopped activities and, once none is visible, cancels the
 * concierge alarm and stops location updates.
 */
package pt.beware.wdaa;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.support.multidex.MultiDex;
import android.util.DisplayMetrics;

import com.renleren.common.BaseDatabase;
import com.renleren.common.CFApp;
import com.renleren.common.logging.CrashlyticsWrapper;
import com.renleren.common.utils.AudioPlayer;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.FileUtils;
import com.renleren.common.utils.GooglePlay;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.LocalizationUtils;
import com.renleren.common.utils.PreferencesManager;
import com.renleren.common.utils.UIL;
import com.renleren.common.utils.UnitUtils;
import com.renleren.common.widgets.NavBar2;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FilenameFilter;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

import pt.beware.RouteCore.RouteCore;
import pt.beware.RouteCore.RouteCoreHelper;
import pt.beware.RouteCore.Sync.MySightApi2;
import pt.beware.RouteCore.Utils;
import pt.beware.common.Localization;
import pt.beware.wdaa.Interactors.InteractorsFactory;
import pt.beware.wdaa.common.Colorizer;
import pt.beware.wdaa.common.ColorizerImpl;
import pt.beware.wdaa.common.EntityTheme;
import pt.beware.wdaa.common.EntityThemeImpl;
import pt.beware.wdaa.common.ImageCache;
import pt.beware.wdaa.common.InternetStateEvent;
import pt.beware.wdaa.common.LocationManager;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.common.keys.AppTranslationKeys;
import pt.beware.wdaa.concierge.DummyLifecycleHandler;
import pt.beware.wdaa.concierge.Utils.ConciergeUtils;
import pt.beware.wdaa.concierge.Utils.Constants;
import pt.beware.wdaa.concierge.services.CheckForNewMessagesService;
import pt.beware.wdaa.entity.EntityMember;
import pt.beware.wdaa.old_stuff.Config;
import pt.beware.wdaa.services.AppDatabaseHelper;
import pt.beware.wdaa.services.Entity;

public class BaseApp extends CFApp {

    private static final String TAG = CodeUtils.getTag(BaseApp.class);
    /**
     * Set by computeIsLarge and false until it runs, so isLarge() and largeLowDensity() depend on
     * init having reached that step.
     */
    private static boolean isLarge;
    /**
     * Kept so that cancelConciergeService can cancel the same PendingIntent that
     * initConciergeService scheduled.
     */
    private static PendingIntent conciergeIntent;
    /**
     * Whether body text uses the custom typeface; computed once in init from largeLowDensity.
     */
    private static boolean bodyTF;
    private static Colorizer colorizer;
    private static EntityTheme entityTheme;
    private static final String GA_PROPERTY_ID = "UA-00000000-0";
    public static final String ANALYTICS = "GoogleAnalytics";
    private static Tracker mTracker;

    @SuppressWarnings("FieldCanBeLocal")
    private int localNotificationsRequestCode = 1002;

    public static final String CUSTOMER_ID = "CustomerID";
    public static final String APP_ID = "AppID";
    public static final String PIN = "Pin";
    /**
     * Name of the last screen sent, used to skip consecutive repeats of the same screen.
     */
    private static String mLastScreen;
    public static InteractorsFactory interactorsFactory;

    public static void setInteractorsFactory(InteractorsFactory interactorsFactory) {
        BaseApp.interactorsFactory = interactorsFactory;
    }

    /**
     * Sends a screen view only when a tracker exists and the name differs from the previous one.
     * Calling with "Home" twice sends one hit and only logs the second call as repeated. A null
     * name is ignored and leaves mLastScreen unchanged.
     */
    public static void analyticsScreen(final @Nullable String name) {
        if (mTracker != null && name != null) {
            if (CodeUtils.equals(mLastScreen, name)) {
                Log.i(ANALYTICS, "Screen: " + name + " repeated!");
            } else {
                Log.i(ANALYTICS, "Screen: " + name);
                mTracker.setScreenName(name);
                mTracker.send(new HitBuilders.ScreenViewBuilder().build());
                mLastScreen = name;
            }

        }
    }

    /**
     * Passes the text "NULL" as the label so the event is still sent, since the String overload
     * drops events whose label is null.
     */
    public static void analyticsEvents(@Nullable String category, @Nullable String action) {
        analyticsEvents(category, action, "NULL");
    }

    public static void analyticsEvents(@Nullable String category, @Nullable String action, @Nullable Number label) {
        // A null number also becomes "NULL", so this overload never drops an event; 42 is sent as
        // the label "42".
        analyticsEvents(category, action, label == null ? "NULL" : String.valueOf(label));
    }

    public static void analyticsEvents(@Nullable String category, @Nullable String action, @Nullable String label) {
        if (mTracker != null && label != null) {
            Log.i(ANALYTICS, "Event: " + category + " -> " + action + " - " + label);
            // Every event is sent with value 1, so only the category, action and label tell events
            // apart.
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setLabel(label)
                    .setValue(1)
                    .build());
        }
    }

    public static void analyticsAudio(AudioPlayer.AudioPlayerNotification notification) {
        if (mTracker != null && notification != null) {
            Log.i(ANALYTICS, notification.toString());
            // The category is fixed to "Audio", the action is the playback status, and the label
            // is the file name, or "Unknown file" when the notification has no file.
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Audio")
                    .setAction(notification.status.toString())
                    .setLabel(notification.file != null ? notification.file.getName() : "Unknown file")
                    .build());
        }
    }

    static void computeIsLarge() {
        Configuration config = context.getResources().getConfiguration();
        // 600dp smallest width is Android's usual tablet threshold, so any device whose smallest
        // width is 600dp or more counts as large.
        isLarge = config.smallestScreenWidthDp >= 600;
    }

    public static boolean isLarge() {
        return isLarge;
    }

    // region Base App setup

    public static void setup(String concierge, int appId) {
        // Stores the ids both in Config and in preferences so that init can read them back on a
        // later start. It also tags logs with them before setupAfterCustomerId validates them.
        Config.CustomerID = concierge;
        Config.AppId = appId;

        PreferencesManager.setParameter(null, CUSTOMER_ID, Config.CustomerID);
        PreferencesManager.setParameter(null, APP_ID, Config.AppId);
        Log.put(CUSTOMER_ID, concierge);
        Log.put(APP_ID, appId);
        setupAfterCustomerId();

        UnitUtils.setLocalizer(new UnitUtils.Localizer() {

            @Override
            public String translate(String text) {
                throw new RuntimeException("meh");
            }
        });
    }

    // endregion


    @Override
    protected boolean isTest() {
        return false;
    }

    @Override
    protected void init(int currentVersion, int previousVersion) {
        FacebookSdk.sdkInitialize(getApplicationContext());
        if ("B2BApp".equals("Clarice")) {
            AppEventsLogger.activateApp(this);
        }

        // Makes ToStringBuilder output use short class names throughout the app.
        ToStringBuilder.setDefaultStyle(new ShortPrefixToStringStyle());
        setColorizer(ColorizerImpl.init());

        interactorsFactory = InteractorsFactory.getInstance();

        // region Init Registry and generate UUID
        Registry.initRegistry();
        // Registers the activity counter that stops background work when the app leaves the
        // screen.
        registerActivityLifecycleCallbacks(new LifecycleHandler());

        // Registry.initRegistry runs just above so this read works. A UUID is generated only when
        // the stored id is empty and is saved through the registry, so later starts keep the same
        // id.
        if (Registry.getDeviceId().isEmpty()){
            String uuid = UUID.randomUUID().toString();
            Registry.get().setDeviceId(uuid);
            Log.d(TAG, "UUID gerado - "+ Registry.getDeviceId());
        }

        // endregion

        ImageCache.init(getApplicationContext());

        // region Log initialization

        if (!isTestDevice()) {
            // Test devices get no Crashlytics remote logger and print a banner instead of the name
            // and version line.
            Log.setRemoteLogger(new CrashlyticsWrapper(this), android.util.Log.VERBOSE);
        }

        if (isTestDevice()) {
            Log.i(TAG, ".");
            Log.i(TAG, "#################################");
            Log.i(TAG, "##########             ##########");
            Log.i(TAG, "##########    WDAA     ##########");
            Log.i(TAG, "##########             ##########");
            Log.i(TAG, "########################## GUESTU");
            Log.i(TAG, ".");
        } else {
            final String applicationName = StringUtils.defaultString(getString(R.string.app_name));
            String line = String.format("%s - %s (%s) (%s)",
                    applicationName,
                    CodeUtils.getAppVersionName(), CodeUtils.getAppVersionCode(), BuildConfig.SOURCE_VERSION);
            android.util.Log.i(TAG, line);
        }
        // endregion

        Log.put("GIT", "71d76ac");

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        Log.put("Display Factor", displayMetrics.density);
        Log.put("Display DPI", displayMetrics.densityDpi);
        Log.put("Display Metrics", displayMetrics.toString());

        initImageLoader(getApplicationContext());
        final String installerPackageName = getPackageManager().getInstallerPackageName(getPackageName());
        Log.put(TAG, "INSTALLER", installerPackageName);

        if (GA_PROPERTY_ID != null) {
            GoogleAnalytics ga = GoogleAnalytics.getInstance(this);
            // getInstallerPackageName is null when no installer is recorded, as for an adb
            // install; dry run then builds hits without sending them.
            boolean dryRun = installerPackageName == null;
            ga.setDryRun(dryRun);
            Log.i(ANALYTICS, "Setting up " + GA_PROPERTY_ID + " " + (dryRun ? "Dry Run" : ""));
            mTracker = ga.newTracker(GA_PROPERTY_ID);
        } else {
            Log.i(ANALYTICS, "No ID");
        }


        // Texts shown before a configuration chooses the app's language (the no-connection dialog
        // of a first start) read in the device's language, or in a language the labels have.
        Localization.setDefaultLanguage(LocalizationUtils.getSystemLocale().getLanguage());

        // The saved preference wins, and the built-in Config.AppId is only the default.
        Config.AppId = getAppId();
        // When the customer can be set, the id saved by setup is read from preferences. RouteCore
        // is set up only when both ids are present. Otherwise only the API client is pointed at
        // the server with the id currently held, and full setup waits for a call to setup.
        if (BuildConfig.allowCustomerSet) {
            Config.CustomerID = PreferencesManager.getParameter(this, CUSTOMER_ID, Config.CustomerID);
            if (Config.CustomerID != null && Config.AppId > 0) {
                Log.put(TAG, CUSTOMER_ID, Config.CustomerID);
                Log.put(TAG, APP_ID, Config.AppId);
                Log.put(TAG, PIN, PreferencesManager.getParameter(this, PIN, ""));
                setupAfterCustomerId();

                // An upgrade that crosses version 77 refetches app translations: previous 70 with
                // current 80 triggers it, while previous 77 does not. In this branch a negative
                // previous version never triggers it.
                if (previousVersion >= 0 && currentVersion >= 77 && previousVersion < 77) {
                    RouteCore.getCore().getAppTranslations(true);
                }

            } else {
                MySightApi2.Get().setUseProdServer(BuildConfig.PROD);
                MySightApi2.Get().setCustomerId(Config.CustomerID);
                Log.i(TAG, "Customer ID not built in.");
            }
        } else {
            setupAfterCustomerId();

            // Same refetch, but without the check that previousVersion is not negative.
            if (currentVersion >= 77 && previousVersion < 77) {
                RouteCore.getCore().getAppTranslations(true);
            }
        }

        // Must run before largeLowDensity is used below to compute bodyTF.
        computeIsLarge();

        // region Check google play
        if (!GooglePlay.isAvailable(this)) {
            Log.w(TAG, "GOOGLE PLAY IS NOT INSTALLED!");
            Log.put("Has Google Play", false);
        }
        // endregion

        NavBar.setTranslator(new NavBar2.Translator() {
            @Override
            public String translate(String text) {
                // Navigation bar labels are passed through Localization.t before they are shown.
                return Localization.t(text);
            }
        });

        // Body text drops the custom typeface only on large screens with density at most 1.0. A
        // 600dp tablet at density 1.0 gives false; the same tablet at 1.5 gives true.
        bodyTF = !largeLowDensity();

        AppTranslationKeys.spread();

        // The concierge alarm is scheduled only when ConciergeUtils reports a registered user.
        if (ConciergeUtils.isRegistered()) {
            initConciergeService();
        }

        // When the previous version is 555, deletes files whose names contain "_blurred" from the
        // app's external files directory.
        if (previousVersion == 555) {
            File d = this.getExternalFilesDir(null);
            if (d != null) {
                for (File f : d.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        return filename.contains("_blurred");
                    }
                })) {
                    f.delete();
                }
            }
        }
    }

    public static int getAppId() {
        // Reads the saved app id, falling back to the current Config.AppId when none is stored.
        return PreferencesManager.getParameter(null, APP_ID, Config.AppId);
    }

    @Override
    public void attachBaseContext(Context base) {
        // MultiDex must be installed before the base context is attached so that classes in
        // secondary dex files can load.
        MultiDex.install(base);
        super.attachBaseContext(base);
    }


    public static boolean largeLowDensity() {
        // Depends on isLarge, so it returns false before computeIsLarge has run.
        return context.getResources().getDisplayMetrics().density <= 1.0F && isLarge;
    }


    /**
     * Afterwards Config holds no customer id and app id 0, so setupAfterCustomerId throws until
     * setup supplies new ids.
     */
    public static void clearCaches() {
        // Reset Config
        Config.CustomerID = null;
        Config.AppId = 0;

        // Reset Entity and Preferences
        Entity.clear();
        pt.beware.wdaa.services.Configuration.clear();

        // Reset RouteCore
        RouteCore.getCore().reset();
        RouteCoreSetupHelper.options = null;

        // Reset Localization
        Localization.clearCurrentLanguage();

        // Reset UnitUtils
        UnitUtils.clearUserPreference();
    }


    public static boolean useCustomTypeFaceOnBody() {
        return bodyTF;
    }

    private static void setupAfterCustomerId() {
        // Both checks run before any setup work, so a missing customer id or an app id of zero or
        // below stops with an exception.
        if (Config.CustomerID == null) throw new RuntimeException("Customer Id is null!");
        if (Config.AppId <= 0) throw new RuntimeException("App Id is not valid! (" + Config.AppId + ")");

        // With customer selection allowed, every pairing except this app id and customer id uses
        // the standard RouteCore setup. This pairing, and every build without customer selection,
        // uses the bundled routeCore.db asset when it exists and falls back to the standard setup
        // otherwise.
        if (BuildConfig.allowCustomerSet && (Config.AppId != 1470 || !"AC5216B0-3E9D-4336-A74D-355F8DD6F4EB".equals(Config.CustomerID))) {
            RouteCoreSetupHelper.setup();
        } else {
            if (FileUtils.assetsFileList(context.getResources(), null).contains("routeCore.db"))
                RouteCoreHelper.setupWithPrePopulatedDB("", false, RouteCoreSetupHelper.getRouteCoreConfiguration());
            else
                RouteCoreSetupHelper.setup();
        }

        // Translations are fetched only when Localization has none stored; the theme's global
        // styles are then refreshed with the new configuration.
        if (Localization.isEmpty()) RouteCore.getCore().getAppTranslations(true);

        theme().updateGlobalStyles(context);
    }

    public static void initImageLoader(Context context) {
        UIL.initUIL(context);
    }


    @SuppressWarnings("unused")
    public static void initConciergeService() {
        Log.d(TAG, "Init concierge alarm service");
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, CheckForNewMessagesService.class);
        // FLAG_CANCEL_CURRENT cancels any earlier matching PendingIntent for this service, so only
        // the new one stays scheduled.
        conciergeIntent = PendingIntent.getService(context,
                0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.SECOND, 10);
        // The first run comes about ten seconds from now and then repeats every
        // REPEAT_TIME_SERVICE. The alarm is inexact, and RTC_WAKEUP wakes the device for it.
        am.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                cal.getTimeInMillis(), Constants.REPEAT_TIME_SERVICE, conciergeIntent);
    }

    @SuppressWarnings("unused")
    public static void cancelConciergeService() {
        // Does nothing if no alarm was scheduled in this process; the field still holds the intent
        // after cancelling.
        if (conciergeIntent != null) {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            am.cancel(conciergeIntent);
            Log.d(TAG, "Cancelled the alarm");
        }
    }

    private static final class ShortPrefixToStringStyle extends ToStringStyle {
        ShortPrefixToStringStyle() {
            setUseShortClassName(true);
        }
    }

    /**
     * Clears the registry, sets every app id field to the new id, persists it and points the API
     * at it. RouteCore setup runs here only when the database is not yet initialized. Cached
     * images, configuration, some entity tables and the files under the RouteCore path are then
     * removed, so the previous entity's data is dropped.
     */
    public synchronized static void clearAndSetNewPin(int newAppId)
            throws SQLException {
        Registry.clear();

        Registry.get()
                .setOriginalAppId(newAppId)
                .setMobileAppId(newAppId)
                .setAppId(newAppId);

        PreferencesManager.setParameter(null, APP_ID, newAppId);
        MySightApi2.Get().setAppId(newAppId);
        if (!BaseDatabase.isInitialized()) {
            Config.AppId = newAppId;
            setupAfterCustomerId();
        }

        ImageCache.getInstance().clear();

        pt.beware.wdaa.services.Configuration.clear();

        AppDatabaseHelper.getHelper().clearSomeTablesToChangeEntity();

        FileUtils.deleteDir(Utils.getFullPath(""));
    }

    public synchronized static void setNewMember(EntityMember member) {
        // Read before the registry is overwritten, so the current app id is kept as the original
        // entity id. The current configuration's multimedia, logo and nav bar colors are saved as
        // the group's branding in the same way.
        int entityId = Registry.getAppId();
        Registry.get()
                .setChoseGroupMember(member.getAppId())
                .setOriginalEntityId(entityId)
                .setMobileAppId(member.getAppId())
                .setAppId(member.getAppId())
                .setConciergeId(-1)
                .setGroupMultimedia(pt.beware.wdaa.services.Configuration.getConfiguration().getMultimediaBackground())
                .setGroupLogo(pt.beware.wdaa.services.Configuration.getConfiguration().getLogoBC())
                .setGroupBackgroundColor(BaseApp.theme().getNavBarBackgroundColor())
                .setGroupForegroundColor(BaseApp.theme().getNavBarTextColor());

        MySightApi2.Get().setAppId(member.getAppId());
    }

    /**
     * Counts starts and stops across all activities to tell whether any activity is still on
     * screen.
     */
    private class LifecycleHandler extends DummyLifecycleHandler {

        private int started;
        private int stopped;

        @Override
        public void onActivityStarted(Activity activity) {
            started++;
        }

        @Override
        public void onActivityStopped(Activity activity) {
            stopped++;

            // With A started, then B started, then A stopped, the counts are 2 and 1, so the app
            // is still visible. When B stops they are 2 and 2, so the alarm is cancelled and
            // location updates stop.
            if (!isVisible()) {
                Log.d(TAG, "Stop concierge service and GPS");
                cancelConciergeService();

                LocationManager.getManager().stop();
            }
        }

        private boolean isVisible() {
            return started > stopped;
        }
    }

    public static void setColorizer(Colorizer colorizer) {
        BaseApp.colorizer = colorizer;
    }

    public static Colorizer getColorizer() {
        return colorizer;
    }

    @ColorInt
    public static int getColor(Colorizer.ColorTypes color) {
        // Requires setColorizer to have run; init sets it from ColorizerImpl.init.
        return colorizer.getColor(color);
    }

    public static EntityTheme theme() {
        // Created on first use and reused after that.
        if (entityTheme == null) {
            entityTheme = new EntityThemeImpl();
        }
        return entityTheme;
    }

    public static class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only connectivity changes are handled; each posts an InternetStateEvent with true or
            // false to the default EventBus.
            if (CodeUtils.equals(intent.getAction(), ConnectivityManager.CONNECTIVITY_ACTION)) {
                if (isNetworkAvailable(context)) {
                    Log.d(TAG, "Internet is available");
                    EventBus.getDefault().post(new InternetStateEvent(true));
                } else {
                    Log.d(TAG, "Internet not available");
                    EventBus.getDefault().post(new InternetStateEvent(false));                }
            }
        }

        public boolean isNetworkAvailable(Context context) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // No active network, or one that is not yet connected, counts as offline.
            return activeNetwork != null && activeNetwork.isConnected();
        }
    }

}
