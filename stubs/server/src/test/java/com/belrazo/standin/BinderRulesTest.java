package com.belrazo.standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.board.BinderTypes.BoardInvitedState;
import com.belrazo.binder.board.BoardState;
import com.belrazo.binder.offline.OfflineMerger;
import com.belrazo.binder.reactor.Reactor;
import com.belrazo.proto.BelrazoMessages.BoardInfo;
import com.belrazo.proto.BelrazoMessages.BoardMember;
import com.belrazo.proto.BelrazoMessages.BoardUserStatus;
import com.belrazo.proto.BelrazoMessages.UserBoard;
import com.belrazo.proto.BelrazoMessages.UserInfo;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the binder screens rest on: where a user binder's member state and favorite are read,
 * and how a pushed binder's members reach the app's copy.
 */
@RunWith(RobolectricTestRunner.class)
public class BinderRulesTest extends Screens {
    /** The app's application starts with each test: it is pointed at the stand-in, not at its own server. */
    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    @Test
    public void memberStateAndFavoriteAreReadWhereTheyAreWritten() {
        BoardState invited = binder(UserBoard.newBuilder().setStatus(BoardUserStatus.BOARD_INVITED).setIsFavorite(true).setEnabledFlag(false));
        assertEquals(BoardInvitedState.BOARD_INVITED, invited.getMemberRole());
        assertTrue(invited.isEnabledFlag());

        BoardState member = binder(UserBoard.newBuilder().setStatus(BoardUserStatus.BOARD_MEMBER).setInvitedState("BOARD_INVITED").setEnabledFlag(true));
        assertEquals(BoardInvitedState.BOARD_MEMBER, member.getMemberRole());
        assertFalse(member.isEnabledFlag());

        // no state given: neither a member nor invited
        assertNull(binder(UserBoard.newBuilder()).getMemberRole());
    }

    @Test
    public void pushedMembersReachTheAppOnlyWhenNewOrNewer() {
        BoardMember ann = member(1, "ann", 0);
        BoardInfo.Builder mine = BoardInfo.newBuilder().setId("b1").setRevision(1).setUpdatedTime(1).addMembers(ann);

        // a newer version of Ann (removed), Bo new, Cy unchanged at the version the app has
        BoardInfo pushed = BoardInfo.newBuilder().setId("b1").setRevision(2).setUpdatedTime(2)
                .addMembers(ann.toBuilder().setIsDeleted(true).setVersion(1)).addMembers(member(3, "bo", 0)).build();
        BoardInfo.Builder update = BoardInfo.newBuilder();
        OfflineMerger.mergeBoard(pushed, mine, update);

        assertEquals(2, mine.getMembersCount());
        assertTrue(mine.getMembers(0).getIsDeleted());
        assertEquals("bo", mine.getMembers(1).getUser().getId());
        assertEquals(2, update.getMembersCount());

        // the same members again, at the same versions: nothing to hand on
        BoardInfo.Builder again = BoardInfo.newBuilder();
        OfflineMerger.mergeBoard(pushed.toBuilder().setRevision(3).setUpdatedTime(3).build(), mine, again);
        assertEquals(0, again.getMembersCount());
        assertEquals(2, mine.getMembersCount());
    }

    private static BoardState binder(UserBoard.Builder ub) {
        BoardState b = new BoardState(null);
        b.setBoard(ub.setBoard(BoardInfo.newBuilder().setId("b1")).build());
        return b;
    }

    private static BoardMember member(long sequence, String id, long version) {
        return BoardMember.newBuilder().setSequence(sequence).setVersion(version).setStatus(BoardUserStatus.BOARD_MEMBER)
                .setUser(UserInfo.newBuilder().setId(id)).build();
    }
}
