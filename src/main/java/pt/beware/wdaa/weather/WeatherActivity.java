/*
 * Shows the weather detail screen: it hosts a WeatherFragment in the navbar_fragment layout and
 * turns the nav bar into a transparent bar with only a tinted close button. It then asks the
 * fragment to load weather and time for the builder returned by Utils.getWeatherBuilder(), and
 * finishes when there is none. When offline it shows a toast, still starts the load, and
 * subscribes to EventBus network events. The first CONNECTED status then reloads once and stops
 * listening.
 */
package pt.beware.wdaa.weather;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import com.renleren.common.CFActivity;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.NetworkingUtils;

import de.greenrobot.event.EventBus;

import pt.beware.common.Localization;
import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.NavBar;
import pt.beware.wdaa.R;
import pt.beware.wdaa.common.ImageCache;
import pt.beware.wdaa.util.Utils;

/**
 * Weather detail page.
 */

public class WeatherActivity extends CFActivity {


    private WeatherFragment fragment;
    protected NavBar navBarWeather;
    private Meteo.Builder builder;
    /**
     * Read from the theme when the activity object is constructed, and used to tint the close
     * icon.
     */
    private int color = BaseApp.theme().colorOverImage();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.navbar_fragment);

        // Reuses a fragment restored into the container after recreation, so a new one is added
        // only on a first start.
        fragment = (WeatherFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment == null) {
            fragment = new WeatherFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        }

        builder = Utils.getWeatherBuilder();

        navBarWeather = (NavBar)findViewById(R.id.navbar);
        navBarWeather.noInnerRightButton();
        navBarWeather.noConciergeView();
        navBarWeather.noMenuButton();
        navBarWeather.noExitButton();
        navBarWeather.noLeftDownButton();
        navBarWeather.getOuterRightButton().setVisibility(View.INVISIBLE);
        Drawable imgback = ImageCache.getInstance().getIcon(ImageCache.Icon.CLOSE);
        ImageUtils.tint(imgback, color);
        navBarWeather.setBackButtonDrawable(imgback);
        navBarWeather.setBackgroundColor(Color.TRANSPARENT);
        navBarWeather.bringToFront();

        // The nav bar is already configured at this point, and the analytics call below runs in
        // both branches.
        if (builder == null) {
            finish();
        } else {

            if (!NetworkingUtils.hasInternet()) {
                CodeUtils.toast(Localization.tf("Label_wdaa_no_internet"));
                // Registration happens only here; onDestroy and onEventMainThread check or undo
                // it.
                EventBus.getDefault().register(this);
                NetworkingUtils.listenForNetworkChanges();
            }

            fragment.loadForLocation(builder);
            fragment.loadTimeForLocation();
        }

        BaseApp.analyticsScreen("WEATHER_SCREEN");
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // Mirrors the title onto the nav bar, which onCreate assigns.
        navBarWeather.setTitle(title);
    }

    @Override
    protected void onDestroy() {
        // Stops listening and unregisters only while still registered, that is, offline at start
        // with no CONNECTED event since.
        if (EventBus.getDefault().isRegistered(this)) {
            NetworkingUtils.stopListeningForNetworkChanges();
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    public void onEventMainThread(NetworkingUtils.NetStatus netStatus) {
        // Other statuses are ignored and listening continues; unsubscribing after the reload makes
        // this a one-time retry.
        if (netStatus == NetworkingUtils.NetStatus.CONNECTED) {
            fragment.loadForLocation(builder);
            fragment.loadTimeForLocation();
            NetworkingUtils.stopListeningForNetworkChanges();
            EventBus.getDefault().unregister(this);
        }
    }


}
