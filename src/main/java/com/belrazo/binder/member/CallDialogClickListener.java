/*
 * Positive-button handler for the phone confirmation dialog; it dials the number shown in the
 * profile's phone view.
 */
package com.belrazo.binder.member;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class CallDialogClickListener implements DialogInterface.OnClickListener {

    final MemberProfileFragment fragment;

    CallDialogClickListener(MemberProfileFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The number is read when the button is pressed, and ACTION_CALL dials without a
        // confirmation screen.
        Intent intentCall=new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+ fragment.phoneView.getText()));
        fragment.startActivity(intentCall);
    }
}
