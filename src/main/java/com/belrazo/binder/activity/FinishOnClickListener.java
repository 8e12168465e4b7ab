/*
 * OK-button listener of the alert dialog (id 100). It finishes the owning activity only when the
 * show's args carry finishActivity true. With null args, or a flag that is missing or false, it
 * does nothing.
 */
package com.belrazo.binder.activity;

import android.content.DialogInterface;
import android.os.Bundle;

class FinishOnClickListener implements DialogInterface.OnClickListener {
    final DialogStackActivity activity;
    final Bundle args;

    FinishOnClickListener(DialogStackActivity activity, Bundle args) {
        this.activity = activity;
        this.args = args;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (this.args != null && this.args.getBoolean("finishActivity")) {
            this.activity.finish();
        }
    }
}
