/*
 * Message handler for the page view activity. Its one message hides the web page indicator, which
 * onPageSwitched shows and then posts this message for one second later.
 */
package com.belrazo.binder.pageview;

import android.os.Handler;
import android.os.Message;
import android.view.View;

class PageViewHandler extends Handler {

    protected static final int MSG_HIDE_HINT = 1;

    final BasePageViewActivity activity;

    PageViewHandler( BasePageViewActivity activity ) {
        super();
        this.activity = activity;
    }

    @Override
    public void handleMessage( Message msg ) {

        switch( msg.what ) {
            case MSG_HIDE_HINT:
                if( activity.webIndicator != null ) {
                    activity.webIndicator.setVisibility( View.GONE );
                    // Also drops any further pending hide messages, since the indicator is already
                    // hidden.
                    super.removeMessages( MSG_HIDE_HINT );
                }
                break;
        }
    }
}
