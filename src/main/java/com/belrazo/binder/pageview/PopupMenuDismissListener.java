/*
 * Shows the fragment's menu again when a popup menu closes, whether or not an item was picked.
 */
package com.belrazo.binder.pageview;

import android.widget.PopupMenu;

class PopupMenuDismissListener implements PopupMenu.OnDismissListener {

    final BasePageViewFragment pageFragment;

    PopupMenuDismissListener( BasePageViewFragment fragment ) {

        super();
        this.pageFragment = fragment;
    }

    @Override
    public void onDismiss( PopupMenu popupMenu ) {

        pageFragment.setMenuVisible( true );
    }
}
