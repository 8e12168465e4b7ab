/*
 * Handles the attendee removal dialog opened by MeetInfoFragment.onAttendeeMenuItem: on confirm it
 * hands the chosen member to the session's addSummary, and the other action does nothing.
 */
package com.belrazo.binder.meet;

import com.belrazo.binder.board.Member;
import com.belrazo.binder.util.MXAlertDialog;

class MeetDeleteMemberListener implements MXAlertDialog.ConfirmCallback {
  final Object member;
  final MeetInfoFragment fragment;

  MeetDeleteMemberListener(MeetInfoFragment fragment, Object obj) {
    this.fragment = fragment;
    this.member = obj;
  }

  @Override
  public void onConfirm() {
    // The cast is safe because onAttendeeMenuItem only builds this listener for Member objects;
    // nothing happens once the session is released.
    if (fragment.controller != null && member != null) {
      fragment.controller.addSummary((Member) member);
    }
  }

  @Override
  public void onAction() {
  }
}
