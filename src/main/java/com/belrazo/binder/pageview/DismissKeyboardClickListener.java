/*
 * Dialog button handler that hides the soft keyboard opened for the given text field, using the
 * fragment's activity; it never reads the field, so text typed there goes nowhere.
 */
package com.belrazo.binder.pageview;

import android.content.DialogInterface;
import android.widget.EditText;

import com.belrazo.binder.util.UiUtils;

class DismissKeyboardClickListener implements DialogInterface.OnClickListener {

    final BasePageViewFragment pageFragment;
    final EditText textInput;

    DismissKeyboardClickListener( BasePageViewFragment fragment, EditText textInput ) {
        super();
        this.pageFragment = fragment;
        this.textInput = textInput;
    }

    @Override
    public void onClick( DialogInterface dialog, int which ) {

        UiUtils.hideSoftKeyboard( pageFragment.getActivity(), textInput );
    }
}
