/*
 * Stand-in for the WebRTC-based audio conference engine of live meetings (org.webrtc), whose
 * native media library no registry here serves. It lets a meeting run without sound: joining
 * reports success, mute and unmute keep their state, leaving ends the session, and no audio is
 * captured, sent or played.
 */
package org.webrtc.audioconf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Random;

/** The one audio engine instance: create, join, mute, leave, release. */
public class MXRTCMediaModel {
    /** The connection type joins report: no network connection, as no audio is streamed. */
    public static final int CONNECTION_NONE = 0;

    public static class MXRTCExcpetion extends Exception {
        public MXRTCExcpetion(String message) {
            super(message);
        }
    }

    private static MXRTCMediaModel sInstance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private MXRTCMediaModelCallback callback;
    private boolean joined;
    private boolean muted = true;
    private long ssrc;

    private MXRTCMediaModel(Context context) {
    }

    public static synchronized void createInst(Context context) throws MXRTCExcpetion {
        if (context == null) {
            throw new MXRTCExcpetion("No context for the audio engine");
        }
        if (sInstance == null) {
            sInstance = new MXRTCMediaModel(context);
        }
    }

    public static synchronized MXRTCMediaModel getInst() {
        return sInstance;
    }

    public static synchronized void releaseInst() {
        if (sInstance != null) {
            sInstance.leaveAudioConference();
            sInstance = null;
        }
    }

    public synchronized void setCallback(MXRTCMediaModelCallback callback) {
        this.callback = callback;
    }

    /** Joins the conference: takes the config's mute state and a stream id, then reports joined. */
    public synchronized void joinAudioConference(MXAudioConfConfig config, MXNetworkProxyInfo proxyInfo, String appName) {
        muted = config.isMute;
        ssrc = 1 + (new Random().nextInt() & 0x7ffffffe);
        joined = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                MXRTCMediaModelCallback cb;
                synchronized (MXRTCMediaModel.this) {
                    cb = joined ? callback : null;
                }
                if (cb != null) {
                    cb.onACStreamStatusJoined(CONNECTION_NONE);
                }
            }
        });
    }

    /** Leaves the conference; the callback, if still set, hears that it left. */
    public synchronized void leaveAudioConference() {
        if (!joined) {
            return;
        }
        joined = false;
        ssrc = 0;
        final MXRTCMediaModelCallback cb = callback;
        if (cb != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    cb.onACStreamStatusLeft(0);
                }
            });
        }
    }

    public synchronized boolean isMuted() {
        return muted;
    }

    public synchronized void muteAudio() {
        muted = true;
    }

    public synchronized void unmuteAudio() {
        muted = false;
    }

    /** This participant's stream id while joined, else 0. */
    public synchronized long getSSRC() {
        return ssrc;
    }

    /** Echo cancellation applies to the native engine only, which this one is not: -1. */
    public int setEcStatus(int mode) {
        return -1;
    }
}
