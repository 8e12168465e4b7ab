package com.belrazo.binder.service;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plays one audio file at a time (a voice comment or tag). AudioPlayerManager starts it with the
 * PLAY action and a "dataSource" path or URL, and stops it with the STOP action. Registered
 * listeners hear when playback starts and when it stops, on the main thread.
 */
public class AudioPlayerService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final Logger LOG = LoggerFactory.getLogger(AudioPlayerService.class);

    static final String ACTION_PLAY = "com.belrazo.binder.action.PLAY";
    static final String ACTION_STOP = "com.belrazo.binder.action.STOP";

    public interface AudioPlayerListener {
        void onPlayStarted(String audioUrl);

        void onPlayStopped(String audioUrl);
    }

    private static final List<AudioPlayerListener> listeners = new CopyOnWriteArrayList<AudioPlayerListener>();
    private static volatile boolean playing = false;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private String dataSource;

    public static boolean isPlaying() {
        return playing;
    }

    /**
     * One listener at a time: a new one replaces the last, and null drops it.
     */
    public static void registerListener(AudioPlayerListener listener) {
        listeners.clear();
        if (listener != null) {
            listeners.add(listener);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent.getStringExtra("dataSource"));
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    /**
     * Stops what is playing, then starts path.
     */
    private void play(String path) {
        stopPlayback();
        if (TextUtils.isEmpty(path)) {
            return;
        }
        dataSource = path;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            player.setDataSource(path);
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            LOG.error("play(), path=" + path, e);
            stopPlayback();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        playing = true;
        notifyStarted(dataSource);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        stopPlayback();
        stopSelf();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        LOG.error("onError(), what=" + what + ", extra=" + extra);
        stopPlayback();
        stopSelf();
        return true;
    }

    @Override
    public void onDestroy() {
        stopPlayback();
        super.onDestroy();
    }

    /**
     * Releases the player; listeners hear of the stop when something was loaded.
     */
    private void stopPlayback() {
        if (player != null) {
            try {
                player.stop();
            } catch (IllegalStateException e) {
                LOG.debug("stopPlayback(), not started");
            }
            player.release();
            player = null;
            playing = false;
            notifyStopped(dataSource);
        }
        dataSource = null;
    }

    private void notifyStarted(final String url) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (AudioPlayerListener listener : listeners) {
                    listener.onPlayStarted(url);
                }
            }
        });
    }

    private void notifyStopped(final String url) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (AudioPlayerListener listener : listeners) {
                    listener.onPlayStopped(url);
                }
            }
        });
    }
}
