/*
 * Dialog button handler that only hides the soft keyboard for the given text field through the
 * fragment's activity, leaving the field unread and the dialog to its usual button handling.
 */
package com.belrazo.binder.pageview;

import android.content.DialogInterface;
import android.widget.EditText;

import com.belrazo.binder.util.UiUtils;

class HideKeyboardClickListener implements DialogInterface.OnClickListener {

    final BasePageViewFragment pageFragment;
    final EditText textInput;

    HideKeyboardClickListener( BasePageViewFragment fragment, EditText textInput ) {
        super();
        this.pageFragment = fragment;
        this.textInput = textInput;
    }

    @Override
    public void onClick( DialogInterface dialog, int which ) {

        UiUtils.hideSoftKeyboard( pageFragment.getActivity(), textInput );
    }
}
