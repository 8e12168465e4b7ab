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
		AndroidUtils.lockOrientation(false, owner.getActivity());

		// which is the clicked row; items maps it to the Integer passed on, so items must hold
		// Integers in display order.
		if (MXAlertDialog.findCallback(owner.callbackHashId) != null) {
			((MXAlertDialog.ItemCallback)MXAlertDialog.findCallback(owner.callbackHashId)).onItemSelected((Integer)items.get(which));
		}
		owner.dismissDialog();
	}
}
