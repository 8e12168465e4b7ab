/*
 * Applies the search text to the binder list: each change sets the adapter's filter and applies it
 * again.
 */
package com.belrazo.binder.member;

import android.text.TextUtils;

import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.widget.ClearableEditText;

class SearchTextListener implements ClearableEditText.ClearListener {

    final SelectBinderFragment owner;

    SearchTextListener(SelectBinderFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onTextChanged(String filter) {
        if (owner.adapter != null) {
            owner.adapter.setFilter(filter);
            owner.adapter.applyFilter();

            // An empty filter, such as after the field is cleared, also hides the soft keyboard.
            // Nothing happens once the adapter is null.
            if (TextUtils.isEmpty(filter)) {
                UiUtils.hideSoftKeyboard(owner.getActivity(), owner.searchView);
            }
        }
    }

    @Override
    public void onClear() {

    }
}
