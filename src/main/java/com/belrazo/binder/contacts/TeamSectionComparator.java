/*
 * Orders team items for TeamListAdapter.sortItems by group name through the adapter's sectionOf. A
 * group named exactly "@" sorts first, a "#" section sorts after any lettered one, other sections
 * compare as strings, and equal sections fall back to comparing the names ignoring case.
 */
package com.belrazo.binder.contacts;

import com.belrazo.binder.board.GroupWrapper;

import java.util.Comparator;

class TeamSectionComparator
    implements Comparator
{

    private final TeamListAdapter adapter;

    TeamSectionComparator(TeamListAdapter adapter)
    {
        this.adapter = adapter;
    }

    @Override
    public int compare(Object obj, Object obj1)
    {
        return compareSections((ContactItem<?>)obj, (ContactItem<?>)obj1);
    }
       
    /**
     * For example "Alpha" against "123 Team" returns -1 since only the second is in "#", and
     * "beta" against "Bravo" share "B" so compareToIgnoreCase puts beta first; every item must
     * wrap a GroupWrapper or the casts fail.
     */
    public int compareSections(ContactItem<?> object1, ContactItem<?> object2) {
        int comparisonResult = 0;

        // Reorder the contacts to have "@" group firstly
        if(((GroupWrapper)object1.getContact()).getGroupName().toLowerCase().equals("@") ||
                (adapter.sectionOf(((GroupWrapper)object2.getContact()).getGroupName()).equals("#") &&
                 !adapter.sectionOf(((GroupWrapper)object1.getContact()).getGroupName()).equals("#")))
            comparisonResult = -1;
        else if((adapter.sectionOf(((GroupWrapper)object1.getContact()).getGroupName()).equals("#") &&
                 !adapter.sectionOf(((GroupWrapper)object2.getContact()).getGroupName()).equals("#")) ||
                adapter.sectionOf(((GroupWrapper)object2.getContact()).getGroupName()).equals("@"))
            comparisonResult = 1;
        else {
            comparisonResult = adapter.sectionOf(((GroupWrapper)object1.getContact()).getGroupName()).compareTo(
                    adapter.sectionOf(((GroupWrapper)object2.getContact()).getGroupName()));
            if (comparisonResult == 0) {
                comparisonResult = ((GroupWrapper)object1.getContact()).getGroupName()
                        .compareToIgnoreCase(
                                ((GroupWrapper)object2.getContact()).getGroupName());
            }
        }

        return comparisonResult;
    }
    
}
