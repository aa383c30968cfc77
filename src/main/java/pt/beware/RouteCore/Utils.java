/*
 * Provides path, string and request helpers for the route code. The external files directory and
 * the compiled non-ASCII pattern are both looked up on first use and then reused from static
 * fields.
 */
package pt.beware.RouteCore;

import android.support.annotation.Nullable;

import java.io.File;
import java.text.Normalizer;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("WeakerAccess")
public final class Utils {
    private static File externalFilesDir;
    public static String NO_INTERNET = "no_internet";
    private static Pattern ASCIIfyPattern;

    private Utils() {
    }

    /**
     * Returns null for null input, and an existing absolute path as it is. Any other path,
     * including an absolute one that does not exist, is resolved under the external files
     * directory without an existence check.
     */
    @Nullable
    public static File getFullPath(@Nullable String localPath) {
        File path = null;
        if (localPath == null) return null;
        if (localPath.startsWith("/")) {
            // Absolute path. Just check it exists just in case.
            path = new File(localPath);
            if (path.exists()) return path;
        }
        // The directory is cached on the first call, so the core instance must already hold a
        // context by then.
        if (externalFilesDir == null) {
            externalFilesDir = RouteCore.getInstance().context.getExternalFilesDir(null);
        }
        path = new File(externalFilesDir, localPath);

        return path;
    }

    /**
     * Example: " Café Bar" is trimmed and underscored to "Café_Bar", then ASCIIfied to "Cafe_Bar".
     */
    public static String machinify(String n) {
        final String trim = n.trim();
        return ASCIIfy(trim.replace(" ", "_").replace("__", "_"));
    }

    /**
     * NFD splits accented letters into a base letter plus a combining mark. Removing non-ASCII
     * therefore keeps "e" from "é" but drops characters that have no ASCII base.
     */
    public static String ASCIIfy(String n) {
        final String normalize = Normalizer.normalize(n, Normalizer.Form.NFD);
        if (ASCIIfyPattern == null) {
            ASCIIfyPattern = Pattern.compile("[^\\p{ASCII}]");
        }
        return ASCIIfyPattern.matcher(normalize).replaceAll("");
    }

    /**
     * Returns true when the request type ID is positive or the request URL is not blank; either
     * one is enough.
     */
    public static boolean isRequestable(RouteCore.Requestable r) {
        return r.getRequestTypeId() > 0 || StringUtils.isNotBlank(r.getRequestURL());
    }
}
