/*
 * Runs a search as soon as the view exists; each doSearch zeroes the inherited loaded count,
 * clears the adapter and sets its expansion before querying contacts for the current keyword.
 */
package com.belrazo.binder.search;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

public class BinderSearchFragment extends BinderSearchBaseFragment {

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
        // An empty keyword only redraws the cleared list and hides the spinner, so no query runs.
        if (TextUtils.isEmpty(keyword)) {
            adapter.notifyDataSetChanged();
            progressBar.setVisibility(View.GONE);
        } else {
            searchContacts(keyword);
            adapter.rebuild();
        }
    }

}
