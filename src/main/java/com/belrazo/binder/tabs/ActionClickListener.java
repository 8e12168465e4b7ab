/*
 * Dialog click listener that tells the owning MainActivity the login succeeded, whichever dialog
 * button was pressed.
 */
package com.belrazo.binder.tabs;

import android.content.DialogInterface;

class ActionClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    ActionClickListener(MainActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.onLoginSucceeded();
    }
}
