// Stands in for: the backend's reading of the JSON handler's Request parameter.
package backend;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The parameters of {@code Request=%5Bkey=value;key=value;...} as the app builds them: the raw
 * value is split on ";" first and each value is percent-decoded after (chat text and user codes
 * carry %3B and '+'). Keys compare without case; the first of a repeated key counts. The
 * operation is the first key whose value is "true".
 */
final class Params {

    private final Map<String, String> values = new LinkedHashMap<>();
    final String operation;

    Params(String rawQuery) {
        String request = null;
        if (rawQuery != null) {
            for (String part : rawQuery.split("&")) {
                if (part.regionMatches(true, 0, "Request=", 0, 8)) {
                    request = part.substring(8);
                    break;
                }
            }
        }
        String op = null;
        if (request != null) {
            if (request.regionMatches(true, 0, "%5B", 0, 3)) {
                request = request.substring(3);
            } else if (request.startsWith("[")) {
                request = request.substring(1);
            }
            if (request.endsWith("]")) {
                request = request.substring(0, request.length() - 1);
            } else if (request.toUpperCase(Locale.ROOT).endsWith("%5D")) {
                request = request.substring(0, request.length() - 3);
            }
            for (String pair : request.split(";")) {
                int eq = pair.indexOf('=');
                if (eq <= 0) continue;
                String key = decode(pair.substring(0, eq)).toLowerCase(Locale.ROOT);
                String value = decode(pair.substring(eq + 1));
                if (!values.containsKey(key)) values.put(key, value);
                if (op == null && "true".equalsIgnoreCase(value)) op = key;
            }
        }
        operation = op;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    boolean has(String key) {
        return values.containsKey(key.toLowerCase(Locale.ROOT));
    }

    /** The value, or null when absent or the literal "null". */
    String str(String key) {
        String v = values.get(key.toLowerCase(Locale.ROOT));
        return v == null || "null".equals(v) ? null : v;
    }

    Integer integer(String key) {
        String v = str(key);
        if (v == null) return null;
        try {
            return Integer.valueOf(v.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A positive id, or null for absent, "null", 0 or negative (the app sends 0 for "none"). */
    Integer id(String key) {
        Integer v = integer(key);
        return v != null && v > 0 ? v : null;
    }

    Double dbl(String key) {
        String v = str(key);
        if (v == null) return null;
        try {
            return Double.valueOf(v.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A list as MySightApi2.getQueryParamFromList writes it: "3", "[1,2]" or "[]"; positive ids only. */
    List<Integer> ids(String key) {
        List<Integer> out = new ArrayList<>();
        String v = str(key);
        if (v == null) return out;
        for (String s : v.replace("[", "").replace("]", "").split(",")) {
            try {
                int i = Integer.parseInt(s.trim());
                if (i > 0) out.add(i);
            } catch (NumberFormatException ignored) {
                // "null" elements and blanks name no id
            }
        }
        return out;
    }
}
