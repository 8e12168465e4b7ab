/*
 * Dialog button listener that dismisses its dialog when a button is tapped and keeps a reference
 * to the share helper.
 */
package com.belrazo.binder.share2;

import android.content.DialogInterface;

class ExitDialogListener implements DialogInterface.OnClickListener {
    final FilesShareHelper helper;

    ExitDialogListener(FilesShareHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }
}
