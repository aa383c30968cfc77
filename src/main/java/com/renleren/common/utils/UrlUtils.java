package com.renleren.common.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.support.annotation.Nullable;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import bolts.Task;

public class UrlUtils {

    private static final String TAG = CodeUtils.getTag(UrlUtils.class);

    /**
     * Hosts of link shorteners, whose links only redirect to the real address.
     */
    private static final List<String> SHORTENER_HOSTS = Arrays.asList(
            "bit.ly", "goo.gl", "t.co", "tinyurl.com", "ow.ly", "buff.ly", "is.gd", "fb.me", "youtu.be");

    private static final int MAX_REDIRECTS = 10;

    // region intents

    public static Intent intentForUrl(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    public static boolean tryStartIntentForUrl(Context context, @Nullable String url) {
        return tryStartIntentForUrl(context, url, false);
    }

    /**
     * Starts the app that handles the URL; false when there is none.
     */
    public static boolean tryStartIntentForUrl(Context context, @Nullable String url, boolean newTask) {
        if (url == null) return false;
        Intent intent = intentForUrl(url);
        if (newTask || !(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No app for " + url);
            return false;
        }
    }

    /**
     * Opens the link as it is, then, if nothing handles it and it has no scheme, as a web address.
     */
    public static boolean tryAll(Context context, @Nullable String link) {
        if (link == null) return false;
        String trimmed = link.trim();
        if (tryStartIntentForUrl(context, trimmed)) return true;
        return Uri.parse(trimmed).getScheme() == null && tryStartIntentForUrl(context, "http://" + trimmed);
    }

    // endregion

    // region strings

    /**
     * "https://www.example.com/page/" is shown as "example.com/page".
     */
    @Nullable
    public static String simplifyUrlForDisplay(@Nullable String url) {
        if (url == null) return null;
        String s = url.trim();
        s = s.replaceFirst("(?i)^(https?://|mailto:|tel:)", "");
        s = s.replaceFirst("(?i)^www\\.", "");
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s;
    }

    /**
     * The link with a web scheme ("http://" is added when it has none); null for a blank link.
     */
    @Nullable
    public static String filterHttp(@Nullable String link) {
        if (link == null || link.trim().isEmpty()) return null;
        String s = link.trim();
        if (s.toLowerCase(Locale.US).startsWith("http://") || s.toLowerCase(Locale.US).startsWith("https://")) return s;
        return "http://" + s;
    }

    @Nullable
    public static String getLastSegmentOfURL(@Nullable String url) {
        return NetworkingUtils.getLastSegmentOfURL(url);
    }

    @Nullable
    public static String urlForEmail(@Nullable String email) {
        return (email == null) ? null : "mailto:" + email.trim();
    }

    @Nullable
    public static String urlForTel(@Nullable String tel) {
        return (tel == null) ? null : "tel:" + tel.replaceAll("[^0-9+*#,;]", "");
    }

    // endregion

    // region unfurl

    /**
     * Whether the link is a shortened one that unfurlTask can resolve.
     */
    public static boolean canUnfurl(@Nullable String url) {
        if (url == null) return false;
        String host = Uri.parse(url.trim()).getHost();
        if (host == null) return false;
        return SHORTENER_HOSTS.contains(host.toLowerCase(Locale.US).replaceFirst("^www\\.", ""));
    }

    /**
     * Follows the link's redirects in the background (only the first one unless followAll) and
     * gives the address reached; on a network failure, the last address known.
     */
    public static Task<String> unfurlTask(final String url, final boolean followAll) {
        return Task.callInBackground(new Callable<String>() {
            @Override
            public String call() throws Exception {
                String current = url.trim();
                for (int i = 0; i < MAX_REDIRECTS; i++) {
                    String next;
                    try {
                        next = redirectOf(current);
                    } catch (java.io.IOException e) {
                        Log.w(TAG, "Unfurling " + current + " failed", e);
                        break;
                    }
                    if (next == null) break;
                    current = next;
                    if (!followAll) break;
                }
                return current;
            }
        });
    }

    @Nullable
    private static String redirectOf(String url) throws java.io.IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            int code = connection.getResponseCode();
            if (code < 300 || code >= 400) return null;
            String location = connection.getHeaderField("Location");
            return (location == null) ? null : new URL(new URL(url), location).toString();
        } finally {
            connection.disconnect();
        }
    }

    // endregion

    private static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static class Coordinates {

        /**
         * A geo: URL for a "lat,lng" text, labelled; null when the text is not coordinates.
         */
        @Nullable
        public static String urlForCoordinates(@Nullable String label, @Nullable String coordinates) {
            if (coordinates == null) return null;
            String[] parts = coordinates.split(",");
            if (parts.length != 2) return null;
            try {
                double lat = Double.parseDouble(parts[0].trim());
                double lng = Double.parseDouble(parts[1].trim());
                String latLng = lat + "," + lng;
                String q = (label == null) ? latLng : latLng + "(" + Uri.encode(label) + ")";
                return "geo:" + latLng + "?q=" + q;
            } catch (NumberFormatException e) {
                return null;
            }
        }

        public static class OpenDirections {

            /**
             * Opens directions to the coordinates in the maps app (or the maps web site).
             */
            public static void open(Context context, @Nullable String name, double lat, double lng) {
                String url = "https://maps.google.com/maps?daddr=" + lat + "," + lng
                        + (name == null ? "" : "(" + Uri.encode(name) + ")");
                tryStartIntentForUrl(context, url);
            }
        }
    }

    public static class Instagram {
        public static String getUserUrl(String user) {
            return "https://instagram.com/" + user.trim().replaceFirst("^@", "");
        }
    }

    public static class Twitter {
        public static String getUserUrl(String user) {
            return "https://twitter.com/" + user.trim().replaceFirst("^@", "");
        }
    }

    public static class Uber {
        private static final String PACKAGE = "com.ubercab";

        /**
         * A ride request from the current position to the location: in the app when installed,
         * otherwise on the mobile site.
         */
        public static Intent requestRide(Context context, @Nullable String clientId, Location location, @Nullable String name) {
            String query = "?action=setPickup&pickup=my_location"
                    + (clientId == null ? "" : "&client_id=" + Uri.encode(clientId))
                    + "&dropoff[latitude]=" + location.getLatitude()
                    + "&dropoff[longitude]=" + location.getLongitude()
                    + (name == null ? "" : "&dropoff[nickname]=" + Uri.encode(name));
            String base = isInstalled(context, PACKAGE) ? "uber://" : "https://m.uber.com/ul/";
            return intentForUrl(base + query);
        }
    }

    public static class CityMapper {
        private static final String PACKAGE = "com.citymapper.app.release";

        /**
         * Directions to the location: in the app when installed, otherwise on the web site.
         */
        public static Intent directions(Context context, Location location, @Nullable String name) {
            String query = "?endcoord=" + location.getLatitude() + "," + location.getLongitude()
                    + (name == null ? "" : "&endname=" + Uri.encode(name));
            String base = isInstalled(context, PACKAGE) ? "citymapper://directions" : "https://citymapper.com/directions";
            return intentForUrl(base + query);
        }
    }
}
