/*
 * Handles the two buttons of the create-binder dialog built in
 * SelectBinderFragment.showCreateBinderDialog. Both buttons hide the soft keyboard for the name
 * field. Only confirm passes the typed text to createBinder, which ignores an empty title.
 */
package com.belrazo.binder.member;

import android.widget.EditText;

import com.belrazo.binder.util.MXAlertDialog;
import com.belrazo.binder.util.UiUtils;

class CreateBinderDialogListener implements MXAlertDialog.CustomViewCallback {

    final SelectBinderFragment owner;
    final EditText input;

    CreateBinderDialogListener(SelectBinderFragment owner, EditText input) {
        this.owner = owner;
        this.input = input;
    }

    @Override
    public void onConfirm() {
        UiUtils.hideSoftKeyboard(owner.getActivity(), input);

        String title = input.getText().toString();
        owner.createBinder(title);
    }

    @Override
    public void onAction() {
        UiUtils.hideSoftKeyboard(owner.getActivity(), input);
    }
}
