/*
 * Cancel button handler for the cover choice dialog in BinderSettingsFragment; a tap only
 * dismisses the dialog.
 */
package com.belrazo.binder.member;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {

    final BinderSettingsFragment fragment;

    CancelClickListener(BinderSettingsFragment f) {
        this.fragment = f;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Close the dialog
        dialog.dismiss();
    }

}
