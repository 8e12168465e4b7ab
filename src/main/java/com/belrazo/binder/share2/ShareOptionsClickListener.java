/*
 * Handles a pick in PageShareHelper's share-options dialog. Public Link opens the link dialog on
 * the helper's activity. Open in either asks about annotations or opens the page straight away.
 */
package com.belrazo.binder.share2;

import android.content.DialogInterface;
import android.widget.ArrayAdapter;

class ShareOptionsClickListener implements DialogInterface.OnClickListener {
    final PageShareHelper owner;
    final ArrayAdapter<String> adapter;
    final String link;

    ShareOptionsClickListener(PageShareHelper owner, ArrayAdapter<String> adapter, String link) {
        this.owner = owner;
        this.adapter = adapter;
        this.link = link;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        int resId = (int)adapter.getItemId(which);
        switch(resId) {
            case 101: // public link
                // showShareMenu ignores an empty link, so with no link this row shows nothing.
                owner.showShareMenu(owner.activity, link);
                break;
            case 103: // open in
                // Type 1 makes TypeClickListener call startPdfTask. A page with no elements skips
                // the question and opens without annotations.
                if(owner.hasRenderablePage()) {
                    owner.showTypeChooser(1);
                } else {
                    owner.startPdfTask(false);
                }
                break;
        }
    }
}
