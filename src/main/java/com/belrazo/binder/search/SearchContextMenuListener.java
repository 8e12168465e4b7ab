/*
 * Adds a Remove entry, in group 10 with item id 100, after the FavoritesFragment has built its
 * usual context menu. A selection handler can tell the entry apart by those ids.
 */
package com.belrazo.binder.search;

import android.view.ContextMenu;
import android.view.View;

import com.belrazo.jhk.R;

class SearchContextMenuListener implements View.OnCreateContextMenuListener {

    /** The fragment that owns this listener. */
    final FavoritesFragment owner;

    SearchContextMenuListener(FavoritesFragment f) {
        owner = f;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        owner.callSuperOnCreateContextMenu(menu, v, menuInfo);
        menu.add(10, 100, 0, owner.getString(R.string.Remove));
    }

};
