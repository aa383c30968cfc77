package pt.beware.wdaa.b2b.model;

import android.app.AlertDialog;
import android.content.Context;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.utils.FileUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.NetworkingUtils;
import com.renleren.common.utils.TaskUtils;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.IOException;
import java.util.concurrent.Callable;

import pt.beware.RouteCore.Event;
import pt.beware.RouteCore.NearByPoint;
import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RoutePoint;
import pt.beware.RouteCore.Sync.MySightApi2;
import pt.beware.common.Localization;
import pt.beware.wdaa.BuildConfig;
import pt.beware.wdaa.Router;
import pt.beware.wdaa.common.ImageCache;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.common.keys.StatisticConstants;
import pt.beware.wdaa.concierge.Utils.Constants;
import pt.beware.wdaa.menuHam.MenuHam;
import pt.beware.wdaa.services.AppDatabaseHelper;
import pt.beware.wdaa.services.Configuration;
import pt.beware.wdaa.util.NetworkUtils;
import pt.beware.wdaa.util.Utils;

public class ChangeLocationInteractorImpl implements ChangeLocationInteractor {

    private static final String TAG = "ChangeLocationInteractorImpl";

    /**
     * Checks if the server is accessible and shows a popup if it isn't.
     *
     * @param context The Activity or Fragment context to pass to the popup.
     * @return A task that is faulted with the original error if the server isn't accessible.
     */
    public static Task<Void> changeLocationCheckServerAccessibleWithUserAlerts(final Context context) {
        // The continuation runs on the UI thread because it may show a dialog.
        return NetworkUtils.serverAccessible().continueWith(new Continuation<Void, Void>() {
            @Override
            public Void then(Task<Void> task) throws Exception {
                if (task.isFaulted()) {
                    Exception error = task.getError();
                    changeLocationBuildAlertForError(context, error).show();
                    // The error is rethrown after the alert, so the task stays faulted and
                    // onSuccess continuations chained after it do not run.
                    throw error;
                }
                return task.getResult();
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Returns an {@link AlertDialog.Builder} for the exception.
     * Note: this method handles some default exceptions that are detailed. For situations
     * where the default exceptions should be handled differently, use {@link Utils#buildError(Context, String, String)}
     *
     * @param context The context to pass to the dialog
     * @param error   The exception on the {@link Task}
     * @return A dialog to show the error to the user.
     */
    public static AlertDialog.Builder changeLocationBuildAlertForError(Context context, Exception error) {
        // ServerUnavailableException is tested first so that it gets its own dialog instead of the
        // generic connection one.
        if (error instanceof NetworkingUtils.ServerUnavailableException) {
            return NetworkUtils.buildServiceNotAvailable(context);
        } else if (error instanceof NetworkingUtils.NotConnectedException || error instanceof IOException) {
            return changeLocationBuildNoInternetDialog(context);
        } else {
            return Utils.buildError(context, "An Error Occurred :(", error.getLocalizedMessage());
        }
    }

    /**
     * Builds an error alert for a no connection error.
     *
     * @param context The context to pass to the dialog
     * @return A dialog to show the error to the user.
     */
    private static AlertDialog.Builder changeLocationBuildNoInternetDialog(Context context) {
        // The wording depends on B2B mode: "member" when B2B, otherwise "your location".
        final String itemString = Registry.isB2B() ? "member" : "your location";

        return Utils.buildError(
                context,
                Localization.tf("Label_wdaa_no_internet"),
                "No connection available, at the moment is not possible to change " +
                        itemString +
                        ", please try again later."
        );
    }

    @Override
    public boolean isServiceUp(Context context) {
        //noinspection unchecked
        return (boolean) pt.beware.wdaa.concierge.Utils.Utils.isServiceAvailable().getResult();
    }


    @Override
    public void changeLocation(final Context context, final boolean askForConfirmation) {
        // The server check alerts the user on failure. The change only runs if the check succeeds,
        // and any error at the end is passed to the logging continuation.
        changeLocationCheckServerAccessibleWithUserAlerts(context)
                .onSuccessTask(new Continuation<Void, Task<Void>>() {
                    @Override
                    public Task<Void> then(Task<Void> task) throws Exception {
                        return change(context, askForConfirmation);
                    }
                })
                .continueWith(TaskUtils.LogErrorContinuation);
    }

    private Task<Void> change(Context context, boolean askForConfirmation) {
        // Configuration decides the mode: switch member when allowed, otherwise switch city.
        if (Configuration.getConfiguration().canChangeMember()) {
            return changeMember(context, askForConfirmation);
        } else {
            return changeCity(context, askForConfirmation);
        }
    }

    private Task<Void> changeMember(final Context context, boolean askForConfirmation) {
        Task<Void> task;
        if (askForConfirmation) {
            Configuration configuration = Configuration.getConfiguration();
            task = Utils.confirm(context,
                    Localization.ttf(configuration.getMemberChangeLabel(), "Label_wdaa_home_change_member"),
                    Localization.ttf(configuration.getMemberChangeConfirmationLabel(), "Label_wdaa_popup_switch_group_member"),
                    Localization.ttf("Label_wdaa_settings_change", "Label_wdaa_yes")
            );
        } else {
            // An already-completed task lets both paths share the same continuation below.
            task = Task.forResult(null);
        }

        // onSuccess does not run when the confirmation task fails or is cancelled, so
        // performChange only runs after a confirmed or unprompted change.
        return task.onSuccess(new Continuation<Void, Void>() {
            @Override
            public Void then(Task<Void> task) throws Exception {
                if (task.isCompleted()) {
                    performChange(context);
                }
                return null;
            }
        });
    }

    private Task<Void> changeCity(final Context context, boolean askForConfirmation) {

        Task<Void> task;
        if (askForConfirmation) {
            task = Utils.confirm(context,
                    "Are you sure you want to change your destination?",
                    "We have prepared a selection of the best places and things-to-do based on your destination and trip profile.");
        } else {
            task = Task.forResult(null);
        }

        return task.continueWith(new Continuation<Void, Void>() {
            @Override
            public Void then(Task<Void> task) throws Exception {
                if (task.isCancelled()) {
                    StatisticConstants.Hamburguer.changeCity(false);
                } else if (task.isFaulted()) {
                    throw task.getError();
                } else {
                    performChange(context);
                    // Records in statistics that the city change went ahead.
                    StatisticConstants.Hamburguer.changeCity(true);
                }
                return null;
            }
        });

    }


    /**
     * Resets local state and then starts a fresh sync. The app id must be restored before the sync
     * activity starts so that the sync uses it. deleteData runs the table clearing on a
     * background thread and waits for it to finish.
     */
    private void performChange(Context context) {
        ImageCache.getInstance().clear();

        // Cleanup Registry
        Registry.clean(
                Constants.SKIP,
                "has_choose_location",
                "has_choose_entity",
                "selected_category",
                "selected_category_events",
                "current_selected_location",
                "area_id",
                "selected_location_menu_pos",
                "has_chose_member",
                "clarice_welcome",
                "is_partner",
                "mobile_app_id",
                "room_number",
                "timezone_name"
        );

        deleteData();
        Configuration.clear();

        final int originalAppId = Registry.getOriginalAppId();
        // -1 means no original app id was recorded, so the default BuildConfig.APPID is used instead.
        int appId = originalAppId != -1 ? originalAppId : BuildConfig.APPID;

        // Stored files are deleted only when falling back to the default id.
        if (originalAppId == -1) {
            FileUtils.deleteDir(pt.beware.RouteCore.Utils.getFullPath(""));
        }

        Log.d(TAG, "App id to set: " + appId);

        // Restore default App ID
        Registry.get().setAppId(appId).setMobileAppId(appId);
        MySightApi2.Get().setAppId(appId);

        context.startActivity(Router.getSyncIntent(context));

        // Resets the menu to its first entry for the reloaded app.
        MenuHam.setSelectedPos(0);
    }

    private void deleteData() {
        // A failure here is not reported to performChange.
        Task<Object> clearTask = Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                final ConnectionSource cs = AppDatabaseHelper.getHelper().getConnectionSource();
                // A single transaction is used, so either all tables are cleared or, if one clear
                // throws, the transaction is rolled back.
                TransactionManager.callInTransaction(cs, new Callable<Object>() {
                    @Override
                    public Object call() throws Exception {
                        TableUtils.clearTable(cs, Route.class);
                        TableUtils.clearTable(cs, Point.class);
                        TableUtils.clearTable(cs, RoutePoint.class);
                        TableUtils.clearTable(cs, Event.class);
                        TableUtils.clearTable(cs, NearByPoint.class);
                        TableUtils.clearTable(cs, Point.RatingPoints.class);
                        TableUtils.clearTable(cs, Configuration.class);
                        Log.d(TAG, "Data deleted");
                        return null;
                    }
                });
                return null;
            }
        });
        try {
            clearTask.waitForCompletion();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

}
