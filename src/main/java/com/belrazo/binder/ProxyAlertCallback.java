/*
 * Confirm handler for the group-invitation dialog in onUserGroupStatesChanged: confirming asks
 * AccountManager to check email verification, and onAction does nothing.
 */
package com.belrazo.binder;

import com.belrazo.binder.board.AccountManager;
import com.belrazo.binder.util.MXAlertDialog;

class ProxyAlertCallback implements MXAlertDialog.ConfirmCallback{
    final BinderApplicationDelegate owner;

    ProxyAlertCallback(BinderApplicationDelegate owner) {
        this.owner = owner;
    }

    @Override
    public void onAction() {

    }

    @Override
    public void onConfirm() {
        AccountManager.getInstance().checkEmailVerification();
    }
}
