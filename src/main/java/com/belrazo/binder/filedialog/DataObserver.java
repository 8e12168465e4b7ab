/*
 * Refreshes the fragment's empty view when the adapter reports a full data change; range-level
 * notifications are not overridden.
 */
package com.belrazo.binder.filedialog;

import android.support.v7.widget.RecyclerView;

class DataObserver extends RecyclerView.AdapterDataObserver {
    final FilesFragment fragment;

    DataObserver(FilesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChanged() {
        fragment.updateEmptyView();
    }
}
