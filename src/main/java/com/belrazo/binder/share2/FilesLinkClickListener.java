/*
 * Handles a pick in the public-link dialog that FilesShareHelper.showLinkDialog builds. Email Link
 * posts a Token carrying the link on the app bus. Copy and More go to the helper's static link
 * methods.
 */
package com.belrazo.binder.share2;

import android.content.DialogInterface;
import android.widget.ArrayAdapter;

import com.belrazo.binder.BusHolder;
import com.belrazo.binder.message.Token;

class FilesLinkClickListener implements DialogInterface.OnClickListener {
    final FilesShareHelper owner;
    final ArrayAdapter<String> adapter;
    final String link;

    FilesLinkClickListener(FilesShareHelper owner, ArrayAdapter<String> adapter, String link) {
        this.owner = owner;
        this.adapter = adapter;
        this.link = link;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The switch compares the adapter's item id with the keys 104–106 that showLinkDialog put
        // in its options map, so both places must use the same keys.
        int resId = (int)adapter.getItemId(which);
        switch(resId) {
            case 105: // email link
                // A fixed token code, with the link attached as the spare value, is what receivers
                // on the bus get.
                Token token = new Token(233);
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
