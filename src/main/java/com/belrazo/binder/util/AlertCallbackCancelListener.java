/*
 * Click handler that runs the callback registered under the owner's callbackHashId as a
 * ConfirmCallback, if one is found, and then dismisses the owner dialog.
 */
package com.belrazo.binder.util;

import android.content.DialogInterface;

class AlertCallbackCancelListener implements DialogInterface.OnClickListener {
	final MXAlertDialog.AlertDialogFragment owner;
	
	AlertCallbackCancelListener(MXAlertDialog.AlertDialogFragment owner) {
		this.owner = owner;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The callback must be a ConfirmCallback or the cast throws; with none registered, the
		// click only dismisses.
		if (MXAlertDialog.findCallback(owner.callbackHashId) != null) {
			((MXAlertDialog.ConfirmCallback)MXAlertDialog.findCallback(owner.callbackHashId)).onConfirm();
		}		
		owner.dismissDialog();
	}
}
