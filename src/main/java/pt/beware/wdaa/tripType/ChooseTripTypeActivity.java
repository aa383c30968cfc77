/*
 * An onboarding screen where the user chooses a trip profile. It strips the nav bar down to a back
 * button and title and lists the configured profiles through TripTypeAdapter. It keeps the Next
 * button in the inactive color until a row is picked. Picking a row records its id and turns Next
 * to the main color. Next then saves the app id preference, marks onboarding complete, stores the
 * profile in Registry and starts the sync screen.
 */
package pt.beware.wdaa.tripType;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.renleren.common.utils.Log;
import com.renleren.common.utils.PreferencesManager;

import java.util.ArrayList;
import java.util.List;

import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.NavBar;
import pt.beware.wdaa.R;
import pt.beware.wdaa.Router;
import pt.beware.wdaa.common.ImageCache;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.common.keys.StatisticConstants;
import pt.beware.wdaa.old_stuff.Config;
import pt.beware.wdaa.services.Configuration;
import pt.beware.wdaa.util.Utils;

public class ChooseTripTypeActivity extends Activity {
    private static final String TAG = "ChooseTripTypeActivity";

    /**
     * Set only through setDefaultBackgroundImage. It is read here only for the debug log in
     * onCreate; the background itself comes from Utils.setBlurredLocationImageOnView.
     */
    private static String defaultBackgroundImage;

    /**
     * -1 means no profile has been picked, and the Next click does nothing while it holds that
     * value.
     */
    private int mSelectedTripProfileID = -1;
    private Button btnNext;
    private List<Configuration.TripProfile> mTripProfiles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_trip_type);

        final NavBar navBarTrip = (NavBar) findViewById(R.id.navbarchoosetrip);
        navBarTrip.noInnerRightButton();
        navBarTrip.noConciergeView();
        navBarTrip.noMenuButton();
        navBarTrip.noExitButton();
        navBarTrip.noOuterRightButton();
        navBarTrip.noLeftDownButton();
        navBarTrip.getOuterRightButton().setVisibility(View.INVISIBLE);
        navBarTrip.setBackgroundColor(Configuration.getMainColor());
        navBarTrip.setBackButtonDrawable(ImageCache.getInstance().getIcon(ImageCache.Icon.BACK));
        navBarTrip.setTitle("CHOOSE YOUR TRIP TYPE");
        navBarTrip.setTextColor(Configuration.getSubtitleColor());
        navBarTrip.getTitleView().setGravity(Gravity.CENTER);
        navBarTrip.bringToFront();

        ImageView imgBackTrip = (ImageView) findViewById(R.id.imgBackTrip);
        imgBackTrip.setScaleType(ImageView.ScaleType.CENTER_CROP);

        Log.d(TAG, "Load background image: " + defaultBackgroundImage);
        Utils.setBlurredLocationImageOnView(imgBackTrip);

        mTripProfiles = new ArrayList<>(pt.beware.wdaa.services.Configuration.getConfiguration().getTripProfiles());

        btnNext = (Button) findViewById(R.id.btnNext);
        // The inactive color signals that Next is not yet usable. onTripSelected later switches it
        // to the main color.
        setButtonBack(btnNext, Configuration.getInactiveColor());
        btnNext.setTextColor(Configuration.getSubtitleColor());

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSelectedTripProfileID != -1) {
                    // The preference is written before the Registry update and before the sync
                    // screen starts, so it is in place when sync begins.
                    PreferencesManager.setParameter(null, "firstAPPID", Config.AppId); // Set Config.AppID for onboarding being seen
                    Registry.get().setOnBoardingCompleted().setTripProfile(mSelectedTripProfileID);

                    startActivity(Router.getSyncIntent(ChooseTripTypeActivity.this));
                }
            }
        });

        // listener is a field initializer, so it is already set when onCreate passes it here. The
        // adapter also writes the tapped id to preferences itself.
        TripTypeAdapter adapter = new TripTypeAdapter(this, mTripProfiles, listener);
        ListView list = (ListView) findViewById(R.id.listTrip);
        list.setAdapter(adapter);

        BaseApp.analyticsScreen("TRIP_PROFILE_SCREEN");
    }


    public static void setDefaultBackgroundImage(String t) {
        defaultBackgroundImage = t;
    }

    @SuppressWarnings("deprecation")
    public void setButtonBack(Button btn, @ColorInt int color){
        // The drawable is tinted before being applied. If the resource is not found, the button
        // keeps its current background.
        GradientDrawable back = (GradientDrawable) getResources().getDrawable(R.drawable.booking_btn_back);
        if (back != null) {
            back.setColor(color);
            btn.setBackground(back);
        }
    }

    /**
     * pos is an index into mTripProfiles, which has the same order as the list the adapter was
     * built from, so it maps to the tapped profile.
     */
    private TripTypeAdapter.OnTripSelectedListener listener = new TripTypeAdapter.OnTripSelectedListener() {
        @Override
        public void onTripSelected(int pos) {
            setButtonBack(btnNext, Configuration.getMainColor());
            mSelectedTripProfileID = (mTripProfiles.get(pos)).getId();
            StatisticConstants.TripConfig.selectTripProfile(mSelectedTripProfileID);

            Log.d(TAG, "ID: " + mSelectedTripProfileID);
        }
    };
}
