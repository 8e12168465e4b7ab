package com.belrazo.standin;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.board.BinderTypes.FeedType;
import com.belrazo.binder.chat.FeedItem;
import com.belrazo.binder.tabs.MainActivity;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.jhk.R;
import com.belrazo.proto.BelrazoMessages.BoardAccessType;
import com.belrazo.proto.BelrazoMessages.BoardInfo;
import com.belrazo.proto.BelrazoMessages.BoardUserStatus;
import com.belrazo.proto.BelrazoMessages.UserInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** A to-do's activities line in a binder's chat; a long press on a to-do's row. */
@RunWith(RobolectricTestRunner.class)
public class ChatTodoActivitiesScreensTest extends Screens {
    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    /**
     * A to-do typed in the chat's To-do tab, then commented on in its details: the chat's row of the comment shows "2 activities",
     * and a touch on that line opens the to-do's activities, the creation and the comment, where "@" typed in the comment box
     * offers Bob, the binder's other member, whose row tapped puts "@Bob" in the box; so after a side-menu log-out and a fresh log-in.
     */
    @Test
    public void aToDosActivitiesLineInTheChatOpensItsActivities() throws Exception {
        Hub.Board b = ChatTest.loggedInWithBinder("todo-acts@example.com", "Shed");
        Hub hub = StandIn.start();
        hub.addMember(b, hub.signUp(UserInfo.newBuilder().setEmail("todo-acts-bob@example.com").setPassword("s3cret").setFirstName("Bob").build()),
                BoardAccessType.BOARD_READ_WRITE, BoardUserStatus.BOARD_MEMBER);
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
            // "@" typed in the comment box, touched first: Ann and Bob offered; Bob's row tapped in its list puts the mention in the
            // box (the list opened as ConversationScreensTest opens it: windows here never get a phone's visibility to open it)
            android.widget.AutoCompleteTextView box = activities.findViewById(R.id.edt_send_comment);
            FilesScreensTest.touchedAt(box);
            box.setText("Ask @");
            frames(activities, "Ann and Bob offered", () -> box.getAdapter().getCount() == 2);
            box.showDropDown();
            ListView offered = ((android.widget.ListPopupWindow) org.robolectric.util.ReflectionHelpers.getField(box, "mPopup")).getListView();
            View[] bob = {null};
            frames(offered.getRootView(), "Bob's row shown", () -> {
                for (int i = 0; i < offered.getChildCount(); i++) {
                    TextView name = offered.getChildAt(i).findViewById(R.id.tv_title);
                    if (shows(name) && "Bob".equals(name.getText().toString())) bob[0] = offered.getChildAt(i);
                }
                return bob[0] != null;
            });
            tapRow(offered, offered.getPositionForView(bob[0]));
            assertEquals("Ask @Bob ", box.getText().toString());
            close(activities);
        }
    }

    /**
     * Two to-dos typed in the To-do tab: a finger held on each one's chat row shows the row's menu, Copy, Copy to and Delete;
     * Copy puts its name on the clipboard, Copy to copies it to the binder picked, Delete deletes it: on the stand-in and on the
     * screens, at once, reopened and after a side-menu log-out and a fresh log-in, when a copy's row shows the menu too. A third
     * deleted from its details: the deleted to-dos' rows leave the chat, a file's row stays, at once, reopened and after the fresh
     * log-in, when the timeline's row of the binder names the deletion.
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

    /**
     * Two to-dos typed in the To-do tab: one given a due date, which is then removed, a file, a new name, completed and reopened
     * in its details, the other ticked by its box in the tab, then the first given an assignee. Each change shows at once as its
     * to-do's one chat row, its latest, with its count of activities; the timeline's row names the completion at once. The
     * Activities screen lists the changes in order, with no due date for the removal, and the timeline's row names the latest,
     * the assignment: at once, reopened, after a side-menu log-out and a fresh log-in, and as the assignee sees it after logging in.
     */
    @Test
    public void aToDosChangesShowAsItsOneLatestChatRowInItsActivitiesAndOnTheTimeline() throws Exception {
        Hub.Board b = ChatTest.loggedInWithBinder("todo-changes@example.com", "Barn");
        Hub hub = StandIn.start();
        Hub.Account ann = hub.account(b.ownerId), bob = hub.signUp(UserInfo.newBuilder().setEmail("todo-bob@example.com").setPassword("s3cret").setFirstName("Bob").build());
        hub.addMember(b, bob, BoardAccessType.BOARD_READ_WRITE, BoardUserStatus.BOARD_MEMBER);
        synchronized (hub) {
            hub.addFile(b, ann, hub.store(ann.id, b.id, "plan.txt", "text/plain", "hay".getBytes()), null, null, "plan.txt");
            hub.touch(b);
        }
        hub.pushUser(ann.id);
        Activity chat = OpenBinderFilesTest.filesScreen(b).getActivity();
        TodoContactScreensTest.typed(chat, b, "Fix the door");
        ListView todos = TodoContactScreensTest.typed(chat, b, "Paint the barn");
        TodoContactScreensTest.details(chat, todos, TodoContactScreensTest.row(todos, "Paint the barn"));
        tap(chat.findViewById(R.id.tv_task_due_date));
        tap(TodoContactScreensTest.onScreen(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE)));
        latest(chat, b, "Paint the barn", FeedType.FEED_TODO_DUE_DATE);
        String due;
        synchronized (hub) {
            due = AndroidUtils.formatRelativeDate(chat, b.info.getTodos(1).getDueDate());
        }
        tap(chat.findViewById(R.id.tv_task_due_date));
        tap(TodoContactScreensTest.onScreen(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE)));
        latest(chat, b, "Paint the barn", FeedType.FEED_TODO_UPDATE);
        Activity pick = TodoContactScreensTest.addFile(this, (ListView) chat.findViewById(R.id.details_content));
        TodoContactScreensTest.ticked((RecyclerView) pick.findViewById(R.id.recyclerView), "plan.txt");
        tap(pick.findViewById(R.id.btn_right_text));
        latest(chat, b, "Paint the barn", FeedType.FEED_TODO_ATTACHMENT);
        tap(chat.findViewById(R.id.title_text));
        EditText title = (EditText) chat.findViewById(R.id.title_edit);
        frames(chat, "the title's field", () -> shows(title));
        title.setText("Paint the barn red");
        title.onEditorAction(EditorInfo.IME_ACTION_DONE);
        latest(chat, b, "Paint the barn red", FeedType.FEED_TODO_UPDATE);
        tap(chat.findViewById(R.id.chk_task_completed));
        latest(chat, b, "Paint the barn red", FeedType.FEED_TODO_COMPLETE);
        tap(chat.findViewById(R.id.chk_task_completed));
        latest(chat, b, "Paint the barn red", FeedType.FEED_TODO_REOPEN);
        chat.onBackPressed();
        DrawerLayout drawer = chat.findViewById(R.id.drawer_layout);
        frames(chat, "the details closed", () -> !drawer.isDrawerVisible(Gravity.END));
        frames(chat, "the door's box", () -> shows(todos.getChildAt(TodoContactScreensTest.row(todos, "Fix the door") - todos.getFirstVisiblePosition())));
        tap(todos.getChildAt(TodoContactScreensTest.row(todos, "Fix the door") - todos.getFirstVisiblePosition()).findViewById(R.id.task_checkbox));
        latest(chat, b, "Fix the door", FeedType.FEED_TODO_COMPLETE);
        timeline(openScreen(MainActivity.class, null), chat.getString(R.string.completed_a_to_do_item));
        frames(chat, "the barn's row", () -> shows(todos.getChildAt(TodoContactScreensTest.row(todos, "Paint the barn red") - todos.getFirstVisiblePosition())));
        TodoContactScreensTest.details(chat, todos, TodoContactScreensTest.row(todos, "Paint the barn red"));
        TodoContactScreensTest.assign(this, chat, bob);
        latest(chat, b, "Paint the barn red", FeedType.FEED_TODO_ASSIGN);
        chat.onBackPressed();
        frames(chat, "the details closed again", () -> !drawer.isDrawerVisible(Gravity.END));
        List<String> done = new ArrayList<>();
        for (String t : new String[] {chat.getString(R.string.created_this_to_do), chat.getString(R.string.set_due_date, due), chat.getString(R.string.updated_this_to_do),
                chat.getString(R.string.updated_this_to_do), chat.getString(R.string.updated_this_to_do), chat.getString(R.string.completed_this_to_do),
                chat.getString(R.string.reopened_this_to_do), chat.getString(R.string.assigned_to, "Bob")}) done.add("Ann " + t);
        String named = chat.getString(R.string.assigned_a_to_do_item_to_, "Bob");
        for (int round = 0; round < 4; round++) {
            if (round > 1) ChatRowActionsScreensTest.loggedOutAndIn(this, round == 2 ? "todo-changes@example.com" : "todo-bob@example.com");
            if (round > 0) chat = OpenBinderFilesTest.filesScreen(b).getActivity();
            tap(chat.findViewById(R.id.btn_chat));
            activities(chat, latest(chat, b, "Fix the door", FeedType.FEED_TODO_COMPLETE), 2);
            TextView line = activities(chat, latest(chat, b, "Paint the barn red", FeedType.FEED_TODO_ASSIGN), 8);
            FilesScreensTest.touchedAt(line);
            Activity listed = openScreen(MXStackActivity.class, StandIn.started(MXStackActivity.class));
            ListView list = (ListView) listed.findViewById(android.R.id.list);
            frames(listed, "the eight activities in order", () -> {
                List<String> rows = new ArrayList<>();
                for (int i = 0; i < list.getCount(); i++) {
                    swipedTo(list, i);
                    rows.add(((TextView) list.getChildAt(i - list.getFirstVisiblePosition()).findViewById(R.id.tv_comment_content)).getText().toString());
                }
                return rows.equals(done);
            });
            close(listed);
            timeline(openScreen(MainActivity.class, null), named);
        }
    }

    /** The main screen's timeline: the binder's row names its latest change so. */
    private static void timeline(Activity main, String named) throws Exception {
        ListView timeline = (ListView) main.findViewById(android.R.id.list);
        StandIn.until("the timeline's row names the latest: " + named, () -> {
            for (int i = 0; i < timeline.getChildCount(); i++) {
                TextView info = timeline.getChildAt(i).findViewById(R.id.info);
                if (info != null && info.getText().toString().endsWith(named)) return true;
            }
            return false;
        });
    }

    /** The chat lists one row of the to-do, of this kind, as the stand-in's latest feed of it is: the row's position. */
    private static int latest(Activity chat, Hub.Board b, String todo, FeedType kind) throws Exception {
        ListView lines = (ListView) chat.findViewById(R.id.chat_list);
        int[] at = {-1, 0};
        StandIn.until(todo + "'s one row in the chat: " + kind, () -> {
            at[1] = 0;
            for (int i = 0; lines.getAdapter() != null && i < lines.getAdapter().getCount(); i++) {
                Object o = lines.getAdapter().getItem(i);
                if (o instanceof FeedItem && ((FeedItem) o).getFeed().getTodo() != null && todo.equals(((FeedItem) o).getFeed().getTodo().getName())
                        && at[1]++ == 0) at[0] = ((FeedItem) o).getFeed().getFeedType() == kind ? i : -1;
            }
            if (at[1] != 1 || at[0] < 0) return false;
            synchronized (StandIn.start()) {
                return b.info.getFeedsList().stream().filter(f -> f.getBoard().getTodosCount() > 0 && todo.equals(f.getBoard().getTodos(0).getName()))
                        .reduce((earlier, later) -> later).get().getType().name().equals(kind.name());
            }
        });
        return at[0];
    }

    /** The chat's row at this position swiped to: its line reads this count of activities. */
    private static TextView activities(Activity chat, int at, int count) throws Exception {
        ListView lines = (ListView) chat.findViewById(R.id.chat_list);
        swipedTo(lines, at);
        String text = chat.getResources().getQuantityString(R.plurals.activities, count, count);
        TextView[] line = new TextView[1];
        frames(chat, text + " on the row", () -> shows(line[0] = lines.getChildAt(at - lines.getFirstVisiblePosition()).findViewById(R.id.tv_todo_activities))
                && text.equals(line[0].getText().toString()));
        return line[0];
    }
}
