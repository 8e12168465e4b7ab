/*
 * Confirm handler of a rename dialog: it hides the keyboard, reads the typed name and passes it to
 * the fragment's static rename helper for the item's type.
 */
package com.belrazo.binder.pageview;

import android.content.DialogInterface;
import android.widget.EditText;

import com.belrazo.binder.board.PageGroupItem;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.util.UiUtils;

class RenameDialogClickListener implements DialogInterface.OnClickListener {

    final BasePageViewFragment pageFragment;
    final EditText nameInput;
    final PageItem page;

    RenameDialogClickListener( BasePageViewFragment pageFragment, EditText nameInput, PageItem page ) {

        super();
        this.pageFragment = pageFragment;
        this.nameInput = nameInput;
        this.page = page;
    }

    @Override
    public void onClick( DialogInterface dialog, int which ) {

        UiUtils.hideSoftKeyboard( pageFragment.getActivity(), nameInput );

        String name = nameInput.getText().toString();
        // A PageGroupItem always takes the first branch; a null page matches neither test, so
        // nothing is renamed. The name is passed on even when empty, unlike in
        // ChangeNameClickListener.
        if( page instanceof PageGroupItem ) {
            BasePageViewFragment.renamePageGroup( pageFragment, ( PageGroupItem ) page, name );
        } else if( page instanceof PageItem ) {
            BasePageViewFragment.renamePage( pageFragment, page, name );
        }
    }
}
