package com.belrazo.standin;

import static com.belrazo.standin.ChatTest.loggedInWithBinder;
import static com.belrazo.standin.ChatTest.open;
import static com.belrazo.standin.OpenBinderFilesTest.rows;
import static com.belrazo.standin.StandIn.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.board.BinderModel;
import com.belrazo.binder.board.BinderSession;
import com.belrazo.binder.board.BoardState;
import com.belrazo.binder.board.BoardController;
import com.belrazo.binder.board.PageGroupItem;
import com.belrazo.binder.board.PageNode;
import com.belrazo.binder.fragment.LocalFileBrowserFragment;
import com.belrazo.binder.reactor.Reactor;
import com.belrazo.binder.board.WebContentManager;
import com.belrazo.binder.filedialog.FilesFragment;
import com.belrazo.binder.webnote.MXWebNoteActivity;
import com.belrazo.binder.util.PageUtils;
import com.belrazo.proto.BelrazoMessages.BoardInfo;
import com.belrazo.proto.BelrazoMessages.FeedType;
import com.belrazo.proto.BelrazoMessages.BoardPage;
import com.belrazo.jhk.R;
import com.belrazo.proto.BelrazoMessages.BoardPageGroup;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Files: a binder's files and folders as its files screen lists them, moved, copied, imported; web notes. */
@RunWith(RobolectricTestRunner.class)
public class FilesScreensTest extends Screens {
    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    /** What the files screen shows at a binder's top (FilesFragment.loadFolder): its folders, then its files. */
    static List<String> listed(BinderSession s) {
        List<String> out = new ArrayList<>();
        List<String> files = new ArrayList<>();
        if (s.listContexts(null) == null) return out; // no binder data yet
        for (PageNode f : s.listContexts(null)) out.add("folder " + f.getName());
        for (PageGroupItem f : s.listRecords(null)) files.add("file " + f.getPageGroupName());
        Collections.sort(out);
        Collections.sort(files);
        out.addAll(files);
        return out;
    }

    /**
     * A binder that the app's earlier run left on the server: two folders and two files of a page each, and in the
     * folder Plans a folder and a file of its own.
     */
    static void stored(Hub.Board b) throws Exception {
        synchronized (StandIn.start()) {
            BoardPageGroup.Builder minutes = group(b, "Minutes");
            page(b, minutes);
            b.info.addFolders(group(b, "Plans").addFolders(group(b, "2027")).addPageGroups(minutes)).addFolders(group(b, "Notes"));
            for (String name : new String[] {"Sketch", "Budget"}) {
                BoardPageGroup.Builder file = group(b, name);
                b.info.addPageGroups(file);
                page(b, file);
            }
            StandIn.start().touch(b);
        }
    }

    private static void page(Hub.Board b, BoardPageGroup.Builder file) {
        long seq = ++b.seq;
        String page = "p-" + seq;
        b.info.addPages(BoardPage.newBuilder().setSequence(seq).setPageId(seq).setUuid(page).setClientUuid(page).setPageUid(page)
                .setPageGroupUuid(file.getUuid()).setPageGroup(file.getClientUuid()).setOwnerId(b.ownerId));
    }

    /** What the files screen shows in a folder: its folders, then its files. */
    static List<String> listedIn(BinderSession s, String folder) {
        List<String> out = new ArrayList<>();
        for (PageNode f : s.listContexts(null)) {
            if (!folder.equals(f.getName())) continue;
            for (PageNode c : s.listContexts(f)) out.add("folder " + c.getName());
            for (PageGroupItem c : s.listRecords(f)) out.add("file " + c.getPageGroupName());
        }
        return out;
    }

    private static BoardPageGroup.Builder group(Hub.Board b, String name) {
        long seq = ++b.seq;
        return BoardPageGroup.newBuilder().setSequence(seq).setId(seq).setUuid("u-" + name + seq).setClientUuid("c-" + name + seq).setName(name);
    }

    /** Opens the binder as its screen does (AbsConversationFragment.initBoardViewModel, then its refresh). */
    static BoardController openAsBinderScreen(Hub.Board b) throws Exception {
        BoardState[] binder = new BoardState[1];
        until("binder in the list", () -> (binder[0] = BinderModel.getInstance().findBoard(b.id)) != null);
        BoardController c = BoardController.forBinder(binder[0]);
        c.updateListener(true, true, null);
        return c;
    }

