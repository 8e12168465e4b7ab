package com.belrazo.binder.conversation;

import com.belrazo.binder.contacts.ContactItem;

import java.util.Comparator;

/**
 * Raw Comparator over ContactItem. Any other element type throws ClassCastException in compare().
 */
class ContactComparator implements Comparator {
    final MeetMemberAdapter adapter;

    ContactComparator(MeetMemberAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareItems((ContactItem<?>) lhs, (ContactItem<?>) rhs);
    }

    /**
     * Compare two contact items.
     *
     * @param item1 the first contact item.
     * @param item2 the second contact item.
     * @return < 0 for less, 0 for equal, > 0 for greater.
     */
    public int compareItems(ContactItem<?> item1, ContactItem<?> item2) {
        // The invite row is checked before names so it always sorts after every contact.
        if (item1 == MeetMemberAdapter.inviteItem) {
            return 1;
        }
        if (item2 == MeetMemberAdapter.inviteItem) {
            return -1;
        }

        String name1 = item1.getName();
        String name2 = item2.getName();

        // Contacts without a name sort after named ones. Otherwise String.compareTo() is
        // case-sensitive, so "Zoe" sorts before "adam".
        return name1 == null ? (name2 == null ? 0 : 1) : name2 == null ? -1 : name1.compareTo(name2);
    }
}
