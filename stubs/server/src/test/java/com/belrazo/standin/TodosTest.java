package com.belrazo.standin;

import static com.belrazo.standin.ChatTest.loggedInWithBinder;
import static com.belrazo.standin.ChatTest.open;
import static com.belrazo.standin.ChatTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.board.BinderSession;
import com.belrazo.binder.board.BoardItem;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** To-dos: one made through the binder's to-do model is listed, and completing it shows. */
@RunWith(RobolectricTestRunner.class)
public class TodosTest {
    @BeforeClass
    public static void server() throws Exception {
        ChatTest.server();
    }

    /** The to-do of this name in the session's list, once the binder has given it its sequence. */
    static BoardItem listed(BinderSession s, String name) {
        for (BoardItem t : s.getBinders()) {
            if (t.getName().equals(name) && t.getSequence() > 0) return t;
        }
        return null;
    }

    @Test
    public void todoMadeInTheListIsListedAndCompletionShows() throws Exception {
        Hub.Board b = loggedInWithBinder("todo@example.com", "Chores");
        BinderSession s = open(b).getSession();
        // the to-do list's input hands its text to the model (TodoFragment.postMessage)
        s.getBinderByName("Buy milk");
        until("to-do listed", () -> listed(s, "Buy milk") != null);
        assertEquals("Buy milk", b.info.getTodos(0).getName());

        BoardItem todo = listed(s, "Buy milk");
        // ticking the row's box (TodoListFragment.onTaskCheckChanged -> setTaskChecked)
        s.setBinderActive(todo, true);
        until("completion on the binder", () -> b.info.getTodos(0).getIsCompleted());
        until("completion in the app", () -> listed(s, "Buy milk").isCompleted());
        List<BoardItem> all = s.getBinders();
        assertEquals(1, all.size());
        assertTrue(all.get(0).isCompleted());
    }
}
