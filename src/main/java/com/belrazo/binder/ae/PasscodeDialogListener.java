/*
 * Handles the buttons of the passcode dialog opened by DesktopUploadPresenter, working directly on
 * its cache, computer and view fields. Both buttons hide the soft keyboard.
 */
package com.belrazo.binder.ae;

import android.widget.EditText;

import com.belrazo.binder.board.ContactManager;
import com.belrazo.binder.util.MXAlertDialog;
import com.belrazo.binder.util.UiUtils;

class PasscodeDialogListener implements MXAlertDialog.CustomViewCallback 
{

	final DesktopUploadPresenter owner;
	final EditText input;
	
	
	PasscodeDialogListener(DesktopUploadPresenter owner, EditText input) 
	{
		this.owner = owner;
		this.input = input;
	}

	@Override
	public void onConfirm()
	{
		UiUtils.hideSoftKeyboard(owner.getContext(), input);
		String passcode = input.getText().toString();
		// Only a non-empty passcode is saved, applied and touched, but the dialog is dismissed and
		// the view refreshed even when the field was left empty.
		if (passcode != null && passcode.length() != 0) {
			owner.passcodeCache.savePasscode(passcode);
			ContactManager.getInstance().updateItem(owner.computer, passcode);
			owner.passcodeCache.touchEntry();
		}

		owner.view.dismissPasscodeDialog();
		owner.view.refreshDisplay();
		
	}

	@Override
	public void onAction() 
	{
		UiUtils.hideSoftKeyboard(owner.getContext(), input);
	}

}
