package com.belrazo.standin;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.board.BinderTypes.FeedType;
import com.belrazo.binder.chat.FeedItem;
import com.belrazo.jhk.R;
import com.belrazo.proto.BelrazoMessages.BoardInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** A to-do's activities line in a binder's chat (issue 98 item 1); a long press on a to-do's row (issue 103 item 1). */
@RunWith(RobolectricTestRunner.class)
public class ChatTodoActivitiesScreensTest extends Screens {
    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    /**
     * A to-do typed in the chat's To-do tab, then commented on in its details: the chat's row of the comment shows "2 activities",
     * and a touch on that line opens the to-do's activities, the creation and the comment; so after a side-menu log-out and a
     * fresh log-in.
     */
    @Test
    public void aToDosActivitiesLineInTheChatOpensItsActivities() throws Exception {
        Hub.Board b = ChatTest.loggedInWithBinder("todo-acts@example.com", "Shed");
        Activity chat = OpenBinderFilesTest.filesScreen(b).getActivity();
        ListView todos = TodoContactScreensTest.typed(chat, b, "Paint the shed");
        TodoContactScreensTest.details(chat, todos, TodoContactScreensTest.row(todos, "Paint the shed"));
        tap(chat.findViewById(R.id.tv_add_comment));
        Activity comments = openScreen(MXStackActivity.class, StandIn.started(MXStackActivity.class));
        ((EditText) comments.findViewById(R.id.edt_send_comment)).setText("Use the blue");
        tap(comments.findViewById(R.id.btn_send));
        StandIn.until("the comment on the stand-in", () -> b.info.getTodos(0).getCommentsCount() == 1);
        close(comments);
        chat.onBackPressed();
        DrawerLayout drawer = chat.findViewById(R.id.drawer_layout);
        frames(chat, "the details closed", () -> !drawer.isDrawerVisible(Gravity.END));
        for (int round = 0; round < 2; round++) {
            if (round == 1) {
                ChatRowActionsScreensTest.loggedOutAndIn(this, "todo-acts@example.com");
                chat = OpenBinderFilesTest.filesScreen(b).getActivity();
            }
            tap(chat.findViewById(R.id.btn_chat));
            ListView lines = (ListView) chat.findViewById(R.id.chat_list);
            int[] at = {-1};
            StandIn.until("the comment's row", () -> {
                for (int i = 0; lines.getAdapter() != null && i < lines.getAdapter().getCount(); i++) {
                    Object o = lines.getAdapter().getItem(i);
                    if (o instanceof FeedItem && ((FeedItem) o).getFeed().getFeedType() == FeedType.FEED_TODO_COMMENT) at[0] = i;
                }
                return at[0] >= 0;
            });
            swipedTo(lines, at[0]);
            String two = chat.getResources().getQuantityString(R.plurals.activities, 2, 2);
            TextView[] line = new TextView[1];
            Rect whole = new Rect();
            frames(chat, "2 activities on the row, shown whole", () -> shows(line[0] = lines.getChildAt(at[0] - lines.getFirstVisiblePosition())
                    .findViewById(R.id.tv_todo_activities)) && two.equals(line[0].getText().toString()) && line[0].getGlobalVisibleRect(whole)
                    && whole.width() == line[0].getWidth() && whole.height() == line[0].getHeight());
            FilesScreensTest.touchedAt(line[0]);
            Activity activities = openScreen(MXStackActivity.class, StandIn.started(MXStackActivity.class));
            ListView list = (ListView) activities.findViewById(android.R.id.list);
            frames(activities, "the creation and the comment listed", () -> {
                List<String> rows = TodoContactScreensTest.activities(list);
                return rows.size() == 2 && rows.get(0).startsWith("Ann created this to-do ") && rows.get(1).startsWith("Ann Use the blue ");
            });
            close(activities);
        }
    }

