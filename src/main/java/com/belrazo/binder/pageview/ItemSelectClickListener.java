/*
 * Maps a tapped row of a list dialog to an action: the adapter's item id at the tapped position is
 * passed to handleItemAction as the action code.
 */
package com.belrazo.binder.pageview;

import android.content.DialogInterface;
import android.widget.ArrayAdapter;

class ItemSelectClickListener implements DialogInterface.OnClickListener {

    final ArrayAdapter adapter;
    final BasePageViewFragment pageFragment;

    ItemSelectClickListener( BasePageViewFragment fragment, ArrayAdapter adapter ) {

        super();
        this.pageFragment = fragment;
        this.adapter = adapter;
    }

    @Override
    public void onClick( DialogInterface dialog, int which ) {

        // The long id is narrowed to int, so the adapter's ids must fit in an int.
        int action = ( int ) adapter.getItemId( which );
        BasePageViewFragment.handleItemAction( pageFragment, action );
    }
}
