/*
 * On show, paints the dialog's positive button text red and sets it bold, which can only happen
 * once the shown dialog has built its buttons.
 */
package com.belrazo.binder.util;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.Button;

class AlertButtonShowListener implements DialogInterface.OnShowListener {
	final MXAlertDialog.AlertDialogFragment owner;
	final AlertDialog dialog;
	
	AlertButtonShowListener(MXAlertDialog.AlertDialogFragment owner, AlertDialog dialog) {
		this.owner = owner;
		this.dialog = dialog;
	}
	
	@Override
	public void onShow(DialogInterface dialogInterface) {
		// The positive button must exist, because getButton returns null when the dialog has none.
		Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		button.setTextColor(Color.RED);
		button.setTypeface(null, Typeface.BOLD);
	}
}
