/*
 * Singleton that listens to the proximity sensor, holds a wake lock, watches headset plug
 * broadcasts and restores the speakerphone setting afterwards. start saves the speakerphone state,
 * registers the proximity listener and takes the wake lock when a sensor manager is present, and
 * registers a new HeadsetPlugReceiver. stop undoes each of these. The nearRequested and
 * proximityForced flags decide whether registerProximity registers anything.
 */
package com.belrazo.binder.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.PowerManager;
import android.util.Log;

public class ProximityController {

    private static ProximityController instance;
    private Context context;
    private PowerManager.WakeLock wakeLock;
    private boolean wakeLockEnabled = true;
    private SensorEventListener proximityListener;
    private SensorManager sensorManager;
    private BroadcastReceiver headsetReceiver;
    private boolean headsetReceiverEnabled = true;
    private AudioManager audioManager;
    private boolean sensorEnabled = false;
    private boolean proximityActive = false;
    private boolean savedSpeakerphoneState = false;

    private boolean nearRequested;
    private boolean proximityForced;

    private boolean audioRoutingRequested;

    private ProximityController() {
    }

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner one stops two threads that both saw null from each creating one.
     */
    public static ProximityController getInstance() {
        if (instance == null) {
            synchronized (ProximityController.class) {
                if (instance == null) {
                    instance = new ProximityController();
                }
            }
        }
        return instance;
    }

    public SensorEventListener getProximityListener() {
        return proximityListener;
    }

    public BroadcastReceiver getHeadsetReceiver() {
        return headsetReceiver;
    }

    public void setHeadsetReceiver(BroadcastReceiver headsetReceiver) {
        this.headsetReceiver = headsetReceiver;
    }

    public void setNearRequested(boolean nearRequested) {
        this.nearRequested = nearRequested;
    }

    public void setAudioRoutingRequested(boolean audioRoutingRequested) {
        this.audioRoutingRequested = audioRoutingRequested;
    }

    public boolean registerProximity() {
        // Registers at SENSOR_DELAY_FASTEST only when a sensor manager exists and near is
        // requested or proximity is forced; otherwise it returns false without touching the
        // sensor.
        if (sensorManager != null && (nearRequested || proximityForced)) {
            Log.d("SensorProximity", "registered proximity listener");
            boolean registerResult = sensorManager.registerListener(getProximityListener(), sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_FASTEST);
            return registerResult;
        }
        return false;
    }

    public void unregisterProximity() {
        Log.d("SensorProximity", "unregistered proximity listener");
        if (getProximityListener() != null) {
            try {
                sensorManager.unregisterListener(getProximityListener());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void start() {
        if (context == null) {
            return;
        }

        setNearRequested(true);

        if (audioManager != null) {
            // Saved so stop can put the speakerphone back to its state before start.
            savedSpeakerphoneState = audioManager.isSpeakerphoneOn();
        }

        if (sensorManager != null) {
            if (!registerProximity()) {
                Log.d("SensorProximity", "No proximity sensor available");
            }
            // The wake lock is taken only when a sensor manager exists, while stop releases it
            // whenever it is held; the isHeld check avoids a second acquire on a repeated start.
            if (wakeLockEnabled && wakeLock != null && !wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        }

        if (headsetReceiverEnabled) {
            // Each start stores a new receiver in place of the old one, so stop can unregister
            // only the latest registration.
            setHeadsetReceiver(new HeadsetPlugReceiver());
            context.registerReceiver(getHeadsetReceiver(), new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        }

    }

    public void stop() {
        // With nearRequested cleared, any later registerProximity call does nothing unless
        // proximity is forced.
        setNearRequested(false);
        unregisterProximity();

        if (audioManager != null) {
            audioManager.setSpeakerphoneOn(savedSpeakerphoneState);
        }
        proximityActive = false;

        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        if (getHeadsetReceiver() != null && context != null) {
            context.unregisterReceiver(getHeadsetReceiver());
        }
    }
}
