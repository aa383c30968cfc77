package pt.beware.wdaa.old_stuff;

import pt.beware.common.BewareApi;
import pt.beware.wdaa.BuildConfig;

/**
 * Identity of the running app. CustomerID and AppId start from the build and are changed at run
 * time by BaseApp (setup, stored preferences, a new PIN, clearCaches).
 */
public final class Config {

    /**
     * Null while no customer is set (BaseApp.clearCaches).
     */
    public static String CustomerID = BuildConfig.CustomerId;

    /**
     * 0 or less means no valid app id yet.
     */
    public static int AppId = BuildConfig.APPID;

    /**
     * Follows the PROD build flag: production for PROD builds, staging otherwise.
     */
    public static final BewareApi.ServerType SERVER = BewareApi.ServerType.isProd(BuildConfig.PROD);

    /**
     * Sender id used to register for cloud messaging. Fill in for the build, as with the other
     * "YOUR_…" values of BuildConfig.
     */
    public static final String GCM_PROJECT_NUMBER = "YOUR_GCM_PROJECT_NUMBER";

    private Config() { }
}
