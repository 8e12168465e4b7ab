/*
 * Alert callback used by AccountManager.checkAttendeeLimit; it keeps its owner and does nothing
 * when the action fires.
 */
package com.belrazo.binder.board;

import com.belrazo.binder.util.MXAlertDialog;

class LimitAlertCallback implements MXAlertDialog.AlertCallback {

        final AccountManager owner;

        LimitAlertCallback(AccountManager accountManager) {
            owner = accountManager;
        }

        @Override
        public void onAction() {
        }
    }
