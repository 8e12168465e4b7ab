/*
 * Passes search box edits on to the directory's adapter as a filter and refreshes it. Clearing the
 * box has no separate handling.
 */
package com.belrazo.binder.contacts;

import com.belrazo.binder.widget.ClearableEditText;

class BizSearchListener implements ClearableEditText.ClearListener{

    final BizDirectoryFragment owner;

    BizSearchListener(BizDirectoryFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClear() {

    }

    @Override
    public void onTextChanged(String s) {
        if (owner.adapter != null) {
            // The filter is set before refresh, so the refresh uses the new text.
            owner.adapter.setFilter(s);
            owner.adapter.refresh();
        }
    }

}
