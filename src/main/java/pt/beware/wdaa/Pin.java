/*
 * Lets the user switch the app to another application id. A dialog takes a numeric pin, the server
 * maps the pin to an application id, and the app's data is cleared and reset to that id before the
 * full-sync screen opens. The neutral "Default" button resets to the built-in APPID instead. The
 * final activity start is posted to the main looper, so it runs on the UI thread whichever thread
 * makes the switch.
 */
package pt.beware.wdaa;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.Log;

import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;

import pt.beware.wdaa.services.API;

public class Pin {
    private static final String TAG = CodeUtils.getTag(Pin.class);

    public static void showPinDialog(final Context context) {
        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        final EditText changePin = new EditText(context);
        changePin.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Posted so it runs once the field is attached. The requested focus plus synthetic down
        // and up touch events at (0,0) make the field behave as if it had been tapped.
        changePin.post(new Runnable() {
            @Override
            public void run() {
                changePin.requestFocus();
                changePin.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                changePin.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
            }
        });
        // The field is 200dp wide and centered inside a frame that fills the dialog's content
        // area.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ImageUtils.dp2px(200),
                FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        changePin.setLayoutParams(params);
        frameLayout.addView(changePin);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Enter Pin");
        builder.setView(frameLayout);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final String pin = changePin.getText().toString();
                Log.d(TAG, "New pin entered");
                // Non-numeric input is ignored silently. StringUtils.isNumeric returns false for
                // an empty string, so an empty entry also does nothing.
                if (StringUtils.isNumeric(pin)) changeEntityWithPin(pin, context);
            }
        });
        builder.setNeutralButton("Default", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                changeEntityWithAppId(BuildConfig.APPID, context);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private static void changeEntityWithPin(String pin, final Context context) {
        // onSuccess runs the switch only when the lookup succeeds; a failed lookup changes
        // nothing.
        API.getPin(pin).onSuccess(new Continuation<API.ServerResponse, Object>() {
            @Override
            public Object then(Task<API.ServerResponse> task) throws Exception {
                int applicationId = task.getResult().getApplicationId();
                changeEntityWithAppId(applicationId, context);
                return null;
            }
        });
    }

    /**
     * A database error while clearing is only logged, and the full-sync screen is still opened
     * afterwards.
     */
    public static void changeEntityWithAppId(int applicationId, final Context context) {
        Log.d(TAG, "Got new ID: " + applicationId);
        try {
            BaseApp.clearAndSetNewPin(applicationId);
        } catch (SQLException e) {
            Log.w(TAG, e);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Open splash screen");
                context.startActivity(Router.getFullSyncIntent(context));
            }
        });
    }
}
