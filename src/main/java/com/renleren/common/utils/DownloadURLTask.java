/*
 * Fetches a URL's body as a string on a background thread, retrying on I/O failure.
 * downloadStringRetries runs downloadString inside a bolts background task, logs each failed
 * attempt, and faults the task with the last error once every attempt has failed.
 */
package com.renleren.common.utils;

import java.io.IOException;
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
                // The first successful attempt returns at once; only IOException is retried, so
                // any other exception ends the task straight away.
                for (int attempt = 1; attempt <= ATTEMPTS; attempt++) {
                    try {
                        return downloadString(url);
                    } catch (IOException e) {
                        Log.w(TAG, "GET " + url + " failed (attempt " + attempt + ")", e);
                        error = e;
                    }
                }
                // After three failed attempts, error holds the third attempt's exception.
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
            // A status of 400 or above counts as an IOException, so it is retried like a network
            // error.
            if (code >= 400) throw new IOException("HTTP " + code + " for " + url);
            return FileUtils.readAll(connection.getInputStream());
        } finally {
            // Runs on success and on failure, so each attempt releases its connection.
            connection.disconnect();
        }
    }
}
