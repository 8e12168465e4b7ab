/*
 * Dismisses the option dialog before forwarding the click, unchanged, to the dialog's own listener
 * if one was set; the id passed on is the option id.
 */
package com.belrazo.binder.filedialog;

import android.view.View;
import android.widget.AdapterView;

class OptionClickListener implements AdapterView.OnItemClickListener {
    final FileOptionDialog dialog;

    OptionClickListener(FileOptionDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        dialog.dismiss();
        if (dialog.itemClickListener != null)
            dialog.itemClickListener.onItemClick(parent, view, position, id);
    }
}
