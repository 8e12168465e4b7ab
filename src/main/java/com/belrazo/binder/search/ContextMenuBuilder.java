/*
 * Builds a long-press context menu by letting the parent fragment add its default entries, then
 * appending one Remove item.
 */
package com.belrazo.binder.search;

import android.view.ContextMenu;
import android.view.View;

import com.belrazo.jhk.R;

class ContextMenuBuilder implements View.OnCreateContextMenuListener {

    final PinListFragment parent;

    ContextMenuBuilder(PinListFragment parent) {
        this.parent = parent;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        parent.callSuperOnCreateContextMenu(menu, v, menuInfo);
        // Added with group 10, item id 100 and order 0; id 100 is the value a selection handler
        // gets back for Remove.
        menu.add(10, 100, 0, parent.getString(R.string.Remove));
    }

}
