package com.belrazo.standin;

import static com.belrazo.standin.ChatTest.loggedInWithBinder;
import static com.belrazo.standin.ChatTest.open;
import static com.belrazo.standin.StandIn.until;
import static org.junit.Assert.assertEquals;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.board.BoardController;
import com.belrazo.binder.board.FeedItem;
import com.belrazo.binder.reactor.Reactor;
import com.belrazo.proto.BelrazoMessages.BoardAccessType;
import com.belrazo.proto.BelrazoMessages.BoardInfo;
import com.belrazo.proto.BelrazoMessages.BoardUserStatus;
import com.belrazo.proto.BelrazoMessages.Comment;
import com.belrazo.proto.BelrazoMessages.FeedType;
import com.belrazo.proto.BelrazoMessages.RequestType;
import com.belrazo.proto.BelrazoMessages.UserInfo;

import java.lang.reflect.Field;

import org.java_websocket.WebSocket;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The offline queue: what is posted with the connection down arrives once, and the open binder stays live after the reconnect. */
@RunWith(RobolectricTestRunner.class)
public class OfflineQueueTest extends Screens {
    private static Hub hub;

    @BeforeClass
    public static void server() throws Exception {
        hub = StandIn.start();
    }

    @Test
    public void theOpenBinderShowsWhatWasPostedOfflineAndLaterMessagesAfterTheReconnect() throws Exception {
        Hub.Board b = loggedInWithBinder("roamer@example.com", "Trip");
        Hub.Account bob = hub.signUp(UserInfo.newBuilder().setEmail("stayer@example.com").setPassword("s3cret").setFirstName("Bob").build());
        hub.addMember(b, bob, BoardAccessType.BOARD_READ_WRITE, BoardUserStatus.BOARD_MEMBER);
        BoardController chat = open(b);

        // the connection drops; the chat's send queues the message
        dropConnections(hub.accountByEmail("roamer@example.com"));
        until("the app offline", () -> !BinderApplicationDelegate.getSession().isWebsocketConnected());
        chat.sendMessage("posted offline");

        // the client reconnects by itself and sends the queue once
        until("reconnected and online", () -> BinderApplicationDelegate.isUserOnline());
        until("message on the binder", () -> b.info.getCommentsCount() == 1);
        until("message back in the open binder", () -> shown(chat, "posted offline"));

        // a member's later message reaches the open binder
        synchronized (hub) {
            long now = System.currentTimeMillis();
            long seq = ++b.seq;
            Comment c = Comment.newBuilder().setText("later from Bob").setSequence(seq).setCommentId(seq).setId(Long.toString(seq))
                    .setCreator(hub.summary(bob)).setAuthor(hub.summary(bob)).setCreatedTime(now).setUpdatedTime(now).build();
            b.info.addComments(c);
            hub.feed(b, bob, FeedType.FEED_BOARD_COMMENT, BoardInfo.newBuilder().addComments(c).build());
            hub.touch(b);
        }
        hub.pushBoard(b, RequestType.BOARD_REQUEST_CREATE_COMMENT);
        until("later message in the open binder", () -> shown(chat, "later from Bob"));
        assertEquals(1, count(b, "posted offline"));
    }

    private static boolean shown(BoardController chat, String text) {
        for (FeedItem f : chat.getSession().getNodes()) {
            if (f.getComment() != null && f.getComment().getSequence() > 0 && text.equals(f.getComment().getText())) return true;
        }
        return false;
    }

    private static int count(Hub.Board b, String text) {
        int n = 0;
        for (Comment c : b.info.getCommentsList()) if (text.equals(c.getText())) n++;
        return n;
    }

    /** The server side of the user's connections closes, as when the network goes away. */
    private static void dropConnections(Hub.Account a) throws Exception {
        for (Hub.Peer peer : hub.peers) {
            if (!a.id.equals(peer.userId())) continue;
            Field f = peer.getClass().getDeclaredField("socket");
            f.setAccessible(true);
            ((WebSocket) f.get(peer)).close();
        }
    }
}
