/*
 * Gives callers one shared entry point for audio playback, though it never plays audio itself.
 * play and stop become action intents sent to AudioPlayerService through startService, while
 * isPlaying and registerListener pass straight to that service's static methods. The only state
 * held here is an untyped value that callers set and read, and no other method uses it.
 */
package com.belrazo.binder.service;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

public class AudioPlayerManager {
    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * partly built object.
     */
    private volatile static AudioPlayerManager instance;
    private Object state;

    private AudioPlayerManager() {

    }

    public static AudioPlayerManager getInstance() {
        if (instance == null) {
            synchronized (AudioPlayerManager.class) {
                if (instance == null) {
                    instance = new AudioPlayerManager();
                }
            }
        }
        return instance;
    }

    public Object getState() {
        return state;
    }

    public void setState(Object state) {
        this.state = state;
    }

    public boolean isPlaying() {
        return AudioPlayerService.isPlaying();
    }

    public void registerListener(AudioPlayerService.AudioPlayerListener listener) {
        AudioPlayerService.registerListener(listener);
    }

    
    public void play(Context context, final String path, final String operationCode) {
        // A null or empty path sends no intent and only logs an error; operationCode goes into the
        // intent even when null.
        if (!TextUtils.isEmpty(path)) {
            Intent intent = new Intent(context, AudioPlayerService.class);
            intent.setAction("com.belrazo.binder.action.PLAY");
            intent.putExtra("dataSource", path);
            intent.putExtra("operationCode", operationCode);
            context.startService(intent);
        } else {
            Log.e("AudioPlayerService", "play(), path is empty");
        }
    }

    public void stop(Context context, String operationCode) {
        Intent intent = new Intent(context, AudioPlayerService.class);
        intent.setAction("com.belrazo.binder.action.STOP");
        intent.putExtra("operationCode", operationCode);
        context.startService(intent);
    }
    
}
