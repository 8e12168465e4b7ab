/*
 * Positive-button handler for UpgradeDialogFragment. It dismisses the dialog, then opens the
 * upgrade_url string resource with an ACTION_VIEW intent when that string is not empty; an empty
 * URL just closes the dialog.
 */
package com.belrazo.binder;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.belrazo.binder.util.StringUtils;
import com.belrazo.jhk.R;

class UpgradeClickListener implements android.content.DialogInterface.OnClickListener{
    final UpgradeDialogFragment owner;

    UpgradeClickListener(UpgradeDialogFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        String belrazoUrl = BinderApplicationDelegate.getString(R.string.upgrade_url);
        if (!StringUtils.isEmpty(belrazoUrl)) {
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(belrazoUrl));
            // Started from the fragment, so the fragment must still be attached to an activity
            // when the button is pressed.
            this.owner.startActivity(intent);
        }
    }
}
