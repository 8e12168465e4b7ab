/*
 * Dialog button listener, built with a PageShareHelper2 owner, whose only action is dismissing the
 * dialog that was clicked.
 */
package com.belrazo.binder.share2;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener {
    final PageShareHelper2 owner;

    DismissDialogListener(PageShareHelper2 owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
