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
    /**
     * A signature permission that the manifest declares and this app holds, so no other app does.
     */
    static final String RECEIVE_PERMISSION = "com.belrazo.jhk.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";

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
        // The sender is this app's own notification process, so the receiver is not exported: from
        // API 33 on by the flag, and below it, where a receiver registered at run time is exported,
        // by asking the sender for a permission that only this app holds.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter, RECEIVE_PERMISSION, null);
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
