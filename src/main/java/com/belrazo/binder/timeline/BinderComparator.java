/*
 * Orders BoardState items for TimelineAdapter. Each board is first given a rank, ranks are
 * compared in reverse enum order, and boards with equal ranks fall back to the adapter's
 * compareItems.
 */
package com.belrazo.binder.timeline;

import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.BoardState;

import java.util.Comparator;

class BinderComparator implements Comparator {
    final TimelineAdapter controller;

    BinderComparator(TimelineAdapter controller) {
        this.controller = controller;
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        // This is a raw Comparator, so both arguments must be BoardState or the casts throw
        // ClassCastException.
        return compareBinders((BoardState) lhs, (BoardState) rhs);
    }

    public int compareBinders(BoardState lhs, BoardState rhs) {
        BinderTypes.BoardInvitedState lhsState;
        // An active, started board ranks as BOARD_VISITED whatever its role. Otherwise its member
        // role is used, and a null role counts as BOARD_MEMBER.
        if (lhs.isActive() && lhs.isStarted()) {
            lhsState = BinderTypes.BoardInvitedState.BOARD_VISITED;
        } else {
            lhsState = lhs.getMemberRole();
        }
        lhsState = lhsState != null ? lhsState : BinderTypes.BoardInvitedState.BOARD_MEMBER;
        BinderTypes.BoardInvitedState rhsState;
        if (rhs.isActive() && rhs.isStarted()) {
            rhsState = BinderTypes.BoardInvitedState.BOARD_VISITED;
        } else {
            rhsState = rhs.getMemberRole();
        }
        rhsState = rhsState != null ? rhsState : BinderTypes.BoardInvitedState.BOARD_MEMBER;

        if (lhsState != rhsState) {
            // The arguments are reversed, so the later-declared enum constant sorts first.
            return rhsState.compareTo(lhsState);
        } else {
            return controller.compareItems(lhs, rhs);
        }
    }
}