    /**
     * Two to-dos typed in the To-do tab: a finger held on each one's chat row shows the row's menu, Copy, Copy to and Delete;
     * Copy puts its name on the clipboard, Copy to copies it to the binder picked, Delete deletes it: on the stand-in and on the
     * screens, at once, reopened and after a side-menu log-out and a fresh log-in, when a copy's row shows the menu too. A third
     * deleted from its details: the deleted to-dos' rows leave the chat, a file's row stays, at once, reopened and after the fresh
     * log-in, when the timeline's row of the binder names the deletion (issue 108 item 2).
     */
    @Test
    public void aLongPressOnAToDosChatRowShowsItsMenuWhoseItemsDoWhatTheyOffer() throws Exception {
        Hub.Board b = ChatTest.loggedInWithBinder("todo-menu@example.com", "Yard");
        Hub hub = StandIn.start();
        Hub.Board attic = hub.createBoard(hub.account(b.ownerId), BoardInfo.newBuilder().setName("Attic").build());
        hub.feed(attic, hub.account(b.ownerId), com.belrazo.proto.BelrazoMessages.FeedType.FEED_BOARD_CREATE);
        hub.pushUser(b.ownerId);
        Activity chat = OpenBinderFilesTest.filesScreen(b).getActivity();
        List<String> todos = Arrays.asList("Rake the leaves", "Mow the lawn");
        for (String t : todos) TodoContactScreensTest.typed(chat, b, t);
        // a file added from Ann's own client: its row stays in the chat
        StandIn.client("todo-menu@example.com", "s3cret", com.belrazo.proto.BelrazoMessages.RequestType.BOARD_REQUEST_CREATE_PAGE,
                com.belrazo.proto.BelrazoMessages.CachedObject.newBuilder().setBoard(BoardInfo.newBuilder().setId(b.id).addPages(
                com.belrazo.proto.BelrazoMessages.BoardPage.newBuilder().setName("Yard plan").setClientUuid(java.util.UUID.randomUUID().toString()))).build());
        tap(chat.findViewById(R.id.btn_chat));
        ClipboardManager clip = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        for (String t : todos) {
            held(chat, t, R.string.Copy);
            StandIn.until(t + " on the clipboard", () -> clip.hasPrimaryClip() && t.equals(String.valueOf(clip.getPrimaryClip().getItemAt(0).getText())));
            held(chat, t, R.string.Copy_to);
            Activity picker = openScreen(MXStackActivity.class, StandIn.started(MXStackActivity.class));
            ListView binders = (ListView) picker.findViewById(android.R.id.list);
            View[] row = {null};
            frames(picker, "Attic in the picker", () -> (row[0] = ConversationScreensTest.binderRow(binders, "Attic")) != null);
            tapRow(binders, binders.getPositionForView(row[0]));
            StandIn.until(t + " copied to Attic on the stand-in", () -> attic.info.getTodosList().stream().anyMatch(d -> t.equals(d.getName()) && !d.getIsDeleted()));
            held(chat, t, R.string.Delete);
            tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
            StandIn.until(t + " deleted on the stand-in", () -> b.info.getTodosList().stream().anyMatch(d -> t.equals(d.getName()) && d.getIsDeleted()));
        }
        // a third deleted from its details (their Delete, confirmed)
        ListView typed = TodoContactScreensTest.typed(chat, b, "Sweep the path");
        TodoContactScreensTest.details(chat, typed, TodoContactScreensTest.row(typed, "Sweep the path"));
        ListView rows = (ListView) chat.findViewById(R.id.details_content);
        swipedTo(rows, rows.getCount() - 1);
        tap(chat.findViewById(R.id.delete_item));
        openScreen(com.belrazo.binder.util.MXAlertDialog.class, StandIn.started(com.belrazo.binder.util.MXAlertDialog.class));
        tap(((AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        StandIn.until("Sweep the path deleted on the stand-in", () -> b.info.getTodosList().stream().anyMatch(d -> "Sweep the path".equals(d.getName()) && d.getIsDeleted()));
        List<String> deleted = Arrays.asList("Rake the leaves", "Mow the lawn", "Sweep the path");
        offTheChat(chat, deleted);
        Activity copies = null;
        for (int round = 0; round < 3; round++) {
            if (round == 1) chat = OpenBinderFilesTest.filesScreen(b).getActivity();
            if (round == 2) {
                ChatRowActionsScreensTest.loggedOutAndIn(this, "todo-menu@example.com");
                chat = OpenBinderFilesTest.filesScreen(b).getActivity();
            }
            offTheChat(chat, deleted);
            tap(chat.findViewById(R.id.btn_todo));
            View tab = chat.findViewById(R.id.todo_list_container);
            ListView left = (ListView) tab.findViewById(android.R.id.list);
            frames(chat, "Yard's To-do tab shown empty", () -> shows(tab) && left.getAdapter() != null && left.getAdapter().getCount() == 0);
            copies = OpenBinderFilesTest.filesScreen(attic).getActivity();
            tap(copies.findViewById(R.id.btn_todo));
            ListView list = (ListView) copies.findViewById(R.id.todo_list_container).findViewById(android.R.id.list);
            for (String t : todos) TodoContactScreensTest.shownIn(list, t);
        }
        // after the fresh log-in, the main screen's timeline: Yard's row names the last deletion
        Activity main = openScreen(com.belrazo.binder.tabs.MainActivity.class, null);
        frames(main, "Yard's row: Ann deleted a to-do item", () -> TodoContactScreensTest.showsText(main.findViewById(android.R.id.list), "Ann deleted a to-do item"));
        // a copy's row in Attic's chat: its menu, its Copy
        tap(copies.findViewById(R.id.btn_chat));
        held(copies, todos.get(0), R.string.Copy);
        StandIn.until("the copy's name on the clipboard", () -> todos.get(0).equals(String.valueOf(clip.getPrimaryClip().getItemAt(0).getText())));
    }

    /** The chat shown, once its rows hold the file's and none of these deleted to-dos'. */
    private static void offTheChat(Activity chat, List<String> todos) throws Exception {
        tap(chat.findViewById(R.id.btn_chat));
        ListView lines = (ListView) chat.findViewById(R.id.chat_list);
        StandIn.until("the file's row and no row of " + todos, () -> {
            boolean file = false, todo = false;
            for (int i = 0; lines.getAdapter() != null && i < lines.getAdapter().getCount(); i++) {
                Object o = lines.getAdapter().getItem(i);
                com.belrazo.binder.board.FeedItem f = o instanceof FeedItem ? ((FeedItem) o).getFeed() : null;
                file |= f != null && f.getFeedType() == FeedType.FEED_PAGES_CREATE;
                todo |= f != null && f.isTodoFeed() && f.getTodo() != null && todos.contains(f.getTodo().getName());
            }
            return file && !todo;
        });
    }

    /** A finger held on the to-do's row in the chat until the list's menu for the row shows Copy, Copy to and Delete: the item of this title tapped. */
    private static void held(Activity chat, String todo, int title) throws Exception {
        ListView lines = (ListView) chat.findViewById(R.id.chat_list);
        int[] at = {-1};
        StandIn.until(todo + "'s row in the chat", () -> {
            for (int i = 0; lines.getAdapter() != null && i < lines.getAdapter().getCount(); i++) {
                Object o = lines.getAdapter().getItem(i);
                if (o instanceof FeedItem && ((FeedItem) o).getFeed().getFeedType() == FeedType.FEED_TODO_CREATE
                        && todo.equals(((FeedItem) o).getFeed().getTodo().getName())) at[0] = i;
            }
            return at[0] >= 0;
        });
        swipedTo(lines, at[0]);
        Rect shown = new Rect(), was = new Rect();
        frames(chat, todo + "'s row shown whole, still", () -> {
            View content = lines.getChildAt(at[0] - lines.getFirstVisiblePosition()).findViewById(R.id.layout_todo_container);
            boolean still = content.getGlobalVisibleRect(shown) && shown.width() == content.getWidth() && shown.equals(was);
            was.set(shown);
            return still;
        });
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        long down = SystemClock.uptimeMillis();
        touch(lines.getRootView(), down, MotionEvent.ACTION_DOWN, shown.exactCenterX(), shown.exactCenterY());
        frames(chat, "the row's menu", () -> ShadowAlertDialog.getLatestAlertDialog() != before);
        touch(lines.getRootView(), down, MotionEvent.ACTION_UP, shown.exactCenterX(), shown.exactCenterY());
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) titles.add(String.valueOf(((android.view.MenuItem) items.getAdapter().getItem(i)).getTitle()));
        assertEquals(Arrays.asList(chat.getString(R.string.Copy), chat.getString(R.string.Copy_to), chat.getString(R.string.Delete)), titles);
        tapRow(items, titles.indexOf(chat.getString(title)));
    }
}
