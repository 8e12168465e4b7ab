package com.belrazo.standin;

import android.app.Activity;
import android.graphics.Rect;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.board.BinderTypes.FeedType;
import com.belrazo.binder.chat.FeedItem;
import com.belrazo.jhk.R;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A to-do's activities line in a binder's chat (issue 98 item 1). */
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
}
