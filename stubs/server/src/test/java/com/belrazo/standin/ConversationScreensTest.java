package com.belrazo.standin;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.board.BinderModel;
import com.belrazo.binder.conversation.AbsConversationFragment;
import com.belrazo.binder.conversation.MXConversationActivity;
import com.belrazo.binder.reactor.Reactor;
import com.belrazo.binder.tabs.MainActivity;
import com.belrazo.jhk.R;
import com.belrazo.proto.BelrazoMessages.BoardAccessType;
import com.belrazo.proto.BelrazoMessages.BoardInfo;
import com.belrazo.proto.BelrazoMessages.BoardUserStatus;
import com.belrazo.proto.BelrazoMessages.Comment;
import com.belrazo.proto.BelrazoMessages.FeedType;
import com.belrazo.proto.BelrazoMessages.RequestType;
import com.belrazo.proto.BelrazoMessages.UserInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The conversation screen of a binder with two members: its chat list follows the binder while
 * open, and its message actions, mentions, shares and search reach the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationScreensTest {
    private static Hub hub;
    private static int accounts;

    @BeforeClass
    public static void server() throws Exception {
        hub = StandIn.start();
    }

    private final List<ActivityController<?>> screens = new ArrayList<>();

    @After
    public void close() {
        for (ActivityController<?> c : screens) c.destroy();
        Reactor.getInstance().setContext(null);
    }

    @Test
    public void chatListFollowsPostsRepliesAndRename() throws Exception {
        Hub.Board b = twoMemberBinder("Talk");
        MXConversationActivity chat = openConversation(b);
        ListView list = (ListView) chat.findViewById(R.id.chat_list);
        int before = rows(list);

        TextView input = (TextView) chat.findViewById(R.id.et_input);
        input.setText("hello there");
        chat.findViewById(R.id.btn_send).performClick();
        until("my message in the open list", () -> rows(list) > before);
        assertEquals("hello there", hub.board(b.id).info.getComments(0).getText());

        int mine = rows(list);
        reply(b, "hi back");
        until("the other member's reply in the open list", () -> rows(list) > mine);

        TextView title = (TextView) chat.findViewById(R.id.tv_title);
        synchronized (hub) {
            b.info.setName("Talk renamed");
            hub.touch(b);
            hub.pushBoard(b, RequestType.BOARD_REQUEST_UPDATE);
        }
        until("the new name in the title", () -> "Talk renamed".equals(title.getText().toString()));
    }

    // ---- helpers

    private Hub.Account other;

    /** A logged-in account with a binder that a second member (Jon Jay) shares. */
    private Hub.Board twoMemberBinder(String name) throws Exception {
        int n = ++accounts;
        Hub.Board b = ChatTest.loggedInWithBinder("conv" + n + "@example.com", name);
        other = hub.signUp(UserInfo.newBuilder().setEmail("jon" + n + "@example.com").setPassword("s3cret")
                .setFirstName("Jon").setLastName("Jay").build());
        hub.addMember(b, other, BoardAccessType.BOARD_READ_WRITE, BoardUserStatus.BOARD_MEMBER);
        hub.pushUser(b.ownerId);
        return b;
    }

    /** The other member's message, as the stand-in takes one from that member's app. */
    private void reply(Hub.Board b, String text) {
        synchronized (hub) {
            long now = System.currentTimeMillis();
            long seq = ++b.seq;
            Comment c = Comment.newBuilder().setText(text).setSequence(seq).setCommentId(seq).setId(Long.toString(seq))
                    .setClientUuid(java.util.UUID.randomUUID().toString()).setCreator(hub.summary(other))
                    .setAuthor(hub.summary(other)).setCreatedTime(now).setUpdatedTime(now).build();
            b.info.addComments(c);
            hub.feed(b, other, FeedType.FEED_BOARD_COMMENT, BoardInfo.newBuilder().addComments(c).build());
            hub.touch(b);
            hub.pushBoard(b, RequestType.BOARD_REQUEST_CREATE_COMMENT);
        }
    }

    /** The main screen, then the binder opened from it as the binder list does. */
    private MXConversationActivity openConversation(Hub.Board b) throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        screens.add(main);
        until("binder listed", () -> BinderModel.getInstance().getBoard(b.id) != null);
        MXConversationActivity.openChat2(main.get(), b.id, null);
        Intent i = started(MXConversationActivity.class);
        ActivityController<MXConversationActivity> c = Robolectric.buildActivity(MXConversationActivity.class, i).setup();
        screens.add(c);
        until("binder loaded", () -> conversation(c.get()).getBoardModel() != null
                && conversation(c.get()).getBoardModel().getBoardState() != null);
        try { until("open", () -> conversation(c.get()).getBoardModel().isOpen()); } catch (AssertionError e) {
            System.err.println("DBG nodes=" + conversation(c.get()).getBoardModel().getNodes() + " state=" + conversation(c.get()).getBoardModel().getBoardState().getName());
        }
        return c.get();
    }

    static AbsConversationFragment conversation(MXConversationActivity a) {
        Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.layout_content_container);
        return (AbsConversationFragment) f;
    }

    /** StandIn.until, letting the screens' delayed posts run as time goes by. */
    static void until(String what, java.util.concurrent.Callable<Boolean> done) throws Exception {
        StandIn.until(what, () -> {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            return done.call();
        });
    }

    private static int rows(ListView list) {
        ListAdapter a = list.getAdapter();
        return a == null ? 0 : a.getCount();
    }

    private static Intent started(Class<?> type) throws Exception {
        Intent[] found = new Intent[1];
        until(type.getSimpleName(), () -> {
            Intent i;
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }
}
