/*
 * Turns any broadcast it receives into a back press of its BaseActivity through handleBack.
 * BaseActivity creates it in its constructor and unregisters it in onPause.
 */
package com.belrazo.binder.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class BroadcastBackReceiver extends BroadcastReceiver {
    final BaseActivity activity;

    BroadcastBackReceiver(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.activity.handleBack();
    }
}
