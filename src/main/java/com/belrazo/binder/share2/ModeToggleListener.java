/*
 * Dialog list listener that starts an image or PDF task on the share helper. The constructor fixes
 * the kind of task through taskType, and the adapter id of the tapped item chooses the boolean
 * argument.
 */
package com.belrazo.binder.share2;

import android.content.DialogInterface;
import android.widget.ArrayAdapter;

class ModeToggleListener implements DialogInterface.OnClickListener {
    final FilesShareHelper helper;
    final ArrayAdapter adapter;
    final int taskType;

    ModeToggleListener(FilesShareHelper helper, ArrayAdapter adapter, int taskType) {
        this.helper = helper;
        this.adapter = adapter;
        this.taskType = taskType;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // Id 107 passes true and id 108 passes false, while taskType 0 picks the image task and 1
        // the PDF task; for example, id 108 with taskType 1 calls startPdfTask(false), and any
        // other id or taskType does nothing.
        int itemId = (int) this.adapter.getItemId(which);
        if (itemId == 107) {
            switch (this.taskType) {
                case 0:
                    this.helper.startImageTask(true);
                    break;
                case 1:
                    this.helper.startPdfTask(true);
                    break;
                default:
                    break;
            }
        } else if (itemId == 108) {
            switch (this.taskType) {
                case 0:
                    this.helper.startImageTask(false);
                    break;
                case 1:
                    this.helper.startPdfTask(false);
                    break;
                default:
                    break;
            }
        }
    }
}
