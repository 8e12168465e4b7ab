/*
 * Turns a pick in PageShareHelper's annotation chooser into a task start. The row key decides
 * whether annotations are drawn. type, fixed when the dialog was built, decides between
 * startImageTask (0) and startPdfTask (1).
 */
package com.belrazo.binder.share2;

import android.content.DialogInterface;
import android.widget.ArrayAdapter;

class TypeClickListener implements DialogInterface.OnClickListener {
    final PageShareHelper owner;
    final ArrayAdapter<String> adapter;
    final int type;

    TypeClickListener(PageShareHelper owner, ArrayAdapter<String> adapter, int type) {
        this.owner = owner;
        this.adapter = adapter;
        this.type = type;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The ids must match the keys 107 and 108 that showTypeChooser put in its options map.
        int resId = (int)adapter.getItemId(which);
        switch(resId) {
            case 107: // with annotation
                // Any type other than 0 or 1 starts nothing. For example, type 1 with the "with
                // annotation" row calls startPdfTask(true).
                switch(type) {
                    case 0: // share
                        owner.startImageTask(true);
                        break;
                    case 1: // open in
                        owner.startPdfTask(true);
                        break;
                }
                break;
            case 108: // without annotation
                switch(type) {
                    case 0:
                        owner.startImageTask(false);
                        break;
                    case 1:
                        owner.startPdfTask(false);
                        break;
                }
                break;
        }
    }
}
