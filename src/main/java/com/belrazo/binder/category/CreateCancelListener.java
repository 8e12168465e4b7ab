/*
 * Hides the soft keyboard for the create dialog's EditText when Cancel is pressed. The dialog
 * closes on its own and no category is created.
 */
package com.belrazo.binder.category;

import android.content.DialogInterface;
import android.widget.EditText;

import com.belrazo.binder.util.UiUtils;

class CreateCancelListener implements DialogInterface.OnClickListener {
    final CategoryListFragment fragment;
    final EditText text;

    CreateCancelListener(CategoryListFragment fragment, EditText text) {
        this.fragment = fragment;
        this.text = text;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        UiUtils.hideSoftKeyboard(fragment.getActivity(), text);
    }
}
