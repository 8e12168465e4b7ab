/*
 * Broadcast receiver that maps two user-state actions onto the activity: the online action calls
 * placeholder() and the none action signs out; any other action is ignored.
 */
package com.belrazo.binder.tabs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Reacts to the user state broadcasts.
 */
class UserStateReceiver extends BroadcastReceiver {
    final MainActivity activity;

    UserStateReceiver(MainActivity activity) {
        super();
        this.activity = activity;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        
        // Comparing from the constants means a null action matches neither branch instead of
        // throwing.
        if("com.belrazo.binder.service.user_state_online".equals(action)) {
            activity.placeholder();
        } else if("com.belrazo.binder.service.user_state_none".equals(action)) {
            activity.signOut();
        }
    }
}
