/*
 * Passes search box edits on to the team adapter as a filter and applies it. Clearing the box has
 * no separate handling.
 */
package com.belrazo.binder.contacts;

import com.belrazo.binder.widget.ClearableEditText;

class TeamSearchListener implements ClearableEditText.ClearListener{

    final TeamListFragment owner;

    TeamSearchListener(TeamListFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onTextChanged(String s) {
        if (owner.adapter != null) {
            owner.adapter.setFilter(s);
            // The filter text is set before applyFilter, so the visible rows match the new text.
            owner.adapter.applyFilter();
        }
    }

    @Override
    public void onClear() {

    }
}