    @Test
    public void aReopenedBinderListsItsFoldersAndFilesOnceEach() throws Exception {
        Hub.Board b = loggedInWithBinder("reopen@files.example", "Projects");
        stored(b);
        List<String> all = Arrays.asList("folder Notes", "folder Plans", "file Budget", "file Sketch");
        BoardController first = openAsBinderScreen(b);
        until("listed", () -> listed(first.getSession()).size() >= 4);
        assertEquals(all, listed(first.getSession()));
        // the binder screen closed (AbsConversationFragment.onDestroy) and opened again
        first.closeSession();
        BinderSession again = openAsBinderScreen(b).getSession();
        until("listed again", () -> listed(again).size() >= 4);
        assertEquals(all, listed(again));
        assertTrue(file(again, "Sketch").getPage() != null);
        assertEquals(Arrays.asList("folder 2027", "file Minutes"), listedIn(again, "Plans"));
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
        assertEquals(Arrays.asList("folder Plans", "file Sketch"), listed(s));
        assertEquals(1, b.info.getPageGroupsCount());
    }

    /** A picture, a PDF and a text file in the device's storage, imported from the Files tab's Add file (the add menu's local files). */
    private void imported(FilesFragment files) throws Exception {
        File dir = Environment.getExternalStorageDirectory();
        dir.mkdirs();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", new File(dir, "photo.png"));
        Files.write(new File(dir, "report.pdf").toPath(), "%PDF-1.4\n%%EOF\n".getBytes("UTF-8"));
        Files.write(new File(dir, "agenda.txt").toPath(), "the agenda".getBytes("UTF-8"));
        OpenBinderFilesTest.option(files, 0);
        shadowOf(Looper.getMainLooper()).idle();
        OpenBinderFilesTest.addApp(files.getView().findViewById(R.id.add_page_container), 2);
        // the file browser: each file's row tapped where it shows, then Import
        MXStackActivity browser = openScreen(MXStackActivity.class, StandIn.started(MXStackActivity.class));
        ListView list = null;
        for (Fragment f : browser.getSupportFragmentManager().getFragments()) if (f instanceof LocalFileBrowserFragment) list = findList(f.getView());
        for (int i = 0; i < list.getCount(); i++) {
            String name = list.getAdapter().getItem(i).toString();
            if (!name.endsWith("photo.png") && !name.endsWith("report.pdf") && !name.endsWith("agenda.txt")) continue;
            swipedTo(list, i);
            tapRow(list, i);
        }
        View done = browser.findViewById(R.id.btn_right_text);
        assertTrue(done.isShown());
        tap(done);
    }

    private static final List<String> IMPORTED = Arrays.asList("file agenda.txt", "file photo.png", "file report.pdf");

    /** The file rows that the files list shows, sorted. */
    private static List<String> fileRows(FilesFragment files) {
        List<String> out = new ArrayList<>();
        for (String r : rows(files)) if (r.startsWith("file ")) out.add(r);
        Collections.sort(out);
        return out;
    }

    @Test
    public void aPictureAPdfAndATextFileImportedAreListedByNameAlsoAfterReopening() throws Exception {
        Hub.Board b = loggedInWithBinder("import@files.example", "Imports");
        FilesFragment files = OpenBinderFilesTest.filesScreen(b);
        imported(files);
        until("the three files listed", () -> fileRows(files).equals(IMPORTED) && OpenBinderFilesTest.uploading(files) == 0);
        assertEquals(IMPORTED, fileRows(OpenBinderFilesTest.reopened(files, b)));
    }

