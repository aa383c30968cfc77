/*
 * Builds OpenWeatherMap request URLs from a city name or coordinates plus a unit system. It
 * downloads current conditions or a daily forecast asynchronously with Bolts tasks and parses the
 * JSON into Weather objects. Builder is the entry point: callers set location and units, then call
 * currentWeather() or forecastWeather(). Each call builds its URL and returns an already completed
 * task when the cached result for that exact URL has not yet expired. Otherwise it downloads and
 * parses, then stores the result with a new ten-minute expiry. Weather and TimeN are plain value
 * holders whose package-private fields the Builder fills directly.
 */
package pt.beware.wdaa.weather;

import android.location.Location;
import android.net.Uri;
import android.support.annotation.Nullable;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.CFApp;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.DownloadURLTask;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.UnitUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All things weather.
 */
@SuppressWarnings("WeakerAccess")
public final class Meteo {

    private Meteo() {
    }

    /**
     * Holds one reading or one forecast day. current is set for current conditions, while min and
     * max are set for forecast days. toString prints current when present, else the min-max range.
     * lat and lon are copied from the builder and stay null when the query was by city name.
     */
    public static class Weather {
        public Double lat, lon;
        public UnitUtils.System system;

        /**
         * Seconds since the epoch, as read from the JSON "dt" field; a missing "dt" gives NaN
         * through optDouble.
         */
        double timestamp;
        String icon;
        @Nullable Double current;
        @Nullable Double max;
        @Nullable Double min;

        public Weather(UnitUtils.System system, Double lat, Double lon) {
            this.system = system;
            this.lat = lat;
            this.lon = lon;
        }

        @Override
        public String toString() {
            String temperatureUnit = "º" + system.temperature();
            // The cast binds to timestamp before the multiply, so 1500000000.7 becomes 1500000000
            // seconds and then 1500000000000 ms.
            return String.format("Weather @ %s,%s @ %s: %s", lat, lon, DateFormat.getInstance().format(new Date((long) timestamp * 1000L)), current != null ? (current + temperatureUnit) : (min + temperatureUnit + " - " + max + temperatureUnit));
        }

        public double getTimestamp() {
            return timestamp;
        }

        @Nullable
        public Double getCurrent() {
            return current;
        }

        @Nullable
        String main;

        @Nullable
        public String getMain() {
            return main;
        }

        @Nullable
        public Double getMax() {
            return max;
        }

        @Nullable
        public Double getMin() {
            return min;
        }

        public String getIcon() {
            return icon;
        }
    }

    /**
     * Same shape as Weather but with a long timestamp and a timezone string. toString passes the
     * timestamp straight to Date, so here it is read as milliseconds, and getCurrentString returns
     * the main text.
     */
    public static class TimeN {
        public Double lat, lon;
        public UnitUtils.System system;

        long timestamp;
        String icon;
        @Nullable Double current;
        @Nullable Double max;
        @Nullable Double min;
        String timezone;

        public TimeN(UnitUtils.System system, Double lat, Double lon) {
            this.system = system;
            this.lat = lat;
            this.lon = lon;
        }

        @Override
        public String toString() {
            String temperatureUnit = "º" + system.temperature();
            return String.format("Weather @ %s,%s @ %s: %s", lat, lon, DateFormat.getInstance().format(new Date(timestamp)), current != null ? (current + temperatureUnit) : (min + temperatureUnit + " - " + max + temperatureUnit));
        }

        public long getTimestamp() {
            return timestamp;
        }

        @Nullable
        public Double getCurrent() {
            return current;
        }

        @Nullable
        String main;

        public String getCurrentString () {
            return main;
        }


        @Nullable
        public Double getMax() {
            return max;
        }

        @Nullable
        public Double getMin() {
            return min;
        }

        public String getIcon() {
            return icon;
        }
    }

    /**
     * Mutable: setters change the query in place and return this for chaining. The same instance
     * also keeps the last downloaded results, so reusing one builder across calls is what lets the
     * cache answer. Units default to metric.
     */
    public static class Builder {

        private static final String TAG = CodeUtils.getTag(Builder.class);
        private UnitUtils.System units = UnitUtils.System.METRIC;

        private Double lat;
        private Double lon;
        private String cityName;
        private String countryCode;
        /**
         * Cache state for each kind of request: the URL the result came from, the parsed result,
         * and when it expires. They are transient, so Java serialization of the builder leaves
         * them out.
         */
        private transient String mWeatherUrl;
        private transient Weather mWeather;
        private transient Date mWeatherTimeout;
        private transient String mForecastUrl;
        private transient ArrayList<Weather> mForecast;
        private transient Date mForecastTimeout;
        private transient String mTimeUrl;
        private transient TimeN mTime;
        private transient Date mTimeTimeout;

        public Builder() {

        }


        public Builder cityName(String cityName) {
            this.cityName = cityName;
            return this;
        }

        public Builder cityName(String cityName, String countryCode) {
            this.cityName = cityName;
            this.countryCode = countryCode;
            return this;
        }

