/*
 * Adapter observer that passes every data change on to its fragment's onContentChanged hook and
 * ignores invalidation. onViewCreated registers it and onDestroyView removes it.
 */
package com.belrazo.binder.search;

import android.database.DataSetObserver;

class SearchDataObserver extends DataSetObserver {

    /** The container of this observer. */
    final BinderSearchBaseFragment owner;

    SearchDataObserver(BinderSearchBaseFragment owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void onChanged() {
        owner.onContentChanged();
    }

    @Override
    public void onInvalidated() {
        // do nothing
    }
}
