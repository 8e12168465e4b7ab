/*
 * Dialog button listener that only dismisses its dialog. ReviewFragment uses it for the cover
 * chooser's Cancel button.
 */
package com.belrazo.binder.timeline;

import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnClickListener {
    final ReviewFragment fragment;

    DismissListener(ReviewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
