/*
 * Switches the double-tap hint between unselect-all and select-all text each time the member
 * adapter reports a change; MeetOptionFragment registers it in onCreate.
 */
package com.belrazo.binder.conversation;

import android.database.DataSetObserver;

import com.belrazo.jhk.R;

class SelectAllObserver extends DataSetObserver {
    final MeetOptionFragment fragment;

    SelectAllObserver(MeetOptionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChanged() {
        // With no adapter, the hint offers select-all.
        if (fragment.memberAdapter != null && fragment.memberAdapter.isAllSelected()) {
            fragment.doubleTapHint.setText(R.string.Double_tap_to_unselect_all);
        } else {
            fragment.doubleTapHint.setText(R.string.Double_tap_to_select_all);
        }
    }

    @Override
    public void onInvalidated() {
    }
}
