/*
 * Dialog click listener whose onClick does nothing, whichever button is pressed.
 */
package com.belrazo.binder.tabs;

import android.content.DialogInterface;

class NoOpClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    NoOpClickListener(MainActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {}
}
