/*
 * Click listener that only dismisses its dialog; PageShareHelper uses it as the share-options
 * Cancel button.
 */
package com.belrazo.binder.share2;

import android.content.DialogInterface;

class DismissClickListener3 implements DialogInterface.OnClickListener {
    final PageShareHelper owner;

    DismissClickListener3(PageShareHelper owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
