package com.belrazo.standin;

import static com.belrazo.standin.ChatTest.loggedInWithBinder;
import static com.belrazo.standin.ChatTest.open;
import static com.belrazo.standin.StandIn.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.board.BinderSession;
import com.belrazo.binder.board.PageGroupItem;
import com.belrazo.binder.reactor.Reactor;
import com.belrazo.binder.media.MediaPickTask;
import com.belrazo.binder.util.PageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.nio.file.Files;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Pages and files: one added in a binder's files is listed there by the app. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest extends Screens {
    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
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
        PageUtils.createWhiteboard(s, null, "Whiteboard_1");
        until("file in the list", () -> listed(s, "Whiteboard_1") != null);
        // its page went up into that file
        assertEquals(1, b.info.getPagesCount());
        assertEquals(listed(s, "Whiteboard_1").getGroupUuid(), b.info.getPages(0).getPageGroupUuid());
    }

    @Test
    public void photoAddedInFilesIsUploadedAndListed() throws Exception {
        Hub.Board b = loggedInWithBinder("photo@pages.example", "Album");
        BinderSession s = open(b).getSession();
        // the photo picker's result: a scaled picture and its preview (AbsConversationFragment, MediaPickTask)
        MediaPickTask.PhotoItem photo = new MediaPickTask.PhotoItem();
        photo.scaledPath = picture("beach").getPath();
        photo.previewPath = picture("beach-preview").getPath();
        photo.width = 640;
        photo.height = 480;
        PageUtils.createImage(photo, s, null);
        until("file in the list", () -> listed(s, "beach.png") != null);
        until("page on the binder", () -> b.info.getPagesCount() == 1);
        // the picture's bytes went up with it
        Hub.Resource up = StandIn.start().resource(Long.toString(b.info.getPages(0).getBackgroundId()));
        assertArrayEquals(Files.readAllBytes(picture("beach").toPath()), up.bytes);
    }

    @Test
    public void aDeletedFileLeavesTheList() throws Exception {
        Hub.Board b = loggedInWithBinder("edit@pages.example", "Drafts");
        BinderSession s = open(b).getSession();
        PageUtils.createWhiteboard(s, null, "Draft");
        until("file in the list", () -> listed(s, "Draft") != null);

        // the selection's Delete, confirmed (DeleteConfirmListener)
        s.deletePages(new ArrayList<>(Arrays.asList(listed(s, "Draft"))));
        until("file off the list", () -> listed(s, "Draft") == null);
        assertTrue(b.info.getPageGroups(0).getDeleted());
    }

    private static File picture(String name) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".png");
        Files.write(f.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        return f;
    }
}
