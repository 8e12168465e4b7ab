package com.belrazo.standin;

import static org.junit.Assert.assertTrue;
import static com.belrazo.standin.ChatTest.loggedInWithBinder;
import static com.belrazo.standin.StandIn.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TabHost;
import android.widget.TextView;

import com.belrazo.binder.board.GroupWrapper;
import com.belrazo.binder.board.MemberEntry;
import com.belrazo.binder.contacts.TeamListFragment;
import com.belrazo.binder.filedialog.FilesFragment;
import com.belrazo.binder.livemeet.MeetManager;
import com.belrazo.proto.BelrazoMessages.GroupInfo;
import com.belrazo.proto.BelrazoMessages.RequestType;
import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.board.BinderManager;
import com.belrazo.binder.board.BinderModel;
import com.belrazo.binder.board.ContactSession;
import com.belrazo.binder.board.InviteModel;
import com.belrazo.binder.board.BoardItem;
import com.belrazo.binder.board.BoardState;
import com.belrazo.binder.board.Member;
import com.belrazo.binder.contacts.BizDirectoryFragment;
import com.belrazo.binder.contacts.ContactItem;
import com.belrazo.binder.contacts.InviteContactsFragment;
import com.belrazo.binder.contacts.PeopleListFragment;
import com.belrazo.binder.member.BinderSettingsFragment;
import com.belrazo.binder.member.InviteController;
import com.belrazo.binder.member.MXInviteActivity;
import com.belrazo.binder.member.MemberListAdapter3;
import com.belrazo.binder.reactor.Reactor;
import com.belrazo.binder.tabs.MainActivity;
import com.belrazo.binder.conversation.MXConversationActivity;
import com.belrazo.binder.todo.MXMyTaskListActivity;
import com.belrazo.binder.todo.TaskListFragment;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.BinderUtils;
import com.belrazo.binder.pageview.PageViewActivity;
import com.belrazo.binder.pageview.PageViewManager;
import com.belrazo.binder.util.MXAlertDialog;
import com.belrazo.binder.widget.ProgressHud;
import com.belrazo.binder.todo.MXTaskListActivity;
import com.belrazo.jhk.R;
import com.belrazo.proto.BelrazoMessages.BoardAccessType;
import com.belrazo.proto.BelrazoMessages.BoardInfo;
import com.belrazo.proto.BelrazoMessages.BoardMember;
import com.belrazo.proto.BelrazoMessages.BoardTodo;
import com.belrazo.proto.BelrazoMessages.BoardUser;
import com.belrazo.proto.BelrazoMessages.BoardUserStatus;
import com.belrazo.proto.BelrazoMessages.CachedObject;
import com.belrazo.proto.BelrazoMessages.Comment;
import com.belrazo.proto.BelrazoMessages.FeedType;
import com.belrazo.proto.BelrazoMessages.GroupAccessType;
import com.belrazo.proto.BelrazoMessages.GroupUserStatus;
import com.belrazo.proto.BelrazoMessages.UserInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** To-dos from their screens (a binder's to-do list and details), contacts and invitations, and teams. */
@RunWith(RobolectricTestRunner.class)
public class TodoContactScreensTest extends Screens {
    private static Hub hub;
    @BeforeClass
    public static void server() throws Exception {
        hub = StandIn.start();
    }

    @Test
    public void todoIsAssignedToAMemberRenamedAndDeletedFromItsScreens() throws Exception {
        Hub.Board b = loggedInWithBinder("assigner@example.com", "Garden");
        Hub.Account bob = hub.signUp(UserInfo.newBuilder().setEmail("gardener@example.com").setPassword("s3cret").setFirstName("Bob").build());
        hub.addMember(b, bob, BoardAccessType.BOARD_READ_WRITE, BoardUserStatus.BOARD_MEMBER);
        hub.pushUser(hub.accountByEmail("assigner@example.com").id);
        // the list's input and send button; its row opens the details, the assignee row the member picker
        Activity todos = toDoDetails(b, "Mow the lawn");
        ListView list = (ListView) todos.findViewById(android.R.id.list);
        assign(this, todos, bob);
        until("assignee on the binder", () -> bob.id.equals(b.info.getTodos(0).getAssignee().getUser().getId()));

        // the title: tapped, edited, done; its field shows once it is tapped
        EditText title = (EditText) todos.findViewById(R.id.title_edit);
        assertFalse(title.isShown());
        tap(todos.findViewById(R.id.title_text));
        until("the title's field", () -> shows(title));
        title.setText("Mow the front lawn");
        title.onEditorAction(EditorInfo.IME_ACTION_DONE);
        until("title on the binder", () -> b.info.getTodos(0).getName().equals("Mow the front lawn"));
        TextView shown = (TextView) todos.findViewById(R.id.title_text);
        until("title in the details", () -> shown.getText().toString().equals("Mow the front lawn"));
        until("title in the list", () -> row(list, "Mow the front lawn") >= 0);

        // the details' delete, below their other rows, confirmed
        ListView rows = (ListView) todos.findViewById(R.id.details_content);
        swipedTo(rows, rows.getCount() - 1);
        tap(todos.findViewById(R.id.delete_item));
        Intent confirm = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        screens.add(Robolectric.buildActivity(MXAlertDialog.class, confirm).setup());
        shadowOf(Looper.getMainLooper()).idle();
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        until("deleted on the binder", () -> b.info.getTodos(0).getIsDeleted());
        until("to-do off the list", () -> row(list, "Mow the front lawn") < 0 && list.getAdapter().getCount() == 0);
    }

    /** The assignee picker's search field: the text typed leaves the members whose names hold it, and one of them is picked. */
    @Test
    public void theAssigneePickersSearchListsTheMembersWhoseNamesHoldTheText() throws Exception {
        Hub.Board b = loggedInWithBinder("seeker@example.com", "Orchard");
        Hub.Account bob = account("bob@orchard.test", "Bob");
        Hub.Account cal = account("cal@orchard.test", "Cal");
        hub.addMember(b, bob, BoardAccessType.BOARD_READ_WRITE, BoardUserStatus.BOARD_MEMBER);
        hub.addMember(b, cal, BoardAccessType.BOARD_READ_WRITE, BoardUserStatus.BOARD_MEMBER);
        hub.pushUser(hub.accountByEmail("seeker@example.com").id);
        Activity todos = toDoDetails(b, "Pick the apples");
        TextView assignee = (TextView) todos.findViewById(R.id.tv_set_assignee);
        frames(todos, "details shown", assignee::isShown);
        tap(assignee);
        Activity picker = started(this);
        ListView members = (ListView) picker.findViewById(android.R.id.list);
        until("the three members listed", () -> members.getCount() == 3);

        // "ca" typed in the search field: Cal alone, who is picked
        EditText search = (EditText) picker.findViewById(R.id.et_search);
        assertTrue(search.isShown());
        search.setText("ca");
        until("Cal alone listed", () -> members.getCount() == 1 && cal.id.equals(((Member) members.getItemAtPosition(0)).getUserId()));
        click(members, 0);
        until("Cal in the details", () -> assignee.getText().toString().startsWith("Cal"));
    }

    @Test
    public void aToDosReminderIsShownAfterAnAssignAndAfterReopening() throws Exception {
        Hub.Board b = loggedInWithBinder("reminded@example.com", "Shed");
        Hub.Account cal = hub.signUp(UserInfo.newBuilder().setEmail("painter@example.com").setPassword("s3cret").setFirstName("Cal").build());
        hub.addMember(b, cal, BoardAccessType.BOARD_READ_WRITE, BoardUserStatus.BOARD_MEMBER);
        hub.pushUser(hub.accountByEmail("reminded@example.com").id);
        Activity todos = toDoDetails(b, "Paint the shed");

        // the reminder row opens the picker, saved
        TextView reminder = (TextView) todos.findViewById(R.id.tv_reminder_me);
        frames(todos, "details shown", reminder::isShown);
        tap(reminder);
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        until("reminder on the binder", () -> b.info.getTodos(0).getRemindersCount() == 1);
        String none = todos.getString(R.string.Remind_me);
        until("reminder in the details", () -> !reminder.getText().toString().equals(none));
        String set = reminder.getText().toString();

        // assigned: the reminder still shows; so in the reopened details
        assign(this, todos, cal);
        assertEquals(set, reminder.getText().toString());
        Activity again = reopened(todos, b, "Paint the shed");
        TextView shown = (TextView) again.findViewById(R.id.tv_reminder_me);
        frames(again, "the reminder in the reopened details", () -> shown.isShown() && shown.getText().toString().equals(set));

        // changed to three days later, saved: the new time in the details, on the binder and after reopening
        long later = b.info.getTodos(0).getReminders(0).getRemindTime() + Duration.ofDays(3).toMillis();
        String moved = AndroidUtils.formatRelativeDate(again, later);
        tap(shown);
        DatePicker day = ShadowDialog.getLatestDialog().findViewById(R.id.date_picker);
        Calendar c = new GregorianCalendar(day.getYear(), day.getMonth(), day.getDayOfMonth());
        c.add(Calendar.DAY_OF_MONTH, 3);
        day.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        until("the new time on the binder", () -> b.info.getTodos(0).getRemindersCount() == 1 && b.info.getTodos(0).getReminders(0).getRemindTime() == later);
        until("the new time in the details", () -> shown.getText().toString().equals(moved));
        Activity third = reopened(again, b, "Paint the shed");
        TextView third3 = (TextView) third.findViewById(R.id.tv_reminder_me);
        frames(third, "the new time in the reopened details", () -> third3.getText().toString().equals(moved));

        // removed: no reminder in the details, on the binder or after reopening
        tap(third3);
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE));
        until("removed on the binder", () -> b.info.getTodos(0).getReminders(0).getIsDeleted());
        until("no reminder in the details", () -> third3.getText().toString().equals(none));
        Activity fourth = reopened(third, b, "Paint the shed");
        TextView fourth4 = (TextView) fourth.findViewById(R.id.tv_reminder_me);
        frames(fourth, "no reminder in the reopened details", () -> fourth4.isShown() && fourth4.getText().toString().equals(none));
    }

    @Test
    public void aDueDateRemovedInTheDetailsIsGoneAtOnceAndAfterReopening() throws Exception {
        Hub.Board b = loggedInWithBinder("due@example.com", "Porch");
        Activity todos = toDoDetails(b, "Sweep the porch");
        TextView due = (TextView) todos.findViewById(R.id.tv_task_due_date);
        String none = todos.getString(R.string.Set_due_date);
        frames(todos, "details shown", due::isShown);
        tap(due);
        tap(onScreen(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE)));
        until("due date on the binder", () -> b.info.getTodos(0).getDueDate() != 0);
        until("due date in the details", () -> !due.getText().toString().equals(none));

        // the picker's Remove
        tap(due);
        tap(onScreen(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE)));
        until("no due date on the binder", () -> b.info.getTodos(0).getDueDate() == 0);
        until("no due date in the details", () -> due.getText().toString().equals(none));
        Activity again = reopened(todos, b, "Sweep the porch");
        TextView shown = (TextView) again.findViewById(R.id.tv_task_due_date);
        frames(again, "no due date in the reopened details", () -> shown.isShown() && shown.getText().toString().equals(none));
    }

    @Test
    public void twoCommentsPostedOnAToDoAreListedWithItsOtherActivitiesEachOnceWithTheirTimesAndAfterReopening() throws Exception {
        Hub.Board b = loggedInWithBinder("commenter@example.com", "Fence");
        Activity todos = toDoDetails(b, "Fix the fence");
        Activity comments = comments(todos);
        for (String text : new String[] {"Bring nails", "Paint it green"}) {
            ((EditText) comments.findViewById(R.id.edt_send_comment)).setText(text);
            tap(comments.findViewById(R.id.btn_send));
        }
        until("both on the binder", () -> b.info.getTodos(0).getCommentsCount() == 2 && b.info.getFeedsCount() == 3);
        // the creation and the two comments, each once, at their times on the stand-in; the last one's in the details
        List<String> times = Arrays.asList(AndroidUtils.formatRelativeDate(todos, b.info.getFeeds(0).getTimestamp()),
                AndroidUtils.formatRelativeDate(todos, b.info.getTodos(0).getComments(0).getCreatedTime()),
                AndroidUtils.formatRelativeDate(todos, b.info.getTodos(0).getComments(1).getCreatedTime()));
        String three = todos.getResources().getQuantityString(R.plurals.activities, 3, 3);
        TextView count = (TextView) todos.findViewById(R.id.tv_activities_number);
        TextView last = (TextView) todos.findViewById(R.id.tv_create_date);
        frames(todos, "3 activities in the details", () -> count.isShown() && count.getText().toString().equals(three)
                && last.getText().toString().equals(AndroidUtils.formatRelativeDate(todos, b.info.getFeeds(2).getTimestamp())));
        lastActivity(todos, "Paint it green");
        List<String> listed = Arrays.asList("Ann created this to-do " + times.get(0), "Ann Bring nails " + times.get(1), "Ann Paint it green " + times.get(2));
        ListView list = (ListView) comments.findViewById(android.R.id.list);
        until("the three activities listed", () -> activities(list).equals(listed));
        ListView reopened = (ListView) comments(todos).findViewById(android.R.id.list);
        until("the three in the reopened list", () -> activities(reopened).equals(listed));

        Activity again = reopened(todos, b, "Fix the fence");
        TextView count2 = (TextView) again.findViewById(R.id.tv_activities_number);
        frames(again, "3 activities in the reopened details", () -> count2.isShown() && count2.getText().toString().equals(three));
        lastActivity(again, "Paint it green");
        ListView list2 = (ListView) comments(again).findViewById(android.R.id.list);
        until("the three listed after reopening", () -> activities(list2).equals(listed));

        BinderApplicationDelegate.getInstance().logout();
        until("log-out", BinderApplicationDelegate::isUserStateNone);
        StandIn.logIn("commenter@example.com", "s3cret");
        lastActivity(reopened(again, b, "Fix the fence"), "Paint it green");
    }

    /** The details' last activity reads this text. */
    private static void lastActivity(Activity details, String text) throws Exception {
        TextView shown = (TextView) details.findViewById(R.id.tv_activity_description);
        frames(details, "the last activity: " + text, () -> shows(shown) && shown.getText().toString().equals(text));
    }

    /** Each activity row that shows: its text and the time it reads. */
    static List<String> activities(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.isShown()) rows.add(((TextView) row.findViewById(R.id.tv_comment_content)).getText() + " " + ((TextView) row.findViewById(R.id.tv_create_date)).getText());
        }
        return rows;
    }

    /**
     * A picture and a PDF of the binder (the picture seen in its Files tab), each ticked by a finger's touch on its row in the
     * attachments' file picker, the row shown whole with its name: attached on the stand-in, listed under the to-do, also
     * after reopening; a file's row opens it.
     */
    @Test
    public void aPictureAndAPdfTickedByTouchInTheAttachmentPickerAreListedUnderTheToDoAndAfterReopening() throws Exception {
        Hub.Board b = loggedInWithBinder("attacher@example.com", "Deck");
        Hub.Account me = hub.accountByEmail("attacher@example.com");
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        synchronized (hub) {
            hub.addFile(b, me, hub.store(me.id, b.id, "beach.png", "image/png", png.toByteArray()), null, null, "beach.png");
            hub.addFile(b, me, hub.store(me.id, b.id, "Costs.pdf", "application/pdf", "%PDF-1.4".getBytes()), null, null, "Costs.pdf");
            hub.touch(b);
        }
        List<String> both = Arrays.asList("beach.png", "Costs.pdf");
        // the binder's Files tab shows the picture
        FilesFragment tab = OpenBinderFilesTest.filesScreen(b);
        RecyclerView listed = (RecyclerView) tab.getView().findViewById(R.id.recyclerView);
        frames(tab.getActivity(), "the picture in the Files tab", () -> fileRow(listed, "beach.png") != null);
        Activity todos = toDoDetails(b, "Build the deck");
        ListView rows = (ListView) todos.findViewById(R.id.details_content);

        // the attachments' Add file row opens the binder's files: both ticked, Done
        Activity pick = addFile(this, rows);
        RecyclerView files = (RecyclerView) pick.findViewById(R.id.recyclerView);
        for (String name : both) ticked(files, name);
        tap(pick.findViewById(R.id.btn_right_text));

        until("both attached on the binder", () -> b.info.getTodos(0).getReferencesCount() == 2);
        until("both listed under the to-do", () -> attached(rows).containsAll(both));
        ListView again = (ListView) reopened(todos, b, "Build the deck").findViewById(R.id.details_content);
        until("both listed in the reopened details", () -> attached(again).containsAll(both));

        // a file's row opens it
        int pdf = 2;
        while (!"Costs.pdf".equals(((TextView) again.getChildAt(pdf - again.getFirstVisiblePosition()).findViewById(R.id.tv_file_name)).getText().toString())) swipedTo(again, ++pdf);
        tapRow(again, pdf);
        StandIn.started(PageViewActivity.class);
        assertEquals("Costs.pdf", BinderUtils.getPageName(PageViewManager.getInstance().getCurrentPage()));
    }

    /**
     * After the chat's "+" Binder has brought a file of another binder in, a to-do's attachment picker lists its own binder's
     * files: its Back climbs out of a folder, two files ticked are attached, the chat keeps its binder; a second picker's Back at
     * its first screen closes it.
     */
    @Test
    public void afterTheAddMenusBinderTheToDosPickerListsItsOwnBindersFilesAndItsBackClosesIt() throws Exception {
        Hub.Board b = loggedInWithBinder("own-files@example.com", "Shed");
        Hub.Account me = hub.accountByEmail("own-files@example.com");
        Hub.Board attic = hub.createBoard(me, BoardInfo.newBuilder().setName("Attic").build());
        synchronized (hub) {
            for (String name : new String[] {"Plan.txt", "Tools.csv"}) hub.addFile(b, me, hub.store(me.id, b.id, name, "text/plain", name.getBytes()), null, null, name);
            for (String name : new String[] {"Old.txt", "Lamp.csv"}) hub.addFile(attic, me, hub.store(me.id, attic.id, name, "text/plain", name.getBytes()), null, null, name);
            hub.feed(attic, me, FeedType.FEED_BOARD_CREATE);
            hub.touch(b);
            hub.touch(attic);
        }
        hub.pushUser(me.id);
        FilesFragment files = OpenBinderFilesTest.filesScreen(b);
        OpenBinderFilesTest.option(files, 1); // New Folder
        OpenBinderFilesTest.typeAndConfirm("Papers");
        Activity chat = files.getActivity();
        tap(chat.findViewById(R.id.btn_chat));
        frames(chat, "the chat's +", () -> shows(chat.findViewById(R.id.btn_toolbar_toggle)));
        tap(chat.findViewById(R.id.btn_toolbar_toggle));
        FilesScreensTest.entry(chat, 7); // Binder
        FilesScreensTest.picked(this, "Attic", "Old.txt");
        Set<String> own = new HashSet<>(Arrays.asList("folder Papers", "file Old.txt", "file Plan.txt", "file Tools.csv"));
        until("the picked file in Shed, by its folder", () -> FilesScreensTest.onStandIn(b).equals(Arrays.asList("Old.txt", "Plan.txt", "Tools.csv"))
                && FilesScreensTest.onStandIn(b, "Papers").isEmpty() && b.info.getFoldersCount() == 1);

        Activity todos = toDoDetails(b, "Sort the shed");
        ListView rows = (ListView) todos.findViewById(R.id.details_content);
        Activity pick = addFile(this, rows);
        RecyclerView listed = (RecyclerView) pick.findViewById(R.id.recyclerView);
        frames(pick, "Shed's files in the picker", () -> new HashSet<>(OpenBinderFilesTest.rows(listed)).equals(own));
        OpenBinderFilesTest.click(listed, "Papers", 0);
        frames(pick, "the folder opened", () -> OpenBinderFilesTest.rows(listed).isEmpty());
        tap(pick.findViewById(R.id.btn_left_text));
        frames(pick, "Back at Shed's top", () -> new HashSet<>(OpenBinderFilesTest.rows(listed)).equals(own) && !pick.isFinishing());
        List<String> both = Arrays.asList("Plan.txt", "Tools.csv");
        for (String name : both) ticked(listed, name);
        tap(pick.findViewById(R.id.btn_right_text));

        TextView title = (TextView) chat.findViewById(R.id.tv_title);
        until("both of Shed's files attached on the stand-in", () -> b.info.getTodos(0).getReferencesList().stream()
                .filter(r -> !r.getIsDeleted() && b.id.equals(r.getBoard().getId())).count() == 2);
        until("both listed under the to-do", () -> attached(rows).equals(new HashSet<>(both)));
        assertEquals("Shed", title.getText().toString());
        Activity second = addFile(this, rows);
        tap(second.findViewById(R.id.btn_left_text));
        assertTrue("Back at the picker's first screen closes it", second.isFinishing());
        Activity again = reopened(todos, b, "Sort the shed");
        until("both listed in the reopened details", () -> attached((ListView) again.findViewById(R.id.details_content)).equals(new HashSet<>(both)));
        sideMenu(openScreen(MainActivity.class, null), 5);
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        until("log-out", BinderApplicationDelegate::isUserStateNone);
        StandIn.logIn("own-files@example.com", "s3cret");
        ListView fresh = (ListView) reopened(again, b, "Sort the shed").findViewById(R.id.details_content);
        until("both listed after a fresh log-in", () -> attached(fresh).equals(new HashSet<>(both)));
        assertEquals("Shed", title.getText().toString());
    }

    /**
     * The file picker's row of this file, once it shows whole in the list with its name (a picture's row with its picture),
     * touched at its middle as a finger does: its box ticks.
     */
    static void ticked(RecyclerView files, String name) throws Exception {
        View[] row = new View[1];
        frames(files.getRootView(), "the row of " + name + " listed", () -> OpenBinderFilesTest.rows(files).contains("file " + name)
                && (!name.endsWith(".png") || fileRow(files, name) != null));
        row[0] = FilesScreensTest.scrolledTo(files, () -> {
            View r = fileRow(files, name);
            return r != null && r.getTop() >= 0 && r.getBottom() <= files.getHeight() ? r : null;
        });
        float x = row[0].getLeft() + row[0].getWidth() / 2f, y = row[0].getTop() + row[0].getHeight() / 2f;
        swipe(files, x, y, x, y);
        frames(files.getRootView(), name + " ticked", () -> (row[0] = fileRow(files, name)) != null
                && shows(row[0].findViewById(R.id.checkbox)) && ((CheckBox) row[0].findViewById(R.id.checkbox)).isChecked());
    }

    /** The files list's row of this file if it shows its name, and its picture (no file icon) if it is a picture (.png); else null. */
    private static View fileRow(RecyclerView files, String name) {
        for (int i = 0; i < files.getChildCount(); i++) {
            View r = files.getChildAt(i);
            TextView named = (TextView) r.findViewById(R.id.tv_name);
            android.widget.ImageView icon = (android.widget.ImageView) r.findViewById(R.id.iv_icon);
            boolean drawn = !name.endsWith(".png") || icon.getDrawable() != null && !(icon.getDrawable() instanceof android.graphics.drawable.GradientDrawable);
            if (shows(named) && name.equals(named.getText().toString()) && drawn) return r;
        }
        return null;
    }

    @Test
    public void aToDoAddedFromAFilesRowHasTheFileAttached() throws Exception {
        Hub.Board b = loggedInWithBinder("filer@example.com", "Yard");
        Hub.Account me = hub.accountByEmail("filer@example.com");
        synchronized (hub) {
            for (String name : new String[] {"Map.txt", "Tools.csv"}) hub.addFile(b, me, hub.store(me.id, b.id, name, "text/plain", name.getBytes()), null, null, name);
            hub.touch(b);
        }
        FilesFragment files = OpenBinderFilesTest.filesScreen(b);
        until("the files listed", () -> OpenBinderFilesTest.rows(files).containsAll(Arrays.asList("file Map.txt", "file Tools.csv")));

        // the file's Add a to-do, named, Done
        OpenBinderFilesTest.fileAction(files, "Map.txt", 3);
        AlertDialog named = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) named.findViewById(R.id.editText)).setText("Rake the yard");
        tap(named.getButton(AlertDialog.BUTTON_POSITIVE));
        until("the to-do with the file on the binder", () -> b.info.getTodosCount() == 1 && b.info.getTodos(0).getReferencesCount() == 1);

        // its details list the file
        Activity todos = todoScreen(b);
        ListView list = (ListView) todos.findViewById(android.R.id.list);
        until("to-do listed", () -> row(list, "Rake the yard") >= 0);
        details(todos, list, row(list, "Rake the yard"));
        ListView rows = (ListView) todos.findViewById(R.id.details_content);
        until("the file listed under the to-do", () -> attached(rows).equals(new HashSet<>(Arrays.asList("Map.txt"))));
    }

    @Test
    public void aStarredToDoShowsItsStarAfterReopening() throws Exception {
        Hub.Board b = loggedInWithBinder("starrer@example.com", "Roses");
        Activity todos = todoScreen(b);
        ((EditText) todos.findViewById(R.id.et_input)).setText("Water the roses");
        tap(todos.findViewById(R.id.btn_send));
        ListView list = (ListView) todos.findViewById(android.R.id.list);
        until("to-do listed", () -> row(list, "Water the roses") >= 0);
        details(todos, list, row(list, "Water the roses"));
        tap(todos.findViewById(R.id.chk_task_favorite));
        until("starred on the binder", () -> b.info.getTodos(0).getFlagged());

        // the screen closed and opened again: the details show the star
        screens.remove(screens.size() - 1).destroy();
        Activity again = todoScreen(b);
        ListView reopened = (ListView) again.findViewById(android.R.id.list);
        until("to-do listed again", () -> row(reopened, "Water the roses") >= 0);
        click(reopened, row(reopened, "Water the roses"));
        CheckBox star = (CheckBox) again.findViewById(R.id.chk_task_favorite);
        until("the star in the details", star::isChecked);
    }

    @Test
    public void myTodosListsTheToDosAssignedToMeInTwoBinders() throws Exception {
        Hub.Board house = loggedInWithBinder("mine@example.com", "House");
        Hub.Account me = hub.accountByEmail("mine@example.com");
        Hub.Board car = hub.createBoard(me, BoardInfo.newBuilder().setName("Car").build());
        // binders are listed by their latest feed
        hub.feed(house, me, FeedType.FEED_BOARD_CREATE);
        hub.feed(car, me, FeedType.FEED_BOARD_CREATE);
        assignedTo(me, car, "Change the oil");
        hub.pushUser(me.id);
        until("binders listed", () -> BinderModel.getInstance().getBoard(car.id) != null && BinderModel.getInstance().getBoard(house.id) != null);
        // one made in the app, in House's to-do screen: the app assigns it to its maker (BinderCache.createOfflineBoardTodo)
        Activity todos = todoScreen(house);
        ((EditText) todos.findViewById(R.id.et_input)).setText("Fix the door");
        tap(todos.findViewById(R.id.btn_send));
        until("assigned on the binder", () -> house.info.getTodosCount() == 1 && house.info.getTodos(0).hasAssignee());

        // the main screen's to-do tab: its "Assigned to me" row counts both
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        screens.add(main);
        ((TabHost) main.get().findViewById(android.R.id.tabhost)).setCurrentTabByTag("Todo");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ListView tab = ((TaskListFragment) shown(main.get().getSupportFragmentManager(), TaskListFragment.class)).getListView();
        until("the tab's list", () -> tab.getAdapter() != null && tab.getAdapter().getCount() == 3);
        View assigned = tab.getAdapter().getView(0, null, tab);
        assertEquals("2", ((TextView) assigned.findViewById(R.id.subtitle)).getText().toString());

        // the row opens "My to-dos" with both
        click(tab, 0);
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<MXMyTaskListActivity> mine = Robolectric.buildActivity(MXMyTaskListActivity.class, i).setup();
        screens.add(mine);
        ListView list = (ListView) mine.get().findViewById(android.R.id.list);
        until("my to-dos listed", () -> row(list, "Fix the door") >= 0 && row(list, "Change the oil") >= 0);
        details(mine.get(), list, row(list, "Fix the door"));
        TextView title = (TextView) mine.get().findViewById(R.id.title_text);
        until("its title in the details", () -> title.getText().toString().equals("Fix the door"));

        // a binder new to me while the list is open, with a to-do assigned to me: its to-do joins the others
        Hub.Board boat = hub.createBoard(me, BoardInfo.newBuilder().setName("Boat").build());
        hub.feed(boat, me, FeedType.FEED_BOARD_CREATE);
        assignedTo(me, boat, "Paint the hull");
        hub.pushUser(me.id);
        until("the new binder's to-do listed with the others",
                () -> row(list, "Paint the hull") >= 0 && row(list, "Fix the door") >= 0 && row(list, "Change the oil") >= 0);
        // and keeps it when a listed binder's to-dos change
        assignedTo(me, house, "Oil the hinges");
        hub.pushUser(me.id);
        until("another to-do listed, the new binder's kept", () -> row(list, "Oil the hinges") >= 0 && row(list, "Paint the hull") >= 0);
    }

    @Test
    public void aToDoTickedInItsRowGoesUnderTheCompletedHeaderWhoseLabelListsIt() throws Exception {
        Hub.Board b = loggedInWithBinder("ticker@example.com", "Attic");
        Activity todos = todoScreen(b);
        for (String name : new String[] {"Sort the boxes", "Sweep the floor"}) {
            ((EditText) todos.findViewById(R.id.et_input)).setText(name);
            tap(todos.findViewById(R.id.btn_send));
        }
        ListView list = (ListView) todos.findViewById(android.R.id.list);
        until("both listed", () -> row(list, "Sort the boxes") >= 0 && row(list, "Sweep the floor") >= 0);
        frames(todos, "the row shown", () -> shows(list.getChildAt(row(list, "Sweep the floor") - list.getFirstVisiblePosition())));
        tap(list.getChildAt(row(list, "Sweep the floor") - list.getFirstVisiblePosition()).findViewById(R.id.task_checkbox));
        until("completed on the binder", () -> b.info.getTodosList().stream().anyMatch(t -> t.getName().equals("Sweep the floor") && t.getIsCompleted()));

        // off the list under a header that counts it; the header's label lists it
        int[] header = new int[1];
        until("off the list, under a header", () -> {
            header[0] = -1;
            for (int i = 0; i < list.getCount(); i++) if (list.getItemAtPosition(i) == null) header[0] = i;
            return header[0] >= 0 && row(list, "Sweep the floor") < 0;
        });
        frames(todos, "the header shown", () -> shows(list.getChildAt(header[0] - list.getFirstVisiblePosition())));
        TextView label = (TextView) list.getChildAt(header[0] - list.getFirstVisiblePosition()).findViewById(R.id.task_label);
        assertEquals(todos.getResources().getQuantityString(R.plurals.label_completed_tasks_heading, 1, 1), label.getText().toString());
        tapRow(list, header[0]);
        until("listed under the header", () -> row(list, "Sweep the floor") > header[0]);
    }

    @Test
    public void aWriterInvitesTwoTickedCoMembersAndATypedAddressFromTheMemberStrip() throws Exception {
        Hub.Board plans = loggedInWithBinder("host@invite.test", "Plans");
        Hub.Account me = hub.accountByEmail("host@invite.test");
        Hub.Account bea = account("bea@invite.test", "Bea");
        Hub.Account cal = account("cal@invite.test", "Cal");
        Hub.Account dee = account("dee@invite.test", "Dee");
        Hub.Account gil = account("gil@invite.test", "Gil");
        // co-members of another binder are contacts
        Hub.Board old = hub.createBoard(bea, BoardInfo.newBuilder().setName("Old").build());
        hub.addMember(old, me, BoardAccessType.BOARD_READ_WRITE, BoardUserStatus.BOARD_MEMBER);
        hub.addMember(old, cal, BoardAccessType.BOARD_READ_WRITE, BoardUserStatus.BOARD_MEMBER);
        hub.addMember(old, gil, BoardAccessType.BOARD_READ_WRITE, BoardUserStatus.BOARD_MEMBER);
        hub.pushUser(me.id);

        // the binder's settings: its member strip ends with the invite placeholder
        until("binder listed", () -> BinderModel.getInstance().getBoard(plans.id) != null);
        // opening the binder makes it the current one (MXConversationActivity.openPages), which its settings show
        BinderManager.getInstance().setCurrentBoard(BinderModel.getInstance().getBoard(plans.id));
        Bundle binder = new Bundle();
        binder.putString("board_id", plans.id);
        Activity settings = stack(BinderSettingsFragment.class, binder);
        ViewGroup strip = (ViewGroup) settings.findViewById(R.id.member_group);
        until("the invite placeholder", () -> invitePlaceholder(strip) != null);
        tap(invitePlaceholder(strip));
        Intent invite = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MXInviteActivity.class.getName(), invite.getComponent().getClassName());
        Bundle args = invite.getBundleExtra("primary_fragment_args");

        // the invite screen's people list: tick the two co-members (and a third ticked and unticked), then type an address
        Activity people = openScreen(MXInviteActivity.class, invite);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) people.findViewById(android.R.id.list);
        until("co-members listed", () -> contact(list, bea.id) >= 0 && contact(list, cal.id) >= 0 && contact(list, gil.id) >= 0);
        click(list, contact(list, bea.id));
        click(list, contact(list, gil.id));
        click(list, contact(list, cal.id));
        click(list, contact(list, gil.id));
        // the strip of chosen people above the list shows the two ticked, not the unticked one
        ViewGroup avatars = (ViewGroup) people.findViewById(R.id.layout_avatar);
        assertEquals(new HashSet<>(Arrays.asList(bea.id, cal.id)), chosen(avatars));
        ((EditText) people.findViewById(R.id.search_query)).setText("dee@invite.test");
        click(list, 0);
        // the invite screen's Invite (InviteMembersFragment's right button)
        InviteController.getInstance().handleAction(people, args.getInt("invite_type"), args);

        until("all three invited", () -> hub.invited(plans, bea.id) && hub.invited(plans, cal.id) && hub.invited(plans, dee.id));
        assertFalse(hub.invited(plans, gil.id));
    }

    @Test
    public void anAddressBookContactAndATypedAddressAreInvitedAsContactsByEmail() throws Exception {
        Hub.Board any = loggedInWithBinder("asker@book.test", "Any");
        until("binders listed", () -> BinderModel.getInstance().getBoard(any.id) != null);
        Hub.Account me = hub.accountByEmail("asker@book.test");
        Hub.Account eve = account("eve@book.test", "Eve");
        Hub.Account fay = account("fay@book.test", "Fay");
        // an address-book row (ContactSyncManager: the address, named by its display name) and a typed address
        ContactItem<String> book = new ContactItem<>("eve@book.test");
        book.setCustomName("Eve from the phone");
        ContactItem<Object> typed = new ContactItem<>();
        typed.setContact("fay@book.test");
        InviteModel.getInstance().getContactList().addContact(book);
        InviteModel.getInstance().getContactList().addContact(typed);
        InviteModel.getInstance().sendInvitesByName();
        until("both are contacts", () -> me.contacts.containsKey(eve.id) && me.contacts.containsKey(fay.id));
    }

    @Test
    public void theContactsScreensDirectoryRowListsTheDomainAndAColleagueWhoSignsUpLater() throws Exception {
        account("gus.grey@dir.test", "Gus");
        account("ida@elsewhere.test", "Ida");
        loggedInWithBinder("me@dir.test", "Any");
        ListView list = opened(stack(PeopleListFragment.class, null), R.id.row_biz_directory, BizDirectoryFragment.class);
        until("the domain's people", () -> listed(list).contains("gus.grey@dir.test"));
        assertFalse(listed(list).contains("ida@elsewhere.test"));
        // a colleague signs up while the directory is open
        account("hal@dir.test", "Hal");
        until("the colleague listed", () -> listed(list).contains("hal@dir.test"));
    }

    @Test
    public void aDeviceContactAddedFromItsRowIsInvitedByItsAddressAndListedAsAContact() throws Exception {
        Robolectric.buildContentProvider(AddressBook.class).create(ContactsContract.AUTHORITY);
        loggedInWithBinder("adds@book.test", "Any");
        Hub.Account me = hub.accountByEmail("adds@book.test");
        Hub.Account zed = account("zed@book.test", "Zed");
        ListView device = opened(stack(PeopleListFragment.class, null), R.id.row_local_contact, InviteContactsFragment.class);
        until("the device contact listed", () -> device.getChildCount() > 0 && rowShown(device, "Zed Orr"));

        // the row's Add
        View add = device.getChildAt(0).findViewById(R.id.btn_action);
        assertTrue(add.isShown());
        tap(add);
        until("Zed invited by address", () -> me.contacts.containsKey(zed.id));
        ListView contacts = (ListView) stack(PeopleListFragment.class, null).findViewById(android.R.id.list);
        until("Zed in the contacts", () -> contact(contacts, zed.id) >= 0);
    }

    /** Teams: one made from the team list with two contacts is listed and shows them in its details. */
    @Test
    public void aTeamMadeWithTwoContactsIsListedWithThemInItsDetails() throws Exception {
        Hub.Board b = loggedInWithBinder("lead@team.test", "Crew");
        Hub.Account me = hub.accountByEmail("lead@team.test");
        Hub.Account amy = account("amy@team.test", "Amy");
        Hub.Account ben = account("ben@team.test", "Ben");
        // co-members are contacts
        hub.addMember(b, amy, BoardAccessType.BOARD_READ_WRITE, BoardUserStatus.BOARD_MEMBER);
        hub.addMember(b, ben, BoardAccessType.BOARD_READ_WRITE, BoardUserStatus.BOARD_MEMBER);
        hub.pushUser(me.id);
        until("binder listed", () -> BinderModel.getInstance().getBoard(b.id) != null);

        // the team list's add row opens the team's name, whose Next opens the invite screen
        // the contacts screen's Teams row opens the team list
        Activity teams = stack(PeopleListFragment.class, null);
        ListView list = opened(teams, R.id.row_teams, TeamListFragment.class);
        tap(teams.findViewById(R.id.add_team));
        Activity name = started(this);
        ((EditText) name.findViewById(R.id.et_topic)).setText("Movers");
        tap(name.findViewById(R.id.btn_right_text));
        Intent invite = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Bundle args = invite.getBundleExtra("primary_fragment_args");

        // the invite screen's people list: tick both, then Create (InviteMembersFragment's right button)
        Activity people = openScreen(MXInviteActivity.class, invite);
        shadowOf(Looper.getMainLooper()).idle();
        ListView contacts = (ListView) people.findViewById(android.R.id.list);
        until("contacts listed", () -> contact(contacts, amy.id) >= 0 && contact(contacts, ben.id) >= 0);
        click(contacts, contact(contacts, amy.id));
        click(contacts, contact(contacts, ben.id));
        InviteController.getInstance().handleAction(people, args.getInt("invite_type"), args);

        until("team on the server with both", () -> members(team(me, "Movers")) == 3);
        until("team listed", () -> teamRow(list, "Movers") >= 0);
        // a later change to the team, pushed to its followers and in the user's groups, keeps it listed
        synchronized (hub) {
            team(me, "Movers").setLastModified(System.currentTimeMillis());
        }
        hub.pushGroup(team(me, "Movers"), RequestType.GROUP_REQUEST_UPDATE_TEAM);
        hub.pushUser(me.id);
        long settle = System.currentTimeMillis() + 1000;
        until("the pushes handled", () -> System.currentTimeMillis() > settle);
        assertTrue(teamRow(list, "Movers") >= 0);

        // its row opens the details with both members
        click(list, teamRow(list, "Movers"));
        Activity details = started(this);
        ListView memberList = (ListView) details.findViewById(android.R.id.list);
        until("members in the details", () -> names(memberList).contains("amy@team.test") && names(memberList).contains("ben@team.test"));
    }

    @Test
    public void aMemberAddedFromTheTeamsDetailsIsListedThereAndAfterReopening() throws Exception {
        Hub.Board b = loggedInWithBinder("adder@team.test", "Crew");
        Hub.Account me = hub.accountByEmail("adder@team.test");
        Hub.Account cy = account("cy@team.test", "Cy");
        hub.addMember(b, cy, BoardAccessType.BOARD_READ_WRITE, BoardUserStatus.BOARD_MEMBER);
        hub.createGroup(me, GroupInfo.newBuilder().setName("Packers").build());
        hub.pushUser(me.id);
        ListView members = (ListView) teamDetails("Packers").findViewById(android.R.id.list);

        // the details' add row opens the invite screen: tick Cy, then Invite
        View add = members.findViewById(R.id.add_team_member);
        assertTrue(add.isShown());
        tap(add);
        Activity people = openScreen(MXInviteActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        ListView contacts = (ListView) people.findViewById(android.R.id.list);
        until("Cy listed", () -> contact(contacts, cy.id) >= 0);
        click(contacts, contact(contacts, cy.id));
        View invite = people.findViewById(R.id.btn_right_text);
        assertTrue(invite.isShown());
        tap(invite);

        until("Cy on the team", () -> members(team(me, "Packers")) == 2);
        until("Cy's row in the details", () -> rowShown(members, "Cy"));
        ListView reopened = (ListView) teamDetails("Packers").findViewById(android.R.id.list);
        until("Cy's row in the reopened details", () -> rowShown(reopened, "Cy"));
    }

    @Test
    public void aMemberDeletedFromTheTeamsDetailsLeavesThemAndAnotherMadeOwnerTakesTheTeam() throws Exception {
        loggedInWithBinder("boss@team.test", "Crew");
        Hub.Account me = hub.accountByEmail("boss@team.test");
        Hub.Account dot = account("dot@team.test", "Dot");
        Hub.Account eli = account("eli@team.test", "Eli");
        GroupInfo.Builder g = hub.createGroup(me, GroupInfo.newBuilder().setName("Sorters").build());
        hub.addGroupMember(g, dot, GroupAccessType.GROUP_NO_ACCESS, GroupUserStatus.GROUP_MEMBER);
        hub.addGroupMember(g, eli, GroupAccessType.GROUP_NO_ACCESS, GroupUserStatus.GROUP_MEMBER);
        hub.pushUser(me.id);
        ListView members = (ListView) teamDetails("Sorters").findViewById(android.R.id.list);
        until("Dot's row", () -> rowShown(members, "Dot"));
        // the user's own row is marked as theirs
        until("my row marked Me", () -> rowShown(members, "Ann (" + members.getContext().getString(R.string.Me) + ")"));

        // Dot's row held, Delete
        memberMenu(members, "Dot", R.string.Delete);
        until("Dot off the team", () -> left(g, dot));
        until("Dot off the details", () -> !rowShown(members, "Dot") && !ProgressHud.isShowing());
        Activity details = teamDetails("Sorters");
        ListView reopened = (ListView) details.findViewById(android.R.id.list);
        until("Eli's row in the reopened details", () -> rowShown(reopened, "Eli"));
        assertFalse(rowShown(reopened, "Dot"));

        // Eli's row held, Set as team owner: the details' menu then offers to leave the team, Eli still listed; so reopened
        memberMenu(reopened, "Eli", R.string.Set_As_Team_Owner);
        until("Eli the owner", () -> teamMenu(details).findItem(R.string.Leave_this_team) != null && !ProgressHud.isShowing());
        assertTrue(names(reopened).contains("eli@team.test"));
        assertTrue(teamMenu(teamDetails("Sorters")).findItem(R.string.Leave_this_team) != null);
        // reopened, Eli's row is marked the owner's, the user's own no longer
        ListView owned = (ListView) teamDetails("Sorters").findViewById(android.R.id.list);
        String owner = details.getString(R.string.Team_Owner), mine = "Ann (" + details.getString(R.string.Me) + ")";
        until("Eli's row marked the owner's", () -> owner.equals(subtitle(owned, "Eli")) && rowShown(owned, mine) && subtitle(owned, mine) == null);
    }

    @Test
    public void aTeamRenamedFromItsDetailsShowsTheNameThereInTheListAndAfterReopening() throws Exception {
        loggedInWithBinder("namer@team.test", "Crew");
        Hub.Account me = hub.accountByEmail("namer@team.test");
        hub.createGroup(me, GroupInfo.newBuilder().setName("Lifters").build());
        hub.pushUser(me.id);
        Activity details = teamDetails("Lifters");

        // the details' menu: Change team name, typed, Done
        android.view.Menu items = teamMenu(details);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(items.findItem(R.string.Change_team_name));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText typed = editText(d.getWindow().getDecorView());
        assertEquals("Lifters", typed.getText().toString());
        typed.setText("Haulers");
        tap(d.getButton(AlertDialog.BUTTON_POSITIVE));

        until("renamed on the server", () -> team(me, "Haulers") != null);
        TextView title = (TextView) details.findViewById(R.id.tv_title);
        until("the new name in the details", () -> title.getText().toString().equals("Haulers"));
        ListView teams = opened(stack(PeopleListFragment.class, null), R.id.row_teams, TeamListFragment.class);
        until("the new name in the list", () -> rowShown(teams, "Haulers (" + details.getString(R.string.Owned) + ")"));
        Activity reopened = teamDetails("Haulers");
        assertEquals("Haulers", ((TextView) reopened.findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void aTeamLeftFromItsDetailsIsOffTheListAndAfterReopening() throws Exception {
        loggedInWithBinder("leaver@team.test", "Crew");
        Hub.Account me = hub.accountByEmail("leaver@team.test");
        GroupInfo.Builder g = hub.createGroup(account("fay@team.test", "Fay"), GroupInfo.newBuilder().setName("Pickers").build());
        hub.addGroupMember(g, me, GroupAccessType.GROUP_NO_ACCESS, GroupUserStatus.GROUP_MEMBER);
        hub.pushUser(me.id);
        ListView teams = opened(stack(PeopleListFragment.class, null), R.id.row_teams, TeamListFragment.class);
        Activity details = teamDetails("Pickers");

        // the details' menu: Leave this team, confirmed
        android.view.Menu items = teamMenu(details);
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener().onMenuItemClick(items.findItem(R.string.Leave_this_team));
        openScreen(MXAlertDialog.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));

        until("off the team", () -> left(g, me));
        until("the details closed, the team off the list", () -> details.isFinishing() && !ProgressHud.isShowing() && teamRow(teams, "Pickers") < 0);
        ListView reopened = opened(stack(PeopleListFragment.class, null), R.id.row_teams, TeamListFragment.class);
        assertTrue(teamRow(reopened, "Pickers") < 0);
    }

    @Test
    public void aTeamTappedInTheTeamsThatAnInviteOffersIsTicked() throws Exception {
        loggedInWithBinder("picker@team.test", "Crew");
        Hub.Account me = hub.accountByEmail("picker@team.test");
        hub.createGroup(me, GroupInfo.newBuilder().setName("Movers").build());
        hub.pushUser(me.id);
        Bundle invite = new Bundle();
        invite.putInt("invite_type", 8);
        ListView teams = (ListView) stack(TeamListFragment.class, invite).findViewById(android.R.id.list);
        until("the team listed", () -> teamRow(teams, "Movers") >= 0);
        click(teams, teamRow(teams, "Movers"));
        until("its box ticked", () -> ((CheckBox) teams.getChildAt(teamRow(teams, "Movers") - teams.getFirstVisiblePosition())
                .findViewById(R.id.checkbox)).isChecked());
    }

    /**
     * A team member's profile: Message makes a chat of the two of them and opens it; Message again opens that chat and the
     * loading overlay goes; Voice call starts a meeting that invites the member.
     */
    @Test
    public void aTeamMembersMessageAndVoiceCallReachTheMember() throws Exception {
        StandIn.meetManagerOfThisApplication();
        loggedInWithBinder("caller@team.test", "Crew");
        Hub.Account me = hub.accountByEmail("caller@team.test");
        Hub.Account dot = account("dot@call.test", "Dot");
        GroupInfo.Builder g = hub.createGroup(me, GroupInfo.newBuilder().setName("Callers").build());
        hub.addGroupMember(g, dot, GroupAccessType.GROUP_NO_ACCESS, GroupUserStatus.GROUP_MEMBER);
        hub.pushUser(me.id);
        ListView members = (ListView) teamDetails("Callers").findViewById(android.R.id.list);
        until("Dot's row", () -> rowShown(members, "Dot"));
        // the user's own row opens no profile
        String mine = "Ann (" + members.getContext().getString(R.string.Me) + ")";
        until("my row", () -> rowShown(members, mine));
        for (int i = 0; i < members.getChildCount(); i++) {
            TextView t = (TextView) members.getChildAt(i).findViewById(R.id.tv_title);
            if (t != null && mine.equals(t.getText().toString())) tapRow(members, members.getPositionForView(t));
        }
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        for (int i = 0; i < members.getChildCount(); i++) {
            TextView t = (TextView) members.getChildAt(i).findViewById(R.id.tv_title);
            if (t != null && "Dot".equals(t.getText().toString())) tapRow(members, members.getPositionForView(t));
        }
        Activity profile = started(this);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        screens.add(main);

        // Message: a chat of the two of them
        tap(profile.findViewById(R.id.btn_message));
        main.newIntent(StandIn.started(MainActivity.class));
        until("a chat with both", () -> {
            synchronized (hub) {
                return dot.boards.values().stream().anyMatch(ub -> !ub.getIsDeleted() && hub.board(ub.getBoard().getId()).info.getMembersList().stream()
                        .anyMatch(m -> m.getUser().getId().equals(me.id)));
            }
        });
        // the chat opens
        String chat = StandIn.started(MXConversationActivity.class).getStringExtra("@BELRAZO_BINDER_TARGET_BINDER_ID@");
        until("the loading overlay gone", () -> !ProgressHud.isShowing());

        // Message again: the chat they already have opens, and the loading overlay goes
        tap(profile.findViewById(R.id.btn_message));
        main.newIntent(StandIn.started(MainActivity.class));
        assertEquals(chat, StandIn.started(MXConversationActivity.class).getStringExtra("@BELRAZO_BINDER_TARGET_BINDER_ID@"));
        until("the loading overlay gone over the chat they have", () -> !ProgressHud.isShowing());

        // Voice call: a meeting that invites Dot
        tap(profile.findViewById(R.id.btn_voice_call));
        main.newIntent(StandIn.started(MainActivity.class));
        until("the call started", () -> MeetManager.getMeetModel() != null && MeetManager.getMeetModel().isInProgress());
        String number = MeetManager.getMeetModel().getMeetUrl();
        until("Dot invited", () -> {
            synchronized (hub) {
                return dot.boards.values().stream().anyMatch(ub -> !ub.getIsDeleted() && ub.getBoard().getMeetsCount() > 0
                        && number.equals(ub.getBoard().getMeets(0).getSessionKey()));
            }
        });
        MeetManager.endMeet(null);
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        until("the call ended", () -> !MeetManager.isMeetStarted());
    }

    @Test
    public void aTeamDeletedFromItsDetailsIsOffTheListAndAfterReopening() throws Exception {
        loggedInWithBinder("deleter@team.test", "Crew");
        Hub.Account me = hub.accountByEmail("deleter@team.test");
        GroupInfo.Builder g = hub.createGroup(me, GroupInfo.newBuilder().setName("Spares").build());
        hub.createGroup(me, GroupInfo.newBuilder().setName("Keepers").build());
        hub.pushUser(me.id);
        ListView teams = opened(stack(PeopleListFragment.class, null), R.id.row_teams, TeamListFragment.class);
        Activity details = teamDetails("Spares");

        // the details' menu: Delete this team, confirmed
        android.view.Menu items = teamMenu(details);
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener().onMenuItemClick(items.findItem(R.string.Delete_this_team));
        openScreen(MXAlertDialog.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));

        until("deleted on the server", () -> g.getIsDeleted());
        until("the team off the list", () -> !ProgressHud.isShowing() && teamRow(teams, "Spares") < 0 && teamRow(teams, "Keepers") >= 0);
        ListView reopened = opened(stack(PeopleListFragment.class, null), R.id.row_teams, TeamListFragment.class);
        until("the other team listed again", () -> teamRow(reopened, "Keepers") >= 0);
        assertTrue(teamRow(reopened, "Spares") < 0);
    }

    @Test
    public void aContactRemovedFromItsProfileIsOffTheListAndAfterReopening() throws Exception {
        loggedInWithBinder("remover@book.test", "Any");
        Hub.Account me = hub.accountByEmail("remover@book.test");
        Hub.Account kim = account("kim@book.test", "Kim");
        Hub.Account lou = account("lou@book.test", "Lou");
        hub.addContact(me, kim);
        hub.addContact(me, lou);
        hub.pushUser(me.id);
        Activity people = stack(PeopleListFragment.class, null);
        ListView contacts = (ListView) people.findViewById(android.R.id.list);
        until("both listed", () -> contact(contacts, kim.id) >= 0 && contact(contacts, lou.id) >= 0);

        // Home and back, twice: the list still shows and takes a contact added after it
        ActivityController<?> shown = screens.stream().filter(c -> c.get() == people).findFirst().get();
        for (int i = 0; i < 2; i++) shown.pause().stop().restart().resume();
        Hub.Account mia = account("mia@book.test", "Mia");
        hub.addContact(me, mia);
        hub.pushUser(me.id);
        until("Mia listed after coming back", () -> contacts.isShown() && contact(contacts, mia.id) >= 0 && contact(contacts, lou.id) >= 0);
        click(contacts, contact(contacts, kim.id));
        Activity profile = started(this);

        // the profile's Remove from contacts row
        ListView rows = (ListView) profile.findViewById(android.R.id.list);
        String remove = profile.getString(R.string.Remove_from_Contacts);
        View[] row = new View[1];
        frames(profile, "the remove row", () -> {
            for (int i = 0; i < rows.getChildCount(); i++) {
                TextView t = (TextView) rows.getChildAt(i).findViewById(R.id.tv_group_title);
                if (t != null && t.isShown() && remove.equals(t.getText().toString())) row[0] = rows.getChildAt(i);
            }
            return row[0] != null;
        });
        tapRow(rows, rows.getPositionForView(row[0]));

        until("removed on the server", () -> me.contacts.get(kim.id).getIsDeleted());
        until("off the list", () -> contact(contacts, kim.id) < 0 && contact(contacts, lou.id) >= 0);
        ListView reopened = (ListView) stack(PeopleListFragment.class, null).findViewById(android.R.id.list);
        until("the other contact listed again", () -> contact(reopened, lou.id) >= 0);
        assertTrue(contact(reopened, kim.id) < 0);
    }

    // ---------------------------------------------------------------- helpers

    /** The device's address book: one contact with an email address, as the contacts provider lists them. */
    public static class AddressBook extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[] {"display_name", "data1"});
            c.addRow(new Object[] {"Zed Orr", "zed@book.test"});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The contacts screen's Teams row, then the team's row: its details. */
    private Activity teamDetails(String team) throws Exception {
        ListView list = opened(stack(PeopleListFragment.class, null), R.id.row_teams, TeamListFragment.class);
        until(team + " listed", () -> teamRow(list, team) >= 0);
        click(list, teamRow(list, team));
        Activity details = openScreen(MXStackActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        return details;
    }

    /** Whether a row that shows is titled so. */
    private static boolean rowShown(ListView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = (TextView) list.getChildAt(i).findViewById(R.id.tv_title);
            if (t != null && t.isShown() && title.equals(t.getText().toString())) return true;
        }
        return false;
    }

    /** The subtitle that a row titled so shows; null when it shows none. */
    private static String subtitle(ListView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = (TextView) list.getChildAt(i).findViewById(R.id.tv_title);
            TextView sub = (TextView) list.getChildAt(i).findViewById(R.id.tv_subtitle);
            if (t != null && title.equals(t.getText().toString())) return sub.isShown() ? sub.getText().toString() : null;
        }
        return null;
    }

    /** The text field in this view. */
    private static EditText editText(View v) {
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText in = editText(((ViewGroup) v).getChildAt(i));
            if (in != null) return in;
        }
        return null;
    }

    /** Taps the details' menu button and hands back the menu that opens. */
    private static android.view.Menu teamMenu(Activity details) {
        View button = details.findViewById(R.id.btn_right_image);
        assertTrue(button.isShown());
        tap(button);
        return ShadowPopupMenu.getLatestPopupMenu().getMenu();
    }

    /** Holds the member's row, as a user does, and taps the item of this title in the menu that opens. */
    private static void memberMenu(ListView list, String member, int item) throws Exception {
        String wanted = RuntimeEnvironment.getApplication().getString(item);
        until(wanted + " on " + member + "'s menu", () -> {
            View row = null;
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView t = (TextView) list.getChildAt(i).findViewById(R.id.tv_title);
                if (t != null && member.equals(t.getText().toString())) row = list.getChildAt(i);
            }
            return longPressPick(row, wanted);
        });
    }

    private static Hub.Account account(String email, String first) {
        return hub.signUp(UserInfo.newBuilder().setEmail(email).setPassword("s3cret").setFirstName(first).build());
    }

    /** A screen of the app's stack activity, as UiUtils.startStackActivity opens it. */
    private Activity stack(Class<?> fragment, Bundle args) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MXStackActivity.class).putExtra("primary_fragment_clazz", fragment.getName());
        if (args != null) i.putExtra("primary_fragment_args", args);
        ActivityController<MXStackActivity> c = Robolectric.buildActivity(MXStackActivity.class, i).setup();
        screens.add(c);
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    private static View invitePlaceholder(ViewGroup strip) {
        for (int i = 0; i < strip.getChildCount(); i++) {
            Object tag = strip.getChildAt(i).getTag();
            if (tag instanceof MemberListAdapter3.MemberViewHolder && ((MemberListAdapter3.MemberViewHolder) tag).member == MemberListAdapter3.INVITE_PLACEHOLDER) {
                return strip.getChildAt(i);
            }
        }
        return null;
    }

    /** The row of the contact who is this user. */
    private static int contact(ListView list, String userId) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object o = list.getAdapter().getItem(i);
            if (o instanceof ContactItem && ((ContactItem<?>) o).getContact() instanceof ContactSession
                    && userId.equals(((ContactSession) ((ContactItem<?>) o).getContact()).getUserId())) return i;
        }
        return -1;
    }

    /** Taps the contacts screen's row (a header it shows) and hands back the list of the screen it opens. */
    private static ListView opened(Activity contacts, int row, Class<?> screen) {
        View header = contacts.findViewById(row);
        assertTrue(header.isShown());
        tap(header);
        shadowOf(Looper.getMainLooper()).idle();
        return (ListView) shown(((MXStackActivity) contacts).getSupportFragmentManager(), screen).getView().findViewById(android.R.id.list);
    }

    /** The users of the chosen strip's avatars, in order. */
    private static Set<String> chosen(ViewGroup strip) {
        Set<String> out = new HashSet<>();
        for (int i = 0; i < strip.getChildCount(); i++) {
            Object o = strip.getChildAt(i).getTag();
            if (o instanceof ContactItem && ((ContactItem<?>) o).getContact() instanceof ContactSession) out.add(((ContactSession) ((ContactItem<?>) o).getContact()).getUserId());
        }
        return out;
    }

    /** The people a directory lists, by their titles (their addresses). */
    private static List<String> listed(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object o = list.getAdapter().getItem(i);
            if (o instanceof ContactItem) out.add(((ContactItem<?>) o).getTitle());
        }
        return out;
    }

    /** The fragment of this class among those added to the manager and, below them, to theirs. */
    static Fragment shown(FragmentManager fm, Class<?> type) {
        for (Fragment f : fm.getFragments()) {
            if (f == null) continue;
            if (type.isInstance(f)) return f;
            Fragment in = shown(f.getChildFragmentManager(), type);
            if (in != null) return in;
        }
        return null;
    }

    /** A to-do on the binder assigned to the user, as another member's client would make it. */
    private static void assignedTo(Hub.Account a, Hub.Board b, String name) {
        synchronized (hub) {
            for (BoardMember m : b.info.getMembersList()) {
                if (m.getUser().getId().equals(a.id)) {
                    b.info.addTodos(BoardTodo.newBuilder().setSequence(++b.seq).setName(name).setAssigneeId(m.getSequence())
                            .setAssignee(BoardUser.newBuilder().setUser(m.getUser())).setCreatedTime(1).setUpdatedTime(1));
                }
            }
            hub.touch(b);
        }
    }

    /** The to-do tab's binder row: the binder's to-do list with its details drawer. */
    private Activity todoScreen(Hub.Board b) throws Exception {
        until("binder listed", () -> BinderModel.getInstance().getBoard(b.id) != null);
        BoardState board = BinderModel.getInstance().getBoard(b.id);
        MXTaskListActivity.setTask(board);
        ActivityController<MXTaskListActivity> c = Robolectric.buildActivity(MXTaskListActivity.class).setup();
        screens.add(c);
        return c.get();
    }

    /** The to-do tab of the binder: a to-do of this name typed and sent, then its row tapped: the details open. */
    private Activity toDoDetails(Hub.Board b, String name) throws Exception {
        Activity todos = todoScreen(b);
        ((EditText) todos.findViewById(R.id.et_input)).setText(name);
        tap(todos.findViewById(R.id.btn_send));
        ListView list = (ListView) todos.findViewById(android.R.id.list);
        until("to-do listed", () -> row(list, name) >= 0);
        details(todos, list, row(list, name));
        return todos;
    }

    /** The to-do screen closed, opened again, and the to-do's row tapped: its details. */
    private Activity reopened(Activity todos, Hub.Board b, String name) throws Exception {
        ActivityController<?> closed = screens.stream().filter(c -> c.get() == todos).findFirst().get();
        screens.remove(closed);
        closed.pause().stop().destroy();
        Activity again = todoScreen(b);
        ListView list = (ListView) again.findViewById(android.R.id.list);
        until("to-do listed again", () -> row(list, name) >= 0);
        details(again, list, row(list, name));
        return again;
    }

    /** The details' Add a comment row: the to-do's comments screen. */
    private Activity comments(Activity todos) throws Exception {
        View add = todos.findViewById(R.id.tv_add_comment);
        frames(todos, "the add-comment row", add::isShown);
        tap(add);
        return started(this);
    }

    /** The view, which must lie whole within the display's height. */
    static View onScreen(View v) {
        shadowOf(Looper.getMainLooper()).idle();
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        assertTrue("on the screen: " + v, at[1] >= 0 && at[1] + v.getHeight() <= v.getResources().getDisplayMetrics().heightPixels);
        return v;
    }

    /** The names of the attached files that the details' rows show, each row (after the header and the Add file row) swiped to. */
    static Set<String> attached(ListView list) throws Exception {
        Set<String> out = new HashSet<>();
        for (int p = 2; p < list.getCount() - list.getFooterViewsCount(); p++) {
            swipedTo(list, p);
            TextView t = (TextView) list.getChildAt(p - list.getFirstVisiblePosition()).findViewById(R.id.tv_file_name);
            if (t.isShown()) out.add(t.getText().toString());
        }
        return out;
    }

    /** The details' assignee row, then this member in the picker: the details show the assignee. */
    static void assign(Screens s, Activity todos, Hub.Account who) throws Exception {
        TextView assignee = (TextView) todos.findViewById(R.id.tv_set_assignee);
        frames(todos, "details shown", assignee::isShown);
        tap(assignee);
        ListView members = (ListView) started(s).findViewById(android.R.id.list);
        int at = -1;
        for (int i = 0; i < members.getCount(); i++) {
            if (who.id.equals(((Member) members.getItemAtPosition(i)).getUserId())) at = i;
        }
        click(members, at);
        String name = who.info.getFirstName();
        until("assignee in the details", () -> assignee.getText().toString().startsWith(name));
    }

    /** The to-do details' attachments row (Add file) shown and touched: the file picker it opens. */
    static Activity addFile(Screens s, ListView rows) throws Exception {
        swipedTo(rows, 1);
        tap(rows.getChildAt(1 - rows.getFirstVisiblePosition()));
        return started(s);
    }

    /** The screen the last click started (a stack activity), set up. */
    static Activity started(Screens s) {
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<MXStackActivity> c = Robolectric.buildActivity(MXStackActivity.class, i).setup();
        s.screens.add(c);
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    static int row(ListView list, String name) {
        ListAdapter a = list.getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++) {
            Object o = a.getItem(i);
            if (o instanceof BoardItem && name.equals(((BoardItem) o).getName()) && ((BoardItem) o).getSequence() > 0) return i;
        }
        return -1;
    }

    /** The to-do's row tapped, the screen drawn until its details drawer is open. */
    static void details(Activity todos, ListView list, int position) throws Exception {
        click(list, position);
        android.support.v4.widget.DrawerLayout drawer = todos.findViewById(R.id.drawer_layout);
        frames(todos, "the details drawer open", () -> drawer.isDrawerOpen(android.view.Gravity.END));
    }

    private static void click(ListView list, int position) throws Exception {
        tapRow(list, position);
    }

    private static GroupInfo.Builder team(Hub.Account a, String name) {
        synchronized (hub) {
            for (String gid : a.groups) {
                GroupInfo.Builder g = hub.group(gid);
                if (g != null && name.equals(g.getName())) return g;
            }
        }
        return null;
    }

    /** Whether the user's entry on the team is marked deleted. */
    private static boolean left(GroupInfo.Builder g, Hub.Account a) {
        synchronized (hub) {
            return g.getMembersList().stream().anyMatch(m -> m.getUser().getId().equals(a.id) && m.getIsDeleted());
        }
    }

    private static int members(GroupInfo.Builder g) {
        return g == null ? 0 : g.getMembersCount();
    }

    private static int teamRow(ListView list, String team) {
        ListAdapter a = list.getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++) {
            Object o = a.getItem(i);
            if (o instanceof ContactItem && ((ContactItem<?>) o).getContact() instanceof GroupWrapper
                    && team.equals(((ContactItem<?>) o).getName())) return i;
        }
        return -1;
    }

    private static List<String> names(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object o = list.getAdapter().getItem(i);
            if (o instanceof ContactItem && ((ContactItem<?>) o).getContact() instanceof MemberEntry) {
                out.add(((MemberEntry) ((ContactItem<?>) o).getContact()).getEmail());
            }
            if (o instanceof MemberEntry) out.add(((MemberEntry) o).getEmail());
        }
        return out;
    }

    /** A to-do's details open in the chat: the screen recreated (turned), its saved state restored, shows that to-do's details again. */
    @Test
    public void aToDosDetailsOpenInTheChatShowItAgainWhenTheScreenIsRecreated() throws Exception {
        Hub.Board b = loggedInWithBinder("turner@example.com", "Attic");
        Activity chat = PageViewScreensTest.filesTab(this, b).getActivity();
        ListView list = typed(chat, b, "Sweep the attic");
        details(chat, list, row(list, "Sweep the attic"));
        Activity turned = screens.stream().filter(c -> c.get() == chat).findFirst().get().recreate().get();
        android.support.v4.widget.DrawerLayout drawer = turned.findViewById(R.id.drawer_layout);
        TextView title = (TextView) turned.findViewById(R.id.title_text);
        frames(turned, "the to-do's details open again", () -> drawer.isDrawerOpen(android.view.Gravity.END) && shows(title)
                && "Sweep the attic".equals(title.getText().toString()));
    }

    /**
     * After a to-do's attachment picker in the chat's To-do tab has attached a file, the chat's "+" Binder picker's Cancel, and
     * then its Done with a file of another binder, leave the open chat following its binder: another member's two messages show,
     * a to-do typed in the To-do tab is listed, also after reopening and a fresh log-in.
     */
    @Test
    public void afterAToDosPickerTheAddMenusBinderCancelAndDoneLeaveTheOpenChatLive() throws Exception {
        Hub.Board b = loggedInWithBinder("live-chat@example.com", "Porch");
        Hub.Account me = hub.accountByEmail("live-chat@example.com");
        hub.addMember(b, account("live-ann@example.com", "Ann"), BoardAccessType.BOARD_READ_WRITE, BoardUserStatus.BOARD_MEMBER);
        Hub.Board loft = hub.createBoard(me, BoardInfo.newBuilder().setName("Loft").build());
        synchronized (hub) {
            hub.addFile(b, me, hub.store(me.id, b.id, "Plan.txt", "text/plain", "plan".getBytes()), null, null, "Plan.txt");
            hub.addFile(loft, me, hub.store(me.id, loft.id, "Lamp.csv", "text/plain", "lamp".getBytes()), null, null, "Lamp.csv");
            hub.feed(loft, me, FeedType.FEED_BOARD_CREATE);
            hub.touch(b);
            hub.touch(loft);
        }
        hub.pushUser(me.id);
        Activity chat = OpenBinderFilesTest.filesScreen(b).getActivity();
        ListView list = typed(chat, b, "Fix the step");
        details(chat, list, row(list, "Fix the step"));
        Activity pick = addFile(this, (ListView) chat.findViewById(R.id.details_content));
        ticked((RecyclerView) pick.findViewById(R.id.recyclerView), "Plan.txt");
        tap(pick.findViewById(R.id.btn_right_text));
        until("Plan.txt attached on the stand-in", () -> b.info.getTodos(0).getReferencesCount() == 1);
        // Android takes the finished picker down; Back closes the details
        ActivityController<?> gone = screens.stream().filter(c -> c.get() == pick).findFirst().get();
        screens.remove(gone);
        gone.pause().stop().destroy();
        chat.onBackPressed();
        frames(chat, "the details closed", () -> !((android.support.v4.widget.DrawerLayout) chat.findViewById(R.id.drawer_layout)).isDrawerVisible(android.view.Gravity.END));

        // "+", Binder, Cancel
        tap(chat.findViewById(R.id.btn_chat));
        tap(chat.findViewById(R.id.btn_toolbar_toggle));
        FilesScreensTest.entry(chat, 7);
        tap(openScreen(MXStackActivity.class, StandIn.started(MXStackActivity.class)).findViewById(R.id.btn_right_text));
        live(chat, b, "Paint the step", "who has the key?", "under the mat");
        // the add menu still open: Binder, Loft's Lamp.csv, Done
        tap(chat.findViewById(R.id.btn_chat));
        FilesScreensTest.entry(chat, 7);
        FilesScreensTest.picked(this, "Loft", "Lamp.csv");
        until("Lamp.csv in Porch on the stand-in", () -> FilesScreensTest.onStandIn(b).contains("Lamp.csv"));
        live(chat, b, "Oil the hinge", "the door creaks", "oil is in the shed");

        List<String> todos = Arrays.asList("Fix the step", "Paint the step", "Oil the hinge");
        listed(OpenBinderFilesTest.filesScreen(b).getActivity(), todos, "the door creaks", "oil is in the shed");
        sideMenu(openScreen(MainActivity.class, null), 5);
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        until("log-out", BinderApplicationDelegate::isUserStateNone);
        StandIn.logIn("live-chat@example.com", "s3cret");
        listed(OpenBinderFilesTest.filesScreen(b).getActivity(), todos, "the door creaks", "oil is in the shed");
    }

    /** The chat's To-do tab: a to-do typed and sent, on the stand-in and listed, shown; the tab's list. */
    static ListView typed(Activity chat, Hub.Board b, String todo) throws Exception {
        tap(chat.findViewById(R.id.btn_todo));
        View tab = chat.findViewById(R.id.todo_list_container);
        EditText input = (EditText) tab.findViewById(R.id.et_input);
        frames(chat, "the To-do tab's input", () -> shows(input));
        input.setText(todo);
        tap(tab.findViewById(R.id.btn_send));
        until(todo + " on the stand-in", () -> b.info.getTodosList().stream().anyMatch(t -> todo.equals(t.getName())));
        ListView list = (ListView) tab.findViewById(android.R.id.list);
        shownIn(list, todo);
        return list;
    }

    /** Two messages from Ann's own client shown in the open chat at once; then a to-do typed in its To-do tab. */
    private static void live(Activity chat, Hub.Board b, String todo, String... said) throws Exception {
        tap(chat.findViewById(R.id.btn_chat));
        for (String text : said) StandIn.client("live-ann@example.com", "s3cret", RequestType.BOARD_REQUEST_CREATE_COMMENT, CachedObject.newBuilder()
                .setBoard(BoardInfo.newBuilder().setId(b.id).addComments(Comment.newBuilder().setText(text))).build());
        ListView lines = (ListView) chat.findViewById(R.id.chat_list);
        frames(chat, "Ann's messages shown", () -> Arrays.stream(said).allMatch(t -> showsText(lines, t)));
        typed(chat, b, todo);
    }

    /** The chat (a binder screen just opened) shows these messages, and its To-do tab lists these to-dos. */
    private static void listed(Activity chat, List<String> todos, String... said) throws Exception {
        tap(chat.findViewById(R.id.btn_chat));
        ListView lines = (ListView) chat.findViewById(R.id.chat_list);
        frames(chat, "the messages shown", () -> Arrays.stream(said).allMatch(t -> showsText(lines, t)));
        tap(chat.findViewById(R.id.btn_todo));
        ListView list = (ListView) chat.findViewById(R.id.todo_list_container).findViewById(android.R.id.list);
        for (String todo : todos) shownIn(list, todo);
    }

    /** The To-do tab's list, once it lists this to-do, swiped to its row: the row shows its name. */
    static void shownIn(ListView list, String todo) throws Exception {
        until(todo + " listed", () -> row(list, todo) >= 0);
        swipedTo(list, row(list, todo));
        frames(list.getRootView(), todo + " shown", () -> showsText(list, todo));
    }

    /** Whether the view, or a view in it, is a text view that shows this text. */
    static boolean showsText(View v, String text) {
        if (v instanceof TextView && shows(v) && text.equals(((TextView) v).getText().toString())) return true;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) if (showsText(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }
}
