/*
 * Dialog button handler with an empty body, so a tap gets only the dialog's usual behaviour, which
 * for an AlertDialog button is closing it.
 */
package com.belrazo.binder.pageview;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {

    final BasePageViewFragment pageFragment;

    DismissClickListener( BasePageViewFragment fragment ) {
        super();
        this.pageFragment = fragment;
    }

    @Override
    public void onClick( DialogInterface dialog, int which ) {

        // Do nothing
    }
}
