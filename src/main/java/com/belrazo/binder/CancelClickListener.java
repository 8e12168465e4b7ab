/*
 * Negative-button handler for UpgradeDialogFragment that only dismisses the dialog; the stored
 * fragment is not used.
 */
package com.belrazo.binder;

import android.content.DialogInterface;

class CancelClickListener implements android.content.DialogInterface.OnClickListener {
    final UpgradeDialogFragment owner;
    CancelClickListener(UpgradeDialogFragment owner) {
        this.owner = owner;
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
