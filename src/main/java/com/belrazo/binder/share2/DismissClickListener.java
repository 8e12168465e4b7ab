/*
 * Click listener that only dismisses the dialog it belongs to; the button index is ignored.
 */
package com.belrazo.binder.share2;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {
    final BinderShareHelper shareOptions;

    DismissClickListener(BinderShareHelper shareOptions) {
        this.shareOptions = shareOptions;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
