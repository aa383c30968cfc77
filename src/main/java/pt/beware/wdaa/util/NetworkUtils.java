/*
 * Checks whether the API server answers, and on failure shows a blocking dialog that lets the user
 * retry or cancel. serverAccessible runs in the background: it first checks for internet access,
 * then sends a HEAD request to the root of the API host, and treats any status below 400 as
 * reachable. checkServerAccessibleWithUserAlerts chains onto that check on the UI thread. On each
 * retry it starts a new check and hands that check's task to the same completion source, so the
 * caller's task settles only once a check succeeds or the user cancels. buildAlertForError picks
 * the dialog from the exception type.
 */
package pt.beware.wdaa.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import com.renleren.common.utils.Log;
import com.renleren.common.utils.NetworkingUtils;
import com.renleren.common.utils.TaskUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import pt.beware.RouteCore.Sync.MySightApi2;
import pt.beware.common.Localization;
import pt.beware.wdaa.common.Registry;

public class NetworkUtils {

    public static Task<Void> checkServerAccessibleWithUserAlerts(final Context context) {
        // The continuation runs on the UI thread executor because it builds and shows a dialog.
        return serverAccessible()
                .continueWithTask(new Continuation<Void, Task<Void>>() {
                    @Override
                    public Task<Void> then(Task<Void> task) throws Exception {
                        if (task.isFaulted()) {
                            Exception error = task.getError();

                            // This source's task is what the caller receives, and it stays pending
                            // until one of the dialog buttons is pressed.
                            final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
                            AlertDialog.Builder builder = buildAlertForError(context, error);
                            // The dialog can't be dismissed by back or outside taps, so only the
                            // two buttons can complete the source.
                            builder.setCancelable(false);
                            builder.setPositiveButton("Try again", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                    // A retry runs the whole flow again, including a fresh dialog
                                    // if it fails, and feeds that new task into this same source.
                                    TaskUtils.feedTaskToSource(checkServerAccessibleWithUserAlerts(context), source);
                                }
                            });
                            builder.setNegativeButton(Localization.tf("Label_wdaa_cancel"), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                    // Cancel settles the caller's task as cancelled rather than
                                    // faulted.
                                    source.setCancelled();
                                }
                            });
                            builder.setNeutralButton(null, null);
                            builder.show();
                            return source.getTask();
                        }
                        // A successful check ends here with a completed null result.
                        return Task.forResult(null);
                    }
                }, Task.UI_THREAD_EXECUTOR);
    }

    public static Task<Void> serverAccessible() {
        return Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // Without internet access this fails fast with NotConnectedException, before any
                // URL is opened.
                if (!pt.beware.wdaa.concierge.Utils.Utils.hasInternetAccess()) throw new NetworkingUtils.NotConnectedException();
                URL siteUrlNoPath = new URL(MySightApi2.Get().getUrl());
                // Keeps protocol, host and port, so the HEAD request hits the server root even if
                // the API URL names a path.
                URL url = new URL(siteUrlNoPath.getProtocol(), siteUrlNoPath.getHost(), siteUrlNoPath.getPort(), "");
                HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
                try {
                    urlc.setRequestMethod("HEAD");
                    // getResponseCode sends the request, so connection failures surface here as
                    // IOException, which buildAlertForError maps to the no-internet dialog.
                    int c = urlc.getResponseCode();
                    Log.d("AVAILABLE", "CODE: "+c);

                    // Redirects count as reachable: a 302 returns normally, while a 503 throws
                    // ServerUnavailableException with the message "503".
                    if (c < 400) {
                        return null;
                    } else {
                        throw new NetworkingUtils.ServerUnavailableException(c + "");
                    }
                } finally {
                    // The connection is closed in the finally block, whether the check succeeded
                    // or threw.
                    urlc.disconnect();
                }
            }
        });
    }

    public static AlertDialog.Builder buildAlertForError(Context context, Exception error) {
        // The order of checks matters because any IOException that is not a
        // ServerUnavailableException is treated as no internet.
        if (error instanceof NetworkingUtils.ServerUnavailableException) {
            return buildServiceNotAvailable(context);
        } else if (error instanceof NetworkingUtils.NotConnectedException || error instanceof IOException) {
            return buildNoInternetDialog(context);

        } else {
            String errorMsg = "An Error Occurred :(";
            String message = error.getLocalizedMessage();
            return Utils.buildError(context, errorMsg, message);
        }
    }

    private static AlertDialog.Builder buildNoInternetDialog(Context context) {
        String errorMsg = Localization.tf("Label_wdaa_no_internet");
        String message = "No internet connection available at the moment, Please try again later.";
        return Utils.buildError(context, errorMsg, message);
    }

    public static AlertDialog.Builder buildServiceNotAvailable(Context context) {
        // The service name in the title and message depends on the B2B flag in Registry.
        String label = Registry.isB2B() ? "GuestU" : "Clarice";

        String errorTitle = label + " is not available";
        String message = "At the moment " + label + " is not available, please try again later.";
        return Utils.buildError(context, errorTitle, message);
    }
}
