/*
 * Moves the fragment's list selection to a given row. It is posted by addContact so it runs after
 * the list has applied the new data.
 */
package com.belrazo.binder.contacts;

class SelectionRunnable implements Runnable {
    final PeopleListFragment fragment;
    final int position;

    SelectionRunnable(PeopleListFragment fragment, int position) {
        this.fragment = fragment;
        this.position = position;
    }

    @Override
    public void run() {
        // The view may have been destroyed between posting and running, so a null listView is
        // skipped.
        if (fragment.listView != null) {
            fragment.listView.setSelection(position);
        }
    }
}
