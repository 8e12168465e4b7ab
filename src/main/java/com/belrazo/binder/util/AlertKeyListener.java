/*
 * Key listener that consumes the release of a back press that was not canceled, so the dialog does
 * not act on it; every other key event is passed on.
 */
package com.belrazo.binder.util;

import android.content.DialogInterface;
import android.view.KeyEvent;

class AlertKeyListener implements DialogInterface.OnKeyListener {
	final MXAlertDialog.AlertDialogFragment owner;
	
	AlertKeyListener(MXAlertDialog.AlertDialogFragment owner) {
		this.owner = owner;
	}
	
	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK &&
				event.getAction() == KeyEvent.ACTION_UP &&
					!event.isCanceled()) {
			return true;		
		} else {
			return false;
		}				
	}
}
