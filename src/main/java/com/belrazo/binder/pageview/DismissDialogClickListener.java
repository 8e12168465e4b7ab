/*
 * Dialog button handler that dismisses the dialog it was clicked in; the stored fragment plays no
 * part in the click.
 */
package com.belrazo.binder.pageview;

import android.content.DialogInterface;

class DismissDialogClickListener implements DialogInterface.OnClickListener {

    final BasePageViewFragment pageFragment;

    DismissDialogClickListener( BasePageViewFragment fragment ) {
        super();
        this.pageFragment = fragment;
    }

    @Override
    public void onClick( DialogInterface dialog, int which ) {
        dialog.dismiss();
    }
}
