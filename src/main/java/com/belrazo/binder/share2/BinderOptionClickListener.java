/*
 * Routes a tap in a list dialog to one of two PageShareHelper2 actions, picked by the option fixed
 * at construction, and passes a flag chosen by the id of the tapped row.
 */
package com.belrazo.binder.share2;

import android.content.DialogInterface;
import android.widget.ArrayAdapter;

class BinderOptionClickListener implements DialogInterface.OnClickListener {
    final PageShareHelper2 owner;
    final ArrayAdapter adapter;
    /**
     * Selects the action: 0 calls saveToAlbum, 1 calls exportPages, and any other value makes
     * every tap do nothing.
     */
    final int option;

    BinderOptionClickListener(PageShareHelper2 owner, ArrayAdapter adapter, int option) {
        this.owner = owner;
        this.adapter = adapter;
        this.option = option;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Uses the adapter's item id rather than the row position, so option 1 with id 108 ends in
        // exportPages(false); ids other than 107 and 108 do nothing.
        int optionId = (int) adapter.getItemId(which);
        switch (optionId) {
            case 107:
                switch (option) {
                    case 0:
                        owner.saveToAlbum(true);
                        break;
                    case 1:
                        owner.exportPages(true);
                        break;
                }
                break;
            case 108:
                switch (option) {
                    case 0:
                        owner.saveToAlbum(false);
                        break;
                    case 1:
                        owner.exportPages(false);
                        break;
                }
                break;
        }
    }
}
