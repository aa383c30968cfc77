/*
 * Shows the current weather, a five-entry forecast and a local clock that updates every minute. A
 * caller passes coordinates, locale and unit system to loadForLocation, which builds a
 * Meteo.Builder and starts two independent asynchronous requests. Each success step runs on the UI
 * thread and writes into the today cell or the five forecast cells that init looks up after
 * onCreateView inflates the layout. Both request chains share one retry counter. The static
 * helpers turn a Weather into formatted text and drawable ids for a WeatherCell.
 */
package pt.beware.wdaa.weather;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.CFActivity;
import com.renleren.common.utils.CFLocation;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.TaskUtils;
import com.renleren.common.utils.UnitUtils;
import com.renleren.common.utils.UnitUtils.System;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.R;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.old_stuff.Fragment;
import pt.beware.wdaa.util.TimeUtils;
import pt.beware.wdaa.util.Utils;
import pt.beware.wdaa.weather.Meteo.Weather;
import pt.beware.wdaa.weather.views.TodayWeatherCell;
import pt.beware.wdaa.weather.views.WeatherCell;

import static java.util.Locale.US;

public class WeatherFragment extends Fragment {

    private static final String TAG = CodeUtils.getTag(WeatherFragment.class);

    private TodayWeatherCell today;

    /**
     * Filled by init from forecast0 to forecast4; successForecast pairs slot i with the i-th
     * element of the forecast list.
     */
    private WeatherCell[] forecast = new WeatherCell[5];

    private ViewGroup rootView;

    /**
     * Counts failures of doCurrent and doForecast together and is never reset here, so the two
     * chains get five retries in total for the fragment's lifetime; for example, three current
     * failures and two forecast failures use them all up.
     */
    private AtomicInteger mRetryCount = new AtomicInteger();

    /**
     * Both static formatters are created on the first call that needs them, with that call's
     * locale, and are then reused by every instance.
     */
    private static SimpleDateFormat dateFormat;

    private static final boolean USE_DAY_OF_WEEK = false;

    private static SimpleDateFormat monthDayFormatter;

    private Locale mLocale;

    private Meteo.Builder mBuilder;

    /**
     * Read once when the fragment is constructed; init pushes it to every cell.
     */
    private int color = BaseApp.theme().colorOverImage();

