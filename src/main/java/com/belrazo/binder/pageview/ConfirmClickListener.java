package com.belrazo.binder.pageview;

import android.content.DialogInterface;

class ConfirmClickListener implements DialogInterface.OnClickListener {

    final PageContentFragment pageFragment;

    ConfirmClickListener( PageContentFragment fragment ) {
        super();
        this.pageFragment = fragment;
    }

    /**
     * Any button calls onConfirmed; which is ignored.
     */
    @Override
    public void onClick( DialogInterface dialog, int which ) {

        pageFragment.onConfirmed();
    }
}
