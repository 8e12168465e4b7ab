/*
 * Expands the first group of the profile list when run; it is posted to the list so it runs after
 * the adapter's new items are processed.
 */
package com.belrazo.binder.member;

import android.widget.ExpandableListView;
import android.widget.ListView;

class ExpandGroupRunnable implements Runnable {

    final MemberProfileFragment fragment;
    final ListView listView;

    ExpandGroupRunnable(MemberProfileFragment fragment, ListView listView) {
        this.fragment = fragment;
        this.listView = listView;
    }

    @Override
    public void run() {
        if(listView != null) {
            ((ExpandableListView) listView).expandGroup(0);
        }
    }

}
