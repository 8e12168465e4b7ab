package com.belrazo.binder.pageview;

import android.content.DialogInterface;

import com.belrazo.binder.board.PageGroupItem;
import com.belrazo.binder.board.PageItem;

import java.util.Arrays;

class DeletePageClickListener implements DialogInterface.OnClickListener {

    final PageContentFragment pageFragment;

    DeletePageClickListener( PageContentFragment fragment ) {

        super();
        this.pageFragment = fragment;
    }

    /**
     * Deletes the whole group holding the selected page, not just the page. Nothing happens when
     * pageOperations is null, nothing is selected, or no group is found.
     */
    @Override
    public void onClick( DialogInterface dialog, int which ) {

        // Delete the file that holds the selected page
        if( pageFragment.pageOperations != null ) {
            PageItem page = pageFragment.getSelectedPage();
            PageGroupItem file = null;

            if( page instanceof PageGroupItem ) {
                file = ( ( PageGroupItem ) page );
            } else if( page != null ) {
                file = pageFragment.pageOperations.findPageGroup( page );
            }

            if( file != null ) {
                pageFragment.pageOperations.deletePageGroups( Arrays.asList( file ) );
            }
        }
    }
}