    private TextView timeView;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the framework attaches the returned view itself.
        rootView = (ViewGroup) inflater.inflate(R.layout.meteo_screen, container, false);
        init();
        return rootView;
    }

    /**
     * Needs rootView to be inflated already; every lookup below expects the meteo_screen layout to
     * contain these ids.
     */
    void init() {
        today = (TodayWeatherCell) rootView.findViewById(R.id.today);
        timeView = (TextView) rootView.findViewById(R.id.time);
        forecast[0] = (WeatherCell) rootView.findViewById(R.id.forecast0);
        forecast[1] = (WeatherCell) rootView.findViewById(R.id.forecast1);
        forecast[2] = (WeatherCell) rootView.findViewById(R.id.forecast2);
        forecast[3] = (WeatherCell) rootView.findViewById(R.id.forecast3);
        forecast[4] = (WeatherCell) rootView.findViewById(R.id.forecast4);
        today.setColor(color);
        for (WeatherCell weatherCell : forecast) { weatherCell.setColor(color); }
        ImageView imgBack = (ImageView) rootView.findViewById(R.id.image_weather);
        Utils.setBlurredLocationImageOnView(imgBack);
    }

    /**
     * Set when loadTimeForLocation runs before an activity exists, so onAttach can start the clock
     * later.
     */
    private boolean loadTime;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (loadTime) loadTimeForLocation();
    }

    /**
     * Replaces mBuilder, which reload needs later, and starts both requests with retry.
     */
    public void loadForLocation(double lat, double lon, @NonNull Locale locale, @NonNull UnitUtils.System system) {

        mBuilder = getBuilder(lat, lon, locale, system);

        doCurrent(mBuilder);
        doForecast(mBuilder);
    }

    /**
     * Same two requests as doCurrent and doForecast, but a failure is only logged and not retried.
     */
    public void loadForLocation(Meteo.Builder builder) {
        builder.currentWeather()
               .onSuccess(new Continuation<Weather, Void>() {
                   @Override
                   public Void then(Task<Weather> task) throws Exception {
                       successCurrent(task.getResult());
                       return null;
                   }
               }, Task.UI_THREAD_EXECUTOR)
               .continueWith(TaskUtils.LogErrorContinuation);

        builder.forecastWeather()
               .onSuccess(new Continuation<ArrayList<Weather>, Void>() {
                   @Override
                   public Void then(Task<ArrayList<Weather>> task) throws Exception {
                       successForecast(task.getResult());
                       return null;
                   }
               }, Task.UI_THREAD_EXECUTOR)
               .continueWith(TaskUtils.LogErrorContinuation);
    }

    public void loadTimeForLocation() {
        // The clock needs a CFActivity to schedule on, so the call is deferred until onAttach when
        // there is no activity yet.
        if (getActivity() == null) { loadTime = true; } else
            TimeUtils.updateEveryMinute((CFActivity) getActivity(), new Runnable() {
                public void run() {
                    TimeUtils.getFormattedLocalTime(false)
                             .onSuccess(new Continuation<String, Void>() {
                                 @Override
                                 public Void then(Task<String> task) throws Exception {
                                     // The view can be gone when the tick finishes, hence the null
                                     // check.
                                     if (timeView != null) timeView.setText(task.getResult());
                                     return null;
                                 }
                             }, Task.UI_THREAD_EXECUTOR)
                             .continueWith(TaskUtils.LogErrorContinuation);
                }
            });
    }

    /**
     * Stores the locale for getLocale; any system other than METRIC turns the metric flag off.
     */
    public Meteo.Builder getBuilder(double lat, double lon, Locale locale, UnitUtils.System system) {
        mLocale = locale;
        return new Meteo.Builder().latLon(lat, lon)
                                  .metric(system == UnitUtils.System.METRIC);
    }

    public Locale getLocale() {
        if (mLocale == null) mLocale = Locale.getDefault();
        return mLocale;
    }

    /**
     * onSuccess is skipped when the request fails, and the error carries on to continueWith. An
     * exception thrown inside successCurrent also faults the task and so triggers a retry.
     */
    protected Task<Void> doCurrent(final Meteo.Builder builder) {
        return builder.currentWeather()
                      .onSuccess(new Continuation<Weather, Void>() {
                          @Override
                          public Void then(Task<Weather> task) throws Exception {
                              successCurrent(task.getResult());
                              return null;
                          }
                      }, Task.UI_THREAD_EXECUTOR)
                      .continueWith(new Continuation<Void, Void>() {
                          @Override
                          public Void then(Task<Void> task) throws Exception {
                              if (task.isFaulted()) {
                                  // The increment happens before the comparison, so failures one
                                  // to five retry and the sixth and later only log.
                                  if (mRetryCount.incrementAndGet() <= 5) {
                                      Log.w(TAG, "Current Weather error (will retry): " + task.getError()
                                                                                              .getMessage());
                                      doCurrent(builder);
                                  } else
                                      Log.w(TAG, "Current Weather error (will NOT retry): " + task.getError()
                                                                                                  .getMessage());
                              }
                              return null;
                          }
                      });
    }

    /**
     * Reverse geocodes the coordinates returned with the weather, not the ones the caller passed
     * in.
     */
    private void successCurrent(Weather r) {
        setWeatherOnCell(r, today);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            String loc = CFLocation.reverseGeocodeLocality(activity, r.lat, r.lon, getLocale());
            // In B2B mode the locality goes into the activity title in upper case, and a null
            // locality leaves the title unchanged. Otherwise it becomes the today cell's subtitle,
            // even when it is null.
            if (Registry.isB2B()) {
                if (loc != null) getActivity().setTitle(loc.toUpperCase());
            } else {
                today.subtitle(loc);
            }
        }
    }

    /**
     * Same retry scheme as doCurrent, sharing mRetryCount.
     */
    protected Task<Void> doForecast(final Meteo.Builder builder) {
        return builder.forecastWeather()
                      .onSuccess(new Continuation<ArrayList<Weather>, Void>() {
                          @Override
                          public Void then(Task<ArrayList<Weather>> task) throws Exception {
                              successForecast(task.getResult());
                              return null;
                          }
                      }, Task.UI_THREAD_EXECUTOR)
                      .continueWith(new Continuation<Void, Void>() {
                          @Override
                          public Void then(Task<Void> task) throws Exception {
                              if (task.isFaulted()) {
                                  if (mRetryCount.incrementAndGet() <= 5) {
                                      Log.w(TAG, "Weather Forecast error (will retry): " + task.getError()
                                                                                                .getMessage());
                                      doForecast(builder);
                                  } else
                                      Log.w(TAG, "Weather Forecast error (will NOT retry): " + task.getError()
                                                                                                    .getMessage());
                              }
                              return null;
                          }
                      });
    }

    /**
     * Expects at least five entries, because get(i) throws for a shorter list, and that exception
     * faults the chain in doForecast. Entries after the fifth are ignored.
     */
    private void successForecast(ArrayList<Weather> forecasts) {
        for (int i = 0; i < forecast.length; i++) {
            Weather r = forecasts.get(i);
            setWeatherOnCell(r, forecast[i]);
            forecast[i].subtitle(getMonthDay(r.timestamp, getLocale()));
        }
    }

    static String getMonthDay(double unixTimestamp, Locale locale) {
        if (monthDayFormatter == null) monthDayFormatter = new SimpleDateFormat("dd/MM", locale);
        // The timestamp is in seconds. For example, 1.5e9 becomes 1,500,000,000,000 milliseconds,
        // and the cast drops any fraction.
        Date d = new Date((long) (1000 * unixTimestamp));
        return monthDayFormatter.format(d);
    }

    private static SimpleDateFormat getSimpleDateFormat(Locale locale) {
        if (dateFormat == null) dateFormat = new SimpleDateFormat("MM/dd/yyyy", locale);
        return dateFormat;
    }

    /**
     * A non-null current value marks a live reading, which gets the single temperature and the
     * large icon. Otherwise the min/max pair and the small icon are shown.
     */
    static void setWeatherOnCell(Weather w, WeatherCell cell) {
        System units = w.system;
        if (w.current != null) {
            cell.current(formatTemperature(w.current, units));
            cell.icon(getLargeIconForName(w.icon));
        } else {
            // These asserts are checked only when assertions are enabled, so in normal runs a null
            // min or max reaches String.format.
            assert w.min != null;
            assert w.max != null;
            cell.minMax(formatTemperature(w.min, units), formatTemperature(w.max, units));
            cell.icon(getIconForName(w.icon));
        }
    }

    private static String formatTemperature(Double temp, System units) {
        // %.0f rounds to whole degrees, so 21.6 becomes "22º" plus the unit suffix. US keeps the
        // digits ASCII whatever the device locale is.
        return String.format(US, "%.0f\u00ba%s", temp, units.temperature());
    }

    /**
     * Paired codes share one drawable. A null code returns 0 silently, and an unknown code is
     * logged and also returns 0, which WeatherCell.icon turns into an empty image.
     */
    public static
    @DrawableRes
    int getIconForName(String icon) {
        @DrawableRes
        int iconRes = 0;
        if (icon != null) switch (icon) {
            case "01d":
                iconRes = R.drawable.w01d;
                break;
            case "01n":
                iconRes = R.drawable.w01n;
                break;
            case "02d":
                iconRes = R.drawable.w02d;
                break;
            case "02n":
                iconRes = R.drawable.w02n;
                break;
            case "03d":
            case "03n":
                iconRes = R.drawable.w03;
                break;
            case "04d":
            case "04n":
                iconRes = R.drawable.w04;
                break;
            case "09d":
            case "09n":
                iconRes = R.drawable.w09;
                break;
            case "10d":
                iconRes = R.drawable.w10d;
                break;
            case "10n":
                iconRes = R.drawable.w10n;
                break;
            case "11d":
            case "11n":
                iconRes = R.drawable.w11;
                break;
            case "13d":
            case "13n":
                iconRes = R.drawable.w13;
                break;
            case "50d":
            case "50n":
                iconRes = R.drawable.w50;
                break;
            default:
                Log.w(TAG, new RuntimeException("Weather Icon " + icon + " not supported!"));
        }
        return iconRes;
    }

    /**
     * Same mapping as getIconForName but with the large drawables; an unknown code returns 0
     * without logging.
     */
    static
    @DrawableRes
    int getLargeIconForName(String icon) {
        @DrawableRes
        int iconRes = 0;
        switch (icon) {
            case "01d":
                iconRes = R.drawable.wl01d;
                break;
            case "01n":
                iconRes = R.drawable.wl01n;
                break;
            case "02d":
                iconRes = R.drawable.wl02d;
                break;
            case "02n":
                iconRes = R.drawable.wl02n;
                break;
            case "03d":
            case "03n":
                iconRes = R.drawable.wl03;
                break;
            case "04d":
            case "04n":
                iconRes = R.drawable.wl04;
                break;
            case "09d":
            case "09n":
                iconRes = R.drawable.wl09;
                break;
            case "10d":
                iconRes = R.drawable.wl10d;
                break;
            case "10n":
                iconRes = R.drawable.wl10n;
                break;
            case "11d":
            case "11n":
                iconRes = R.drawable.wl11;
                break;
            case "13d":
            case "13n":
                iconRes = R.drawable.wl13;
                break;
            case "50d":
            case "50n":
                iconRes = R.drawable.wl50;
                break;
        }
        return iconRes;
    }

    /**
     * Needs mBuilder from an earlier loadForLocation(lat, lon, ...) call. A null argument keeps
     * the current locale or unit system. The reload goes through the non-retrying path.
     */
    public void reload(@Nullable Locale locale, @Nullable System system) {
        if (locale != null) mLocale = locale;
        if (system != null) mBuilder.system(system);

        loadForLocation(mBuilder);
        loadForLocation(mBuilder);
    }
}
