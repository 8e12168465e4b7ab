/*
 * Cancel button listener for ResourceFeedShareHelper's public link dialog; a tap just dismisses
 * the dialog and changes no helper state.
 */
package com.belrazo.binder.share2;

import android.content.DialogInterface;

class DismissPublicLinkListener implements DialogInterface.OnClickListener {
    final ResourceFeedShareHelper owner;

    DismissPublicLinkListener(ResourceFeedShareHelper owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
