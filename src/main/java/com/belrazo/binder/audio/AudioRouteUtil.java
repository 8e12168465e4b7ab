/*
 * Watches system broadcasts for headphones being removed or connected and forwards them to a
 * single AudioRouteListener. register builds a fresh inner receiver and registers it on the stored
 * context, and unregister removes it. setListener hands the listener to whichever receiver
 * register built last, so it must be called after register and again after each later register.
 */
package com.belrazo.binder.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.util.Log;

public class AudioRouteUtil {
    private Context context;
    private AudioReceiver receiver;
    /**
     * True only from a register call with a non-null context until the next successful unregister;
     * it keeps unregisterReceiver from being called for a receiver that was never registered.
     */
    private boolean registered;

    public AudioRouteUtil(Context context) {
        this.context = context;
    }

    public void register() {
        // Dropping any earlier registration first keeps at most one receiver registered per
        // instance when register is called twice.
        unregister();
        receiver = new AudioReceiver();
        if (context != null) {
            registered = true;
            context.registerReceiver(receiver, receiver.createIntentFilter());
        }
    }

    public void unregister() {
        try {
            if (registered) {
                context.unregisterReceiver(receiver);
                registered = false;
            }
        } catch (Throwable t) {
            // A failure while unregistering is logged and swallowed, and registered then stays
            // true.
            Log.e("AudioRouteUtil", t.getMessage(), t);
        }
    }

    public void setListener(AudioRouteListener listener) {
        if (listener != null) {
            receiver.setListener(listener);
        }
    }

    private class AudioReceiver extends BroadcastReceiver {
        private AudioRouteListener listener;

        public IntentFilter createIntentFilter() {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
            return intentFilter;
        }

        public void setListener(AudioRouteListener listener) {
            this.listener = listener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("AudioRouteUtil", "AudioReceiver onReceive: intent = " + intent);
            // AUDIO_BECOMING_NOISY carries no state extra and is reported as an unplug straight
            // away.
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                Log.w("AudioRouteUtil", "ACTION_AUDIO_BECOMING_NOISY");
                if (listener != null) {
                    listener.headsetUnplugged();
                }
            } else if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                // The extra is 0 for unplugged and 1 for plugged; a missing extra becomes -1,
                // falls into the default branch and is only logged.
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    case 0:
                        Log.w("AudioRouteUtil", "Headset is unplugged");
                        if (listener != null) {
                            listener.headsetUnplugged();
                        }

                        break;
                    case 1:
                        Log.w("AudioRouteUtil", "Headset is plugged");
                        if (listener != null) {
                            listener.headsetPlugged();
                        }

                        break;
                    default:
                        Log.w("AudioRouteUtil", "I have no idea what the headset state is");
                }

            }
        }
    }
}
