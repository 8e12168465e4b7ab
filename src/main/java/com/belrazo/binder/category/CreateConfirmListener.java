/*
 * Handles the create dialog's Create button: it hides the keyboard first, then hands the typed
 * text to the fragment's createCategory, which ignores empty text.
 */
package com.belrazo.binder.category;

import android.content.DialogInterface;
import android.widget.EditText;

import com.belrazo.binder.util.UiUtils;

class CreateConfirmListener implements DialogInterface.OnClickListener {

    final CategoryListFragment fragment;
    final EditText text;


    CreateConfirmListener(CategoryListFragment fragment, EditText text) {
        this.fragment = fragment;
        this.text = text;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        UiUtils.hideSoftKeyboard(fragment.getActivity(), text);
        fragment.createCategory(text.getText().toString());
    }
}
