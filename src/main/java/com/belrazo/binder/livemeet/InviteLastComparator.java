/*
 * Orders participant entries so that the shared invite placeholder from ParticipantGridAdapter
 * sorts after every other entry. All other pairs follow the same rules as ParticipantComparator.
 */
package com.belrazo.binder.livemeet;

import com.belrazo.binder.board.BoardEntry;

import java.util.Comparator;

final class InviteLastComparator implements Comparator {
    @Override
    public int compare(Object first, Object second) {
        // This is a raw Comparator, so the casts throw ClassCastException for any argument that is
        // not a BoardEntry.
        return this.compareParticipants((BoardEntry)first, (BoardEntry)second);
    }

    public int compareParticipants(BoardEntry first, BoardEntry second) {
        // The invite item is matched by reference, because it is a single static instance.
        if (first == ParticipantGridAdapter.inviteItem && second != ParticipantGridAdapter.inviteItem) {
            return 1;
        }

        if (first != ParticipantGridAdapter.inviteItem && second == ParticipantGridAdapter.inviteItem) {
            return -1;
        }

        // The remaining order is: the current user's own entry first, then isLocked entries, then
        // isPinned entries, then by display title. A null title on either side makes the pair
        // compare equal.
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
            return firstTitle != null && secondTitle != null ? firstTitle.compareTo(secondTitle) : 0;
        }
    }
}