        public Builder latLon(Double lat, Double lon) {
            this.lat = lat;
            this.lon = lon;
            return this;
        }

        /**
         * Only sets coordinates; a cityName set earlier is not cleared and still takes precedence
         * in getLocationString.
         */
        public Builder location(Location loc) {
            return latLon(loc.getLatitude(), loc.getLongitude());
        }


        public Builder metric() {
            units = UnitUtils.System.METRIC;
            return this;
        }

        /**
         * Delegates to metric() or imperial(), so all three paths set the same field.
         */
        public Builder metric(boolean useMetric) {
            if (useMetric) {
                metric();
            } else {
                imperial();
            }
            return this;
        }

        public Builder imperial() {
            units = UnitUtils.System.IMPERIAL;
            return this;
        }

        public Builder system(UnitUtils.System system) {
            units = system;
            return this;
        }

        /**
         * Builds the location part of the query string, and a city name wins over coordinates. For
         * example, cityName("Porto", "pt") gives "q=Porto,pt", while latLon(38.7223, -9.1393)
         * gives "lat=38.72230&lon=-9.13930". Locale.US keeps the decimal point a dot whatever the
         * device locale. With neither set it throws, so both URL builders and both download
         * methods fail before any network call.
         */
        protected String getLocationString() {

            String location;

            if (cityName != null) {
                location = "q=" + Uri.encode(cityName);
                // The country code is appended as given, without URI encoding.
                if (countryCode != null) {
                    location += "," + countryCode;
                }
            } else if (lat != null && lon != null) {
                location = String.format(Locale.US, "lat=%.5f&lon=%.5f", lat, lon);
            } else {
                throw new RuntimeException("City or coordinates are needed");
            }

            return location;
        }

        /**
         * True only when the URL matches the one the cached result came from and the current time
         * is strictly before its expiry. A change of city, coordinates or units changes the URL
         * and so misses.
         */
        private boolean isCurrentWeatherCacheValid(String url) {
            if (url.equals(mWeatherUrl) && mWeather != null && mWeatherTimeout != null) {
                Date now = new Date();
                String log = "Current time: " + now + " Cache timeout: " + mWeatherTimeout;
                if (now.compareTo(mWeatherTimeout) < 0) {
                    Log.i(TAG, "Current weather cache is good. " + log);
                    return true;
                } else {
                    Log.i(TAG, "Current weather cache is old. " + log);
                    return false;
                }
            }

            return false;
        }

        /**
         * Same rule as isCurrentWeatherCacheValid, applied to the time fields.
         */
        private boolean isCurrentTimeNCacheValid(String url) {
            if (url.equals(mTimeUrl) && mTime != null && mTimeTimeout != null) {
                Date now = new Date();
                String log = "Current time: " + now + " Cache timeout: " + mTimeTimeout;
                if (now.compareTo(mTimeTimeout) < 0) {
                    Log.i(TAG, "Current weather cache is good. " + log);
                    return true;
                } else {
                    Log.i(TAG, "Current weather cache is old. " + log);
                    return false;
                }
            }

            return false;
        }

        /**
         * Same rule again, against the forecast URL, list and expiry.
         */
        private boolean isForecastCacheValid(String url) {
            if (url.equals(mForecastUrl) && mForecast != null && mForecastTimeout != null) {
                Date now = new Date();
                String log = "Current time: " + now + " Cache timeout: " + mForecastTimeout;
                if (now.compareTo(mForecastTimeout) < 0) {
                    Log.i(TAG, "Current forecast cache is good. " + log);
                    return true;
                } else {
                    Log.i(TAG, "Current forecast cache is old. " + log);
                    return false;
                }
            }

            return false;
        }


        /**
         * A cache hit returns an already completed task with the stored object. Otherwise the
         * continuation parses the body and updates the cache. continueWith also runs after a
         * download that did not succeed, and the blank check below makes that case fault the
         * returned task.
         */
        public Task<Weather> currentWeather() {
            final String url = currentWeatherBuild();

            if (isCurrentWeatherCacheValid(url)) {
                return Task.forResult(mWeather);
            }

            return DownloadURLTask.downloadStringRetries(url).continueWith(new Continuation<String, Weather>() {
                @Override
                public Weather then(Task<String> task) throws Exception {
                    String j = task.getResult();

                    Log.d(TAG, "Weather result: " + j);

                    if (StringUtils.isBlank(j)) {
                        throw new RuntimeException("URL " + url + " didn't return data.");
                    }

                    try {
                        JSONObject jsonObject = new JSONObject(j);

                        // The URL and expiry are recorded only at the end, after every field has
                        // been read.
                        mWeather = new Weather(units, lat, lon);

                        mWeather.timestamp = jsonObject.optDouble("dt");

                        JSONObject main = jsonObject.optJSONObject("main");
                        if (main != null) {
                            Log.d(TAG, "Temp: " + main.optDouble("temp"));
                            // current stays null when there is no "main" object; a "main" object
                            // without "temp" gives NaN instead.
                            mWeather.current = main.optDouble("temp");

                        }

                        JSONArray arr = jsonObject.optJSONArray("weather");
                        if (arr != null && arr.length() > 0) {
                            // Only the first entry of the "weather" array supplies the icon and
                            // main text.
                            mWeather.icon = arr.getJSONObject(0).optString("icon");
                            mWeather.main = arr.getJSONObject(0).optString("main");
                        }

                        mWeatherUrl = url;
                        // The expiry is ten minutes after parsing finished, not after the "dt" of
                        // the data.
                        mWeatherTimeout = getTimeout();

                        return mWeather;
                    } catch (Exception e) {

                        Log.w(TAG, "URL: " + url);
                        Log.w(TAG, "JSON that failed: " + j);
                        Log.w(TAG, "" + e.getMessage(), e);
                        // Rethrown after logging so the returned task faults rather than yielding
                        // null.
                        throw e;
                    }

                }
            });


        }

