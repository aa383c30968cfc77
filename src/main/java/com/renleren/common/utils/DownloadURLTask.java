package com.renleren.common.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import bolts.Task;

/**
 * Plain HTTP GETs in the background.
 */
public class DownloadURLTask {

    private static final String TAG = CodeUtils.getTag(DownloadURLTask.class);
    private static final int ATTEMPTS = 3;
    private static final int TIMEOUT_MS = 15000;

    /**
     * The body of the URL, trying up to three times; the task faults with the last error.
     */
    public static Task<String> downloadStringRetries(final String url) {
        return Task.callInBackground(new Callable<String>() {
            @Override
            public String call() throws Exception {
                IOException error = null;
                for (int attempt = 1; attempt <= ATTEMPTS; attempt++) {
                    try {
                        return downloadString(url);
                    } catch (IOException e) {
                        Log.w(TAG, "GET " + url + " failed (attempt " + attempt + ")", e);
                        error = e;
                    }
                }
                throw error;
            }
        });
    }

    private static String downloadString(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            int code = connection.getResponseCode();
            if (code >= 400) throw new IOException("HTTP " + code + " for " + url);
            InputStream in = connection.getInputStream();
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
        } finally {
            connection.disconnect();
        }
    }
}
