/*
 * Confirm handler of a rename dialog: it hides the keyboard, reads the typed text and, if it isn't
 * empty, has the fragment's sdkModel rename the given file or, when no file was given, the page.
 */
package com.belrazo.binder.pageview;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.EditText;

import com.belrazo.binder.board.PageGroupItem;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.util.UiUtils;

class ChangeNameClickListener implements DialogInterface.OnClickListener {

    final BasePageViewFragment pageFragment;
    final EditText textInput;
    final PageGroupItem binder;
    final PageItem page;

    ChangeNameClickListener( BasePageViewFragment fragment, EditText textInput, PageGroupItem binder, PageItem page ) {
        super();
        this.pageFragment = fragment;
        this.textInput = textInput;
        this.binder = binder;
        this.page = page;
    }

    @Override
    public void onClick( DialogInterface dialog, int which ) {

        UiUtils.hideSoftKeyboard( pageFragment.getActivity(), textInput );
        CharSequence rename = textInput.getText().toString();
        // An empty field leaves the name unchanged; whitespace-only text has a nonzero length and
        // is passed on.
        if( !TextUtils.isEmpty( rename ) ) {
            // A non-null file takes precedence even when a page is also set.
            if( binder != null ) {
                pageFragment.sdkModel.renameRecord( binder, rename.toString() );
            } else {
                pageFragment.sdkModel.renameHandle( page, rename.toString() );
            }
        }
    }
}
