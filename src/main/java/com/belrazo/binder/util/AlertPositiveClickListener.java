/*
 * Click handler that, when findCallback yields a callback for the owner's id, invokes its onAction
 * before dismissing the owner dialog.
 */
package com.belrazo.binder.util;

import android.content.DialogInterface;

class AlertPositiveClickListener implements DialogInterface.OnClickListener {
	final MXAlertDialog.AlertDialogFragment owner;
	
	AlertPositiveClickListener(MXAlertDialog.AlertDialogFragment owner) {
		this.owner = owner;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (MXAlertDialog.findCallback(owner.callbackHashId) != null) {
			MXAlertDialog.findCallback(owner.callbackHashId).onAction();
		}
		// Dismissal runs whether or not a callback was found.
		owner.dismissDialog();
	}
}
