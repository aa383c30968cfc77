/*
 * Registers and unregisters this device's push notification token with the server through the GET
 * helpers inherited from BewareApi, returning bolts Tasks. Registration can keep the
 * server-assigned id, together with the app and customer ids, in a hidden file in external
 * storage. When a different record is found there, removal of the older registration is requested
 * first. Registration failures are logged and turned into a null result instead of a faulted task.
 */
package pt.beware.common;

import android.os.Environment;
import android.support.annotation.NonNull;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.CFApp;
import com.renleren.common.utils.FileUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.TaskUtils;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

public class PushNotificationApi extends BewareApi {

    public <T extends BewareApi> PushNotificationApi(T mainApi) {
        super(mainApi);
    }

    public Task<Integer> sendPushNotificationId(String deviceId)
    {
        return sendPushNotificationId(deviceId, false);
    }

    public Task<Integer> sendPushNotificationId(String id, final boolean store) {
        return sendPushNotificationId(id, store, "");
    }

    /**
     * Parameters are separated by semicolons, and extraParams is appended right after
     * "operatingsystem=android", so it needs its own leading separator, e.g. ";lang=pt".
     */
    public Task<Integer> sendPushNotificationId(String id, final boolean store, @NonNull String extraParams) {
        final String parameters =
                "registertoken=true;token=" + id + ";operatingsystem=android" + extraParams;

        // onSuccess runs only when the request succeeded; a failure skips it and reaches the
        // continueWith below.
        return get(parameters, Integer.class)
                .onSuccess(new Continuation<Integer, Integer>() {
                    @Override
                    public Integer then(Task<Integer> success) throws Exception {
                        Integer result = success.getResult();

                        Log.i(TAG, "Push Notification Server Id: " + result);
                        if (store) {
                            // Record format is "serverId:appId:customerId", e.g. "42:7:9".
                            String newPushStr = String.format("%s:%s:%s", result, mAppId, mCustomerId);

                            final File idFile =
                                    new File(Environment.getExternalStorageDirectory(),
                                             "." + CFApp.getContext().getPackageName());

                            if (idFile.exists()) {
                                String str = FileUtils.StrFromFile(idFile);
                                if (StringUtils.isNotEmpty(str)) {
                                    // Same registration as last time, so there is nothing to
                                    // remove or rewrite.
                                    if (str.equals(newPushStr)) return result;

                                    // The removal task is started but not awaited. A record with
                                    // fewer than three fields throws here; that is logged and the
                                    // file is then overwritten.
                                    try {
                                        String[] oldPush = str.split(":");
                                        removePushNotificationId(oldPush[0], oldPush[1], oldPush[2]);
                                    } catch (Exception e) {
                                        Log.w(TAG, "Failed to parse the store push id string: " + str, e);
                                        Log.d(TAG, "Overwriting the file with new string.");
                                    }
                                }
                            }
                            // Also reached when the file was absent or empty.
                            FileUtils.StrToFile(newPushStr, idFile);
                        }
                        return result;
                    }
                })
                .continueWith(new Continuation<Integer, Integer>() {
                    @Override
                    public Integer then(Task<Integer> success) throws Exception {
                        Integer result;
                        // Errors from the request or from the storing step end here. The task then
                        // yields null, so callers test for null rather than for a faulted task.
                        if (TaskUtils.hasErrors(TAG, "Push Notification registration failed!!!1", success)) {
                            Log.force(new Runnable() {
                                @Override
                                public void run() {
                                    Log.i(TAG, "Push Notification registration failed!!!1");
                                }
                            });
                            result = null;
                        } else {
                            result = success.getResult();
                        }
                        return result;
                    }
                });
    }

    public Task<Boolean> removePushNotificationId(String deviceId) {
        Log.i(TAG, "Will remove Push Notif. ID " + deviceId);

        return get("removetoken=true;tokenid=" + deviceId, Boolean.class)
                .continueWith(getRemovePushIDContinuation());
    }

    public Task<Boolean> removePushNotificationId(String deviceId, String appId, String customerId) {
        Log.i(TAG, "Will remove Push Notif. ID " + deviceId);

        String parameters = "removetoken=true;tokenid=" + deviceId + ";applicationId="
                + appId + ";customerId=" + customerId;
        // Sent through get2 with app and customer ids; the shown caller passes the ids read back
        // from the stored record.
        return get2(parameters, Boolean.class)
                .continueWith(getRemovePushIDContinuation());
    }

    /**
     * Shared by both removal calls. It logs either the aggregated error or the server's answer,
     * and never rethrows.
     */
    private Continuation<Boolean, Boolean> getRemovePushIDContinuation() {
        return new Continuation<Boolean, Boolean>() {

            @Override
            public Boolean then(Task<Boolean> success) throws Exception {
                Boolean result = success.getResult();

                Exception error = success.getError();
                if (error != null) {
                    Log.w(TAG, "Push Notification registration removal failed!");
                    TaskUtils.logAggregateException(error);
                } else {
                    Log.i(TAG, "Removed Device Id? " + Boolean.toString(result));
                }

                return null;
            }
        };
    }
}
