/*
 * Waits for the user to come online before joining a meet. handleMiaAction queues a what=1 message
 * carrying the session key, and each delivery either joins the meet or re-queues itself 3 seconds
 * later. The retry count lives in NotificationHandler so that handleMiaAction can reset it.
 */
package com.belrazo.binder.intent;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.jhk.R;

final class JoinRetryHandler extends Handler {
    JoinRetryHandler() {
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                if (BinderApplicationDelegate.isUserOnline()) {
                    NotificationHandler.retryCount = 0;
                    NotificationHandler.retryHandler.removeMessages(1);
                    NotificationHandler.joinMeet((String) msg.obj);
                } else {
                    NotificationHandler.retryCount++;
                    // Counts 1 to 10 re-queue the message. The 11th offline delivery, about 33
                    // seconds after the first one was queued, gives up with a toast.
                    if (NotificationHandler.retryCount <= 10) {
                        // A copy is sent because the Looper recycles the delivered message once
                        // handleMessage returns.
                        Message m = Message.obtain(msg);
                        NotificationHandler.retryHandler.sendMessageDelayed(m, 3000L);
                    } else {
                        Context context = BinderApplicationDelegate.getContext();

                        UiUtils.showToast(context, R.string.Join_Failed);
                    }
                }
                break;
        }
        super.handleMessage(msg);
    }
}
