/*
 * Handler for the splash activity: a message with what 0 marks navigation as pending and asks the
 * activity to navigate; other messages are ignored.
 */
package com.belrazo.binder.landingpage;

import android.os.Handler;
import android.os.Message;

class SplashHandler extends Handler {
    final BelrazoSplashActivity activity;

    SplashHandler(BelrazoSplashActivity activity){
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                // Set the pending navigation flag, then check and navigate.
                activity.pendingNavigation = true;
                activity.checkAndNavigate();
                break;
            default:
                break;
        }
        super.handleMessage(msg);
    }
}
