/*
 * Handles a tablet context-menu click by passing the item to the fragment's onContextItemSelected.
 * It always returns true, whatever that method returns.
 */
package com.belrazo.binder.livemeet;

import android.view.MenuItem;

class ParticipantMenuListener implements MenuItem.OnMenuItemClickListener {
    final ParticipantListFragment fragment;

    ParticipantMenuListener(ParticipantListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // handle like a context menu selection
        fragment.onContextItemSelected(item);
        return true;
    }
}
