/*
 * Page search screen, which onAllResults recognises by type so that it lists only pages. An empty
 * keyword clears the results. Otherwise the rebuilt root is bound to userBoard and searched
 * through loadItemPages.
 */
package com.belrazo.binder.search;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

public class PageSearchFragment extends BinderSearchBaseFragment {
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        doSearch();
    }

    /**
     * start the search
     */
    @Override
    protected void doSearch() {
        loadedCount = 0;
        adapter.clearResults();
        adapter.setExpanded(isAllBindersSearch());
        if (TextUtils.isEmpty(keyword)) {
            adapter.notifyDataSetChanged();
            progressBar.setVisibility(View.GONE);
        } else {
            adapter.rebuild();
            adapter.getBinderSearchRoot().tag = userBoard;
            loadItemPages(adapter.getBinderSearchRoot());
        }
    }

}
