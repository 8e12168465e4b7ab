/*
 * Handles a tap in the share options dialog. 101 opens the public link dialog through handleLink,
 * using the helper's activity and the link this listener was built with. 103 shows the image
 * options dialog with action 1 when some page has elements, and otherwise exports the first page
 * without annotation.
 */
package com.belrazo.binder.share2;

import android.content.DialogInterface;
import android.widget.ArrayAdapter;

class ShareOptionsClickListener2 implements DialogInterface.OnClickListener {
    final PageShareHelper2 helper;
    final ArrayAdapter adapter;
    final String linkUrl;

    ShareOptionsClickListener2(PageShareHelper2 helper, ArrayAdapter adapter, String linkUrl) {
        this.helper = helper;
        this.adapter = adapter;
        this.linkUrl = linkUrl;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        int itemId = (int) adapter.getItemId(which);
        switch (itemId) {
            case 101:
                // handleLink does nothing for a null or empty link.
                helper.handleLink(helper.activity, linkUrl);
                break;
            case 103:
                if (helper.hasShareableContent()) {
                    helper.showImageOptions(1);
                } else {
                    helper.exportPages(false);
                }
                break;
            default:
                break;
        }
    }
}
