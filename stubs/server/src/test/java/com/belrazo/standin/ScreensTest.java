package com.belrazo.standin;

import static com.belrazo.standin.StandIn.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.belrazo.binder.board.BoardController;
import com.belrazo.binder.board.FeedItem;
import com.belrazo.binder.callback.ClipRegistry;
import com.belrazo.binder.contacts.ContactItem;
import com.belrazo.binder.conversation.AbsConversationFragment;
import com.belrazo.binder.conversation.MXConversationActivity;
import com.belrazo.binder.member.MXInviteActivity;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.proto.BelrazoMessages.UserInfo;
import com.belrazo.binder.reactor.Reactor;
import com.belrazo.binder.tabs.MainActivity;
import com.belrazo.jhk.R;

import java.time.Duration;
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

/** Screens open from the rows and buttons that open them in the app and show their content. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    private final List<ActivityController<?>> screens = new ArrayList<>();

    @After
    public void close() {
        for (ActivityController<?> c : screens) c.destroy();
        Reactor.getInstance().setContext(null);
    }

    @Test
    public void binderRowOpensItsConversationWithItsMessages() throws Exception {
        Hub.Board b = ChatTest.loggedInWithBinder("screens-chat@example.com", "Screens");
        assertTrue(ChatTest.open(b).sendMessage("welcome all"));
        until("message on the binder", () -> b.info.getCommentsCount() == 1);

        MainActivity main = screen(Robolectric.buildActivity(MainActivity.class)).get();
        ListView binders = main.findViewById(android.R.id.list);
        until("the binder in the list", () -> position(binders.getAdapter(), b.id) >= 0);
        // what the row's click hands on for a member's binder (TimelineFragment.onItemClick)
        Bundle target = new Bundle();
        target.putInt("@BELRAZO_BINDER_TARGET_VIEW@", 0);
        ClipRegistry.getListener().onResult(b.id, target);

        Intent opened = startedActivity(MXConversationActivity.class);
        ActivityController<MXConversationActivity> chat = screen(Robolectric.buildActivity(MXConversationActivity.class, opened));
        AbsConversationFragment conversation = (AbsConversationFragment)
                chat.get().getSupportFragmentManager().findFragmentById(R.id.layout_content_container);
        // the screen loads its binder half a second after it opens (ConversationRefreshRunnable)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        until("the binder loaded on the screen", () -> !conversation.getBoardModel().getNodes().isEmpty());
        // the list takes the loaded feeds when the screen comes back to the front
        chat.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();

        ListAdapter rows = ((ListView) chat.get().findViewById(R.id.chat_list)).getAdapter();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) {
            FeedItem f = ((com.belrazo.binder.chat.FeedItem) rows.getItem(i)).getFeed();
            if (f.getComment() != null) texts.add(f.getComment().getText());
        }
        assertTrue(texts.toString(), texts.contains("welcome all"));
    }

    @Test
    public void inviteScreenListsThePeople() throws Exception {
        Hub hub = StandIn.start();
        Hub.Board b = ChatTest.loggedInWithBinder("screens-invite@example.com", "Invites");
        Hub.Account me = hub.accountByEmail("screens-invite@example.com");
        hub.addContact(me, hub.signUp(UserInfo.newBuilder().setEmail("screens-jon@example.com").setPassword("s3cret")
                .setFirstName("Jon").setLastName("Jay").build()));
        hub.pushUser(me.id);

        // as the binder's members screen opens it (BinderMemberFragment.openInviteScreen)
        MainActivity main = screen(Robolectric.buildActivity(MainActivity.class)).get();
        Bundle args = new Bundle();
        args.putInt("invite_type", 2);
        UiUtils.startStackActivity(main, MXInviteActivity.class, args);
        MXInviteActivity invite = screen(Robolectric.buildActivity(MXInviteActivity.class, startedActivity(MXInviteActivity.class))).get();

        ListView people = invite.findViewById(android.R.id.list);
        until("the contact in the people list", () -> {
            for (int i = 0; i < people.getAdapter().getCount(); i++) {
                Object row = people.getAdapter().getItem(i);
                if (row instanceof ContactItem && "Jon Jay".equals(((ContactItem<?>) row).getName())) return true;
            }
            return false;
        });
    }

    // ---------------------------------------------------------------- helpers

    private <T extends android.app.Activity> ActivityController<T> screen(ActivityController<T> c) {
        screens.add(c);
        c.setup();
        return c;
    }

    private static int position(ListAdapter a, String boardId) {
        for (int i = 0; a != null && i < a.getCount(); i++) {
            Object item = a.getItem(i);
            if (item instanceof com.belrazo.binder.board.BoardState
                    && boardId.equals(((com.belrazo.binder.board.BoardState) item).getBoardUid())) return i;
        }
        return -1;
    }

    private static Intent startedActivity(Class<?> type) throws Exception {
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
