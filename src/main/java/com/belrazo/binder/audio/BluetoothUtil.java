/*
 * Routes audio to a connected Bluetooth headset over SCO and tracks that link in a small state
 * machine. startSco and stopSco set the state to CONNECTING or DISCONNECTING, arm a 5-second
 * timeout on the shared handler, and, when a headset and device are known, ask for the audio link
 * to be opened or closed. The inner BluetoothReceiver reacts to SCO, headset and ACL broadcasts by
 * confirming the state, calling startSco or stopSco itself, and scheduling RejoinListener.rejoin
 * callbacks. deinit tears down in order: timeout, SCO link, receiver, then the headset profile
 * proxy.
 */
package com.belrazo.binder.audio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;

import com.belrazo.binder.BinderApplicationDelegate;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BluetoothUtil {
    private BluetoothReceiver receiver;
    private Handler handler;
    private AudioManager audioManager;
    /**
     * The receiver moves this to CONNECTED only from CONNECTING and to DISCONNECTED only from
     * DISCONNECTING; other reported transitions are logged and ignored.
     */
    private ScoState state;
    private BluetoothAdapter adapter;
    /**
     * Filled lazily by startSco from the first connected headset device, then reused by later
     * start and stop calls.
     */
    private BluetoothDevice device;
    private BluetoothHeadset headset;
    /**
     * Posted 5000 ms after each start or stop request; each request cancels earlier postings
     * first, so at most one is pending.
     */
    private Runnable scoTimeout;
    private static Logger log = LoggerFactory.getLogger(BluetoothUtil.class);


    private void startTimeout() {
        handler.postDelayed(scoTimeout, 5000);
    }

    private void cancelTimeout() {
        handler.removeCallbacks(scoTimeout);
    }

    private enum ScoState {
        UNKNOWN,
        CONNECTING,
        DISCONNECTING,
        CONNECTED,
        DISCONNECTED
    }

    public interface RejoinListener {
        void rejoin();
    }

    /**
     * Notified through rejoin after SCO audio connects and after the Bluetooth link drops.
     */
    RejoinListener listener;

    public void deinit() {
        log.debug("BluetoothUtil", "deinitBluetoothAudio");

        // A null adapter means there is nothing to tear down, so a second deinit returns here once
        // the first has cleared it.
        if (adapter == null) {
            return;
        }

        cancelTimeout();

        // stopSco runs before the receiver and proxy are released because it needs headset and
        // device; the state is then forced to DISCONNECTED, since no broadcast can confirm it once
        // the receiver is gone.
        stopSco();
        state = ScoState.DISCONNECTED;

        BinderApplicationDelegate.getContext().unregisterReceiver(receiver);
        receiver = null;

        adapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
        headset = null;
        adapter = null;
    }

    public void startSco() {
        log.debug("BluetoothUtil", "startBluetoothSco");

        cancelTimeout();

        state = ScoState.CONNECTING;
        startTimeout();

        if (headset != null) {
            audioManager.setBluetoothScoOn(true);

            // Only the first entry of getConnectedDevices is used, so with several headsets the
            // choice follows list order.
            if (headset != null && device == null) {
                List<BluetoothDevice> connectedDevices =
                        headset.getConnectedDevices();
                if (connectedDevices.size() > 0) {
                    device = connectedDevices.get(0);
                }
            }

            // Without a device the state stays CONNECTING and the timeout stays armed.
            if (device == null) {
                log.debug("BluetoothUtil", "No connected devices found.");
                return;
            }

            // Below API 18 the public AudioManager call is used. From API 18 a method on the
            // headset proxy is looked up by name and invoked through reflection; reflective
            // failures are logged and leave the state at CONNECTING.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                log.debug("BluetoothUtil", "mAudioManager.startBluetoothSco");
                audioManager.startBluetoothSco();
            } else {
                try {
                    log.debug("BluetoothUtil", "startScoUsingVirtualVoiceCall");
                    Boolean result = (Boolean)headset.getClass().getDeclaredMethod(
                            "startScoUsingVirtualVoiceCall",
                            BluetoothDevice.class).invoke(headset, device);
                    log.debug("BluetoothUtil", "startScoUsingVirtualVoiceCall: " + result);

                } catch (NoSuchMethodException e) {
                    log.error("BluetoothUtil", e.getMessage(), e);
                } catch (InvocationTargetException e) {
                    log.error("BluetoothUtil", e.getMessage(), e);
                } catch (IllegalAccessException e) {
                    log.error("BluetoothUtil", e.getMessage(), e);
                }
            }
        }
    }

    public void stopSco() {
        log.debug("BluetoothUtil", "stopBluetoothSco");
        cancelTimeout();
        state = ScoState.DISCONNECTING;
        startTimeout();

        // stopSco never looks up a device itself, so it only acts once startSco has stored one.
        if (headset != null && device != null) {
            audioManager.setBluetoothScoOn(false);

            state = ScoState.DISCONNECTING;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                log.debug("BluetoothUtil", "mAudioManager.stopBluetoothSco");
                audioManager.stopBluetoothSco();
            } else {
                try {
                    log.debug("BluetoothUtil", "stopScoUsingVirtualVoiceCall");
                    Boolean result = (Boolean)headset.getClass().getDeclaredMethod(
                            "stopScoUsingVirtualVoiceCall",
                            BluetoothDevice.class).invoke(headset, device);
                    log.debug("BluetoothUtil", "result: " + result);
                    // On the reflective path the state becomes DISCONNECTED at once, so a later
                    // STATE_AUDIO_DISCONNECTED broadcast is only logged; below API 18 that
                    // broadcast does the confirming.
                    state = ScoState.DISCONNECTED;

                } catch (NoSuchMethodException e) {
                    log.error("BluetoothUtil", e.getMessage(), e);
                } catch (InvocationTargetException e) {
                    log.error("BluetoothUtil", e.getMessage(), e);
                } catch (IllegalAccessException e) {
                    log.error("BluetoothUtil", e.getMessage(), e);
                }
            }
        }
    }

    class BluetoothReceiver extends BroadcastReceiver {

        BluetoothUtil owner;

        @Override
        public void onReceive(Context context, Intent intent) {
            log.debug("BluetoothUtil", "BluetoothReceiver onReceive: intent = " + intent);
            String action = intent.getAction();

            // Broadcast action: Audio SCO connection state has changed.
            if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action)) {
                // A missing SCO state extra yields -1, which matches no branch and is ignored.
                int state = intent.getIntExtra(
                        AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                    log.debug("BluetoothUtil", "SCO SCO_AUDIO_STATE_CONNECTED");
                    log.debug("BluetoothUtil", "isBluetoothScoOn: "
                            + owner.audioManager.isBluetoothScoOn());
                    // If the SCO link comes up while the SCO routing flag is off, the flag is
                    // turned on here so audio goes to the headset.
                    if (!owner.audioManager.isBluetoothScoOn()) {
                        owner.audioManager.setBluetoothScoOn(true);
                        log.debug("BluetoothUtil", "isBluetoothScoOn: "
                                + owner.audioManager.isBluetoothScoOn());
                    }
                    log.debug("BluetoothUtil", "isBluetoothScoAvailableOffCall: "
                            + owner.audioManager.isBluetoothScoAvailableOffCall());
                } else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                    log.debug("BluetoothUtil", "SCO SCO_AUDIO_STATE_DISCONNECTED");
                    log.debug("BluetoothUtil", "isBluetoothScoOn: "
                            + owner.audioManager.isBluetoothScoOn());
                    log.debug("BluetoothUtil", "isBluetoothScoAvailableOffCall: "
                            + owner.audioManager.isBluetoothScoAvailableOffCall());

                } else if (state == AudioManager.SCO_AUDIO_STATE_ERROR) {
                    log.error("BluetoothUtil", "SCO_AUDIO_STATE_ERROR");
                }
            }

            if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                // The connection state defaults to STATE_DISCONNECTED when absent, so such a
                // broadcast triggers stopSco rather than being ignored.
                int extraData = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE,
                        BluetoothHeadset.STATE_DISCONNECTED);
                int extraPrevData = intent.getIntExtra(BluetoothHeadset.EXTRA_PREVIOUS_STATE, 0);

                log.debug("BluetoothUtil", "BT Prev state = "+extraPrevData);
                log.debug("BluetoothUtil", "BT state = "+extraData);

                // When connection state changes to connected, attempts to start.
                if (extraData == BluetoothHeadset.STATE_CONNECTED) {
                    log.debug("BluetoothUtil", "BT STATE_CONNECTED");
                    owner.startSco();
                } else if (extraData == BluetoothHeadset.STATE_DISCONNECTED) {
                    log.debug("BluetoothUtil", "BT STATE_DISCONNECTED");
                    owner.stopSco();
                }
            } else if (BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED.equals(action)) {
                int sco = BluetoothHeadset.STATE_AUDIO_DISCONNECTED;
                int extraData = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, sco);
                log.debug("BluetoothUtil", "extraData = " + extraData);

                // Any audio state other than STATE_AUDIO_CONNECTED is handled as a disconnect.
                if (extraData == BluetoothHeadset.STATE_AUDIO_CONNECTED) {
                    log.debug("BluetoothUtil", "STATE_AUDIO_CONNECTED");
                    if (owner.state == ScoState.CONNECTING)
                        owner.state = ScoState.CONNECTED;
                    else
                        log.debug("BluetoothUtil", "Ignore state from "+owner.state.name());

                    // Two rejoin callbacks are posted, 10 s and 15 s after audio connects. Later
                    // broadcasts, stopSco and deinit cancel neither, and a repeated connect
                    // broadcast posts two more.
                    owner.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            owner.listener.rejoin();
                        }
                    }, 10000);

                    owner.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            owner.listener.rejoin();
                        }
                    }, 15000);
                } else {
                    log.debug("BluetoothUtil", "STATE_AUDIO_DISCONNECTED");
                    if (owner.state == ScoState.DISCONNECTING)
                        owner.state = ScoState.DISCONNECTED;
                    else
                        log.debug("BluetoothUtil", "Ignore state from "+owner.state.name());
                }
            }

            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                log.debug("BluetoothUtil", "ACTION_ACL_CONNECTED");

            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                log.debug("BluetoothUtil", "ACTION_ACL_DISCONNECTED");
                if (owner.listener != null) {
                    log.debug("BluetoothUtil", "Rejoin the audio");
                    // Rejoin follows half a second after the ACL link drops, whether or not SCO
                    // was ever started.
                    owner.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            owner.listener.rejoin();
                        }
                    }, 500);
                }
            }
        }
    }
}
