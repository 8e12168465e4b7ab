package com.belrazo.binder.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Follows the wired headset while the proximity controller runs: with a headset in, the call
 * audio is not at the ear, so the proximity sensor is let go; when it is pulled out, the sensor is
 * taken again.
 */
class HeadsetPlugReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
            return;
        }
        int state = intent.getIntExtra("state", -1);
        ProximityController controller = ProximityController.getInstance();
        if (state == 1) {
            Log.d("SensorProximity", "headset plugged");
            controller.unregisterProximity();
        } else if (state == 0) {
            Log.d("SensorProximity", "headset unplugged");
            controller.registerProximity();
        }
    }
}
