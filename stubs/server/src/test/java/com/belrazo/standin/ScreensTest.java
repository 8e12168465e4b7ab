package com.belrazo.standin;

import static com.belrazo.standin.StandIn.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.board.BinderModel;
import com.belrazo.binder.board.BoardItem;
import com.belrazo.binder.board.ContactSession;
import com.belrazo.binder.board.FeedItem;
import com.belrazo.binder.contacts.ContactItem;
import com.belrazo.binder.conversation.AbsConversationFragment;
import com.belrazo.binder.conversation.MXConversationActivity;
import com.belrazo.binder.landingpage.EmailVerificationActivity;
import com.belrazo.binder.member.ContactDetailFragment;
import com.belrazo.binder.member.MXInviteActivity;
import com.belrazo.binder.reactor.Reactor;
import com.belrazo.binder.search.MXSearchActivity;
import com.belrazo.binder.search.MentionedMeFragment;
import com.belrazo.binder.tabs.MainActivity;
import com.belrazo.binder.todo.MXTaskListActivity;
import com.belrazo.binder.todo.TaskDetailsFragment;
import com.belrazo.binder.todo.TodoFragment;
import com.belrazo.binder.todo.TodoListFragment;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.jhk.R;
import com.belrazo.proto.BelrazoMessages.FeedType;
import com.belrazo.proto.BelrazoMessages.UserInfo;