        protected String currentWeatherBuild() {
            String loc = getLocationString();
            // The host defaults to the OpenWeatherMap API and can be replaced through the
            // wdaa.server.url system property. Units go in lowercase, so IMPERIAL becomes
            // imperial; Locale.US avoids locale-specific lowercasing such as the Turkish dotless
            // i.
            return String.format("%s/data/2.5/weather?%s&units=%s&appid=YOUR_OPENWEATHERMAP_APP_ID", System.getProperty("wdaa.server.url", "http://api.openweathermap.org"), loc, units.toString().toLowerCase(Locale.US));
        }

        public Task<ArrayList<Weather>> forecastWeather() {
            final String url = forecastBuild();

            if (isForecastCacheValid(url)) {
                return Task.forResult(mForecast);
            }

            return DownloadURLTask.downloadStringRetries(url).continueWith(new Continuation<String, ArrayList<Weather>>() {
                @Override
                public ArrayList<Weather> then(Task<String> task) throws Exception {
                    String j = task.getResult();

                    if (StringUtils.isBlank(j)) {
                        throw new RuntimeException("URL " + url + " didn't return data.");
                    }

                    try {
                        JSONObject jsonObject = new JSONObject(j);

                        final JSONArray list = jsonObject.optJSONArray("list");

                        // A new list is built on each download, so a list handed out earlier is
                        // not changed by a later one.
                        mForecast = new ArrayList<>();

                        if (list != null) {
                            // Iteration starts at index 1, so the first entry of "list" is not
                            // included; with cnt=6 the result holds at most five days.
                            for (int i = 1; i < list.length(); i++) {
                                JSONObject obj = list.getJSONObject(i);

                                Weather w = new Weather(units, lat, lon);
                                mForecast.add(w);

                                w.timestamp = obj.optDouble("dt");

                                final JSONObject t = obj.optJSONObject("temp");
                                if (t != null) {
                                    // Forecast days fill min and max from the daily "temp" object
                                    // and leave current null, so toString prints a range.
                                    w.max = t.optDouble("max");
                                    w.min = t.optDouble("min");
                                }

                                JSONArray arr = obj.optJSONArray("weather");
                                if (arr != null && arr.length() > 0) {
                                    w.icon = arr.getJSONObject(0).optString("icon");
                                    w.main = arr.getJSONObject(0).optString("main");
                                }
                            }
                        }

                        mForecastUrl = url;
                        mForecastTimeout = getTimeout();
                        return mForecast;
                    } catch (Exception e) {
                        Log.w(TAG, "URL: " + url);
                        Log.w(TAG, "JSON that failed: " + j);
                        Log.w(TAG, "" + e.getMessage(), e);
                        // The toast appears only on test devices; the exception is rethrown either
                        // way.
                        if (CFApp.isTestDevice()) {
                            CodeUtils.toast("Meteo Service Failed!");
                        }
                        throw e;
                    }
                }
            });
        }

        /**
         * One ten-minute lifetime shared by all caches, measured from now.
         */
        private static Date getTimeout() {
            return DateUtils.addMinutes(new Date(), 10);
        }

        protected String forecastBuild() {
            String loc = getLocationString();
            // Same host and units rules as currentWeatherBuild; cnt=6 asks for six daily entries.
            return String.format("%s/data/2.5/forecast/daily?%s&units=%s&cnt=6&mode=json&appid=YOUR_OPENWEATHERMAP_APP_ID", System.getProperty("wdaa.server.url", "http://api.openweathermap.org"), loc, units.toString().toLowerCase(Locale.US));
        }

        @Override
        public boolean equals(Object o) {
            // Equality and hashCode both use only lat, lon and units, which keeps them consistent.
            // Two builders that differ only in city name or country code therefore compare equal.
            return this == o || o instanceof Builder && CodeUtils.equals(this.lat, ((Builder) o).lat) && CodeUtils.equals(this.lon, ((Builder) o).lon) && CodeUtils.equals(this.units, ((Builder) o).units);
        }

        @Override
        public int hashCode() {
            return CodeUtils.hash(lat, lon, units);
        }
    }

}
