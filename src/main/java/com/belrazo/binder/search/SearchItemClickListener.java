/*
 * Maps a click to a screen change by the row id, not its position: ids 0 to 3 open the list,
 * favorites or binder fragment, or the task view.
 */
package com.belrazo.binder.search;

import android.view.View;
import android.widget.AdapterView;

class SearchItemClickListener implements AdapterView.OnItemClickListener {

    final MXSearchActivity activity;

    SearchItemClickListener(MXSearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The long id is cast to int before matching; ids outside 0 to 3 match no case and do
        // nothing.
        switch ((int) id) {
            case 0:
                activity.showListFragment();
                break;
            case 1:
                activity.showFavoritesFragment();
                break;
            case 2:
                activity.showBinderFragment();
                break;
            case 3:
                activity.openMyTasks();
                break;
        }
    }

}
