package com.belrazo.standin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.board.BinderSession;
import com.belrazo.binder.board.BoardController;
import com.belrazo.binder.board.FeedItem;
import com.belrazo.proto.BelrazoMessages.BoardInfo;
import com.belrazo.proto.BelrazoMessages.UserInfo;

import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    private static Hub hub;

    @BeforeClass
    public static void server() throws Exception {
        hub = StandIn.start();
    }

    static void await(String what, BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out: " + what);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void messageReachesFeed() throws Exception {
        String email = "chat" + System.nanoTime() + "@example.com";
        Hub.Account a = hub.signUp(UserInfo.newBuilder().setEmail(email).setPassword("pw123456").setFirstName("Ann").build());
        await("client", () -> BinderApplicationDelegate.getSession().getWebsocketClient() != null
                && BinderApplicationDelegate.getSession().isWebsocketConnected());
        int rc = BinderApplicationDelegate.getSession().getAuthService().login(email, "pw123456");
        System.out.println("login rc=" + rc);
        await("online", BinderApplicationDelegate::isUserOnline);
        Hub.Board b = hub.createBoard(a, BoardInfo.newBuilder().setName("Talk").build());
        hub.pushUser(a.id);
        BoardController c = BoardController.forBoardId(b.id);
        BinderSession s = c.getSession();
        await("loaded", c::isBoardLoaded);
        System.out.println("open=" + s.isOpen());
        c.sendMessage("hello there");
        await("feed", () -> {
            com.belrazo.proto.BelrazoMessages.BoardInfo bi = BinderApplicationDelegate.getSession().getWebsocketManager().getQueue(b.id).getBoard();
            System.out.println("nodes=" + s.getNodes().size() + " cachedFeeds=" + bi.getFeedsCount() + " comments=" + bi.getCommentsCount() + " hubFeeds=" + b.info.getFeedsCount());
            for (FeedItem f : s.getNodes()) { System.out.println("feed " + f.getFeedType() + " " + f.getComment()); }
            return false;
        });
    }
}
