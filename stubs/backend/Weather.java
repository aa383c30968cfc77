// Stands in for: OpenWeatherMap (current weather, daily forecast) and timezonedb (time zone of a position).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Weather and time zone of the place in places.json nearest to the coordinates asked (or named by
 * "q"). Temperatures follow the place's monthly mean and daily range; the sky follows its
 * condition cycle, one step a day. Units: metric (Celsius), imperial (Fahrenheit), anything else
 * Kelvin, as the real service does.
 */
final class Weather {

    private final Data data;

    Weather(Data data) {
        this.data = data;
    }

    static Map<String, String> query(String rawQuery) {
        Map<String, String> q = new HashMap<>();
        if (rawQuery == null) return q;
        for (String part : rawQuery.split("&")) {
            int eq = part.indexOf('=');
            if (eq <= 0) continue;
            try {
                q.put(part.substring(0, eq).toLowerCase(Locale.ROOT), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                q.put(part.substring(0, eq).toLowerCase(Locale.ROOT), part.substring(eq + 1));
            }
        }
        return q;
    }

    /** The place named by q= (city[,country]) or nearest to lat/lon (or lat/lng); null when neither is given. */
    JsonObject place(Map<String, String> q) {
        String name = q.get("q");
        if (name != null) {
            String city = name.split(",")[0].trim();
            for (JsonElement e : data.places) {
                if (e.getAsJsonObject().get("name").getAsString().equalsIgnoreCase(city)) return e.getAsJsonObject();
            }
            // An unknown city gives null in this stub, where OpenWeatherMap answers with a 404
            // "city not found" error.
            return null;
        }
        Double lat = number(q.get("lat"));
        Double lon = number(q.containsKey("lon") ? q.get("lon") : q.get("lng"));
        if (lat == null || lon == null) return null;
        // Any coordinates get the nearest listed place however far away it is, unlike the real
        // services, which answer for the position itself.
        JsonObject best = null;
        double bestKm = Double.MAX_VALUE;
        for (JsonElement e : data.places) {
            JsonObject pl = e.getAsJsonObject();
            double km = JsonProtocol.haversine(lat, lon, pl.get("lat").getAsDouble(), pl.get("lon").getAsDouble());
            if (km < bestKm) {
                bestKm = km;
                best = pl;
            }
        }
        return best;
    }

    private static Double number(String s) {
        try {
            return s != null ? Double.valueOf(s.trim().replace(',', '.')) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static double convert(double celsius, String units) {
        double v;
        if ("metric".equals(units)) {
            v = celsius;
        } else if ("imperial".equals(units)) {
            v = celsius * 9 / 5 + 32;
        } else {
            v = celsius + 273.15;
        }
        return Math.round(v * 100) / 100.0;
    }

    private static double mean(JsonObject place, ZonedDateTime t) {
        return place.getAsJsonArray("monthlyMeanC").get(t.getMonthValue() - 1).getAsDouble();
    }

    private static JsonObject condition(JsonObject place, ZonedDateTime t, boolean day) {
        JsonArray cycle = place.getAsJsonArray("conditions");
        String main = cycle.get(t.getDayOfYear() % cycle.size()).getAsString();
        String[] info;
        switch (main) {
            case "Clouds": info = new String[]{"803", "broken clouds", "04"}; break;
            case "Rain": info = new String[]{"500", "light rain", "10"}; break;
            case "Drizzle": info = new String[]{"300", "light intensity drizzle", "09"}; break;
            case "Thunderstorm": info = new String[]{"200", "thunderstorm with light rain", "11"}; break;
            case "Snow": info = new String[]{"600", "light snow", "13"}; break;
            case "Mist": info = new String[]{"701", "mist", "50"}; break;
            case "Few clouds": main = "Clouds"; info = new String[]{"801", "few clouds", "02"}; break;
            default: main = "Clear"; info = new String[]{"800", "clear sky", "01"};
        }
        JsonObject w = new JsonObject();
        w.addProperty("id", Integer.parseInt(info[0]));
        w.addProperty("main", main);
        w.addProperty("description", info[1]);
        w.addProperty("icon", info[2] + (day ? "d" : "n"));
        return w;
    }

    private static JsonObject coord(JsonObject place) {
        JsonObject c = new JsonObject();
        c.addProperty("lon", place.get("lon").getAsDouble());
        c.addProperty("lat", place.get("lat").getAsDouble());
        return c;
    }

    /** /data/2.5/weather */
    JsonObject current(Map<String, String> q) {
        // No appid key is read, so a request without one still gets weather, where OpenWeatherMap
        // refuses it with a 401.
        JsonObject place = place(q);
        if (place == null) return null;
        String units = q.get("units");
        ZonedDateTime now = ZonedDateTime.now(ZoneId.of(place.get("zone").getAsString()));
        double mean = mean(place, now);
        double range = place.get("dailyRangeC").getAsDouble();
        double hour = now.getHour() + now.getMinute() / 60.0;
        // Coolest near 03:00, warmest near 15:00.
        double temp = mean + range / 2 * Math.sin(2 * Math.PI * (hour - 9) / 24);
        // Day and night switch at fixed local hours, whereas OpenWeatherMap picks the d or n icon
        // from the place's sunrise and sunset.
        boolean day = now.getHour() >= 7 && now.getHour() < 20;

        // Only coord, weather, main, dt, timezone, name and cod are sent; OpenWeatherMap also
        // returns wind, clouds, sys and visibility, which this stub leaves out.
        JsonObject o = new JsonObject();
        o.add("coord", coord(place));
        JsonArray weather = new JsonArray();
        weather.add(condition(place, now, day));
        o.add("weather", weather);
        JsonObject main = new JsonObject();
        main.addProperty("temp", convert(temp, units));
        main.addProperty("temp_min", convert(mean - range / 2, units));
        main.addProperty("temp_max", convert(mean + range / 2, units));
        main.addProperty("humidity", place.get("humidity").getAsInt());
        o.add("main", main);
        o.addProperty("dt", now.toEpochSecond());
        o.addProperty("timezone", now.getOffset().getTotalSeconds());
        o.addProperty("name", place.get("name").getAsString());
        o.addProperty("cod", 200);
        return o;
    }

    /** /data/2.5/forecast/daily: cnt days from today, one entry a day at local noon. */
    JsonObject daily(Map<String, String> q) {
        JsonObject place = place(q);
        if (place == null) return null;
        String units = q.get("units");
        int cnt = 7;
        Double c = number(q.get("cnt"));
        if (c != null) cnt = Math.max(1, Math.min(16, c.intValue()));
        ZonedDateTime today = ZonedDateTime.now(ZoneId.of(place.get("zone").getAsString()))
                .withHour(12).withMinute(0).withSecond(0).withNano(0);
        double range = place.get("dailyRangeC").getAsDouble();

        JsonArray list = new JsonArray();
        for (int i = 0; i < cnt; i++) {
            ZonedDateTime d = today.plusDays(i);
            // A small day-to-day swing of -1..+1 degrees, the same for the same date.
            double swing = (d.getDayOfYear() * 7 % 5 - 2) * 0.5;
            double mean = mean(place, d) + swing;
            JsonObject day = new JsonObject();
            day.addProperty("dt", d.toEpochSecond());
            JsonObject temp = new JsonObject();
            temp.addProperty("day", convert(mean + range / 4, units));
            temp.addProperty("min", convert(mean - range / 2, units));
            temp.addProperty("max", convert(mean + range / 2, units));
            temp.addProperty("night", convert(mean - range / 3, units));
            day.add("temp", temp);
            day.addProperty("humidity", place.get("humidity").getAsInt());
            JsonArray weather = new JsonArray();
            weather.add(condition(place, d, true));
            day.add("weather", weather);
            list.add(day);
        }
        JsonObject city = new JsonObject();
        city.addProperty("name", place.get("name").getAsString());
        city.add("coord", coord(place));
        city.addProperty("country", place.get("country").getAsString());
        JsonObject o = new JsonObject();
        o.add("city", city);
        o.addProperty("cod", "200");
        o.addProperty("cnt", cnt);
        o.add("list", list);
        return o;
    }

    /** timezonedb: /?lat=..&lng=..&format=json */
    JsonObject timeZone(Map<String, String> q) {
        JsonObject place = place(q);
        // The key parameter timezonedb requires is not checked, and fields it returns such as
        // countryName and formatted are never set here.
        JsonObject o = new JsonObject();
        if (place == null) {
            o.addProperty("status", "FAILED");
            o.addProperty("message", "Invalid latitude or longitude.");
            return o;
        }
        ZoneId zone = ZoneId.of(place.get("zone").getAsString());
        Instant now = Instant.now();
        ZonedDateTime local = now.atZone(zone);
        o.addProperty("status", "OK");
        o.addProperty("message", "");
        o.addProperty("countryCode", place.get("country").getAsString());
        o.addProperty("zoneName", zone.getId());
        o.addProperty("abbreviation", DateTimeFormatter.ofPattern("zzz", Locale.US).format(local));
        o.addProperty("gmtOffset", local.getOffset().getTotalSeconds());
        o.addProperty("dst", zone.getRules().isDaylightSavings(now) ? "1" : "0");
        o.addProperty("timestamp", now.getEpochSecond() + local.getOffset().getTotalSeconds());
        return o;
    }
}
