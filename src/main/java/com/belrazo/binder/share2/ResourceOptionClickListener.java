/*
 * Handles the share options dialog: adapter id 101 opens the public link dialog on the helper's
 * current activity with the stored text, and 103 starts the helper's open-in task.
 */
package com.belrazo.binder.share2;

import android.content.DialogInterface;
import android.widget.ArrayAdapter;

class ResourceOptionClickListener implements DialogInterface.OnClickListener {
    final ResourceFeedShareHelper helper;
    final ArrayAdapter adapter;
    final String text;

    ResourceOptionClickListener(ResourceFeedShareHelper helper, ArrayAdapter adapter, String text) {
        this.helper = helper;
        this.adapter = adapter;
        this.text = text;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Ids other than 101 and 103 are ignored.
        int optionId = (int) adapter.getItemId(which);
        switch (optionId) {
            case 101:
                helper.showCopyOptions(helper.activity, text);
                break;
            case 103:
                helper.startTask();
                break;
        }
    }
}
