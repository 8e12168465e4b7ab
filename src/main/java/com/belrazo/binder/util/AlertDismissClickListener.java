/*
 * Click handler that calls AndroidUtils.lockOrientation with false for the owner's activity and
 * then dismisses the owner dialog; no callback runs.
 */
package com.belrazo.binder.util;

import android.content.DialogInterface;

class AlertDismissClickListener implements DialogInterface.OnClickListener {
	final MXAlertDialog.AlertDialogFragment owner;
	
	AlertDismissClickListener(MXAlertDialog.AlertDialogFragment owner) {
		this.owner = owner;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		AndroidUtils.lockOrientation(false, owner.getActivity());
		owner.dismissDialog();
	}
}
