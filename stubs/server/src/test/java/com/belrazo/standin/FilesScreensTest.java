package com.belrazo.standin;

import static com.belrazo.standin.ChatTest.loggedInWithBinder;
import static com.belrazo.standin.ChatTest.open;
import static com.belrazo.standin.StandIn.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.belrazo.binder.board.BinderSession;
import com.belrazo.binder.board.BoardController;
import com.belrazo.binder.board.PageGroupItem;
import com.belrazo.binder.board.PageNode;
import com.belrazo.binder.reactor.Reactor;
import com.belrazo.binder.util.PageUtils;
import com.belrazo.proto.BelrazoMessages.BoardInfo;
import com.belrazo.proto.BelrazoMessages.BoardPage;
import com.belrazo.proto.BelrazoMessages.FileInfo;
import com.belrazo.proto.BelrazoMessages.PageType;
import com.belrazo.proto.BelrazoMessages.BoardPageGroup;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Files: a binder's files and folders as its files screen lists them, moved, copied, imported; web notes. */
@RunWith(RobolectricTestRunner.class)
public class FilesScreensTest {
    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    /** Each test has its own application: the reactor lets go of the last one's context. */
    @After
    public void release() {
        Reactor.getInstance().setContext(null);
    }

    /** What the files screen shows at a binder's top (FilesFragment.loadFolder): its folders, then its files. */
    static List<String> listed(BinderSession s) {
        List<String> out = new ArrayList<>();
        for (PageNode f : s.listContexts(null)) out.add("folder " + f.getName());
        List<String> files = new ArrayList<>();
        for (PageGroupItem f : s.listRecords(null)) files.add("file " + f.getPageGroupName());
        Collections.sort(out);
        Collections.sort(files);
        out.addAll(files);
        return out;
    }

    /** A binder that the app's earlier run left on the server: two folders and two files of a page each. */
    static void stored(Hub.Board b) throws Exception {
        synchronized (StandIn.start()) {
            b.info.addFolders(group(b, "Plans")).addFolders(group(b, "Notes"));
            for (String name : new String[] {"Sketch", "Budget"}) {
                BoardPageGroup.Builder file = group(b, name);
                b.info.addPageGroups(file);
                long seq = ++b.seq;
                String page = "p-" + seq;
                b.info.addPages(BoardPage.newBuilder().setSequence(seq).setPageId(seq).setUuid(page).setClientUuid(page).setPageUid(page)
                        .setPageGroupUuid(file.getUuid()).setPageGroup(file.getClientUuid()).setOwnerId(b.ownerId));
            }
            StandIn.start().touch(b);
        }
    }

    private static BoardPageGroup.Builder group(Hub.Board b, String name) {
        long seq = ++b.seq;
        return BoardPageGroup.newBuilder().setSequence(seq).setId(seq).setUuid("u-" + name + seq).setClientUuid("c-" + name + seq).setName(name);
    }

    @Test
    public void anOpenedBinderListsItsFoldersAndFilesOnceEach() throws Exception {
        Hub.Board b = loggedInWithBinder("reopen@files.example", "Projects");
        stored(b);
        BinderSession s = open(b).getSession();
        until("listed", () -> listed(s).size() >= 4);
        assertEquals(Arrays.asList("folder Notes", "folder Plans", "file Budget", "file Sketch"), listed(s));
    }

    @Test
    public void aNewFolderIsNoFileAndANewFileNoFolder() throws Exception {
        Hub.Board b = loggedInWithBinder("new@files.example", "Fresh");
        BinderSession s = open(b).getSession();
        // the files screen's New folder, then its add menu's whiteboard
        s.addByName("Plans", null);
        PageUtils.createWhiteboard2(s, null, "Sketch");
        until("on the server", () -> b.info.getFoldersCount() == 1 && b.info.getPagesCount() == 1);
        until("file listed", () -> listed(s).contains("file Sketch"));
        assertEquals(Arrays.asList("file Sketch"), listed(s));
        assertEquals(1, b.info.getPageGroupsCount());
    }

