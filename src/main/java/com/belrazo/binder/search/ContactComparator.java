/*
 * Orders contact search items in reverse, case-insensitive name order: groups by group name,
 * contacts by display name or e-mail. compare casts both arguments to SearchItem and delegates to
 * compareContacts. Items of different types, non-contact items and pairs where either name is
 * empty all compare as equal.
 */
package com.belrazo.binder.search;

import android.text.TextUtils;

import com.belrazo.binder.board.ContactSession;
import com.belrazo.binder.board.GroupWrapper;

import java.util.Comparator;

class ContactComparator implements Comparator {
    final SearchResultAdapter owner;

    ContactComparator(SearchResultAdapter adapter) {
        owner = adapter;
    }

    @Override
    public int compare(Object obj1, Object obj2) {
        return compareContacts((SearchItem)obj1, (SearchItem)obj2);
    }

    public int compareContacts(SearchItem item1, SearchItem item2) {
        int cmp = 0;

        if (item1.itemType != item2.itemType) {
            cmp = 0;
        } else {
            // Only contact items are ranked; two items of another shared type keep cmp at 0.
            if (item1.itemType == SearchItem.ItemType.ItemContact) {
                String name1 = null;
                String name2 = null;

                // Groups compare by group name, contacts by display name falling back to e-mail.
                // A group against a contact leaves both names null and compares equal.
                if (item1.tag instanceof GroupWrapper && item2.tag instanceof GroupWrapper) {
                    GroupWrapper group1 = (GroupWrapper)item1.tag;
                    GroupWrapper group2 = (GroupWrapper)item2.tag;
                    name1 = group1.getGroupName();
                    name2 = group2.getGroupName();
                } else if (item1.tag instanceof ContactSession && item2.tag instanceof ContactSession) {
                    ContactSession session1 = (ContactSession)item1.tag;
                    ContactSession session2 = (ContactSession)item2.tag;
                    name1 = session1.getDisplayName();
                    if (TextUtils.isEmpty(name1)) {
                        name1 = session1.getEmail();
                    }

                    name2 = session2.getDisplayName();
                    if (TextUtils.isEmpty(name2)) {
                        name2 = session2.getEmail();
                    }
                }

                if (!TextUtils.isEmpty(name1) && !TextUtils.isEmpty(name2)) {
                    // The arguments are swapped, so names sort from Z to A. Comparing "alice" with
                    // "Bob" yields "Bob".compareToIgnoreCase("alice") > 0, which places alice
                    // after Bob.
                    cmp = name2.compareToIgnoreCase(name1);
                }
            }
        }

        return cmp;
    }
}
