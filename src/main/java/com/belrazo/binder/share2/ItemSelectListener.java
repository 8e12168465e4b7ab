/*
 * Dialog list listener that handles one item only. When the adapter's id for the tapped position
 * is 101, it calls the helper's showShareMenu with the stored target, and every other id does
 * nothing.
 */
package com.belrazo.binder.share2;

import android.content.DialogInterface;
import android.widget.ArrayAdapter;

class ItemSelectListener implements DialogInterface.OnClickListener {
    final FilesShareHelper helper;
    final ArrayAdapter adapter;
    final String shareTarget;

    ItemSelectListener(FilesShareHelper helper, ArrayAdapter adapter, String shareTarget) {
        this.helper = helper;
        this.adapter = adapter;
        this.shareTarget = shareTarget;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        int itemId = (int) this.adapter.getItemId(which);
        if (itemId == 101) {
            this.helper.showShareMenu(this.shareTarget);
        }
    }
}
