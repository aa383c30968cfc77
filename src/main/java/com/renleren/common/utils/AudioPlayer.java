package com.renleren.common.utils;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;

import de.greenrobot.event.EventBus;

/**
 * One audio file at a time for the whole app, over android.media.MediaPlayer. Queued files play
 * one after the other. Every change of state is posted on the default EventBus as an
 * AudioPlayerNotification. Call it from the main thread.
 */
public class AudioPlayer {

    private static final String TAG = CodeUtils.getTag(AudioPlayer.class);

    private static MediaPlayer player;
    private static File currentFile;
    private static final LinkedList<File> queue = new LinkedList<>();

    /**
     * What happened to which file.
     */
    public static class AudioPlayerNotification {

        public enum Status {
            /** Started, or resumed after a pause. */
            PLAY,
            PAUSE,
            /** Stopped before the end, or could not be played. */
            STOP,
            /** Played to the end. */
            FINISH
        }

        public final File file;
        public final Status status;

        public AudioPlayerNotification(File file, Status status) {
            this.file = file;
            this.status = status;
        }

        @Override
        public String toString() {
            return "AudioPlayerNotification{file=" + (file != null ? file.getName() : null) + ", status=" + status + "}";
        }
    }

    /**
     * The file being played or paused, or null.
     */
    @Nullable
    public static File getCurrentFile() {
        return currentFile;
    }

    public static boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    /**
     * Pauses the file if it is playing, resumes it if it is paused, and otherwise stops whatever
     * plays and starts it.
     */
    public static void playOrPauseOrResumeFile(File file) {
        if (player != null && CodeUtils.equals(currentFile, file)) {
            if (player.isPlaying()) {
                player.pause();
                post(AudioPlayerNotification.Status.PAUSE);
            } else {
                player.start();
                post(AudioPlayerNotification.Status.PLAY);
            }
        } else {
            stopCurrent();
            play(file);
        }
    }

    /**
     * Plays the file now if nothing is loaded, otherwise after the files already waiting.
     */
    protected static void queueFile(File file) {
        if (player == null) {
            play(file);
        } else if (!CodeUtils.equals(currentFile, file) && !queue.contains(file)) {
            Log.d(TAG, "Queued " + file);
            queue.add(file);
        }
    }

    /**
     * Stops the current file and forgets the queued ones.
     */
    public static void stop() {
        queue.clear();
        stopCurrent();
    }

    private static void stopCurrent() {
        if (player != null) {
            if (player.isPlaying()) player.stop();
            release();
            post(AudioPlayerNotification.Status.STOP);
            currentFile = null;
        }
    }

    private static void play(File file) {
        currentFile = file;
        MediaPlayer mp = new MediaPlayer();
        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mp != player) return;
                release();
                post(AudioPlayerNotification.Status.FINISH);
                currentFile = null;
                playNext();
            }
        });
        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (mp != player) return false;
                Log.w(TAG, "Playback error " + what + "/" + extra + " on " + currentFile);
                release();
                post(AudioPlayerNotification.Status.STOP);
                currentFile = null;
                playNext();
                return true;
            }
        });
        try {
            mp.setDataSource(file.getPath());
            mp.prepare();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Could not play " + file, e);
            mp.release();
            post(AudioPlayerNotification.Status.STOP);
            currentFile = null;
            playNext();
            return;
        }
        player = mp;
        mp.start();
        Log.d(TAG, "Playing " + file);
        post(AudioPlayerNotification.Status.PLAY);
    }

    private static void playNext() {
        File next = queue.poll();
        if (next != null) play(next);
    }

    private static void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private static void post(AudioPlayerNotification.Status status) {
        EventBus.getDefault().post(new AudioPlayerNotification(currentFile, status));
    }
}
