/*
 * Shows one agenda event's detail. The launch intent carries the arguments built by
 * ClariceAgendaDetailFragment.getBundle, and the activity hands them to the detail fragment it
 * places in the container. The nav bar keeps only a back button over a gradient background, and
 * setTitle copies titles into it.
 */
package pt.beware.wdaa.agenda.views;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.renleren.common.CFActivity;
import com.renleren.common.utils.Log;

import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.NavBar;
import pt.beware.wdaa.R;

public class ClariceAgendaDetailActivity extends CFActivity {
    private static final String TAG = "AgendaDetailActivity";

    private NavBar navBar;

    public NavBar getNavBar () {
        return navBar;
    }

    /**
     * The extras are the fragment's own bundle for the event id, read back unchanged in
     * setupFragment.
     */
    public static Intent getIntent (Context context, int id) {
        Intent intent = new Intent(context, ClariceAgendaDetailActivity.class);
        intent.putExtras(ClariceAgendaDetailFragment.getBundle(id));
        return intent;
    }

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agenda_detail);

        // After a restore the fragment manager brings the fragment back, so it is added only on
        // first creation.
        if (savedInstanceState == null) {
            setupFragment();
        }
        initNavbar();
        BaseApp.analyticsScreen("EVENT_DETAIL_SCREEN");

    }

    private void initNavbar () {
        navBar = (NavBar) findViewById(R.id.navbar);

        navBar.noLeftDownButton();
        navBar.noInnerRightButton();
        navBar.noMenuButton();
        navBar.noExitButton();

        navBar.setBackground(getResources().getDrawable(R.drawable.inverted_shadow_gradient));

        navBar.setDefaultBackButton();
    }

    /**
     * Create a new {@link ClariceAgendaDetailFragment} to be placed in the activity layout
     */
    private void setupFragment () {
        String fragName = ClariceAgendaDetailFragment.class.getName();
        FragmentManager fm = getSupportFragmentManager();
        // A fragment already held under the class-name tag is reused and given the current
        // intent's extras instead of a new instance.
        ClariceAgendaDetailFragment frag = (ClariceAgendaDetailFragment) fm.findFragmentByTag(fragName);

        Bundle args = getIntent().getExtras();
        if (frag == null) {
            Log.d(TAG, "We don't have a fragment yet, create");
            frag = ClariceAgendaDetailFragment.newInstance(args);
        } else {
            frag.setArguments(args);
        }
        fm.beginTransaction().replace(R.id.container, frag, fragName).commit();
        Log.d(TAG, "Added fragment");
    }

    @Override
    public void setTitle (CharSequence title) {
        super.setTitle(title);
        // Needs initNavbar to have run, since navBar is null before it.
        navBar.setTitle(title);
    }
}
