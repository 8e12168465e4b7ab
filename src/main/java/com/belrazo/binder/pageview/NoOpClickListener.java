/*
 * Dialog button handler with an empty body, so a tap gets only the dialog's usual button
 * behaviour.
 */
package com.belrazo.binder.pageview;

import android.content.DialogInterface;

class NoOpClickListener implements DialogInterface.OnClickListener {
    final BasePageViewFragment pageFragment;

    NoOpClickListener( BasePageViewFragment fragment ) {
        super();
        this.pageFragment = fragment;
    }

    @Override
    public void onClick( DialogInterface dialog, int which ) {

        // Do nothing
    }
}
