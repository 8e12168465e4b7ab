package com.belrazo.binder.contacts;

import com.belrazo.binder.util.MXAlertDialog;
import com.belrazo.binder.widget.ProgressHud;

/**
 * Confirmation callback for leaving the team. On confirm it asks the fragment's teamController to
 * leave and shows a loading indicator when the call returns 10001.
 */
class LeaveTeamListener implements MXAlertDialog.ConfirmCallback {
    final TeamDetailsFragment fragment;

    LeaveTeamListener(TeamDetailsFragment f) {
        fragment = f;
    }

    @Override
    public void onConfirm() {
        int result = fragment.teamController.leaveTeam();
        if (result == 10001) {
            ProgressHud.showLoading(fragment.getActivity());
        }
    }

    @Override
    public void onAction() {

    }
}
