/*
 * Hosts ConciergeFragment under a NavBar whose back button leaves the screen and whose right
 * button opens ProfileActivity. A static activeInstance is set in onResume and cleared in onStop.
 * Between those calls, updateActiveInstance forwards updates to the fragment and isActive returns
 * true. The system back key is first offered to an optional OnBackPressedListener.
 */
package pt.beware.wdaa.concierge.views;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.OpenNewActivity;

import pt.beware.common.Localization;
import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.NavBar;
import pt.beware.wdaa.R;
import pt.beware.wdaa.b2b.view.B2BHomeActivity;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.home.HomeActivity;

public class ConciergeActivity extends FragmentActivity {

    private static final String TAG = CodeUtils.getTag(ConciergeActivity.class);


    /**
     * Static, so it is shared by all instances of this activity. It holds the last resumed one and
     * is set to null in onStop.
     */
    @Nullable
    private static ConciergeActivity activeInstance;

    @Nullable
    private ConciergeFragment fragment;

    /**
     * Return true to consume the back press; return false to let the activity handle it normally.
     */
    public interface OnBackPressedListener {
        boolean onBackPressed();
    }

    public static void updateActiveInstance() {
        if(activeInstance != null) activeInstance.update();
    }

    private void update() {
        if(fragment != null) fragment.update();
    }


    private OnBackPressedListener mListener;

    public void setListener(OnBackPressedListener listener)
    {
        mListener = listener;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_concierge);

        initNavBar();

        if (savedInstanceState == null) {
            setupFragment();
        } else {
            // After a restore, the fragment manager has already re-added the fragment, so it is
            // only looked up by its class-name tag, the same tag setupFragment uses.
            fragment = (ConciergeFragment) getSupportFragmentManager().findFragmentByTag(ConciergeFragment.class.getName());
        }

        BaseApp.analyticsScreen("CONCIERGE_SCREEN");
    }

    private void setupFragment() {
        Log.d(TAG, "Init fragment");
        FragmentManager fm = getSupportFragmentManager();

        // An existing fragment under the tag is reused; otherwise a new one is created. In both
        // cases replace puts it in R.id.container.
        fragment = (ConciergeFragment) fm.findFragmentByTag(ConciergeFragment.class.getName());

        if (fragment == null) {
            fragment = ConciergeFragment.newInstance(new Bundle());
            Log.d(TAG, "Instantiate new fragment");
        }

        fm.beginTransaction().replace(R.id.container, fragment, ConciergeFragment.class.getName()).commit();
    }

    private void initNavBar() {
        Log.d(TAG, "Init NavBar");
        NavBar navBar = (NavBar) findViewById(R.id.navbar);
        navBar.noButtons();
        navBar.setDefaultColors();
        navBar.setDefaultBackButton();
        navBar.setBackButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                up();
            }
        });

        ImageButton rightButton = navBar.showOuterRightButton();
        rightButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        rightButton.setImageResource(R.drawable.profile);
        ImageUtils.tint(rightButton, BaseApp.theme().getNavBarTextColor());
        rightButton.setOnClickListener(new OpenNewActivity(ProfileActivity.class));


        navBar.setTitle(Localization.tf("Label_wdaa_concierge_screen_title"));

        if (Registry.isB2C())
            navBar.getTitleView().setAllCaps(true);
    }

    @Override
    public void onBackPressed() {
        // With no listener, or when the listener returns false, the default back behaviour runs.
        if (mListener == null || ! mListener.onBackPressed()) {
            super.onBackPressed();
        }
    }

    private void up() {
        // getCallingActivity is null unless this screen was started for a result. In that case a
        // home screen is started first: B2BHomeActivity when Registry.isB2B is true, HomeActivity
        // otherwise. The activity finishes in both cases.
        if (getCallingActivity() == null) {
            if (Registry.isB2B()) {
                startActivity(new Intent(this, B2BHomeActivity.class));
            } else {
                startActivity(new Intent(this, HomeActivity.class));
            }
        }
        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
        activeInstance = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        activeInstance = this;
    }


    /**
     * True from the tracked instance's onResume until the next onStop clears it.
     */
    public static boolean isActive() {
        return activeInstance != null;
    }
}