import java.time.Duration;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Screens open from the rows and buttons that open them in the app and show their content. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends Screens {
    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    @Test
    public void binderRowOpensItsConversationWithItsMessages() throws Exception {
        Hub.Board b = ChatTest.loggedInWithBinder("screens-chat@example.com", "Screens");
        assertTrue(ChatTest.open(b).sendMessage("welcome all"));
        until("message on the binder", () -> b.info.getCommentsCount() == 1);

        ActivityController<MXConversationActivity> chat = openedFromBinderList(b.id);
        AbsConversationFragment conversation = (AbsConversationFragment)
                chat.get().getSupportFragmentManager().findFragmentById(R.id.layout_content_container);
        // the screen loads its binder half a second after it opens (ConversationRefreshRunnable)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        until("the binder loaded on the screen", () -> !conversation.getBoardModel().getNodes().isEmpty());

        // opened before in the app (above), the binder's new session reports only that it is up to date (event 61)
        ListView list = chat.get().findViewById(R.id.chat_list);
        until("the message on the chat list", () -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                FeedItem f = ((com.belrazo.binder.chat.FeedItem) list.getAdapter().getItem(i)).getFeed();
                if (f.getComment() != null && "welcome all".equals(f.getComment().getText())) return true;
            }
            return false;
        });
    }

    @Test
    public void inviteScreenListsThePeople() throws Exception {
        Hub hub = StandIn.start();
        ChatTest.loggedInWithBinder("screens-invite@example.com", "Invites");
        Hub.Account me = hub.accountByEmail("screens-invite@example.com");
        hub.addContact(me, hub.signUp(UserInfo.newBuilder().setEmail("screens-jon@example.com").setPassword("s3cret")
                .setFirstName("Jon").setLastName("Jay").build()));
        hub.pushUser(me.id);

        // as the binder's members screen opens it (BinderMemberFragment.openInviteScreen)
        MainActivity main = screen(Robolectric.buildActivity(MainActivity.class)).get();
        Bundle args = new Bundle();
        args.putInt("invite_type", 2);
        UiUtils.startStackActivity(main, MXInviteActivity.class, args);
        MXInviteActivity invite = screen(Robolectric.buildActivity(MXInviteActivity.class, StandIn.started(MXInviteActivity.class))).get();

        ListView people = invite.findViewById(android.R.id.list);
        until("the contact in the people list", () -> {
            for (int i = 0; i < people.getAdapter().getCount(); i++) {
                Object row = people.getAdapter().getItem(i);
                if (row instanceof ContactItem && "Jon Jay".equals(((ContactItem<?>) row).getName())) return true;
            }
            return false;
        });
    }

    @Test
    public void theToDoTabsSendMakesTheBindersFirstToDoListedOnceInEachOpenScreenAndItsDoneBoxCompletesIt() throws Exception {
        Hub.Board b = ChatTest.loggedInWithBinder("screens-todo@example.com", "Chores");
        // binders are listed by their latest feed
        Hub hub = StandIn.start();
        hub.feed(b, hub.accountByEmail("screens-todo@example.com"), FeedType.FEED_BOARD_CREATE);
        hub.touch(b);
        hub.pushUser(hub.accountByEmail("screens-todo@example.com").id);
        ActivityController<MXConversationActivity> chat = openedFromBinderList(b.id);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // the binder open in its to-do screen too
        MXTaskListActivity.setTask(BinderModel.getInstance().getBoard(b.id));
        ListView other = screen(Robolectric.buildActivity(MXTaskListActivity.class)).get().findViewById(android.R.id.list);
        // the conversation's to-do tab: its input and Send
        tap(chat.get().findViewById(R.id.btn_todo));
        assertEquals(1, ((ViewPager) chat.get().findViewById(R.id.pager)).getCurrentItem());
        AbsConversationFragment conversation = (AbsConversationFragment)
                chat.get().getSupportFragmentManager().findFragmentById(R.id.layout_content_container);
        TodoListFragment tab = (TodoListFragment) TodoContactScreensTest.shown(conversation.getChildFragmentManager(), TodoListFragment.class);
        EditText input = tab.getView().findViewById(R.id.et_input);
        until("the tab's input", () -> input.getVisibility() == View.VISIBLE);
        input.setText("Buy milk");
        tap(tab.getView().findViewById(R.id.btn_send));
        until("the to-do on the binder", () -> b.info.getTodosCount() == 1 && b.info.getTodos(0).getName().equals("Buy milk"));
        assertEquals(0, b.info.getCommentsCount());
        until("listed in both screens", () -> rows(tab.getListView(), "Buy milk") == 1 && rows(other, "Buy milk") == 1);
        long settle = System.currentTimeMillis() + 1000;
        until("both screens' events handled", () -> System.currentTimeMillis() > settle);
        assertEquals(1, rows(tab.getListView(), "Buy milk"));
        assertEquals(1, rows(other, "Buy milk"));
        // its row opens the details drawer
        ListView list = tab.getListView();
        tapRow(list, 0);
        android.support.v4.widget.DrawerLayout drawer = chat.get().findViewById(R.id.drawer_layout);
        frames(chat.get(), "the details drawer open", () -> drawer.isDrawerOpen(android.view.Gravity.END));
        CheckBox done = chat.get().findViewById(R.id.chk_task_details_done);
        tap(done);
        until("the to-do completed on the binder", () -> b.info.getTodos(0).getIsCompleted());
    }

    @Test
    public void emailVerificationScreenButtonsResendAndGoBack() throws Exception {
        ChatTest.loggedInWithBinder("screens-verify@example.com", "Mail");
        ActivityController<EmailVerificationActivity> c = screen(Robolectric.buildActivity(EmailVerificationActivity.class));

        tap(c.get().findViewById(R.id.btn_resend_email));
        assertEquals("Email resent", ShadowToast.getTextOfLatestToast());
        tap(c.get().findViewById(R.id.btn_back));
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void mentionsProfileAndBinderToDosOpenWithTheirContent() throws Exception {
        Hub hub = StandIn.start();
        Hub.Board b = ChatTest.loggedInWithBinder("screens-more@example.com", "Garden");
        Hub.Account me = hub.accountByEmail("screens-more@example.com");
        hub.addContact(me, hub.signUp(UserInfo.newBuilder().setEmail("screens-kim@example.com").setPassword("s3cret")
                .setFirstName("Kim").setLastName("Lo").build()));
        hub.pushUser(me.id);
        MainActivity main = screen(Robolectric.buildActivity(MainActivity.class)).get();

        // search's Mentions row (SearchItemClickListener, row id 0)
        MXSearchActivity.start(main, null);
        MXSearchActivity search = screen(Robolectric.buildActivity(MXSearchActivity.class, StandIn.started(MXSearchActivity.class))).get();
        ListView rows = search.findViewById(R.id.main_search_result_listview);
        tapRow(rows, 0);
        shadowOf(Looper.getMainLooper()).idle();
        MentionedMeFragment mentions = (MentionedMeFragment) search.getSupportFragmentManager().findFragmentById(R.id.stack_container);
        assertTrue(mentions.getListView() instanceof ExpandableListView);

        // a contact's row in the people list (PeopleListFragment.openProfile): the profile shows its name
        until("the contact", () -> contact("Kim Lo") != null);
        BinderModel.getInstance().setCurrentContact(contact("Kim Lo"));
        UiUtils.startStackActivity(main, MXStackActivity.class, ContactDetailFragment.class.getName(), null);
        MXStackActivity profile = screen(Robolectric.buildActivity(MXStackActivity.class, StandIn.started(MXStackActivity.class))).get();
        assertEquals("Kim Lo", ((TextView) profile.findViewById(R.id.tv_name)).getText().toString());

        // the to-do tab's row of a binder (TaskListFragment.onListItemClick): its to-do screen
        MXTaskListActivity.setTask(BinderModel.getInstance().getBoard(b.id));
        UiUtils.startStackActivity(main, MXTaskListActivity.class, null, null, true);
        MXTaskListActivity todo = screen(Robolectric.buildActivity(MXTaskListActivity.class, StandIn.started(MXTaskListActivity.class))).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TodoFragment todos = (TodoFragment) todo.getSupportFragmentManager().findFragmentByTag("tag_task_list");
        assertTrue(todos.getChildFragmentManager().findFragmentById(R.id.todo_list_container) instanceof TodoListFragment);
        assertTrue(todos.getChildFragmentManager().findFragmentById(R.id.todo_details) instanceof TaskDetailsFragment);
    }

    // ---------------------------------------------------------------- helpers

    /** The main screen, then its binder list's opening of this binder (MXConversationActivity). */
    private ActivityController<MXConversationActivity> openedFromBinderList(String boardId) throws Exception {
        MainActivity main = screen(Robolectric.buildActivity(MainActivity.class)).get();
        ListView binders = main.findViewById(android.R.id.list);
        until("the binder in the list", () -> position(binders.getAdapter(), boardId) >= 0);
        int row = position(binders.getAdapter(), boardId);
        tapRow(binders, row);
        return screen(Robolectric.buildActivity(MXConversationActivity.class, StandIn.started(MXConversationActivity.class)));
    }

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

    /** The rows of the to-dos of this name in a to-do list. */
    private static int rows(ListView list, String name) {
        int n = 0;
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof BoardItem && name.equals(((BoardItem) list.getAdapter().getItem(i)).getName())) n++;
        }
        return n;
    }

    private static ContactItem<?> contact(String name) {
        // the people list's rows wrap the user's contacts
        for (ContactSession c : BinderModel.getInstance().getContacts()) {
            ContactItem<ContactSession> row = new ContactItem<>(c);
            if (name.equals(row.getName())) return row;
        }
        return null;
    }
}
