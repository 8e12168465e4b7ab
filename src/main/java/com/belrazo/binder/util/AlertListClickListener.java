/*
 * Handles a tap on a list row: calls lockOrientation with false for the owner's activity, passes
 * the row index to the owner's item callback, then dismisses the dialog.
 */
package com.belrazo.binder.util;

import android.content.DialogInterface;

import java.util.ArrayList;

class AlertListClickListener implements DialogInterface.OnClickListener {	
	final MXAlertDialog.AlertDialogFragment owner;
	final ArrayList items;
	
	AlertListClickListener(MXAlertDialog.AlertDialogFragment owner, ArrayList items) {
		this.owner = owner;	
		this.items = items;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The registered callback must be an ItemCallback, or the cast below throws and the dialog
		// stays open.
		AndroidUtils.lockOrientation(false, owner.getActivity());

		// which is the clicked row, the index into items that the callers read.
		if (MXAlertDialog.findCallback(owner.callbackHashId) != null) {
			((MXAlertDialog.ItemCallback)MXAlertDialog.findCallback(owner.callbackHashId)).onItemSelected(which);
		}
		owner.dismissDialog();
	}
}
