/*
 * Shows the fragment's menu again once a dialog goes away, whether by a button, the back key or a
 * cancel.
 */
package com.belrazo.binder.pageview;

import android.content.DialogInterface;

class MenuDismissListener implements DialogInterface.OnDismissListener {

    final BasePageViewFragment pageFragment;

    MenuDismissListener( BasePageViewFragment fragment ) {
        super();
        this.pageFragment = fragment;
    }

    @Override
    public void onDismiss( DialogInterface dialog ) {

        pageFragment.setMenuVisible( true );
    }
}
