/*
 * Handler that hides the View carried in each message's obj by setting it GONE, so every message
 * sent to it must carry a View.
 */
package com.belrazo.binder.overlay;

import android.os.Handler;
import android.os.Message;
import android.view.View;

final class HideMessageHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {
        ((View)msg.obj).setVisibility(View.GONE);
    }
}
