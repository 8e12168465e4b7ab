/*
 * Passes search box text changes on to the fragment's onTextChanged, so filtering and header
 * changes follow the query. Clear events are ignored.
 */
package com.belrazo.binder.contacts;

import com.belrazo.binder.widget.ClearableEditText;

class SearchListener implements ClearableEditText.ClearListener {
    final PeopleListFragment fragment;

    SearchListener(PeopleListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSearchTextChanged(String text) {
        // onTextChanged uses only the text, so the fixed start, before and count values have no
        // effect there.
        fragment.onTextChanged(text, 0, 0, text.length());
    }

    @Override
    public void onClear() {
    }

}
