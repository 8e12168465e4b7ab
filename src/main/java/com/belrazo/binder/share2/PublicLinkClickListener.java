/*
 * Handles a tap in the public link dialog by the tapped row's item id: 104 copies the text, 105
 * posts a Token carrying the text on the event bus, and 106 opens the system share sheet.
 */
package com.belrazo.binder.share2;

import android.content.DialogInterface;
import android.widget.ArrayAdapter;

import com.belrazo.binder.BusHolder;
import com.belrazo.binder.message.Token;

class PublicLinkClickListener implements DialogInterface.OnClickListener {
    final ResourceFeedShareHelper helper;
    final ArrayAdapter adapter;
    final String text;

    PublicLinkClickListener(ResourceFeedShareHelper helper, ArrayAdapter adapter, String text) {
        this.helper = helper;
        this.adapter = adapter;
        this.text = text;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        int optionId = (int) adapter.getItemId(which);
        switch (optionId) {
            case 104:
                helper.copyToClipboard(text);
                break;
            case 105:
                // The text travels in the token's spare field so a bus subscriber for type 232 can
                // read it; ids outside 104 to 106 are ignored.
                Token token = new Token(232);
                token.setSpare(text);
                BusHolder.getInstance().post(token);
                break;
            case 106:
                helper.shareText(text);
                break;
        }
    }
}
