/*
 * Cancel button listener for ResourceFeedShareHelper's share options dialog; a tap dismisses that
 * dialog and leaves the helper's state unchanged.
 */
package com.belrazo.binder.share2;

import android.content.DialogInterface;

class DismissResourceOptionsListener implements DialogInterface.OnClickListener {
    final ResourceFeedShareHelper owner;

    DismissResourceOptionsListener(ResourceFeedShareHelper owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
