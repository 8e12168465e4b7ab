/*
 * Button handler that only dismisses the dialog whose button was clicked, with no other effect.
 */
package com.belrazo.binder.filedialog;

import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnClickListener {
    final FilesFragment fragment;

    DismissListener(FilesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
