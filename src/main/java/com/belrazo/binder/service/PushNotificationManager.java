package com.belrazo.binder.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.belrazo.binder.intent.NotificationHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * While attached, receives the push broadcasts that the notification process sends
 * ("com.belrazo.push.intent.RECEIVE") and hands each one to NotificationHelper. Registered with the
 * application under SERVICE_NAME.
 */
public class PushNotificationManager {
    public static final String SERVICE_NAME = "com.belrazo.binder.service.PushNotificationService";
    static final String ACTION_RECEIVE = "com.belrazo.push.intent.RECEIVE";

    private static final Logger LOG = LoggerFactory.getLogger(PushNotificationManager.class);

    private BroadcastReceiver receiver;

    /**
     * Starts receiving; a second attach without detach is ignored.
     */
    public synchronized void attach(Context context) {
        if (context == null || receiver != null) {
            return;
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                NotificationHelper.handleMessage(ctx, intent);
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_RECEIVE);
        // The sender is this app's own notification process, so the receiver need not be exported;
        // from API 33 on the flag has to be given.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
        LOG.debug("attach()");
    }

    public synchronized void detach(Context context) {
        if (context == null || receiver == null) {
            return;
        }
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            LOG.warn("detach(), receiver was not registered", e);
        }
        receiver = null;
        LOG.debug("detach()");
    }
}
