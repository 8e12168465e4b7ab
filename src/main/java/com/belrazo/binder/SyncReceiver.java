package com.belrazo.binder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belrazo.binder.reactor.Reactor;

/**
 * Receives the wake up broadcast and passes it on to the reactor.
 *
 */
public class SyncReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Wakes the reactor first, then schedules the next alarm.
        Reactor.getInstance().wakeUp();
        Reactor.getInstance().scheduleAlarm();
    }
}
