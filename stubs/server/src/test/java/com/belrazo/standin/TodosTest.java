package com.belrazo.standin;

import static com.belrazo.standin.ChatTest.loggedInWithBinder;
import static com.belrazo.standin.StandIn.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.belrazo.binder.board.BaseTodoManager;
import com.belrazo.binder.board.BinderModel;
import com.belrazo.binder.board.BinderSession;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.BoardItem;
import com.belrazo.binder.board.FeedItem;
import com.belrazo.binder.board.Member;
import com.belrazo.binder.reactor.Reactor;
import com.belrazo.binder.todo.MXTaskListActivity;
import com.belrazo.binder.todo.TaskListAdapter;
import com.belrazo.binder.todo.TodoFragment;
import com.belrazo.binder.todo.TodoListFragment;
import com.belrazo.jhk.R;
import com.belrazo.proto.BelrazoMessages.BoardAccessType;
import com.belrazo.proto.BelrazoMessages.BoardUserStatus;
import com.belrazo.proto.BelrazoMessages.UserInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** To-dos: one typed in the binder's to-do screen is listed, and completing it shows. */
@RunWith(RobolectricTestRunner.class)
public class TodosTest extends Screens {
    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    private static Hub hub() throws Exception {
        return StandIn.start();
    }

    /** The to-do of this name in the session's list, once the binder has given it its sequence. */
    static BoardItem listed(BinderSession s, String name) {
        for (BoardItem t : s.getBinders()) {
            if (t.getName().equals(name) && t.getSequence() > 0) return t;
        }
        return null;
    }

    /** The binder's to-do screen (the to-do tab's row of the binder) with these typed into its input and sent: its session, once listed. */
    private BinderSession typed(Hub.Board b, String... names) throws Exception {
        until("binder listed", () -> BinderModel.getInstance().getBoard(b.id) != null);
        MXTaskListActivity.setTask(BinderModel.getInstance().getBoard(b.id));
        MXTaskListActivity todo = openScreen(MXTaskListActivity.class, null);
        BinderSession s = ((TodoFragment) todo.getSupportFragmentManager().findFragmentByTag("tag_task_list")).getBoardModel();
        // loaded: the list hides its loading bar (TodoListFragment, board event 54)
        until("the binder loaded", () -> todo.findViewById(R.id.pb_binder_loading).getVisibility() == View.GONE);
        for (String name : names) {
            ((EditText) todo.findViewById(R.id.et_input)).setText(name);
            tap(todo.findViewById(R.id.btn_send));
        }
        for (String name : names) until(name + " listed", () -> listed(s, name) != null);
        return s;
    }

    @Test
    public void todoMadeInTheListIsListedAndCompletionShows() throws Exception {
        Hub.Board b = loggedInWithBinder("todo@example.com", "Chores");
        BinderSession s = typed(b, "Buy milk");
        assertEquals("Buy milk", b.info.getTodos(0).getName());

        BoardItem todo = listed(s, "Buy milk");
        // ticking the row's box (TodoListFragment.onTaskCheckChanged -> setTaskChecked)
        s.setBinderActive(todo, true);
        until("completion on the binder", () -> b.info.getTodos(0).getIsCompleted());
        until("completion in the app", () -> listed(s, "Buy milk").isCompleted());
        List<BoardItem> all = s.getBinders();
        assertEquals(1, all.size());
        assertTrue(all.get(0).isCompleted());

        // unticking reopens it
        s.setBinderActive(listed(s, "Buy milk"), false);
        until("reopened on the binder", () -> !b.info.getTodos(0).getIsCompleted());
        until("reopened in the app", () -> !listed(s, "Buy milk").isCompleted());
    }

    @Test
    public void assigningToAMemberAndCommentingShowOnTheTodo() throws Exception {
        Hub.Board b = loggedInWithBinder("lead@example.com", "Fence");
        Hub.Account bob = hub().signUp(UserInfo.newBuilder().setEmail("bob@example.com").setPassword("s3cret").setFirstName("Bob").build());
        hub().addMember(b, bob, BoardAccessType.BOARD_READ_WRITE, BoardUserStatus.BOARD_MEMBER);
        BinderSession s = typed(b, "Paint the fence");
        BaseTodoManager details = s.fetchTask(listed(s, "Paint the fence"), null);

        // the details screen's assignee choice of a binder member (TaskDetailsFragment, event 189)
        Member member = null;
        for (Member m : s.getSummaries()) if (bob.id.equals(m.getUserId())) member = m;
        details.removeReminder(member);
        until("assignee on the binder", () -> bob.id.equals(b.info.getTodos(0).getAssignee().getUser().getId()));
        // a to-do made in the app starts with the assignee that the app gives it: its copy is waited for until it names Bob
        until("Bob as assignee in the app", () -> listed(s, "Paint the fence").getAssignee() != null
                && bob.id.equals(listed(s, "Paint the fence").getAssignee().getUserId()));

        // the comments screen's send (TaskCommentsFragment)
        details.postMessage("Use white paint");
        until("comment on the binder", () -> b.info.getTodos(0).getCommentsCount() == 1);
        assertEquals("Use white paint", b.info.getTodos(0).getComments(0).getText());
        until("comment among the to-do's activities", () -> {
            for (FeedItem f : details.getActivities()) if (f.getFeedType() == BinderTypes.FeedType.FEED_TODO_COMMENT) return true;
            return false;
        });
    }

    @Test
    public void theListSortsByTheChosenTypeWithCompletedToDosLast() throws Exception {
        Hub.Board b = loggedInWithBinder("sorter@example.com", "Errands");
        BinderSession s = typed(b, "call Ann", "Bake bread", "post letters");
        s.setBinderActive(listed(s, "Bake bread"), true);
        until("completion in the app", () -> listed(s, "Bake bread").isCompleted());
        // the details screen's due date picker (ConfirmStartDateListener)
        long due = System.currentTimeMillis() + 24L * 3600 * 1000;
        s.fetchTask(listed(s, "post letters"), null).setDueDate(due);
        until("due date in the app", () -> listed(s, "post letters").getDueDate() == due);

        // the list of TodoListFragment, sorted from its sort menu
        TaskListAdapter list = new TaskListAdapter(RuntimeEnvironment.getApplication(), true, 0, null, null, null);
        list.addItems(s.getBinders());
        list.setSortMode(TodoListFragment.TaskSortType.ALPHABETICALLY);
        assertEquals(Arrays.asList("call Ann", "post letters", "Bake bread"), names(list.getTasks()));
        assertEquals(1, list.getCompletedCount());
        assertEquals(2, list.getActiveCount());
        list.setSortMode(TodoListFragment.TaskSortType.DUE_DATE);
        assertEquals(Arrays.asList("post letters", "call Ann", "Bake bread"), names(list.getTasks()));
    }

    private static List<String> names(List<BoardItem> tasks) {
        List<String> out = new ArrayList<>();
        for (BoardItem t : tasks) out.add(t.getName());
        return out;
    }
}
