/*
 * Routes a tap on a dialog list item to the share helper. The action is chosen by the id the
 * adapter reports for the tapped position, and the constructor fixes the target used for sharing.
 */
package com.belrazo.binder.share2;

import android.content.DialogInterface;
import android.widget.ArrayAdapter;

class ItemActionListener implements DialogInterface.OnClickListener {
    final FilesShareHelper helper;
    final ArrayAdapter adapter;
    final String shareTarget;

    ItemActionListener(FilesShareHelper helper, ArrayAdapter adapter, String shareTarget) {
        this.helper = helper;
        this.adapter = adapter;
        this.shareTarget = shareTarget;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // The action is keyed to the adapter's id, not to the position, so any id other than 101
        // or 103 does nothing.
        int itemId = (int) this.adapter.getItemId(which);
        if (itemId == 101) {
            this.helper.showShareMenu(this.shareTarget);
        } else if (itemId == 103) {
            // When canShare() is false, the chooser call is skipped and a PDF task starts directly
            // with false.
            if (this.helper.canShare()) {
                this.helper.showTypeChooser(1);
            } else {
                this.helper.startPdfTask(false);
            }
        }
    }
}
