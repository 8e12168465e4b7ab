/*
 * Listener for the import request that processEvent sends: whether the entry loads or the load
 * fails, it releases the session it was given and closes the progress HUD that processEvent
 * showed.
 */
package com.belrazo.binder.pageview;

import com.belrazo.binder.board.BinderSession;
import com.belrazo.binder.board.NoOpListener;
import com.belrazo.binder.widget.ProgressHud;

class SdkTaskCallback extends NoOpListener {

    final BasePageViewActivity activity;
    final BinderSession sdkModel;

    SdkTaskCallback( BasePageViewActivity activity, BinderSession sdkModel ) {
        super();
        this.activity = activity;
        this.sdkModel = sdkModel;
    }

    @Override
    public void onEntryLoaded() {

        sdkModel.release();
        ProgressHud.dismissLocked();
    }

    @Override
    public void onLoadFailed( int i, String s ) {

        sdkModel.release();
        ProgressHud.dismissLocked();
    }
}