    @Test
    public void filesImportedInAnOpenFolderAreListedThereAlsoAfterReopening() throws Exception {
        Hub.Board b = loggedInWithBinder("folder-import@files.example", "Imports");
        stored(b);
        FilesFragment files = OpenBinderFilesTest.filesScreen(b);
        until("listed", () -> rows(files).size() == 4);
        OpenBinderFilesTest.click((RecyclerView) files.getView().findViewById(R.id.recyclerView), "Notes", 0);
        imported(files);
        until("the three files listed in the folder", () -> fileRows(files).equals(IMPORTED) && OpenBinderFilesTest.uploading(files) == 0);
        FilesFragment again = OpenBinderFilesTest.reopened(files, b);
        assertEquals(Arrays.asList("file Budget", "file Sketch"), fileRows(again));
        OpenBinderFilesTest.click((RecyclerView) again.getView().findViewById(R.id.recyclerView), "Notes", 0);
        assertEquals(IMPORTED, fileRows(again));
    }

    private static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }

    /** The web note editor that the screen started for its result, saved with this HTML, its result handed back. */
    static void saved(Screens test, Activity from, String html) throws Exception {
        ShadowActivity.IntentForResult start = shadowOf(from).getNextStartedActivityForResult();
        MXWebNoteActivity editor = test.openScreen(MXWebNoteActivity.class, start.intent);
        tap(editor.findViewById(R.id.btn_right_text));
        // the editor's page answers with its HTML (its script calls HtmlEditor.saveHtml)
        Object page = shadowOf((WebView) editor.findViewById(R.id.cw_wv_editor)).getJavascriptInterface("HtmlEditor");
        Method saveHtml = page.getClass().getMethod("saveHtml", String.class);
        saveHtml.setAccessible(true);
        saveHtml.invoke(page, html);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        shadowOf(from).receiveResult(start.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }

    @Test
    public void aFileAndAFileInAFolderCopyToAnotherBinderPickedFromTheirCopyTo() throws Exception {
        Hub hub = StandIn.start();
        Hub.Board b = loggedInWithBinder("move@files.example", "Work");
        Hub.Account me = hub.accountByEmail("move@files.example");
        Hub.Board other = hub.createBoard(me, BoardInfo.newBuilder().setName("Archive").build());
        // binders are listed by their latest feed
        hub.feed(other, me, FeedType.FEED_BOARD_CREATE);
        hub.touch(other);
        hub.pushUser(other.ownerId);
        stored(b);
        FilesFragment files = OpenBinderFilesTest.filesScreen(b);
        until("listed", () -> rows(files).size() == 4);

        copyTo(files, "Budget", "Archive");
        until("copy in the other binder", () -> other.info.getPagesCount() == 1);
        assertEquals(other.info.getPageGroups(0).getUuid(), other.info.getPages(0).getPageGroupUuid());
        // the folder Plans opened, its file Minutes copied
        OpenBinderFilesTest.click((RecyclerView) files.getView().findViewById(R.id.recyclerView), "Plans", 0);
        copyTo(files, "Minutes", "Archive");
        until("both copies in the other binder", () -> other.info.getPagesCount() == 2);
        FilesFragment archive = OpenBinderFilesTest.filesScreen(other);
        until("copies listed in the other binder", () -> rows(archive).size() == 2);
        assertTrue(rows(archive).containsAll(Arrays.asList("file Budget", "file Minutes")));
    }

    /** A file's Copy to: the binder picker's row of this binder (listed half a second after it opens), then Copy here. */
    private void copyTo(FilesFragment files, String file, String binder) throws Exception {
        OpenBinderFilesTest.fileAction(files, file, 1);
        MXStackActivity picker = openScreen(MXStackActivity.class, shadowOf(files.getActivity()).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        ListView binders = (ListView) picker.findViewById(android.R.id.list);
        int at = row(binders, binder);
        swipedTo(binders, at);
        tapRow(binders, at);
        shadowOf(Looper.getMainLooper()).idle();
        View copyHere = picker.findViewById(R.id.btn_action);
        assertTrue(copyHere.isShown());
        tap(copyHere);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The position of the binder of this name in the picker's list. */
    private static int row(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof BoardState && name.equals(((BoardState) list.getItemAtPosition(i)).getTitle())) return i;
        }
        throw new AssertionError("no binder " + name + " in the picker");
    }

    private static PageGroupItem file(BinderSession s, String name) {
        for (PageGroupItem f : s.listRecords(null)) if (name.equals(f.getPageGroupName())) return f;
        return null;
    }
}
