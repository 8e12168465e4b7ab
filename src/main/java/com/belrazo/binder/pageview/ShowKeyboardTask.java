/*
 * Shows the soft keyboard for the owning tag editor's text input. TagEditFragment posts it with a
 * delay from onResume.
 */
package com.belrazo.binder.pageview;

import com.belrazo.binder.util.UiUtils;

class ShowKeyboardTask implements Runnable {

	final TagEditFragment owner;

	ShowKeyboardTask(TagEditFragment theOwner) {
		owner = theOwner;
	}

	@Override
	public void run() {
		UiUtils.showSoftKeyboard(owner.getActivity(), owner.tagTextInput);
	}
}
