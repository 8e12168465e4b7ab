package com.belrazo.standin;

import static com.belrazo.standin.ChatTest.loggedInWithBinder;
import static com.belrazo.standin.ChatTest.open;
import static com.belrazo.standin.ChatTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.belrazo.binder.board.BinderSession;
import com.belrazo.binder.board.PageGroupItem;
import com.belrazo.binder.reactor.Reactor;
import com.belrazo.binder.util.PageUtils;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Pages and files: one added in a binder's files is listed there by the app. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {
    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    /** Each test has its own application: the reactor lets go of the last one's context. */
    @After
    public void release() {
        Reactor.getInstance().setContext(null);
    }

    /** The file of this name in the binder's file list (FilesFragment.loadFolder), once the server has it. */
    static PageGroupItem listed(BinderSession s, String name) {
        for (PageGroupItem f : s.listRecords(null)) {
            if (name.equals(f.getPageGroupName())) return f;
        }
        return null;
    }

    @Test
    public void whiteboardAddedInFilesIsListed() throws Exception {
        Hub.Board b = loggedInWithBinder("wb@pages.example", "Sketches");
        BinderSession s = open(b).getSession();
        // the files screen's add menu, whiteboard (AbsConversationFragment.onSelected, REQUEST_FROM "FILES")
        PageUtils.createWhiteboard2(s, null, "Whiteboard_1");
        until("file on the binder", () -> b.info.getPageGroupsCount() == 1 && b.info.getPagesCount() == 1);
        until("file in the list", () -> listed(s, "Whiteboard_1") != null);
        assertEquals(1, s.listHandlesFor(listed(s, "Whiteboard_1")).size());
    }
}
