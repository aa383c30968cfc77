/*
 * Hosts the settings screen: a nav bar titled from the configuration and one settings fragment in
 * the container. reload() swaps in a fresh fragment and re-reads the title.
 */
package pt.beware.wdaa.b2b.view;

import android.os.Bundle;

import com.renleren.common.CFActivity;

import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.NavBar;
import pt.beware.wdaa.R;
import pt.beware.wdaa.services.Configuration;
import pt.beware.wdaa.util.Utils;

public class B2BSettingsActivity extends CFActivity {

    private NavBar navBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_b2b_settings);

        // On recreation the fragment manager restores the previous fragment, so adding one here
        // would stack a duplicate.
        if (savedInstanceState == null) {
            setupFragment();
        }

        initNavbar();
        BaseApp.analyticsScreen("SETTINGS_SCREEN");
    }

    /**
     * Replaces the fragment with a new instance so the options and version are rebuilt, then
     * refreshes the title.
     */
    void reload() {
        setupFragment();
        setTitle();
    }

    private void setupFragment() {
        getSupportFragmentManager().beginTransaction().replace(R.id.container, new B2BSettingsFragment())
                .commit();
    }

    private void initNavbar() {
        navBar = (NavBar) findViewById(R.id.navbar);

        Utils.setElevation(true, navBar);
        navBar.noButtons();
        navBar.setDefaultColors();
        navBar.setDefaultBackButton();
        navBar.setSpaceOnRight();
        navBar.getTitleView().setAllCaps(true);

        setTitle();
    }

    private void setTitle() {
        setTitle(Configuration.getConfiguration().getSettingsLabel("Label_wdaa_settings"));
    }

    /**
     * Uses navBar, so it must run after initNavbar has assigned it; initNavbar sets the title only
     * after that assignment.
     */
    @Override
    public void setTitle(CharSequence title) {
        navBar.setTitle(title);
        super.setTitle(title);
    }
}
