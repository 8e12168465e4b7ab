/*
 * Receives push messages through the PushIntentService base class and passes each received intent,
 * with its context, to NotificationHelper.handleMessage.
 */
package com.belrazo.jhk;

import android.content.Context;
import android.content.Intent;

import com.belrazo.binder.intent.NotificationHelper;
import com.belrazo.sdk.PushIntentService;

public class MXPushIntentService extends PushIntentService {

    @Override
    protected void onPushReceived(Context context, Intent intent) {
        NotificationHelper.handleMessage(context, intent);
    }
}