    @Test
    public void twoFilesImportFromSharedStorage() throws Exception {
        Hub.Board b = loggedInWithBinder("import@files.example", "Imports");
        BoardController c = open(b);
        File dir = Environment.getExternalStorageDirectory();
        dir.mkdirs();
        List<byte[]> sent = new ArrayList<>();
        // the local file browser's Import with two files ticked (AbsConversationFragment.uploadImport, one a file)
        for (String name : new String[] {"minutes.txt", "agenda.txt"}) {
            File f = new File(dir, name);
            byte[] bytes = ("the " + name).getBytes("UTF-8");
            Files.write(f.toPath(), bytes);
            sent.add(bytes);
            c.getSession().sendPageRequest(f.getPath(), c.getSession().getBoardState(), null, UUID.randomUUID().toString(), null);
        }
        until("both files on the binder", () -> b.info.getFilesCount() == 2);
        List<String> names = new ArrayList<>();
        for (FileInfo f : b.info.getFilesList()) {
            names.add(f.getName());
            assertArrayEquals(sent.get(names.size() - 1), StandIn.start().resource(Long.toString(f.getResourceId())).bytes);
        }
        assertEquals(Arrays.asList("minutes.txt", "agenda.txt"), names);
    }

    @Test
    public void aWebNoteReachesTheServerWithItsHtml() throws Exception {
        Hub.Board b = loggedInWithBinder("note@files.example", "Notes");
        BinderSession s = open(b).getSession();
        // the web note editor's result, saved with a link: its HTML file in the cache (WEditorFragment.saveWebDoc),
        // which the binder screen files (AbsConversationFragment.onActivityResult, code 100)
        String html = "<html><body><p>Read <a href=\"http://example.com/\">this</a></p></body></html>";
        File note = new File(RuntimeEnvironment.getApplication().getCacheDir(), "Read this.html");
        Files.write(note.toPath(), html.getBytes("UTF-8"));
        s.createRecordAt(note.getAbsolutePath(), "Read this", 0, 0, null, null);

        until("page on the binder", () -> b.info.getPagesCount() == 1);
        BoardPage page = b.info.getPages(0);
        assertEquals(PageType.PAGE_TYPE_WEB, page.getPageType());
        assertEquals(html, new String(StandIn.start().resource(Long.toString(page.getVectorId())).bytes, "UTF-8"));
        until("file listed", () -> listed(s).contains("file Read this"));
    }

    @Test
    public void aFileMovesIntoAFolderAndCopiesToAnotherBinder() throws Exception {
        Hub hub = StandIn.start();
        Hub.Board b = loggedInWithBinder("move@files.example", "Work");
        Hub.Board other = hub.createBoard(hub.accountByEmail("move@files.example"), BoardInfo.newBuilder().setName("Archive").build());
        hub.pushUser(other.ownerId);
        stored(b);
        BinderSession s = open(b).getSession();
        until("files with their pages", () -> file(s, "Sketch") != null && file(s, "Sketch").getPage() != null
                && file(s, "Budget") != null && file(s, "Budget").getPage() != null);

        // Move, to the folder picked (SelectFolderFragment's target): Plans
        PageNode plans = null;
        for (PageNode f : s.listContexts(null)) if ("Plans".equals(f.getName())) plans = f;
        s.removeRecords(new ArrayList<>(Arrays.asList(file(s, "Sketch"))), plans, null);
        until("file off the top", () -> !listed(s).contains("file Sketch"));
        assertEquals("Sketch", b.info.getFolders(0).getPageGroups(0).getName());

        // Copy, to the binder picked: Archive
        BoardController archive = open(other);
        s.addRecords(new ArrayList<>(Arrays.asList(file(s, "Budget"))), null, archive.getSession().getBoardState());
        until("copy listed in the other binder", () -> listed(archive.getSession()).contains("file Budget"));
        assertEquals(1, other.info.getPagesCount());
        assertEquals(other.info.getPageGroups(0).getUuid(), other.info.getPages(0).getPageGroupUuid());
        assertEquals(Arrays.asList("folder Notes", "folder Plans", "file Budget"), listed(s));
    }

    private static PageGroupItem file(BinderSession s, String name) {
        for (PageGroupItem f : s.listRecords(null)) if (name.equals(f.getPageGroupName())) return f;
        return null;
    }
}
