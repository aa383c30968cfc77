// Stands in for: the backend's concierge messaging service (chat users, messages, service state).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Chat users and their messages, kept in memory. A user registers once per device and
 * application; registering queues the hotel-side messages of concierge.json (a welcome, then
 * later ones), each shown from its own date on. What the user writes is stored and answered with
 * its server id and date; replies come only from the data, never from the text.
 */
final class Concierge {

    private static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS";

    private final Data data;
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private int nextUserId = 501;
    private int nextMessageId = 9001;

    private static final class User {
        int id;
        int appId;
        String device;
        String name;
        String code;
        String language;
        Integer hospitalityId;
        final List<JsonObject> messages = new ArrayList<>();
    }

    Concierge(Data data) {
        this.data = data;
    }

    private static SimpleDateFormat format() {
        SimpleDateFormat df = new SimpleDateFormat(DATE_PATTERN, Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df;
    }

    private JsonObject settings(int appId) {
        JsonObject perApp = data.concierge.getAsJsonObject("apps");
        JsonObject own = perApp != null ? perApp.getAsJsonObject(String.valueOf(appId)) : null;
        JsonObject merged = data.concierge.deepCopy();
        if (own != null) {
            for (Map.Entry<String, JsonElement> e : own.entrySet()) merged.add(e.getKey(), e.getValue());
        }
        return merged;
    }

    synchronized JsonElement register(Params p) {
        Integer appId = p.integer("applicationId");
        String device = p.str("deviceidentifier");
        if (appId == null || device == null) return null;
        User user = null;
        for (User u : users.values()) {
            if (u.appId == appId && device.equals(u.device)) user = u;
        }
        boolean isNew = user == null;
        if (isNew) {
            user = new User();
            user.id = nextUserId++;
            user.appId = appId;
            user.device = device;
            users.put(user.id, user);
        }
        user.name = p.str("username");
        user.code = p.str("usercode");
        user.language = p.str("language") != null ? p.str("language").toLowerCase(Locale.ROOT) : "en";
        user.hospitalityId = p.id("hospitalityid");
        if (isNew) queueHotelMessages(user);

        JsonObject o = new JsonObject();
        o.addProperty("id", user.id);
        o.addProperty("userName", user.name);
        o.addProperty("userCode", user.code);
        return o;
    }

    /** The hotel-side messages of the data, each dated its "afterSeconds" after registration. */
    private void queueHotelMessages(User user) {
        JsonObject s = settings(user.appId);
        JsonObject app = data.app(user.appId);
        String hotel = app != null && app.has("entity")
                ? data.text(app.getAsJsonObject("entity").get("nameCode").getAsString(), user.language) : "";
        long now = System.currentTimeMillis();
        for (JsonElement e : s.getAsJsonArray("onRegistration")) {
            JsonObject m = e.getAsJsonObject();
            JsonObject texts = m.getAsJsonObject("text");
            String text = (texts.has(user.language) ? texts.get(user.language) : texts.get("en")).getAsString()
                    .replace("{user}", user.name != null ? user.name : "")
                    .replace("{hotel}", hotel);
            user.messages.add(message(user, text, false, now + m.get("afterSeconds").getAsLong() * 1000L, s));
        }
    }

    private JsonObject message(User user, String text, boolean fromUser, long time, JsonObject s) {
        JsonObject m = new JsonObject();
        m.addProperty("id", nextMessageId++);
        m.addProperty("message", text);
        m.addProperty("messageState", 1);
        m.addProperty("messageUserId", user.id);
        m.addProperty("messageUserName", fromUser ? user.name : s.get("staffName").getAsString());
        m.addProperty("messageType", fromUser ? 1 : 2);
        m.addProperty("messagingUserState", 1);
        m.addProperty("deviceIdentifier", user.device);
        m.addProperty("entityId", user.hospitalityId != null ? user.hospitalityId : 0);
        m.addProperty("isFromUser", fromUser);
        m.addProperty("messageDate", format().format(new Date(time)));
        m.addProperty("hasClarice", !fromUser && s.has("hasClarice") && s.get("hasClarice").getAsBoolean());
        m.addProperty("srvTime", time);
        return m;
    }

    /**
     * A message of the chat user named by messaginguserid or, when that names none (a message
     * re-sent from the device's store carries no user id), of the user this device registered.
     */
    synchronized JsonElement send(Params p) {
        Integer userId = p.integer("messaginguserid");
        User user = userId != null ? users.get(userId) : null;
        if (user == null) user = deviceUser(p);
        String text = p.str("message");
        if (user == null || text == null) return null;
        if (p.id("hospitalityid") != null) user.hospitalityId = p.id("hospitalityid");
        JsonObject m = message(user, text, true, System.currentTimeMillis(), settings(user.appId));
        user.messages.add(m);
        return m;
    }

    /** Messages dated after the date asked and not after now (hotel messages wait for their date). */
    synchronized JsonElement newMessages(Params p) {
        User user = user(p);
        if (user == null) return noUser(p);
        long since = time(p.str("lastmessagedate"), 0L);
        long now = System.currentTimeMillis();
        JsonArray list = new JsonArray();
        for (JsonObject m : user.messages) {
            long t = m.get("srvTime").getAsLong();
            if (t > since && t <= now) list.add(m);
        }
        return messageData(user, list);
    }

    /** The latest messages dated before the date asked (at most "olderPageSize" of them), oldest first. */
    synchronized JsonElement oldMessages(Params p) {
        User user = user(p);
        if (user == null) return noUser(p);
        long before = Math.min(time(p.str("lastmessagedate"), Long.MAX_VALUE), System.currentTimeMillis());
        JsonObject s = settings(user.appId);
        int page = s.has("olderPageSize") ? s.get("olderPageSize").getAsInt() : 20;
        List<JsonObject> older = new ArrayList<>();
        for (JsonObject m : user.messages) {
            if (m.get("srvTime").getAsLong() < before) older.add(m);
        }
        JsonArray list = new JsonArray();
        for (JsonObject m : older.subList(Math.max(0, older.size() - page), older.size())) list.add(m);
        return messageData(user, list);
    }

    /**
     * A device not (or no longer) registered polls too: it gets no messages, only the service state
     * of its application, which does not depend on the user.
     */
    private JsonElement noUser(Params p) {
        Integer appId = p.integer("applicationId");
        if (appId == null || data.app(appId) == null) return null;
        return messageData(appId, new JsonArray());
    }

    private User deviceUser(Params p) {
        Integer appId = p.integer("applicationId");
        String device = p.str("deviceidentifier");
        for (User u : users.values()) {
            if (appId != null && u.appId == appId && u.device.equals(device)) return u;
        }
        return null;
    }

    private User user(Params p) {
        Integer userId = p.integer("messaginguserid");
        return userId != null ? users.get(userId) : null;
    }

    private static long time(String date, long fallback) {
        if (date == null) return fallback;
        try {
            return format().parse(date).getTime();
        } catch (ParseException e) {
            return fallback;
        }
    }

    /** The list with the service state: "open" inside the opening hours of the data, else "closed". */
    private JsonObject messageData(User user, JsonArray list) {
        return messageData(user.appId, list);
    }

    private JsonObject messageData(int appId, JsonArray list) {
        JsonObject s = settings(appId);
        JsonArray hours = s.getAsJsonArray("openHours");
        LocalTime now = LocalTime.now(ZoneId.of(s.get("zone").getAsString()));
        boolean open = !now.isBefore(LocalTime.parse(hours.get(0).getAsString()))
                && now.isBefore(LocalTime.parse(hours.get(1).getAsString()));
        JsonObject o = new JsonObject();
        o.add("messages", list);
        o.add("conciergeServiceState", s.getAsJsonObject("states").get(open ? "open" : "closed"));
        return o;
    }
}
