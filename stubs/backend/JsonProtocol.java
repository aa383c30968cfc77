// Stands in for: the backend's JSON handler (/handlers/JsonProtocolHandler.ashx) and its requests.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Answers every request of the JSON handler from the data files and from the request, keeping in
 * memory what the app writes: push tokens, usage geolocations, request forms and (in
 * {@link Concierge}) chat users and messages.
 */
final class JsonProtocol {

    private final Data data;
    private final Concierge concierge;

    private final Map<Integer, JsonObject> tokens = new LinkedHashMap<>();
    private int nextTokenId = 1;
    private final List<JsonObject> geolocations = new ArrayList<>();
    private final List<JsonObject> appRequests = new ArrayList<>();

    JsonProtocol(Data data, Concierge concierge) {
        this.data = data;
        this.concierge = concierge;
    }

    static final class Answer {
        final int status;
        final String body;

        Answer(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    private static Answer error(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return new Answer(status, Data.GSON.toJson(o));
    }

    Answer handle(String rawQuery, String body, String base) {
        Params p = new Params(rawQuery);
        if (p.operation == null) return error(400, "No operation in Request");
        JsonElement result;
        switch (p.operation) {
            case "pinvalidation":
                return pin(p);
            case "appusagegeolocation":
                geolocation(p);
                return new Answer(200, "");
            case "registertoken":
                return new Answer(200, String.valueOf(registerToken(p)));
            case "removetoken":
                return new Answer(200, String.valueOf(removeToken(p)));
            case "messagingregisteruser":
                result = concierge.register(p);
                break;
            case "messagingsendmessage":
                result = concierge.send(p);
                break;
            case "messagingnewmessages":
                result = concierge.newMessages(p);
                break;
            case "messagingoldmessages":
                result = concierge.oldMessages(p);
                break;
            case "apprequest":
                result = appRequest(body);
                if (result == null) return error(400, "No request form in the body");
                if (result.isJsonPrimitive()) return error(400, result.getAsString());
                break;
            default:
                JsonObject app = data.app(p.integer("applicationId") != null ? p.integer("applicationId") : -1);
                if (app == null) return error(404, "Unknown application " + p.str("applicationId"));
                result = appOperation(p, app);
                if (result == null) return error(404, "No " + p.operation + " for application " + p.str("applicationId"));
        }
        if (result == null) return error(404, "Not found");
        return new Answer(200, Data.render(result, base));
    }

    private JsonObject appOperation(Params p, JsonObject app) {
        switch (p.operation) {
            case "translationlabels":
                return translationLabels();
            case "appbaseconfig":
                return withTranslations("configuration", copy(app, "appbaseconfig"), app);
            case "entities":
                return withTranslations("entity", copy(app, "entity"), app);
            case "routelisting":
                return routeListing(p, app);
            case "routedescription":
                return routeDescription(p, app);
            case "points":
                return points(p, app);
            case "events":
                return events(p, app);
            case "entitylocations":
                return entityLocations(app);
            case "locationentities":
                return locationEntities(p, app, null);
            case "hotelsearch":
                return locationEntities(p, app, p.str("query") != null ? p.str("query") : "");
            case "viewcontents":
                return viewContents(p, app);
            default:
                return null;
        }
    }

    private static JsonElement copy(JsonObject app, String member) {
        JsonElement e = app.get(member);
        return e != null ? e.deepCopy() : null;
    }

    private static JsonArray array(JsonObject o, String member) {
        JsonArray a = o.getAsJsonArray(member);
        return a != null ? a : new JsonArray();
    }

    private JsonObject withTranslations(String member, JsonElement value, JsonObject app) {
        if (value == null) return null;
        JsonObject o = new JsonObject();
        o.add(member, value);
        o.add("translations", data.translationsFor(value, app));
        return o;
    }

    // ---- labels ----

    private JsonObject translationLabels() {
        JsonObject o = new JsonObject();
        o.add("translations", data.labels.deepCopy());
        return o;
    }

    // ---- filters of the B2C parameters ----

    /** The B2C filters of one request: location, trip profiles, content levels. */
    private static final class Filter {
        Integer locationId;
        List<Integer> tripProfiles = new ArrayList<>();
        List<Integer> contentLevels = new ArrayList<>();

        boolean accepts(JsonObject item) {
            if (locationId != null && item.has("srvLocationId")
                    && item.get("srvLocationId").getAsInt() != locationId) {
                return false;
            }
            if (!tripProfiles.isEmpty() && item.has("tripProfiles") && item.getAsJsonArray("tripProfiles").size() > 0
                    && !intersects(item.getAsJsonArray("tripProfiles"), tripProfiles)) {
                return false;
            }
            if (!contentLevels.isEmpty()) {
                JsonElement level = item.has("contentLevelId") ? item.get("contentLevelId") : item.get("srvContentLevelId");
                if (level != null && level.getAsInt() > 0 && !contentLevels.contains(level.getAsInt())) return false;
            }
            return true;
        }

        private static boolean intersects(JsonArray a, List<Integer> wanted) {
            for (JsonElement e : a) {
                if (wanted.contains(e.getAsInt())) return true;
            }
            return false;
        }
    }

    private static Filter filter(Params p) {
        Filter f = new Filter();
        f.locationId = p.id("locationid");
        f.tripProfiles = p.ids("tripprofiles");
        f.contentLevels = p.ids("contentlevels");
        return f;
    }

    private static JsonArray filtered(JsonArray items, Filter f) {
        JsonArray out = new JsonArray();
        for (JsonElement e : items) {
            if (f.accepts(e.getAsJsonObject())) out.add(e.deepCopy());
        }
        return out;
    }

    // ---- distances ----

    private static Double coordinate(JsonObject o, String... names) {
        for (String n : names) {
            JsonElement e = o.get(n);
            if (e != null && !e.isJsonNull()) {
                try {
                    return Double.valueOf(e.getAsString().replace(',', '.'));
                } catch (NumberFormatException ignored) {
                    return null;
                }
            }
        }
        return null;
    }

    /** Kilometres from the reference to an item (lat/long or latitude/longitude), or null without coordinates. */
    static Double distanceKm(JsonObject item, double lat, double lon) {
        Double ilat = coordinate(item, "lat", "latitude");
        Double ilon = coordinate(item, "long", "longitude");
        if (ilat == null || ilon == null) return null;
        return haversine(lat, lon, ilat, ilon);
    }

    static double haversine(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static void sortByDistance(JsonArray items, double lat, double lon) {
        List<JsonElement> list = new ArrayList<>();
        for (JsonElement e : items) list.add(e);
        list.sort(Comparator.comparingDouble(e -> {
            Double d = distanceKm(e.getAsJsonObject(), lat, lon);
            return d != null ? d : Double.MAX_VALUE;
        }));
        while (items.size() > 0) items.remove(0);
        for (JsonElement e : list) items.add(e);
    }

    // ---- routes ----

    private JsonObject routeListing(Params p, JsonObject app) {
        JsonArray routes = filtered(array(app, "routes"), filter(p));
        for (JsonElement r : routes) r.getAsJsonObject().remove("description");
        // distance is a plain number on the server: 0 when a route has none (the app unboxes it)
        for (JsonElement r : routes) if (!r.getAsJsonObject().has("distance")) r.getAsJsonObject().addProperty("distance", 0);
        JsonObject o = new JsonObject();
        o.add("routes", routes);
        o.add("translations", data.translationsFor(routes, app));
        o.addProperty("calendar_version", app.has("calendarVersion") ? app.get("calendarVersion").getAsInt() : 1);
        return o;
    }

    private JsonObject routeDescription(Params p, JsonObject app) {
        Integer routeId = p.integer("routeid");
        JsonObject description = null;
        for (JsonElement r : array(app, "routes")) {
            JsonObject route = r.getAsJsonObject();
            if (routeId != null && route.get("id_route").getAsInt() == routeId) {
                description = route.getAsJsonObject("description");
            }
        }
        if (description == null) return null;
        // Route points keep their order (it numbers the stops); places are filtered and, with a
        // reference position, sorted nearest first.
        JsonArray pois = filtered(array(description, "pois"), filter(p));
        Double lat = p.dbl("reflatitude");
        Double lon = p.dbl("reflongitude");
        if (lat != null && lon != null) sortByDistance(pois, lat, lon);
        JsonObject o = new JsonObject();
        o.addProperty("baseMultimediaUrl", "{media}");
        o.addProperty("mapPoint", description.has("mapPoint") ? description.get("mapPoint").getAsString() : "");
        o.add("routePoints", array(description, "routePoints").deepCopy());
        o.add("pois", pois);
        JsonArray both = new JsonArray();
        both.add(o.get("routePoints"));
        both.add(pois);
        o.add("translations", data.translationsFor(both, app));
        return o;
    }

    // ---- nearby points ----

    private JsonObject points(Params p, JsonObject app) {
        JsonArray points = filtered(array(app, "points"), filter(p));
        Double lat = p.dbl("reflatitude");
        Double lon = p.dbl("reflongitude");
        if (lat != null && lon != null) {
            Double radius = p.dbl("refradius");
            if (radius == null) radius = app.has("nearbyRadiusKm") ? app.get("nearbyRadiusKm").getAsDouble() : 10.0;
            JsonArray near = new JsonArray();
            for (JsonElement e : points) {
                Double d = distanceKm(e.getAsJsonObject(), lat, lon);
                if (d != null && d <= radius) near.add(e);
            }
            sortByDistance(near, lat, lon);
            points = near;
        }
        JsonObject o = new JsonObject();
        o.add("points", points);
        o.add("translations", data.translationsFor(points, app));
        return o;
    }

    // ---- events ----

    private JsonObject events(Params p, JsonObject app) {
        Filter f = filter(p);
        JsonArray events = filtered(array(app, "events"), f);
        Integer hotelApp = p.id("hospitalitymobileappid");
        JsonObject hotel = hotelApp != null && hotelApp != app.get("applicationId").getAsInt() ? data.app(hotelApp) : null;
        if (hotel != null) {
            // The hotel's own agenda joins the destination's, filtered the same way.
            f.locationId = null;
            for (JsonElement e : filtered(array(hotel, "events"), f)) events.add(e);
        }
        JsonObject o = new JsonObject();
        o.add("events", events);
        o.add("translations", data.translationsFor(events, app));
        return o;
    }

    // ---- destination: cities and partner hotels ----

    private JsonObject entityLocations(JsonObject app) {
        JsonArray locations = app.has("locations") ? app.getAsJsonArray("locations").deepCopy() : null;
        if (locations == null) return null;
        for (JsonElement e : locations) {
            JsonObject loc = e.getAsJsonObject();
            int id = loc.get("locationId").getAsInt();
            int places = 0;
            int collections = 0;
            for (JsonElement r : array(app, "routes")) {
                JsonObject route = r.getAsJsonObject();
                if (!route.has("srvLocationId") || route.get("srvLocationId").getAsInt() != id) continue;
                String section = route.get("appSectionCode").getAsString();
                if (section.startsWith("COLLECTIONS")) collections++;
                if ("PLACES".equals(section) || "COLLECTIONS_PLACES".equals(section)) {
                    JsonObject d = route.getAsJsonObject("description");
                    places += array(d, "pois").size() + array(d, "routePoints").size();
                }
            }
            int hotels = 0;
            for (JsonElement h : array(app, "hotels")) {
                if (h.getAsJsonObject().get("locationId").getAsInt() == id) hotels++;
            }
            loc.addProperty("totalPlaces", places);
            loc.addProperty("totalCollections", collections);
            loc.addProperty("totalHotels", hotels);
        }
        JsonObject o = new JsonObject();
        o.add("locations", locations);
        o.add("translations", data.translationsFor(locations, app));
        return o;
    }

    /** Partner hotels of a city; with a query, only those whose name contains it (in the language asked). */
    private JsonObject locationEntities(Params p, JsonObject app, String query) {
        Integer locationId = p.id("locationid");
        Integer hospitalityType = p.id("hospitalityType");
        String lang = p.str("language") != null ? p.str("language").toLowerCase(Locale.ROOT) : "en";
        String q = query != null ? query.trim().toLowerCase(Locale.ROOT) : "";
        JsonArray hotels = new JsonArray();
        for (JsonElement e : array(app, "hotels")) {
            JsonObject h = e.getAsJsonObject();
            if (locationId != null && h.get("locationId").getAsInt() != locationId) continue;
            if (hospitalityType != null && h.get("hospitalityTypeId").getAsInt() != hospitalityType) continue;
            if (!q.isEmpty()) {
                String name = data.text(h.get("nameCode").getAsString(), lang) + " "
                        + (h.has("shortNameCode") ? data.text(h.get("shortNameCode").getAsString(), lang) : "");
                if (!name.toLowerCase(Locale.ROOT).contains(q)) continue;
            }
            hotels.add(h.deepCopy());
        }
        Double lat = p.dbl("reflatitude");
        Double lon = p.dbl("reflongitude");
        if (lat != null && lon != null) sortByDistance(hotels, lat, lon);
        JsonObject o = new JsonObject();
        o.add("entities", hotels);
        o.add("translations", data.translationsFor(hotels, app));
        return o;
    }

    // ---- view contents (the _links.contents of a view) ----

    private JsonObject viewContents(Params p, JsonObject app) {
        Integer viewId = p.integer("viewid");
        JsonObject all = app.getAsJsonObject("contents");
        if (viewId == null || all == null || !all.has(String.valueOf(viewId))) return null;
        String lang = p.str("language") != null ? p.str("language").toLowerCase(Locale.ROOT) : "en";
        JsonArray contents = new JsonArray();
        for (JsonElement e : all.getAsJsonArray(String.valueOf(viewId))) {
            JsonObject c = e.getAsJsonObject().deepCopy();
            c.addProperty("viewId", viewId);
            for (String field : new String[]{"title", "description"}) {
                JsonElement t = c.get(field);
                if (t != null && t.isJsonObject()) {
                    JsonObject texts = t.getAsJsonObject();
                    c.add(field, texts.has(lang) ? texts.get(lang) : texts.get("en"));
                }
            }
            contents.add(c);
        }
        JsonObject o = new JsonObject();
        o.add("contents", contents);
        return o;
    }

    // ---- PIN ----

    private Answer pin(Params p) {
        String pin = p.str("pin");
        JsonElement appId = pin != null ? data.pins.get(pin.trim()) : null;
        if (appId == null) return error(404, "Invalid PIN");
        JsonObject o = new JsonObject();
        o.addProperty("applicationid", appId.getAsInt());
        return new Answer(200, Data.GSON.toJson(o));
    }

    // ---- what the app writes ----

    private synchronized void geolocation(Params p) {
        JsonObject g = new JsonObject();
        g.addProperty("applicationId", p.integer("applicationId"));
        g.addProperty("latitude", p.dbl("reflat"));
        g.addProperty("longitude", p.dbl("reflong"));
        g.addProperty("deviceId", p.str("deviceid"));
        g.addProperty("groupAppId", p.integer("groupAppId"));
        g.addProperty("time", System.currentTimeMillis());
        geolocations.add(g);
    }

    /** Stores the push token with the app and user it belongs to; the same token and app keep their id. */
    private synchronized int registerToken(Params p) {
        String token = p.str("token");
        Integer appId = p.integer("applicationId");
        int id = 0;
        for (Map.Entry<Integer, JsonObject> e : tokens.entrySet()) {
            JsonObject t = e.getValue();
            if (token != null && token.equals(t.get("token").getAsString())
                    && String.valueOf(appId).equals(t.get("applicationId").getAsString())) {
                id = e.getKey();
            }
        }
        if (id == 0) id = nextTokenId++;
        JsonObject t = new JsonObject();
        t.addProperty("token", token);
        t.addProperty("applicationId", String.valueOf(appId));
        t.addProperty("customerId", p.str("customerId"));
        t.addProperty("operatingSystem", p.str("operatingsystem"));
        t.addProperty("accommodationId", p.id("accommodationId"));
        t.addProperty("tripProfileId", p.id("tripprofileid"));
        t.addProperty("locationId", p.id("locationid"));
        t.addProperty("userId", p.id("userId"));
        tokens.put(id, t);
        return id;
    }

    private synchronized boolean removeToken(Params p) {
        Integer id = p.integer("tokenid");
        return id != null && tokens.remove(id) != null;
    }

    /**
     * Stores a request form (with the time it came) and answers it back as received. A form for an
     * unknown application, or of a request type that the application's entity lists no longer, is
     * refused: the answer is then the reason.
     */
    private synchronized JsonElement appRequest(String body) {
        JsonObject request;
        try {
            JsonElement e = body != null && !body.trim().isEmpty() ? new JsonParser().parse(body) : null;
            if (e == null || !e.isJsonObject()) return null;
            request = e.getAsJsonObject();
        } catch (JsonSyntaxException e) {
            return null;
        }
        String refused = refusal(request);
        if (refused != null) return new JsonPrimitive(refused);
        JsonObject stored = request.deepCopy();
        stored.addProperty("srvReceived", System.currentTimeMillis());
        appRequests.add(stored);
        return request;
    }

    private String refusal(JsonObject request) {
        int appId = request.has("applicationId") ? request.get("applicationId").getAsInt() : -1;
        JsonObject app = data.app(appId);
        if (app == null) return "Unknown application " + appId;
        JsonObject entity = app.getAsJsonObject("entity");
        JsonObject application = entity != null ? entity.getAsJsonObject("application") : null;
        JsonArray taken = application != null ? application.getAsJsonArray("requestTypes") : null;
        if (taken == null || taken.size() == 0) return null;
        int type = request.has("type") ? request.get("type").getAsInt() : -1;
        for (JsonElement t : taken) {
            if (t.getAsJsonObject().get("requestTypeId").getAsInt() == type) return null;
        }
        return "Application " + appId + " takes no requests of type " + type;
    }
}
