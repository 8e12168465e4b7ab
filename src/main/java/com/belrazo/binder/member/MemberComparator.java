/*
 * Orders member rows for MemberListAdapter3. The INVITE_PLACEHOLDER instance sorts after every
 * real member. Among real members, board owners come first, then the current user, then the rest
 * by name ignoring case.
 */
package com.belrazo.binder.member;

import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.Member;

import java.util.Comparator;

class MemberComparator implements Comparator {

    final MemberListAdapter3 adapter;

    MemberComparator(MemberListAdapter3 adapter) {
        this.adapter = adapter;
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareMembers((Member) lhs, (Member) rhs);
    }

    public int compareMembers(Member lhs, Member rhs) {
        int ret = -1;
        // Placeholder tests compare references, so only the shared instance counts as the Invite
        // row, not a member that merely looks alike.
        if (MemberListAdapter3.INVITE_PLACEHOLDER == lhs
                && MemberListAdapter3.INVITE_PLACEHOLDER != rhs) {
            ret = 1;
        } else if (MemberListAdapter3.INVITE_PLACEHOLDER != lhs
                && MemberListAdapter3.INVITE_PLACEHOLDER == rhs) {
            ret = -1;
        } else {
            BinderTypes.AccessLevel leftLevel = lhs.getAccessLevel();
            BinderTypes.AccessLevel rightLevel = rhs.getAccessLevel();
            // For example, an owner named Zed sorts before the current user Amy, and Amy sorts
            // before a non-owner Bob.
            if (leftLevel == BinderTypes.AccessLevel.BOARD_OWNER
                    && rightLevel != BinderTypes.AccessLevel.BOARD_OWNER) {
                ret = -1;
            } else if (leftLevel != BinderTypes.AccessLevel.BOARD_OWNER
                    && rightLevel == BinderTypes.AccessLevel.BOARD_OWNER) {
                ret = 1;
            } else if (lhs.isMyself() && !rhs.isMyself()) {
                ret = -1;
            } else if (!lhs.isMyself() && rhs.isMyself()) {
                return 1;
            } else {
                ret = lhs.getName().compareToIgnoreCase(rhs.getName());
            }
        }
        return ret;
    }

}
