package com.renleren.common.utils;

import android.support.annotation.NonNull;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

/**
 * Downloads files to local storage on background threads. Each file is first written next to its
 * destination and renamed into place when complete, so a file that exists is always whole. A file
 * requested again while its download is running shares that download.
 */
public final class FileDownloader {

    private static final String TAG = CodeUtils.getTag(FileDownloader.class);

    private static final int THREADS = 3;
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    private static final ExecutorService executor = Executors.newFixedThreadPool(THREADS);

    /**
     * Downloads not finished yet, by destination file.
     */
    private static final Map<File, Task<Void>> pending = new HashMap<>();

    private FileDownloader() {
    }

    /**
     * A file to fetch from url and store as file.
     */
    public static class Download {
        public final String url;
        public final File file;

        public Download(String url, File file) {
            this.url = url;
            this.file = file;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Download)) return false;
            Download other = (Download) o;
            return CodeUtils.equals(url, other.url) && CodeUtils.equals(file, other.file);
        }

        @Override
        public int hashCode() {
            return CodeUtils.hash(url, file);
        }

        @Override
        public String toString() {
            return url + " -> " + file;
        }
    }

    /**
     * Starts every download in the background and returns at once. Failures are logged.
     */
    public static void downloadFiles(@NonNull Collection<Download> downloads) {
        Log.i(TAG, "Queueing " + downloads.size() + " downloads");
        for (Download download : downloads) {
            downloadTask(download);
        }
    }

    /**
     * Starts the download in the background. The task completes when the file is in place, or
     * faults with the reason it could not be fetched.
     */
    public static Task<Void> downloadTask(@NonNull final Download download) {
        synchronized (pending) {
            Task<Void> running = pending.get(download.file);
            if (running != null) return running;

            final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
            Task<Void> task = source.getTask();
            pending.put(download.file, task);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    Exception error = null;
                    try {
                        fetch(download);
                    } catch (Exception e) {
                        error = e;
                        Log.w(TAG, "Download failed: " + download, e);
                    }
                    synchronized (pending) {
                        pending.remove(download.file);
                    }
                    if (error == null) {
                        source.setResult(null);
                    } else {
                        source.setError(error);
                    }
                }
            });
            return task;
        }
    }

    /**
     * A task that completes once every download started before this call has ended, whether it
     * succeeded or not. Already complete when nothing is downloading.
     */
    public static Task<Void> taskForFinish() {
        List<Task<Void>> tasks;
        synchronized (pending) {
            tasks = new ArrayList<>(pending.values());
        }
        Log.d(TAG, "Waiting for " + tasks.size() + " downloads");
        return Task.whenAll(tasks).continueWith(new Continuation<Void, Void>() {
            @Override
            public Void then(Task<Void> task) throws Exception {
                return null;
            }
        });
    }

    private static void fetch(Download download) throws IOException {
        File file = download.file;
        File dir = file.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs() && !dir.exists()) {
            throw new IOException("Could not create folder " + dir);
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(download.url).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        connection.setInstanceFollowRedirects(true);

        try {
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " for " + download.url);
            }
            FileUtils.writeReplacing(connection.getInputStream(), file, ".part");
            Log.v(TAG, "Downloaded " + download);
        } finally {
            connection.disconnect();
        }
    }
}
