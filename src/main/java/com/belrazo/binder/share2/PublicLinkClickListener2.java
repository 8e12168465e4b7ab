/*
 * Handles a tap in the public link dialog by item id. 104 copies the link, 105 posts to the bus a
 * Token built with 230 that carries the link as its spare, and 106 opens the system share chooser.
 * Other ids do nothing.
 */
package com.belrazo.binder.share2;

import android.content.DialogInterface;
import android.widget.ArrayAdapter;

import com.belrazo.binder.BusHolder;
import com.belrazo.binder.message.Token;

class PublicLinkClickListener2 implements DialogInterface.OnClickListener {
    final PageShareHelper2 helper;
    final ArrayAdapter adapter;
    final String linkUrl;

    PublicLinkClickListener2(PageShareHelper2 helper, ArrayAdapter adapter, String linkUrl) {
        this.helper = helper;
        this.adapter = adapter;
        this.linkUrl = linkUrl;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The cases reuse the keys that showLinkDialog put in its item map.
        int itemId = (int) adapter.getItemId(which);
        switch (itemId) {
            case 104:
                PageShareHelper2.copyLink(linkUrl);
                break;
            case 105:
                Token token = new Token(230);
                token.setSpare(linkUrl);
                BusHolder.getInstance().post(token);
                break;
            case 106:
                PageShareHelper2.shareText(linkUrl);
                break;
            default:
                break;
        }
    }
}
