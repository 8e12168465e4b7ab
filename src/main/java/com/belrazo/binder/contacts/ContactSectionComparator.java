/*
 * Orders MemberEntry items for ContactListAdapter.sortItems using the adapter's sectionOf. A
 * member named exactly "@" comes first, a "#" section sorts after any lettered one, other sections
 * compare as strings, and equal sections fall back to a case-insensitive name comparison.
 */
package com.belrazo.binder.contacts;

import com.belrazo.binder.board.MemberEntry;

import java.util.Comparator;

class ContactSectionComparator
    implements Comparator
{

    private final ContactListAdapter adapter;

    ContactSectionComparator(ContactListAdapter adapter)
    {
        this.adapter = adapter;
    }
    
    public int compare(Object obj, Object obj1)
    {
        return compareSections((MemberEntry)obj, (MemberEntry)obj1);
    }

    /**
     * For example "bob" against "9lives" returns -1 because only the second is in "#"; "Anna"
     * against "alice" share section "A", and compareToIgnoreCase puts alice first.
     */
    public int compareSections(MemberEntry object1, MemberEntry object2) {
        int comparisonResult = 0;

        // Reorder the contacts to have "@" group firstly
        if(object1.getName().toLowerCase().equals("@") ||
                (adapter.sectionOf(object2.getName()).equals("#") &&
                        !adapter.sectionOf(object1.getName()).equals("#")))
            comparisonResult = -1;
        else if((adapter.sectionOf(object1.getName()).equals("#") &&
                        !adapter.sectionOf(object2.getName()).equals("#")) ||
                adapter.sectionOf(object2.getName()).equals("@"))
            comparisonResult = 1;
        else {
            comparisonResult = adapter.sectionOf(object1.getName()).compareTo(
                    adapter.sectionOf(object2.getName()));// order by letter
            if (comparisonResult == 0) { // order by name
                comparisonResult = object1.getName()
                        .compareToIgnoreCase(
                                object2.getName());
            }
        }
        return comparisonResult;
    }
    
}
