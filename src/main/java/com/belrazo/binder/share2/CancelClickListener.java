/*
 * Dismisses whichever dialog it is attached to; PageShareHelper2 uses it as the Cancel button of
 * the public link dialog.
 */
package com.belrazo.binder.share2;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
    final PageShareHelper2 helper;

    CancelClickListener(PageShareHelper2 helper) {
        this.helper = helper;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
