package pt.beware.wdaa.old_stuff;

import android.support.annotation.Nullable;

import pt.beware.wdaa.BaseApp;

/**
 * Support fragment that reports itself as an analytics screen when it is shown: on resume while
 * visible, and when it becomes visible inside a pager while resumed. Subclasses name the screen
 * through getScreenName; a null name reports nothing.
 */
public abstract class Fragment extends android.support.v4.app.Fragment {

    @Nullable
    protected String getScreenName() {
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getUserVisibleHint()) BaseApp.analyticsScreen(getScreenName());
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && isResumed()) BaseApp.analyticsScreen(getScreenName());
    }
}
