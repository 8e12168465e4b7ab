/*
 * Shows a long, centred toast with the given message and keeps one toast on the fragment: the
 * first run creates it with the application context, and later runs only change its text and show
 * it again.
 */
package com.belrazo.binder.pageview;

import android.view.Gravity;
import android.widget.Toast;

import com.belrazo.binder.BinderApplicationDelegate;

/**
 * This runnable shows a Toast, reusing the fragment's instance.
 */
class ShowToastRunnable implements Runnable {

    final BasePageViewFragment pageFragment;
    final String message;

    ShowToastRunnable( BasePageViewFragment fragment, String message ) {

        super();
        this.pageFragment = fragment;
        this.message = message;
    }

    @Override
    public void run() {

        if( pageFragment.toast == null ) {
            pageFragment.toast = Toast.makeText( BinderApplicationDelegate.getContext(), message, Toast.LENGTH_LONG );
            // Gravity is set only at creation; a reused toast keeps it.
            pageFragment.toast.setGravity( Gravity.CENTER, 0, 0 );
        } else {
            pageFragment.toast.setText( message );
        }
        pageFragment.toast.show();
    }
}
