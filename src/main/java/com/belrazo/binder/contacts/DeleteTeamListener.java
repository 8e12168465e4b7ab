/*
 * Confirmation callback for deleting the team shown in TeamDetailsFragment. On confirm it asks
 * BinderModel for the team's member count and shows a loading indicator when that value is 10001.
 */
package com.belrazo.binder.contacts;

import com.belrazo.binder.board.BinderModel;
import com.belrazo.binder.util.MXAlertDialog;
import com.belrazo.binder.widget.ProgressHud;

class DeleteTeamListener implements MXAlertDialog.ConfirmCallback {
    final TeamDetailsFragment fragment;

    DeleteTeamListener(TeamDetailsFragment f) {
        fragment = f;
    }

    @Override
    public void onConfirm() {
        int count = BinderModel.getInstance().getTeamMemberCount(fragment.team);
        if (count == 10001) {
            ProgressHud.showLoading(fragment.getActivity());
        }
    }

    @Override
    public void onAction() {

    }
}
