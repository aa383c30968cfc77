package com.renleren.common.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.view.View;

/**
 * Opens an activity when clicked (or on go): from the given activity, or else from the clicked
 * view's context. It can finish the current activity, use a transition and first ask a Test.
 */
public class OpenNewActivity implements View.OnClickListener {

    public enum TransitionAnimation {
        FADE
    }

    /**
     * Decides at click time whether the activity opens.
     */
    public interface Test {
        boolean isValid(@Nullable View button);
    }

    @Nullable private final Activity activity;
    @Nullable private final Class<?> activityClass;
    private final Intent intent;
    private final boolean finishCurrent;
    @Nullable private final TransitionAnimation transition;
    @Nullable private final Test test;

    public OpenNewActivity(Activity activity, Class<?> activityClass, boolean finishCurrent) {
        this(activity, activityClass, finishCurrent, null);
    }

    public OpenNewActivity(Activity activity, Class<?> activityClass, boolean finishCurrent, @Nullable TransitionAnimation transition) {
        this(activity, activityClass, new Intent(activity, activityClass), finishCurrent, transition, null);
    }

    public OpenNewActivity(Intent intent) {
        this(null, null, intent, false, null, null);
    }

    public OpenNewActivity(Class<?> activityClass) {
        this(activityClass, null);
    }

    public OpenNewActivity(Class<?> activityClass, @Nullable Test test) {
        this(null, activityClass, new Intent(), false, null, test);
    }

    private OpenNewActivity(@Nullable Activity activity, @Nullable Class<?> activityClass, Intent intent, boolean finishCurrent,
                            @Nullable TransitionAnimation transition, @Nullable Test test) {
        this.activity = activity;
        this.activityClass = activityClass;
        this.intent = intent;
        this.finishCurrent = finishCurrent;
        this.transition = transition;
        this.test = test;
    }

    public static void start(Activity activity, Class<?> activityClass) {
        activity.startActivity(new Intent(activity, activityClass));
    }

    public static void finishAndStart(Activity activity, Class<?> activityClass) {
        start(activity, activityClass);
        activity.finish();
    }

    /**
     * The intent that will be started, to add extras to before go.
     */
    public Intent getExtras() {
        return intent;
    }

    @Override
    public void onClick(View v) {
        go(v);
    }

    /**
     * Opens the activity; the view (may be null when an activity was given) is the one clicked.
     */
    public void go(@Nullable View button) {
        if (test != null && !test.isValid(button)) return;

        Context context = (activity != null) ? activity : button.getContext();
        if (activityClass != null) intent.setClass(context, activityClass);
        Activity from = findActivity(context);
        if (from == null) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

        if (from != null) {
            if (transition == TransitionAnimation.FADE) {
                from.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
            if (finishCurrent) from.finish();
        }
    }

    @Nullable
    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
