/*
 * Callback a pop-over fragment uses to ask its host to close it.
 */
package com.belrazo.binder.popover;

import android.support.v4.app.Fragment;

public interface CloseListener {
	public void onClose(Fragment fragment);
}
