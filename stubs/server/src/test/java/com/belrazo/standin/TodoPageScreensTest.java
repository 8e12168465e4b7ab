package com.belrazo.standin;

import static com.belrazo.standin.ChatTest.loggedInWithBinder;
import static com.belrazo.standin.StandIn.until;
import static org.junit.Assert.assertEquals;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.filedialog.FilesFragment;
import com.belrazo.binder.pageview.PageViewActivity;
import com.belrazo.binder.tabs.MainActivity;
import com.belrazo.jhk.R;
import com.belrazo.proto.BelrazoMessages.BoardAccessType;
import com.belrazo.proto.BelrazoMessages.BoardPage;
import com.belrazo.proto.BelrazoMessages.BoardPageGroup;
import com.belrazo.proto.BelrazoMessages.BoardTodo;
import com.belrazo.proto.BelrazoMessages.BoardUserStatus;
import com.belrazo.proto.BelrazoMessages.TodoReminder;
import com.belrazo.proto.BelrazoMessages.UserInfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The page view's More, Add a to-do: the to-do made with the page shown attached. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class TodoPageScreensTest extends Screens {
    private static final int RED = 0xC62828, GREEN = 0x2E7D32, BLUE = 0x1565C0, YELLOW = 0xF9A825;

    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    /**
     * A three-page PDF's page 2 (dragged to) and a picture file's page: More, Add a to-do, a name, Done lists each to-do with its
     * page attached in its details, on the stand-in, at once, reopened and after a side-menu log-out and a fresh log-in; an empty
     * name adds nothing.
     */
    @Test
    public void addATodoFromAPageAttachesThatPage() throws Exception {
        Hub hub = StandIn.start();
        Hub.Board b = loggedInWithBinder("todo@pages.example", "Errands");
        Hub.Account me = hub.accountByEmail("todo@pages.example");
        hub.addFile(b, me, hub.store(me.id, b.id, "colours.pdf", "application/pdf", PdfPagesScreensTest.pdf(RED, GREEN, BLUE)), null, null, hub.newId("F"));
        BoardPageGroup.Builder shots = FilesScreensTest.group(b, "Shots");
        synchronized (hub) {
            FilesScreensTest.picturePage(hub, b, me, shots, YELLOW);
            FilesScreensTest.picturePage(hub, b, me, shots, BLUE);
            b.info.addPageGroups(shots);
            hub.touch(b);
        }
        Map<String, Long> pages = new TreeMap<>();
        Map<String, Integer> colours = new TreeMap<>(Map.of("Check the green page", GREEN, "Frame the yellow shot", YELLOW));
        synchronized (hub) {
            pages.put("Check the green page", b.info.getPages(b.info.getPagesCount() - 4).getSequence());
            pages.put("Frame the yellow shot", b.info.getPages(b.info.getPagesCount() - 2).getSequence());
        }

        FilesFragment files = OpenBinderFilesTest.filesScreen(b);
        FilesScreensTest.pageTouched(FilesScreensTest.pageGrid(files, "colours.pdf", 3), 0, R.id.iv_thumbnail);
        PageViewActivity a = shown(RED);
        ViewPager pager = PageViewScreensTest.find(a.getWindow().getDecorView(), ViewPager.class);
        int first = pager.getCurrentItem();
        PageTurnScreensTest.steadyDrag(a, -200);
        frames(a, "page 2 shown", () -> pager.getCurrentItem() == first + 1 && PageViewScreensTest.pixels(a, 0xFF000000 | GREEN) > 10000);
        PdfPagesScreensTest.more(a, R.string.Add_a_To_Do);
        PdfPagesScreensTest.named("");
        added(a, "Check the green page");
        close(a);
        files = OpenBinderFilesTest.reopened(files, b);
        FilesScreensTest.pageTouched(FilesScreensTest.pageGrid(files, "Shots", 2), 0, R.id.iv_thumbnail);
        added(shown(YELLOW), "Frame the yellow shot");
        assertEquals(pages, onStandIn(b));

        attachedIn(files.getActivity(), colours);
        attachedIn(OpenBinderFilesTest.reopened(files, b).getActivity(), colours);
        sideMenu(openScreen(MainActivity.class, null), 5); // a fresh log-in
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        until("log-out", BinderApplicationDelegate::isUserStateNone);
        StandIn.logIn("todo@pages.example", "s3cret");
        attachedIn(OpenBinderFilesTest.filesScreen(b).getActivity(), colours);
        assertEquals(pages, onStandIn(b));
    }

    /**
     * A to-do made from a picture's page and one typed in the To-do tab, each given a due date, Bob as its assignee and a reminder
     * set, changed and removed (the first's set again) in its details (the first also completed, the second with a file attached):
     * their rows and details show them, the details also when closed and opened again, and the stand-in holds them, at once, after
     * the binder's screen is reopened and after a side-menu log-out and a fresh log-in.
     */
    @Test
    public void aToDosDueDateAndAssigneeStayAfterReopeningAndAFreshLogIn() throws Exception {
        Hub hub = StandIn.start();
        Hub.Board b = loggedInWithBinder("due@pages.example", "Chores");
        Hub.Account me = hub.accountByEmail("due@pages.example");
        Hub.Account bob = hub.signUp(UserInfo.newBuilder().setEmail("bob@pages.example").setPassword("s3cret").setFirstName("Bob").setLastName("Stone").build());
        hub.addMember(b, bob, BoardAccessType.BOARD_READ_WRITE, BoardUserStatus.BOARD_MEMBER);
        BoardPageGroup.Builder shots = FilesScreensTest.group(b, "Shots");
        synchronized (hub) {
            FilesScreensTest.picturePage(hub, b, me, shots, YELLOW);
            FilesScreensTest.picturePage(hub, b, me, shots, BLUE);
            b.info.addPageGroups(shots);
            hub.addFile(b, me, hub.store(me.id, b.id, "Plan.txt", "text/plain", "plan".getBytes()), null, null, "Plan.txt");
            hub.touch(b);
        }
        hub.pushUser(me.id);
        FilesFragment files = OpenBinderFilesTest.filesScreen(b);
        FilesScreensTest.pageTouched(FilesScreensTest.pageGrid(files, "Shots", 2), 0, R.id.iv_thumbnail);
        PageViewActivity page = shown(YELLOW);
        added(page, "Frame the shot");
        close(page);
        Activity chat = files.getActivity();
        ListView list = TodoContactScreensTest.typed(chat, b, "Hang the shelf");
        for (String todo : new String[] {"Frame the shot", "Hang the shelf"}) {
            TodoContactScreensTest.shownIn(list, todo);
            TodoContactScreensTest.details(chat, list, TodoContactScreensTest.row(list, todo));
            tap(chat.findViewById(R.id.tv_task_due_date));
            tap(TodoContactScreensTest.onScreen(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE)));
            until(todo + "'s due date on the stand-in", () -> onStandIn(b, todo).getDueDate() != 0);
            TodoContactScreensTest.assign(this, chat, bob);
            for (int days : todo.equals("Frame the shot") ? new int[] {0, 3, -1, 0} : new int[] {0, 3, -1}) reminded(chat, list, b, todo, days);
            if (todo.equals("Frame the shot")) {
                tap(chat.findViewById(R.id.chk_task_completed));
                until(todo + " completed on the stand-in", () -> onStandIn(b, todo).getIsCompleted());
            } else {
                Activity pick = TodoContactScreensTest.addFile(this, (ListView) chat.findViewById(R.id.details_content));
                TodoContactScreensTest.ticked((RecyclerView) pick.findViewById(R.id.recyclerView), "Plan.txt");
                tap(pick.findViewById(R.id.btn_right_text));
                until("Plan.txt attached on the stand-in", () -> onStandIn(b, todo).getReferencesCount() == 1);
                close(pick);
            }
            chat.onBackPressed();
            frames(chat, "the details closed", () -> !((DrawerLayout) chat.findViewById(R.id.drawer_layout)).isDrawerVisible(Gravity.END));
        }
        dueAndAssigned(chat, b, bob);
        dueAndAssigned(OpenBinderFilesTest.reopened(files, b).getActivity(), b, bob);
        ChatRowActionsScreensTest.loggedOutAndIn(this, "due@pages.example");
        dueAndAssigned(OpenBinderFilesTest.filesScreen(b).getActivity(), b, bob);
    }

    /**
     * The open details' reminder row tapped, its picker's day moved this many days on and saved (Remove when days < 0): the
     * stand-in's to-do holds its reminder so changed, one at most, and the details show it at once and when closed and opened again.
     */
    private static void reminded(Activity chat, ListView list, Hub.Board b, String todo, int days) throws Exception {
        String before = reminder(chat, onStandIn(b, todo)), after[] = new String[1];
        tap(chat.findViewById(R.id.tv_reminder_me));
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        DatePicker day = picker.findViewById(R.id.date_picker);
        Calendar c = new GregorianCalendar(day.getYear(), day.getMonth(), day.getDayOfMonth() + Math.max(days, 0));
        day.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        tap(TodoContactScreensTest.onScreen(picker.getButton(days < 0 ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE)));
        until(todo + "'s reminder on the stand-in", () -> (after[0] = reminder(chat, onStandIn(b, todo))) != null && !after[0].equals(before));
        for (int shown = 0; shown < 2; shown++) {
            if (shown == 1) {
                chat.onBackPressed();
                frames(chat, "the details closed", () -> !((DrawerLayout) chat.findViewById(R.id.drawer_layout)).isDrawerVisible(Gravity.END));
                TodoContactScreensTest.details(chat, list, TodoContactScreensTest.row(list, todo));
            }
            TextView row = chat.findViewById(R.id.tv_reminder_me);
            frames(chat, todo + "'s reminder in the details", () -> shows(row) && row.getText().toString().equals(after[0]));
        }
    }

    /** The details' reminder row's text for the stand-in's to-do: its one live reminder's time, or Remind me; null past one. */
    private static String reminder(Activity a, BoardTodo t) {
        List<TodoReminder> live = t.getRemindersList().stream().filter(r -> !r.getIsDeleted()).collect(Collectors.toList());
        return live.size() > 1 ? null : live.isEmpty() ? a.getString(R.string.Remind_me) : AndroidUtils.formatRelativeDate(a, live.get(0).getRemindTime());
    }

    /** The stand-in's to-do of this name. */
    private static BoardTodo onStandIn(Hub.Board b, String name) throws Exception {
        synchronized (StandIn.start()) {
            return b.info.getTodosList().stream().filter(t -> name.equals(t.getName())).findFirst().get();
        }
    }

    /**
     * The stand-in's two to-dos each due and assigned to Bob, the page's completed, the typed one with Plan.txt attached; the
     * binder screen's chat shows their rows, then its To-do tab shows each in its row (its due date, Bob's initials; the completed
     * one under the opened header) and its details (its due date, Bob, its completion, the page's reminder and none for the other, Plan.txt).
     */
    private static void dueAndAssigned(Activity chat, Hub.Board b, Hub.Account bob) throws Exception {
        Map<String, String> due = new TreeMap<>(), reminders = new TreeMap<>();
        until("both due and assigned on the stand-in", () -> {
            for (String todo : new String[] {"Frame the shot", "Hang the shelf"}) {
                BoardTodo t = onStandIn(b, todo);
                if (t.getDueDate() == 0 || !bob.id.equals(t.getAssignee().getUser().getId())) return false;
                due.put(todo, AndroidUtils.formatRelativeDate(chat, t.getDueDate()));
                reminders.put(todo, reminder(chat, t));
            }
            return onStandIn(b, "Frame the shot").getIsCompleted() && onStandIn(b, "Hang the shelf").getReferencesCount() == 1
                    && reminders.get("Frame the shot") != null && !reminders.get("Frame the shot").equals(chat.getString(R.string.Remind_me))
                    && chat.getString(R.string.Remind_me).equals(reminders.get("Hang the shelf"));
        });
        tap(chat.findViewById(R.id.btn_chat));
        ListView lines = chat.findViewById(R.id.chat_list);
        frames(chat, "the chat's rows: three files added, two to-dos made", () -> lines.getCount() == 5);
        swipedTo(lines, 4);
        frames(chat, "the to-dos' rows in the chat", () -> due.keySet().stream().allMatch(t -> TodoContactScreensTest.showsText(lines, t)));
        tap(chat.findViewById(R.id.btn_todo));
        ListView list = (ListView) chat.findViewById(R.id.todo_list_container).findViewById(android.R.id.list);
        TodoContactScreensTest.shownIn(list, "Hang the shelf");
        if (TodoContactScreensTest.row(list, "Frame the shot") < 0) tapRow(list, list.getCount() - 1); // the completed header
        DrawerLayout drawer = chat.findViewById(R.id.drawer_layout);
        for (Map.Entry<String, String> todo : due.entrySet()) {
            TodoContactScreensTest.shownIn(list, todo.getKey());
            View[] row = new View[1];
            frames(chat, todo.getKey() + "'s row due and Bob's", () -> (row[0] = list.getChildAt(TodoContactScreensTest.row(list, todo.getKey()) - list.getFirstVisiblePosition())) != null
                    && TodoContactScreensTest.showsText(row[0], todo.getValue()) && TodoContactScreensTest.showsText(row[0], "BS"));
            TodoContactScreensTest.details(chat, list, TodoContactScreensTest.row(list, todo.getKey()));
            TextView date = chat.findViewById(R.id.tv_task_due_date), assignee = chat.findViewById(R.id.tv_set_assignee), reminder = chat.findViewById(R.id.tv_reminder_me);
            CheckBox completed = chat.findViewById(R.id.chk_task_completed);
            ListView details = chat.findViewById(R.id.details_content);
            frames(chat, todo.getKey() + "'s due date and Bob in the details", () -> shows(date) && date.getText().toString().equals(todo.getValue())
                    && shows(assignee) && assignee.getText().toString().startsWith("Bob") && completed.isChecked() == todo.getKey().equals("Frame the shot")
                    && reminder.getText().toString().equals(reminders.get(todo.getKey())));
            if (todo.getKey().equals("Hang the shelf")) until("Plan.txt in the details", () -> TodoContactScreensTest.attached(details).equals(Set.of("Plan.txt")));
            chat.onBackPressed();
            frames(chat, "the details closed", () -> !drawer.isDrawerVisible(Gravity.END));
        }
    }

    /** The page view that the last touch opened, once it draws its page in this colour. */
    private PageViewActivity shown(int colour) throws Exception {
        PageViewActivity a = openScreen(PageViewActivity.class, StandIn.started(PageViewActivity.class));
        frames(a, "the page shown", () -> PageViewScreensTest.shown(a) != null && PageViewScreensTest.pixels(a, 0xFF000000 | colour) > 10000);
        return a;
    }

    /** More, Add a to-do, this name, Done: the toast tells of it. */
    private static void added(PageViewActivity a, String name) throws Exception {
        PdfPagesScreensTest.more(a, R.string.Add_a_To_Do);
        PdfPagesScreensTest.named(name);
        until("the to-do added", () -> a.getString(R.string.New_To_Do_added).equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }

    /** Each of the stand-in's to-dos (none deleted): its name and the sequence of the one page its one reference names. */
    private static Map<String, Long> onStandIn(Hub.Board b) throws Exception {
        Map<String, Long> out = new TreeMap<>();
        until("each to-do's page attached on the stand-in", () -> {
            out.clear();
            synchronized (StandIn.start()) {
                for (BoardTodo t : b.info.getTodosList()) {
                    if (t.getIsDeleted()) continue;
                    List<BoardPage> p = t.getReferencesCount() == 1 ? t.getReferences(0).getBoard().getPagesList() : Collections.emptyList();
                    out.put(t.getName(), p.size() == 1 ? p.get(0).getSequence() : -t.getReferencesCount());
                }
            }
            return out.size() == 2 && out.values().stream().allMatch(s -> s > 0);
        });
        return out;
    }

    /** The binder screen's To-do tab: each to-do's details (its row tapped) show one attached page, its thumbnail in this colour. */
    private static void attachedIn(Activity chat, Map<String, Integer> todos) throws Exception {
        tap(chat.findViewById(R.id.btn_todo));
        ListView list = (ListView) chat.findViewById(R.id.todo_list_container).findViewById(android.R.id.list);
        DrawerLayout drawer = chat.findViewById(R.id.drawer_layout);
        for (Map.Entry<String, Integer> todo : todos.entrySet()) {
            TodoContactScreensTest.shownIn(list, todo.getKey());
            TodoContactScreensTest.details(chat, list, TodoContactScreensTest.row(list, todo.getKey()));
            ListView details = (ListView) chat.findViewById(R.id.details_content);
            frames(chat, todo.getKey() + "'s page attached", () -> TodoContactScreensTest.attached(details).size() == 1
                    && PdfPagesScreensTest.drawn(details.getChildAt(2 - details.getFirstVisiblePosition()).findViewById(R.id.iv_file_thumbnail)) == (0xFF000000 | todo.getValue()));
            chat.onBackPressed();
            frames(chat, "the details closed", () -> !drawer.isDrawerVisible(Gravity.END));
        }
    }
}
