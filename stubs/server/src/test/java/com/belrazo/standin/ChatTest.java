package com.belrazo.standin;

import static com.belrazo.standin.StandIn.until;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.belrazo.binder.board.BoardController;
import com.belrazo.binder.board.CommentResource;
import com.belrazo.binder.board.FeedItem;
import com.belrazo.binder.reactor.Reactor;
import com.belrazo.proto.BelrazoMessages.BoardAccessType;
import com.belrazo.proto.BelrazoMessages.BoardInfo;
import com.belrazo.proto.BelrazoMessages.BoardUserStatus;
import com.belrazo.proto.BelrazoMessages.UserInfo;


import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Chat: a message posted in a binder's chat reaches the binder's feed and comes back to the app. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest extends Screens {
    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    /** Logs the app in as a new account (the app's e-mail log-in) and gives it a binder. */
    static Hub.Board loggedInWithBinder(String email, String binder) throws Exception {
        Hub hub = StandIn.start();
        Hub.Account a = hub.signUp(UserInfo.newBuilder().setEmail(email).setPassword("s3cret").setFirstName("Ann").build());
        StandIn.logIn(email, "s3cret");
        Hub.Board b = hub.createBoard(a, BoardInfo.newBuilder().setName(binder).build());
        hub.pushUser(a.id);
        return b;
    }

    /** Opens the binder the way its screens do: a board controller and its session. */
    static BoardController open(Hub.Board b) throws Exception {
        BoardController c = BoardController.forBoardId(b.id);
        until("binder loaded", c::isBoardLoaded);
        return c;
    }

    @Test
    public void messagePostedInChatReachesTheFeedAndComesBack() throws Exception {
        Hub.Board b = loggedInWithBinder("chat@example.com", "Talk");
        BoardController chat = open(b);
        // the chat screen posts only where its user may write (AbsConversationFragment.postMessage)
        assertTrue(chat.canWrite());
        assertTrue(chat.sendMessage("hello there"));

        until("message on the binder", () -> b.info.getCommentsCount() == 1);
        assertEquals("hello there", b.info.getComments(0).getText());
        CommentResource[] seen = new CommentResource[1];
        until("message in the app's feed", () -> {
            for (FeedItem f : chat.getSession().getNodes()) {
                if (f.getComment() != null && f.getComment().getSequence() > 0) seen[0] = f.getComment();
            }
            return seen[0] != null;
        });
        assertEquals("hello there", seen[0].getText());
    }

    @Test
    public void aReadOnlyMemberCannotPost() throws Exception {
        Hub hub = StandIn.start();
        loggedInWithBinder("reader@example.com", "Own");
        Hub.Account me = hub.accountByEmail("reader@example.com");
        Hub.Account other = hub.signUp(UserInfo.newBuilder().setEmail("owner2@example.com").setPassword("s3cret").build());
        Hub.Board readOnly = hub.createBoard(other, BoardInfo.newBuilder().setName("Notices").build());
        hub.addMember(readOnly, me, BoardAccessType.BOARD_READ, BoardUserStatus.BOARD_MEMBER);
        hub.pushUser(me.id);

        assertFalse(open(readOnly).canWrite());
    }
}
