/*
 * On a click, hides the keyboard before finishing the activity, so the soft keyboard goes away as
 * the screen closes.
 */
package com.belrazo.binder.search;

import android.view.View;

class CloseClickListener implements View.OnClickListener {

    final MXSearchActivity activity;

    CloseClickListener(MXSearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.hideKeyboard();
        activity.finish();
    }

}
