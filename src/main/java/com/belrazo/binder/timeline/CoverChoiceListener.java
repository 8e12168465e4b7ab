/*
 * Handles a tap in the cover chooser built by ReviewFragment.showCoverChoice. The tapped row's
 * adapter item id, not its position, picks the action: 0 opens the binder page picker and 1 the
 * photo picker.
 */
package com.belrazo.binder.timeline;

import android.content.DialogInterface;
import android.widget.ArrayAdapter;

class CoverChoiceListener implements DialogInterface.OnClickListener {
    final ReviewFragment fragment;
    final ArrayAdapter adapter;

    CoverChoiceListener(ReviewFragment fragment, ArrayAdapter adapter) {
        this.fragment = fragment;
        this.adapter = adapter;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any other id does nothing. The long id is narrowed to int.
        int key = (int) adapter.getItemId(which);
        if (key == 0) { // Binder
            fragment.openPagePicker();
        } else if (key == 1) { // Photos
            fragment.pickCoverImage();
        }
    }
}
