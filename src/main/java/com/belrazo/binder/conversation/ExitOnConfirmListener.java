/*
 * Confirm callback that, once a board view model exists, logs its total and finishes the activity
 * on phones unless the fragment is being removed; onAction does nothing.
 */
package com.belrazo.binder.conversation;

import android.content.Context;

import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.MXAlertDialog;

class ExitOnConfirmListener implements MXAlertDialog.ConfirmCallback {
    final AbsConversationFragment fragment;

    ExitOnConfirmListener(AbsConversationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onConfirm() {
        if (this.fragment.boardViewModel != null) {
            AbsConversationFragment.LOG.debug(AbsConversationFragment.TAG, "nRet =" + this.fragment.boardViewModel.getTotal());
            // Skipped while the fragment is being removed and on devices that are not phones,
            // where the activity stays open.
            if (!this.fragment.isRemoving() && AndroidUtils.isPhone((Context) this.fragment.getActivity())) {
                this.fragment.getActivity().finish();
            }
        }
    }

    @Override
    public void onAction() {
    }
}
