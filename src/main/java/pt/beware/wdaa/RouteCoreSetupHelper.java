/*
 * Holds the RouteCore configuration for the app and hands it to RouteCoreHelper.
 * getRouteCoreConfiguration builds the options lazily, and setup() and setupWithPrePopulatedDB()
 * both reuse that one object. The server, app id and customer id are read from Config and Registry
 * at the first call, and later calls reuse those values.
 */
package pt.beware.wdaa;

import com.renleren.common.utils.CodeUtils;

import java.util.EnumSet;

import pt.beware.RouteCore.Multimedia;
import pt.beware.RouteCore.RouteCoreHelper;
import pt.beware.common.BewareApi;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.old_stuff.Config;
import pt.beware.wdaa.services.AppDatabaseHelper;

public final class RouteCoreSetupHelper {

    /**
     * Passed as the clean-sync argument every time a pre-populated database is set up.
     */
    public static final boolean CLEAN_SYNC = false;
    static RouteCoreHelper.RouteCoreConfigurationOptions options;
    private static final String TAG = CodeUtils.getTag(RouteCoreSetupHelper.class);

    private RouteCoreSetupHelper() { }

    static RouteCoreHelper.RouteCoreConfigurationOptions getRouteCoreConfiguration() {
        // Built only on the first call. Any later change to Registry's app id or Config is not
        // picked up.
        if (options == null) {
            options = new RouteCoreHelper.RouteCoreConfigurationOptions();
            options.helperClass = AppDatabaseHelper.class;

            // Images are always queued for auto-download. Audio is added only when the build
            // enables PRE_DOWNLOAD_AUDIOS.
            options.typesToAutoDownload = BuildConfig.PRE_DOWNLOAD_AUDIOS ? EnumSet.of(Multimedia.Type.IMAGE, Multimedia.Type.AUDIO) : EnumSet.of(Multimedia.Type.IMAGE);

            options.server = Config.SERVER;
            options.appId = Registry.getAppId();
            options.customerId = Config.CustomerID;
        }
        return options;
    }

    public static AppDatabaseHelper getHelper() {
        return AppDatabaseHelper.getHelper();
    }

    public static void setup() {
        RouteCoreHelper.Configure(getRouteCoreConfiguration());
    }

    public static RouteCoreHelper.DbState setupWithPrePopulatedDB() {
        // The staging server gets a "staging-" prefix passed to RouteCoreHelper, and any other
        // server gets no prefix.
        return RouteCoreHelper.setupWithPrePopulatedDB(Config.SERVER == BewareApi.ServerType.STAGING ? "staging-" : "", CLEAN_SYNC, getRouteCoreConfiguration());
    }

}
