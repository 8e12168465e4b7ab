/*
 * Handles a pick in a BinderShareHelper link dialog, using the adapter's item id as the option
 * key. Email Link posts a Token carrying the link on the app bus. Copy and More go to the helper's
 * link methods.
 */
package com.belrazo.binder.share2;

import android.content.DialogInterface;
import android.widget.ArrayAdapter;

import com.belrazo.binder.BusHolder;
import com.belrazo.binder.message.Token;

class ShareOptionClickListener implements DialogInterface.OnClickListener{
    final BinderShareHelper shareOptions;
    final ArrayAdapter<String> adapter;
    final String link;

    ShareOptionClickListener(BinderShareHelper shareOptions, ArrayAdapter<String> adapter, String link) {
        this.shareOptions = shareOptions;
        this.adapter = adapter;
        this.link = link;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The ids are expected to be the option keys 104–106, as in the other link listeners of
        // this package.
        int resId = (int)adapter.getItemId(which);
        switch(resId) {
            case 105: // email link
                // Code 231 differs from the codes the files listener (233) and the page listener
                // (234, 235) use, so each kind of email request stays distinct on the bus.
                Token token = new Token(231);
                token.setSpare(link);
                BusHolder.getInstance().post(token);
                break;
            case 104: // copy
                shareOptions.copyLink(link);
                break;
            case 106: // more
                shareOptions.shareText(link);
                break;
        }
    }
}
