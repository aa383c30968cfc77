package com.renleren.common.utils;

import android.content.res.Resources;
import android.support.annotation.Nullable;

import com.renleren.common.CFApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public final class FileUtils {

    private static final String TAG = CodeUtils.getTag(FileUtils.class);

    /**
     * Paths that start with this are read from the app's assets.
     */
    private static final String ASSETS_PREFIX = "@assets/";

    private FileUtils() {
    }

    /**
     * The text of a file (UTF-8), or of an asset for "@assets/name"; null when it can't be read.
     */
    @Nullable
    public static String StrFromFile(String path) {
        if (path.startsWith(ASSETS_PREFIX)) return StrFromFileInAssets(path.substring(ASSETS_PREFIX.length()));
        return StrFromFile(new File(path));
    }

    @Nullable
    public static String StrFromFile(File file) {
        try {
            return readAll(new FileInputStream(file));
        } catch (IOException e) {
            Log.w(TAG, "Can't read " + file, e);
            return null;
        }
    }

    @Nullable
    public static String StrFromFileInAssets(String fileName) {
        try {
            return readAll(CFApp.getContext().getAssets().open(fileName));
        } catch (IOException e) {
            Log.w(TAG, "Can't read asset " + fileName, e);
            return null;
        }
    }

    public static void StrToFile(String content, File file) {
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                out.write(content.getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "Can't write " + file, e);
        }
    }

    /**
     * Names of the files at the root of the assets, those matching the pattern (null: all).
     */
    public static List<String> assetsFileList(Resources resources, @Nullable Pattern pattern) {
        List<String> result = new ArrayList<>();
        try {
            String[] names = resources.getAssets().list("");
            if (names != null) {
                for (String name : names) {
                    if (pattern == null || pattern.matcher(name).matches()) result.add(name);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Can't list assets", e);
        }
        return result;
    }

    /**
     * Names of the files in the directory (null: the app's storage directory) matching the pattern
     * (null: all).
     */
    public static List<String> extFileList(@Nullable String directory, @Nullable Pattern pattern) {
        File dir = (directory == null) ? ResourceUtils.getFullPath("") : new File(directory);
        List<String> result = new ArrayList<>();
        File[] files = (dir == null) ? null : dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && (pattern == null || pattern.matcher(file.getName()).matches())) result.add(file.getName());
            }
        }
        return result;
    }

    /**
     * Deletes the file or the directory with everything in it.
     */
    public static boolean deleteDir(File dir) {
        if (dir == null) return false;
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDir(child);
            }
        }
        return dir.delete();
    }

    /**
     * Copies the stream to the file through a temporary file beside it (the file's path plus
     * tmpSuffix), so a failed copy never leaves half a file in its place; closes the stream.
     */
    public static void writeReplacing(InputStream in, File file, String tmpSuffix) throws IOException {
        File tmp = new File(file.getPath() + tmpSuffix);
        try (InputStream input = in; OutputStream out = new FileOutputStream(tmp)) {
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            //noinspection ResultOfMethodCallIgnored
            tmp.delete();
            throw e;
        }
        if (file.exists() && !file.delete()) throw new IOException("Could not replace " + file);
        if (!tmp.renameTo(file)) throw new IOException("Could not move " + tmp + " to " + file);
    }

    /** Reads the stream to its end as UTF-8 text, then closes it. */
    static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
