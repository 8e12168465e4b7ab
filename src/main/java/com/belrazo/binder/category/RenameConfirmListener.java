/*
 * Handles the rename dialog's Rename button. It hides the keyboard, then passes the typed text and
 * the captured category's id to renameCategory, which skips empty text. The category is the one
 * the dialog was opened for.
 */
package com.belrazo.binder.category;

import android.content.DialogInterface;
import android.widget.EditText;

import com.belrazo.binder.board.CategoryEntry;
import com.belrazo.binder.util.UiUtils;

class RenameConfirmListener implements DialogInterface.OnClickListener {
    final CategoryListFragment fragment;
    final EditText text;
    final CategoryEntry category;


    RenameConfirmListener(CategoryListFragment fragment, EditText text, CategoryEntry category) {
        this.fragment = fragment;
        this.text = text;
        this.category = category;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        UiUtils.hideSoftKeyboard(fragment.getActivity(), text);
        fragment.renameCategory(text.getText().toString(),
                category.getCategoryId());
    }
}
