package com.renleren.common;

import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.renleren.common.utils.ActivityStateListener;
import com.renleren.common.utils.CodeUtils;

/**
 * Base of the app's screens. Hands onStart, onStop and the back press to the listeners registered
 * on its ActivityStateListener; a listener that handles the back press stops the default one.
 */
public class CFActivity extends AppCompatActivity {

    protected final String TAG = CodeUtils.getTag(getClass());

    private final ActivityStateListener activityStateListener = new ActivityStateListener();

    public ActivityStateListener getActivityStateListener() {
        return activityStateListener;
    }

    @Override
    protected void onStart() {
        super.onStart();
        activityStateListener.onStart();
    }

    @Override
    protected void onStop() {
        activityStateListener.onStop(isFinishing());
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        if (!activityStateListener.onBackPressed()) {
            super.onBackPressed();
        }
    }

    /**
     * Hides the soft keyboard of this window.
     */
    protected void hideKeyboard() {
        View view = getCurrentFocus();
        if (view == null) view = getWindow().getDecorView();
        CodeUtils.hideKeyboard(view);
    }
}
