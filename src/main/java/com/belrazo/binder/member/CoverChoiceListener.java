/*
 * Handles a row tap in the cover choice dialog by the row's adapter item id: 0 opens the binder
 * page picker, 1 opens the photo picker, and other ids do nothing.
 */
package com.belrazo.binder.member;

import android.content.DialogInterface;
import android.widget.ArrayAdapter;

class CoverChoiceListener implements DialogInterface.OnClickListener {

    final BinderSettingsFragment fragment;
    final ArrayAdapter adapter;

    CoverChoiceListener(BinderSettingsFragment f, ArrayAdapter a) {
        fragment = f;
        this.adapter = a;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        int resId = (int) adapter.getItemId(which);
        if (resId == 0) {
            fragment.pickCoverFromBinder();
        } else if (resId == 1) {
            fragment.pickCoverFromPhotos();
        }
    }

}
