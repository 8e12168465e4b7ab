/*
 * Starts a search once the view is created; each doSearch zeroes the loaded count, clears the
 * adapter and sets its expansion, then for a non-empty keyword searches binders, rebuilds the list
 * and requests more binders.
 */
package com.belrazo.binder.search;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

public class ContactSearchFragment extends BinderSearchBaseFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        doSearch();
    }

    @Override
    protected void doSearch() {
        loadedCount = 0;
        adapter.clearResults();
        adapter.setExpanded(isAllBindersSearch());
        // With no keyword the adapter only redraws its emptied results and the progress bar is
        // hidden.
        if (TextUtils.isEmpty(keyword)) {
            adapter.notifyDataSetChanged();
            progressBar.setVisibility(View.GONE);
        } else {
            searchBinders(keyword);
            adapter.rebuild();
            loadMoreBinders();
        }
    }

}
