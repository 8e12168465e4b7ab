/*
 * Dialog button handler that finds the file holding the fragment's current page and passes it to
 * sdkModel.countRecords as a one-element list.
 */
package com.belrazo.binder.pageview;

import android.content.DialogInterface;

import com.belrazo.binder.board.PageGroupItem;
import com.belrazo.binder.board.PageItem;

import java.util.Arrays;

class DeletePageClickListener implements DialogInterface.OnClickListener {

    final BasePageViewFragment pageFragment;

    DeletePageClickListener( BasePageViewFragment fragment ) {

        super();
        this.pageFragment = fragment;
    }

    @Override
    public void onClick( DialogInterface dialog, int which ) {

        // Delete the file that holds the selected page
        if( pageFragment.sdkModel != null ) {
            PageItem page = pageFragment.getCurrentPage();
            PageGroupItem file = null;

            // An item that is already a file is used as it is; a plain page is mapped to its file
            // by findRecordByHandle; a null page, or a page with no file, leads to no call.
            if( page instanceof PageGroupItem ) {
                file = ( ( PageGroupItem ) page );
            } else if( page != null ) {
                file = pageFragment.sdkModel.findRecordByHandle( page );
            }

            if( file != null ) {
                pageFragment.sdkModel.countRecords( Arrays.asList( file ) );
            }
        }
    }
}
