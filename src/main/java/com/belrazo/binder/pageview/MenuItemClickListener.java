/*
 * Popup menu item listener that passes the tapped item's id to handleMenuAction and then returns
 * false, whatever that action did.
 */
package com.belrazo.binder.pageview;

import android.view.MenuItem;
import android.widget.PopupMenu;

class MenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

    final BasePageViewFragment pageFragment;

    MenuItemClickListener( BasePageViewFragment fragment ) {
        super();
        this.pageFragment = fragment;
    }

    @Override
    public boolean onMenuItemClick( MenuItem item ) {

        BasePageViewFragment.handleMenuAction( pageFragment, item.getItemId() );
        // True if the event was handled, false otherwise.
        return false;
    }
}
