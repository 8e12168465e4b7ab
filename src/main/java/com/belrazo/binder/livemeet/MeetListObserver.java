/*
 * Recomputes the participant grid's column count each time the adapter reports a data change.
 */
package com.belrazo.binder.livemeet;

import android.database.DataSetObserver;

class MeetListObserver extends DataSetObserver {
    final MeetControlFragment owner;

    MeetListObserver(MeetControlFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onChanged() {
        owner.updateColumnCount();
    }
}
