/*
 * Sorts participant entries for the list: the current user first, then entries whose isLocked is
 * true, then pinned entries, then by display title.
 */
package com.belrazo.binder.livemeet;

import com.belrazo.binder.board.BoardEntry;

import java.util.Comparator;

final class ParticipantComparator implements Comparator {
    @Override
    public int compare(Object first, Object second) {
        // This is a raw Comparator; the casts assume both arguments are BoardEntry.
        return this.compareParticipants((BoardEntry)first, (BoardEntry)second);
    }

    public int compareParticipants(BoardEntry first, BoardEntry second) {
        if (first.isCurrentUserOwner() && !second.isCurrentUserOwner()) {
            return -1;
        } else if (!first.isCurrentUserOwner() && second.isCurrentUserOwner()) {
            return 1;
        } else if (first.isLocked() && !second.isLocked()) {
            return -1;
        } else if (!first.isLocked() && second.isLocked()) {
            return 1;
        } else if (first.isPinned() && !second.isPinned()) {
            return -1;
        } else if (!first.isPinned() && second.isPinned()) {
            return 1;
        } else {
            String firstTitle = first.getDisplayTitle();
            String secondTitle = second.getDisplayTitle();
            // String.compareTo is case-sensitive, so "Zoe" sorts before "adam". If either title is
            // null, the pair compares equal.
            return firstTitle != null && secondTitle != null ? firstTitle.compareTo(secondTitle) : 0;
        }
    }
}
