// Stands in for: the backend's content database (apps, entities, routes, points, events, labels, pins).
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The data files of stubs/backend-data, read once at start:
 * apps/&lt;application id&gt;.json (one file an application), labels.json (app labels by language),
 * pins.json (pin to application id), places.json (weather and time zone of places),
 * concierge.json (hotel-side chat messages and service state).
 */
final class Data {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Pattern TEMPLATE = Pattern.compile("\\{(media|base|day([+-]\\d+)?)\\}");

    final File dir;
    final Map<Integer, JsonObject> apps = new TreeMap<>();
    final JsonObject labels;
    final JsonObject pins;
    final JsonArray places;
    final JsonObject concierge;
    /** lang -> key -> text, over every application's translations. */
    final Map<String, Map<String, String>> allTranslations = new LinkedHashMap<>();
    /** File names of every image and audio file named in the data. */
    final Set<String> mediaNames = new LinkedHashSet<>();

    Data(File dir) throws IOException {
        this.dir = dir;
        File[] files = new File(dir, "apps").listFiles((d, n) -> n.endsWith(".json"));
        if (files == null) throw new IOException("No apps folder in " + dir);
        for (File f : files) {
            JsonObject app = read(f).getAsJsonObject();
            apps.put(app.get("applicationId").getAsInt(), app);
        }
        labels = read(new File(dir, "labels.json")).getAsJsonObject();
        pins = read(new File(dir, "pins.json")).getAsJsonObject();
        places = read(new File(dir, "places.json")).getAsJsonArray();
        concierge = read(new File(dir, "concierge.json")).getAsJsonObject();

        for (JsonObject app : apps.values()) {
            JsonObject tr = app.getAsJsonObject("translations");
            if (tr == null) continue;
            for (Map.Entry<String, JsonElement> lang : tr.entrySet()) {
                Map<String, String> map = allTranslations.computeIfAbsent(lang.getKey(), k -> new HashMap<>());
                for (Map.Entry<String, JsonElement> e : lang.getValue().getAsJsonObject().entrySet()) {
                    map.put(e.getKey(), e.getValue().getAsString());
                }
            }
            collectMedia(app);
        }
    }

    /** The folder named by -Dwdaa.backend.data, else stubs/backend-data found from the working directory up. */
    static File defaultDir() {
        String prop = System.getProperty("wdaa.backend.data");
        if (prop != null) return new File(prop);
        File d = new File(System.getProperty("user.dir")).getAbsoluteFile();
        while (d != null) {
            File candidate = new File(d, "stubs/backend-data");
            if (candidate.isDirectory()) return candidate;
            d = d.getParentFile();
        }
        return new File("stubs/backend-data");
    }

    private static JsonElement read(File f) throws IOException {
        try (Reader r = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8)) {
            return new JsonParser().parse(r);
        }
    }

    private void collectMedia(JsonElement e) {
        if (e == null || e.isJsonNull()) return;
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> c : e.getAsJsonObject().entrySet()) collectMedia(c.getValue());
        } else if (e.isJsonArray()) {
            for (JsonElement c : e.getAsJsonArray()) collectMedia(c);
        } else if (e.getAsJsonPrimitive().isString()) {
            String s = e.getAsString();
            if (Media.isImage(s) || Media.isAudio(s)) {
                mediaNames.add(s.substring(s.lastIndexOf('/') + 1).replace("{media}", ""));
            }
        }
    }

    JsonObject app(int id) {
        return apps.get(id);
    }

    /**
     * The translations a response needs: every string value in it that is a translation key, in
     * every language the data has. The asking application's own texts win over those of others.
     */
    JsonObject translationsFor(JsonElement response, JsonObject app) {
        Set<String> keys = new LinkedHashSet<>();
        collectStrings(response, keys);
        JsonObject own = app != null ? app.getAsJsonObject("translations") : null;
        JsonObject result = new JsonObject();
        for (Map.Entry<String, Map<String, String>> lang : allTranslations.entrySet()) {
            JsonObject ownLang = own != null && own.has(lang.getKey()) ? own.getAsJsonObject(lang.getKey()) : null;
            JsonObject out = new JsonObject();
            for (String k : keys) {
                if (ownLang != null && ownLang.has(k)) {
                    out.add(k, ownLang.get(k));
                } else if (lang.getValue().containsKey(k)) {
                    out.addProperty(k, lang.getValue().get(k));
                }
            }
            if (out.size() > 0) result.add(lang.getKey(), out);
        }
        return result;
    }

    /** Text of a key in a language, falling back to English, then to the key itself. */
    String text(String key, String lang) {
        Map<String, String> m = allTranslations.get(lang);
        if (m != null && m.containsKey(key)) return m.get(key);
        m = allTranslations.get("en");
        if (m != null && m.containsKey(key)) return m.get(key);
        return key;
    }

    private static void collectStrings(JsonElement e, Set<String> out) {
        if (e == null || e.isJsonNull()) return;
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> c : e.getAsJsonObject().entrySet()) collectStrings(c.getValue(), out);
        } else if (e.isJsonArray()) {
            for (JsonElement c : e.getAsJsonArray()) collectStrings(c, out);
        } else if (e.getAsJsonPrimitive().isString()) {
            out.add(e.getAsString());
        }
    }

    /**
     * JSON text of a response: keys starting with "srv" (server-side data such as the location a
     * route belongs to) are left out, and the placeholders {media}, {base} and {day+N} become the
     * media URL, the server URL and the date N days from today.
     */
    static String render(JsonElement e, String base) {
        String json = GSON.toJson(strip(e));
        Matcher m = TEMPLATE.matcher(json);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String rep;
            if ("media".equals(m.group(1))) {
                rep = base + "/media/";
            } else if ("base".equals(m.group(1))) {
                rep = base;
            } else {
                int days = m.group(2) != null ? Integer.parseInt(m.group(2).replace("+", "")) : 0;
                rep = LocalDate.now().plusDays(days).toString();
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(rep));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static JsonElement strip(JsonElement e) {
        if (e.isJsonObject()) {
            JsonObject o = new JsonObject();
            for (Map.Entry<String, JsonElement> c : e.getAsJsonObject().entrySet()) {
                if (!c.getKey().startsWith("srv")) o.add(c.getKey(), strip(c.getValue()));
            }
            return o;
        } else if (e.isJsonArray()) {
            JsonArray a = new JsonArray();
            for (JsonElement c : e.getAsJsonArray()) a.add(strip(c));
            return a;
        }
        return e;
    }
}
