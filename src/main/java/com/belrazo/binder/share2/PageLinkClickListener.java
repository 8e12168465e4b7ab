/*
 * Handles a pick in the public-link dialog that PageShareHelper.showLinkDialog builds, using the
 * adapter's item id as the option key. Email Link posts a Token with the link on the app bus. The
 * token code depends on whether the helper's page is a group. Copy and More go to the helper's
 * static link methods.
 */
package com.belrazo.binder.share2;

import android.content.DialogInterface;
import android.widget.ArrayAdapter;

import com.belrazo.binder.BusHolder;
import com.belrazo.binder.board.PageGroupItem;
import com.belrazo.binder.message.Token;

class PageLinkClickListener implements DialogInterface.OnClickListener {
    final PageShareHelper owner;
    final ArrayAdapter<String> adapter;
    final String link;

    PageLinkClickListener(PageShareHelper owner, ArrayAdapter<String> adapter, String link) {
        this.owner = owner;
        this.adapter = adapter;
        this.link = link;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The ids must match the keys 104–106 that showLinkDialog put in its options map.
        int resId = (int)adapter.getItemId(which);
        switch(resId) {
            case 105: // email link
                // The helper's current page picks the code. For example, an item set through
                // setPageGroup gives 235, and a plain page set through setPage gives 234.
                Token token = new Token(owner.page instanceof PageGroupItem ? 235
                        : 234);
                token.setSpare(link);
                BusHolder.getInstance().post(token);
                break;
            case 104: // copy
                owner.copyLink(link);
                break;
            case 106: // more
                owner.shareText(link);
                break;
        }
    }
}
