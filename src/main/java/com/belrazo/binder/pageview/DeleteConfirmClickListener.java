package com.belrazo.binder.pageview;

import android.content.DialogInterface;

/**
 * Delete on the delete confirmation: the page being shown is deleted.
 */
class DeleteConfirmClickListener implements DialogInterface.OnClickListener {
    final BasePageViewFragment pageFragment;

    DeleteConfirmClickListener( BasePageViewFragment fragment ) {
        super();
        this.pageFragment = fragment;
    }

    @Override
    public void onClick( DialogInterface dialog, int which ) {
        pageFragment.deleteCurrentPage();
    }
}
