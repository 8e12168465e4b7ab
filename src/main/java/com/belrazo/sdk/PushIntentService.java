package com.belrazo.sdk;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Receives push messages on a worker thread and hands each one to the app's onPushReceived.
 */
public abstract class PushIntentService extends IntentService {

    public PushIntentService() {
        super("PushIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            onPushReceived(this, intent);
        }
    }

    /**
     * One push message, as the intent that carried it.
     */
    protected abstract void onPushReceived(Context context, Intent intent);
}
