/*
 * Dialog button handler that has the page fragment delete its current page, with no check of its
 * own before the call.
 */
package com.belrazo.binder.pageview;

import android.content.DialogInterface;

class ConfirmClickListener implements DialogInterface.OnClickListener {

    final BasePageViewFragment pageFragment;

    ConfirmClickListener( BasePageViewFragment fragment ) {
        super();
        this.pageFragment = fragment;
    }

    /**
     * Any button calls deleteCurrentPage; which is ignored.
     */
    @Override
    public void onClick( DialogInterface dialog, int which ) {

        pageFragment.deleteCurrentPage();
    }
}
