package com.belrazo.standin;

import static com.belrazo.standin.ChatTest.loggedInWithBinder;
import static com.belrazo.standin.StandIn.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.board.BinderModel;
import com.belrazo.binder.board.BoardItem;
import com.belrazo.binder.board.BoardState;
import com.belrazo.binder.board.Member;
import com.belrazo.binder.reactor.Reactor;
import com.belrazo.binder.util.MXAlertDialog;
import com.belrazo.binder.todo.MXTaskListActivity;
import com.belrazo.jhk.R;
import com.belrazo.proto.BelrazoMessages.BoardAccessType;
import com.belrazo.proto.BelrazoMessages.BoardUserStatus;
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
import org.robolectric.shadows.ShadowDialog;

/** To-dos from their screens (a binder's to-do list and details), and contacts and invitations. */
@RunWith(RobolectricTestRunner.class)
public class TodoContactScreensTest {
    private static Hub hub;
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @BeforeClass
    public static void server() throws Exception {
        hub = StandIn.start();
    }

    @After
    public void close() {
        for (ActivityController<?> c : screens) c.destroy();
        Reactor.getInstance().setContext(null);
    }

    @Test
    public void todoIsAssignedToAMemberRenamedAndDeletedFromItsScreens() throws Exception {
        Hub.Board b = loggedInWithBinder("assigner@example.com", "Garden");
        Hub.Account bob = hub.signUp(UserInfo.newBuilder().setEmail("gardener@example.com").setPassword("s3cret").setFirstName("Bob").build());
        hub.addMember(b, bob, BoardAccessType.BOARD_READ_WRITE, BoardUserStatus.BOARD_MEMBER);
        hub.pushUser(hub.accountByEmail("assigner@example.com").id);
        Activity todos = todoScreen(b);

        // the list's input and send button
        ((EditText) todos.findViewById(R.id.et_input)).setText("Mow the lawn");
        todos.findViewById(R.id.btn_send).performClick();
        ListView list = (ListView) todos.findViewById(android.R.id.list);
        until("to-do listed", () -> row(list, "Mow the lawn") >= 0);

        // its row opens the details; the assignee row opens the member picker
        click(list, row(list, "Mow the lawn"));
        TextView assignee = (TextView) todos.findViewById(R.id.tv_set_assignee);
        until("details shown", () -> assignee.getVisibility() == View.VISIBLE);
        assignee.performClick();
        Activity picker = started();
        ListView members = (ListView) picker.findViewById(android.R.id.list);
        int at = -1;
        for (int i = 0; i < members.getCount(); i++) {
            if (bob.id.equals(((Member) members.getItemAtPosition(i)).getUserId())) at = i;
        }
        click(members, at);
        until("assignee on the binder", () -> bob.id.equals(b.info.getTodos(0).getAssignee().getUser().getId()));
        until("assignee in the details", () -> assignee.getText().toString().startsWith("Bob"));

        // the title: tapped, edited, done
        todos.findViewById(R.id.title_text).performClick();
        EditText title = (EditText) todos.findViewById(R.id.title_edit);
        title.setText("Mow the front lawn");
        title.onEditorAction(EditorInfo.IME_ACTION_DONE);
        until("title on the binder", () -> b.info.getTodos(0).getName().equals("Mow the front lawn"));
        TextView shown = (TextView) todos.findViewById(R.id.title_text);
        until("title in the details", () -> shown.getText().toString().equals("Mow the front lawn"));
        until("title in the list", () -> row(list, "Mow the front lawn") >= 0);

        // the details' delete, confirmed
        todos.findViewById(R.id.delete_item).performClick();
        Intent confirm = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        screens.add(Robolectric.buildActivity(MXAlertDialog.class, confirm).setup());
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until("deleted on the binder", () -> b.info.getTodos(0).getIsDeleted());
        until("to-do off the list", () -> row(list, "Mow the front lawn") < 0 && list.getAdapter().getCount() == 0);
    }

    // ---------------------------------------------------------------- helpers

    /** The to-do tab's binder row: the binder's to-do list with its details drawer. */
    private Activity todoScreen(Hub.Board b) throws Exception {
        until("binder listed", () -> BinderModel.getInstance().getBoard(b.id) != null);
        BoardState board = BinderModel.getInstance().getBoard(b.id);
        MXTaskListActivity.setTask(board);
        ActivityController<MXTaskListActivity> c = Robolectric.buildActivity(MXTaskListActivity.class).setup();
        screens.add(c);
        return c.get();
    }

    /** The screen the last click started (a stack activity), set up. */
    private Activity started() {
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<MXStackActivity> c = Robolectric.buildActivity(MXStackActivity.class, i).setup();
        screens.add(c);
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    private static int row(ListView list, String name) {
        ListAdapter a = list.getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++) {
            Object o = a.getItem(i);
            if (o instanceof BoardItem && name.equals(((BoardItem) o).getName()) && ((BoardItem) o).getSequence() > 0) return i;
        }
        return -1;
    }

    private static void click(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    }
}
