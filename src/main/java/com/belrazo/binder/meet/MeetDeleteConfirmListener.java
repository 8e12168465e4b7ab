/*
 * Handles the delete dialog opened by MeetInfoFragment.confirmDelete: on confirm it syncs the
 * shared meet through BinderManager2 and closes the fragment, and the other action does nothing.
 */
package com.belrazo.binder.meet;

import com.belrazo.binder.board.BinderManager2;
import com.belrazo.binder.util.MXAlertDialog;

class MeetDeleteConfirmListener implements MXAlertDialog.ConfirmCallback {
  final MeetInfoFragment fragment;

  MeetDeleteConfirmListener(MeetInfoFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onConfirm() {
    BinderManager2.getInstance().syncBinder(MeetInfoFragment.meet);
    fragment.finishAndClose();
  }

  @Override
  public void onAction() {
  }
}
