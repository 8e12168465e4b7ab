package com.belrazo.standin;

import static com.belrazo.standin.ChatTest.loggedInWithBinder;
import static com.belrazo.standin.ChatTest.open;
import static com.belrazo.standin.OpenBinderFilesTest.rows;
import static com.belrazo.standin.StandIn.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.belrazo.binder.activity.MXFileBrowserActivity;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.apps.agent.AgentItem;
import com.belrazo.binder.apps.agent.AgentView;
import com.belrazo.binder.tabs.MainActivity;
import com.belrazo.binder.util.MXAlertDialog;
import com.belrazo.binder.board.BinderModel;
import com.belrazo.binder.board.BinderSession;
import com.belrazo.binder.board.BoardState;
import com.belrazo.binder.board.BoardController;
import com.belrazo.binder.board.PageGroupItem;
import com.belrazo.binder.board.PageNode;
import com.belrazo.binder.fragment.LocalFileBrowserFragment;
import com.belrazo.binder.reactor.Reactor;
import com.belrazo.binder.board.WebContentManager;
import com.belrazo.binder.filedialog.FileListAdapter;
import com.belrazo.binder.filedialog.FileListAdapter3;
import com.belrazo.binder.filedialog.FilesFragment;
import com.belrazo.binder.filedialog.ListItem;
import com.belrazo.binder.webnote.MXWebNoteActivity;
import com.belrazo.binder.util.PageUtils;
import com.belrazo.proto.BelrazoMessages.BoardInfo;
import com.belrazo.proto.BelrazoMessages.FeedType;
import com.belrazo.proto.BelrazoMessages.BoardPage;
import com.belrazo.proto.BelrazoMessages.Response;
import com.belrazo.proto.BelrazoMessages.ResponseType;
import com.belrazo.jhk.R;
import com.belrazo.proto.BelrazoMessages.BoardPageGroup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.AdapterView;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.PopupMenu;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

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

    /** The stored binder with a second file, Agenda, in the folder Plans. */
    static void storedWithAgenda(Hub.Board b) throws Exception {
        stored(b);
        synchronized (StandIn.start()) {
            BoardPageGroup.Builder agenda = group(b, "Agenda");
            page(b, agenda);
            b.info.setFolders(0, b.info.getFolders(0).toBuilder().addPageGroups(agenda));
            StandIn.start().touch(b);
        }
    }

    /** How many of the stand-in's pages are not deleted. */
    static long pagesLeft(Hub.Board b) throws Exception {
        synchronized (StandIn.start()) {
            return b.info.getPagesList().stream().filter(p -> !p.getIsDeleted()).count();
        }
    }

    /** The stored binder's Files tab, opened from the binder list, once its four rows are listed. */
    static FilesFragment storedFilesScreen(Hub.Board b) throws Exception {
        stored(b);
        FilesFragment files = OpenBinderFilesTest.filesScreen(b);
        until("listed", () -> rows(files).size() == 4);
        return files;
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

    static BoardPageGroup.Builder group(Hub.Board b, String name) {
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
        until("listed", () -> listed(first.getSession()).equals(all));
        // the binder screen closed (AbsConversationFragment.onDestroy) and opened again
        first.closeSession();
        BinderSession again = openAsBinderScreen(b).getSession();
        until("listed again", () -> listed(again).equals(all));
        assertTrue(file(again, "Sketch").getPage() != null);
        assertEquals(Arrays.asList("folder 2027", "file Minutes"), listedIn(again, "Plans"));
    }

    /** Files uploaded on 5 March 2025 (their pages' time), of 4 KB: the list view's file rows show that day. */
    @Test
    public void aFileRowInTheListViewShowsTheDayItsPageWasUploaded() throws Exception {
        Hub.Board b = loggedInWithBinder("dated@files.example", "Dated");
        long uploaded = 1741176000000L;
        stored(b);
        synchronized (StandIn.start()) {
            for (int i = 0; i < b.info.getPagesCount(); i++) b.info.setPages(i, b.info.getPages(i).toBuilder().setTimestamp(uploaded).setLength(4096));
            StandIn.start().touch(b);
        }
        FilesFragment files = OpenBinderFilesTest.filesScreen(b);
        until("listed", () -> rows(files).size() == 4);
        tap(files.getView().findViewById(R.id.btn_view_mode));
        RecyclerView list = (RecyclerView) files.getView().findViewById(R.id.recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        String day = android.text.format.DateUtils.formatDateTime(RuntimeEnvironment.getApplication(), uploaded,
                android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_ABBREV_ALL);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (!"Sketch".equals(((FileListAdapter3) list.getAdapter()).getItemAt(i).getTitle(true))) continue;
            String details = ((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.tv_details)).getText().toString();
            assertTrue(details + " shows " + day, details.contains(day));
            return;
        }
        throw new AssertionError("no row Sketch");
    }

    @Test
    public void aNewFolderIsNoFileAndANewFileNoFolder() throws Exception {
        Hub.Board b = loggedInWithBinder("new@files.example", "Fresh");
        BinderSession s = open(b).getSession();
        // the files screen's New folder, then its add menu's whiteboard
        s.addByName("Plans", null);
        PageUtils.createWhiteboard(s, null, "Sketch");
        until("on the server", () -> b.info.getFoldersCount() == 1 && b.info.getPagesCount() == 1);
        until("folder and file listed", () -> listed(s).equals(Arrays.asList("folder Plans", "file Sketch")));
        assertEquals(1, b.info.getPageGroupsCount());
    }

    /** A picture, a PDF and a text file in the device's storage, imported from the Files tab's Add file (the add menu's local files). */
    private void imported(FilesFragment files) throws Exception {
        imported(this, files, "photo.png", "report.pdf", "agenda.txt");
    }

    /** These files in the device's storage (a .png a picture), imported so. */
    static void imported(Screens test, FilesFragment files, String... names) throws Exception {
        OpenBinderFilesTest.option(files, 0);
        shadowOf(Looper.getMainLooper()).idle();
        OpenBinderFilesTest.addApp(files.getView().findViewById(R.id.add_page_container), 2);
        ticked(test, names);
    }

    /** The files in the device's storage, ticked in the file browser that the add menu's Local opened, then Import. */
    static void ticked(Screens test, String... names) throws Exception {
        File dir = Environment.getExternalStorageDirectory();
        dir.mkdirs();
        for (String name : names) if (name.endsWith(".png")) javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", new File(dir, name));
        Files.write(new File(dir, "report.pdf").toPath(), "%PDF-1.4\n%%EOF\n".getBytes("UTF-8"));
        Files.write(new File(dir, "agenda.txt").toPath(), "the agenda".getBytes("UTF-8"));
        // the file browser: each file's row tapped where it shows, then Import
        MXStackActivity browser = test.openScreen(MXStackActivity.class, StandIn.started(MXStackActivity.class));
        ListView list = null;
        for (Fragment f : browser.getSupportFragmentManager().getFragments()) if (f instanceof LocalFileBrowserFragment) list = findList(f.getView());
        for (int i = 0; i < list.getCount(); i++) {
            String name = list.getAdapter().getItem(i).toString();
            if (Arrays.stream(names).noneMatch(name::endsWith)) continue;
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
        // neither the opening nor the uploads copied or moved anything
        assertEquals(null, copyOrMoveMessage(files));
    }

    /** The copy's or the move's success message that the screen showed, if it showed one. */
    private static String copyOrMoveMessage(FilesFragment files) {
        for (int id : new int[] {R.string.Copied_Successfully, R.string.Move_successfully}) {
            if (ShadowToast.showedToast(files.getString(id))) return files.getString(id);
        }
        return null;
    }

    @Test
    public void aPictureFileOfTheBinderDrawsItsPictureOnItsTileAlsoAfterReopening() throws Exception {
        Hub hub = StandIn.start();
        Hub.Board b = loggedInWithBinder("tile@files.example", "Photos");
        // the user's other device uploaded a picture as a new file
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 6, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        hub.addFile(b, hub.account(b.ownerId), hub.store(b.ownerId, b.id, "beach.png", "image/png", png.toByteArray()), null, null, hub.newId("F"));
        FilesFragment files = OpenBinderFilesTest.filesScreen(b);
        picture(files, "beach.png");
        picture(OpenBinderFilesTest.reopened(files, b), "beach.png");
    }

    /** The picture file's tile, once it draws the picture (8 by 6). */
    private static void picture(FilesFragment files, String name) throws Exception {
        RecyclerView list = files.getView().findViewById(R.id.recyclerView);
        frames(files.getActivity(), name + "'s picture on its tile", () -> {
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                RecyclerView.ViewHolder tile = list.findViewHolderForAdapterPosition(i);
                if (tile != null && name.equals(((com.belrazo.binder.filedialog.FileListAdapter3) list.getAdapter()).getItemAt(i).getTitle(true))) {
                    return drawsPicture(tile.itemView.findViewById(R.id.iv_thumbnail), 8, 6);
                }
            }
            return false;
        });
    }

    @Test
    public void twoFilesTickedInLocalFromTheChatsPlusAreListedAtTheBindersTopAlsoAfterReopening() throws Exception {
        Hub.Board b = loggedInWithBinder("chat-local@files.example", "Chats");
        FilesFragment files = chatPlus(b);
        Activity a = files.getActivity();
        entry(a, 2); // Local
        ticked(this, "report.pdf", "agenda.txt");
        tap(a.findViewById(R.id.btn_files));
        List<String> both = Arrays.asList("file agenda.txt", "file report.pdf");
        until("listed at the binder's top", () -> fileRows(files).equals(both) && OpenBinderFilesTest.uploading(files) == 0);
        assertEquals(2, b.info.getPageGroupsCount());
        assertEquals(both, fileRows(OpenBinderFilesTest.reopened(files, b)));
    }

    /**
     * A computer that comes online after the log-in, while the Desktops screen is open (the stand-in's computer is there
     * once its drive is): the screen shows it in place of "No computer is connected yet"; it opens and uploads.
     */
    @Test
    public void aComputerThatComesOnlineWhileTheDesktopsScreenIsOpenShowsOpensAndUploads() throws Exception {
        System.clearProperty("standin.desktop");
        System.clearProperty("standin.desktop.passcode");
        // an earlier test's user's computers go, as that user's main screen, closing, drops them (MainActivity.onPause)
        com.belrazo.binder.board.ContactManager.getInstance().cleanup();
        Hub.Board b = loggedInWithBinder("later@files.example", "Later");
        FilesFragment files = OpenBinderFilesTest.filesScreen(b);
        MXFileBrowserActivity desk = desktop(files);
        View none = desk.findViewById(R.id.btn_email_download_link);
        frames(desk, "no computer yet", () -> shows(none));
        File drive = Files.createTempDirectory("drive").toFile();
        Files.write(new File(drive, "agenda.txt").toPath(), "the agenda".getBytes("UTF-8"));
        System.setProperty("standin.desktop", drive.getPath());
        StandIn.start().pushUser(StandIn.start().accountByEmail("later@files.example").id);
        tapRow(desk, desk.findViewById(R.id.lv_computers), java.net.InetAddress.getLoopbackAddress().getHostName());
        ListView[] folder = new ListView[1];
        until("the computer opened", () -> {
            for (Fragment f : desk.getSupportFragmentManager().getFragments()) if (f instanceof AgentView) folder[0] = findList(f.getView());
            return folder[0] != null;
        });
        tapRow(desk, folder[0], drive.getName());
        tapRow(desk, folder[0], "agenda.txt");
        until("the file listed", () -> fileRows(files).equals(Arrays.asList("file agenda.txt")));
        assertEquals(1, b.info.getPageGroupsCount());
        assertEquals(Arrays.asList("file agenda.txt"), fileRows(OpenBinderFilesTest.reopened(files, b)));
        System.clearProperty("standin.desktop");
    }

    @Test
    public void filesImportedInAnOpenFolderAreListedThereAlsoAfterReopening() throws Exception {
        Hub.Board b = loggedInWithBinder("folder-import@files.example", "Imports");
        FilesFragment files = storedFilesScreen(b);
        OpenBinderFilesTest.click((RecyclerView) files.getView().findViewById(R.id.recyclerView), "Notes", 0);
        imported(files);
        until("the three files listed in the folder", () -> fileRows(files).equals(IMPORTED) && OpenBinderFilesTest.uploading(files) == 0);
        FilesFragment again = OpenBinderFilesTest.reopened(files, b);
        assertEquals(Arrays.asList("file Budget", "file Sketch"), fileRows(again));
        OpenBinderFilesTest.click((RecyclerView) again.getView().findViewById(R.id.recyclerView), "Notes", 0);
        assertEquals(IMPORTED, fileRows(again));
    }

    /**
     * The add menu's Desktop: the computer listed; opened, its passcode asked for (a wrong one asked for again);
     * its drive, a subfolder, a file tapped: the binder lists the file by name, also after reopening.
     */
    @Test
    public void aFileOfTheComputerAddedFromDesktopIsListedByNameAlsoAfterReopening() throws Exception {
        File drive = Files.createTempDirectory("drive").toFile();
        new File(drive, "Reports").mkdir();
        Files.write(new File(drive, "Reports/minutes.txt").toPath(), "the minutes".getBytes("UTF-8"));
        Files.write(new File(drive, "agenda.txt").toPath(), "the agenda".getBytes("UTF-8"));
        System.setProperty("standin.desktop", drive.getPath());
        System.setProperty("standin.desktop.passcode", "7391");
        Hub.Board b = loggedInWithBinder("desktop@files.example", "Imports");
        FilesFragment files = OpenBinderFilesTest.filesScreen(b);
        MXFileBrowserActivity desk = desktop(files);
        tapRow(desk, desk.findViewById(R.id.lv_computers), java.net.InetAddress.getLoopbackAddress().getHostName());
        // the computer is locked: its passcode asked for, and asked for again after a wrong one
        passcodeAsked();
        ListView folder = null;
        for (Fragment f : desk.getSupportFragmentManager().getFragments()) if (f instanceof AgentView) folder = findList(f.getView());
        OpenBinderFilesTest.typeAndConfirm("1111");
        passcodeAsked();
        assertEquals(0, folder.getCount());
        OpenBinderFilesTest.typeAndConfirm("7391");
        tapRow(desk, folder, drive.getName());
        shownRow(desk, folder, "agenda.txt");
        assertEquals(Arrays.asList("Reports", "agenda.txt"), names(folder));
        tapRow(desk, folder, "Reports");
        shownRow(desk, folder, "minutes.txt");
        assertEquals(Arrays.asList("minutes.txt"), names(folder));
        tapRow(desk, folder, "minutes.txt");
        until("the file listed", () -> fileRows(files).equals(Arrays.asList("file minutes.txt")));
        // Back: the folder's parent, the drive; at the drive, the computer list
        desk.onBackPressed();
        shownRow(desk, folder, "agenda.txt");
        assertEquals(Arrays.asList("Reports", "agenda.txt"), names(folder));
        desk.onBackPressed();
        shownRow(desk, folder, drive.getName());
        desk.onBackPressed();
        shownRow(desk, desk.findViewById(R.id.lv_computers), java.net.InetAddress.getLoopbackAddress().getHostName());
        assertTrue(!desk.isFinishing());
        assertEquals(Arrays.asList("file minutes.txt"), fileRows(OpenBinderFilesTest.reopened(files, b)));
    }

    /**
     * A locked computer opened, two wrong passcodes, then the right one: back at the computer list and opened again,
     * its drive is listed without the passcode asked for.
     */
    @Test
    public void aComputerOpenedAgainAfterTwoWrongPasscodesAndTheRightOneListsItsDrive() throws Exception {
        File drive = Files.createTempDirectory("drive").toFile();
        System.setProperty("standin.desktop", drive.getPath());
        // a passcode apart from the earlier tests', which the app keeps for the same computer id; their computers go
        System.setProperty("standin.desktop.passcode", "5820");
        com.belrazo.binder.board.ContactManager.getInstance().cleanup();
        Hub.Board b = loggedInWithBinder("passcodes@files.example", "Imports");
        FilesFragment files = OpenBinderFilesTest.filesScreen(b);
        MXFileBrowserActivity desk = desktop(files);
        String computer = java.net.InetAddress.getLoopbackAddress().getHostName();
        tapRow(desk, desk.findViewById(R.id.lv_computers), computer);
        for (String passcode : new String[] {"1111", "2222", "5820"}) {
            passcodeAsked();
            OpenBinderFilesTest.typeAndConfirm(passcode);
        }
        ListView[] folder = new ListView[2];
        for (int i = 0; i < 2; i++) {
            int at = i;
            until("the computer opened", () -> {
                for (Fragment f : desk.getSupportFragmentManager().getFragments()) {
                    ListView l = f instanceof AgentView ? findList(f.getView()) : null;
                    if (l != null && l != folder[0]) folder[at] = l;
                }
                return folder[at] != null;
            });
            shownRow(desk, folder[at], drive.getName());
            desk.onBackPressed();
            if (at == 0) tapRow(desk, desk.findViewById(R.id.lv_computers), computer);
        }
        System.clearProperty("standin.desktop.passcode");
    }

    /** The add menu's Desktop tapped on the files screen: the computers screen that the app started, opened. */
    private MXFileBrowserActivity desktop(FilesFragment files) throws Exception {
        OpenBinderFilesTest.option(files, 0);
        shadowOf(Looper.getMainLooper()).idle();
        OpenBinderFilesTest.addApp(files.getView().findViewById(R.id.add_page_container), 6);
        return openScreen(MXFileBrowserActivity.class, StandIn.started(MXFileBrowserActivity.class));
    }

    /** The passcode dialog (an MXAlertDialog screen) that the app started, opened. */
    private void passcodeAsked() throws Exception {
        openScreen(MXAlertDialog.class, StandIn.started(MXAlertDialog.class));
    }

    private static List<String> names(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) out.add(((AgentItem) list.getItemAtPosition(i)).name);
        return out;
    }

    /** Taps the list's row that shows this text, once it shows. */
    static void tapRow(Activity a, ListView list, String text) throws Exception {
        View row = shownRow(a, list, text);
        int at = list.getPositionForView(row);
        tapRow(list, at);
    }

    /** The list's row that shows this text, the screen drawn until it shows. */
    private static View shownRow(Activity a, ListView list, String text) throws Exception {
        View[] row = new View[1];
        frames(a, "a row " + text, () -> (row[0] = rowOf(list, text)) != null);
        return row[0];
    }

    private static View rowOf(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            if (v.isShown() && v.getWidth() > 0 && v.getHeight() > 0 && shows(v, text)) return v;
        }
        return null;
    }

    private static boolean shows(View v, String text) {
        if (v instanceof TextView) return text.equals(((TextView) v).getText().toString());
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    @Test
    public void aFileMovedAndFilesImportedTwoFoldersDeepAreListedThereAlsoAfterReopening() throws Exception {
        Hub.Board b = loggedInWithBinder("deep-import@files.example", "Deep");
        FilesFragment files = storedFilesScreen(b);
        OpenBinderFilesTest.moveTo(files, "Budget", "Plans", "2027");
        until("moved", () -> !rows(files).contains("file Budget"));
        RecyclerView list = (RecyclerView) files.getView().findViewById(R.id.recyclerView);
        OpenBinderFilesTest.click(list, "Plans", 0);
        OpenBinderFilesTest.click(list, "2027", 0);
        imported(files);
        List<String> all = Arrays.asList("file Budget", "file agenda.txt", "file photo.png", "file report.pdf");
        until("the four files listed in the folder", () -> fileRows(files).equals(all) && OpenBinderFilesTest.uploading(files) == 0);
        FilesFragment again = OpenBinderFilesTest.reopened(files, b);
        assertEquals(Arrays.asList("folder Plans", "folder Notes", "file Sketch"), rows(again));
        OpenBinderFilesTest.click((RecyclerView) again.getView().findViewById(R.id.recyclerView), "Plans", 0);
        assertEquals(Arrays.asList("folder 2027", "file Minutes"), rows(again));
        OpenBinderFilesTest.click((RecyclerView) again.getView().findViewById(R.id.recyclerView), "2027", 0);
        assertEquals(all, rows(again));
    }

    @Test
    public void aGalleryPhotoAddedInAnOpenFolderIsListedThereAlsoAfterReopening() throws Exception {
        Hub.Board b = loggedInWithBinder("gallery@files.example", "Photos");
        FilesFragment files = storedFilesScreen(b);
        OpenBinderFilesTest.click((RecyclerView) files.getView().findViewById(R.id.recyclerView), "Notes", 0);
        File photo = new File(Environment.getExternalStorageDirectory(), "beach.png");
        photo.getParentFile().mkdirs();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", photo);
        // Add file, the add menu's Gallery (app 3), its menu's Photo; the picker hands back the photo
        OpenBinderFilesTest.option(files, 0);
        shadowOf(Looper.getMainLooper()).idle();
        OpenBinderFilesTest.addApp(files.getView().findViewById(R.id.add_page_container), 3);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.photo));
        handedBack(files.getActivity(), Uri.fromFile(photo));
        until("the photo listed in the folder", () -> rows(files).equals(Arrays.asList("file beach.png")) && OpenBinderFilesTest.uploading(files) == 0);
        FilesFragment again = OpenBinderFilesTest.reopened(files, b);
        assertEquals(Arrays.asList("folder Plans", "folder Notes", "file Sketch", "file Budget"), rows(again));
        OpenBinderFilesTest.click((RecyclerView) again.getView().findViewById(R.id.recyclerView), "Notes", 0);
        assertEquals(Arrays.asList("file beach.png"), rows(again));
    }

    /**
     * Gallery, Video at the binder's top, then Camera, Take video in a folder, the binder's pushes reaching the app after
     * the upload's answer (as on a busy network): each frame lists the clip once at most beside the rows before, until it
     * is listed by its name; on the stand-in too, and no other row at the top, also after reopening.
     */
    @Test
    public void aVideoFromTheGalleryAndOneFromTheCameraAreListedOnceAlsoAfterReopening() throws Exception {
        Hub.Board b = loggedInWithBinder("video@files.example", "Videos");
        FilesFragment files = storedFilesScreen(b);
        Hub hub = StandIn.start();
        List<LatePushes> late = new ArrayList<>();
        for (Hub.Peer p : hub.peers) if (hub.accountByEmail("video@files.example").id.equals(p.userId())) late.add(new LatePushes(p));
        for (LatePushes p : late) {
            hub.peers.remove(p.peer);
            hub.peers.add(p);
        }
        try {
            videoAdded(files, 3, R.id.video, "beach.mp4");
            OpenBinderFilesTest.click((RecyclerView) files.getView().findViewById(R.id.recyclerView), "Notes", 0);
            videoAdded(files, 4, R.id.take_video, "party.mp4");
        } finally {
            for (LatePushes p : late) if (hub.peers.remove(p)) hub.peers.add(p.peer);
        }
        assertEquals(Arrays.asList("Budget", "Sketch", "beach.mp4"), onStandIn(b));
        assertEquals(Arrays.asList("party.mp4"), onStandIn(b, "Notes"));
        List<String> top = Arrays.asList("folder Plans", "folder Notes", "file Sketch", "file Budget", "file beach.mp4");
        files.getActivity().onBackPressed(); // up to the binder's top
        frames(files.getActivity(), "the binder's top", () -> rows(files).contains("folder Plans"));
        assertEquals(top, rows(files));
        FilesFragment again = OpenBinderFilesTest.reopened(files, b);
        assertEquals(top, rows(again));
        OpenBinderFilesTest.click((RecyclerView) again.getView().findViewById(R.id.recyclerView), "Notes", 0);
        assertEquals(Arrays.asList("file party.mp4"), rows(again));
    }

    /**
     * A clip of this name in the device's storage, handed back to the add menu's app (3 Gallery, 4 Camera) through its
     * menu's item; the files list watched each frame until the clip is listed by its name, none uploading.
     */
    private static void videoAdded(FilesFragment files, long app, int item, String name) throws Exception {
        Uri clip = clipOnDevice(files.getActivity(), name);
        List<String> before = rows(files), done = new ArrayList<>(before);
        done.add("file " + name);
        OpenBinderFilesTest.option(files, 0);
        shadowOf(Looper.getMainLooper()).idle();
        OpenBinderFilesTest.addApp(files.getView().findViewById(R.id.add_page_container), app);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        menu.dismiss(); // as a tap on its item closes it
        handedBack(files.getActivity(), clip);
        frames(files.getActivity(), "the clip listed", () -> {
            assertTrue("the rows before and one for the clip at most: " + rows(files), rows(files).size() <= done.size());
            return rows(files).equals(done) && OpenBinderFilesTest.uploading(files) == 0;
        });
    }

    /** The picker or camera that the screen started for its result hands back this file. */
    static void handedBack(Activity a, Uri file) {
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        while (pick.requestCode < 0) pick = shadowOf(a).getNextStartedActivityForResult(); // the picker or camera, started for its result
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(file));
    }

    /**
     * A clip of this name in the device's storage (its length and a frame known to the device's media reader, its row in
     * the media store, a camera app that records): its address in the media store.
     */
    static Uri clipOnDevice(Activity a, String name) throws Exception {
        File clip = new File(Environment.getExternalStorageDirectory(), name);
        clip.getParentFile().mkdirs();
        Files.write(clip.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        ShadowMediaMetadataRetriever.addFrame(clip.getPath(), 1000000L, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri u, String[] columns, String where, String[] args, String order) {
                MatrixCursor c = new MatrixCursor(new String[] {"_data"});
                c.addRow(new Object[] {new File(clip.getParentFile(), u.getLastPathSegment()).getPath()});
                return c;
            }
            public String getType(Uri u) { return "video/mp4"; }
            public Uri insert(Uri u, ContentValues v) { return null; }
            public int delete(Uri u, String where, String[] args) { return 0; }
            public int update(Uri u, ContentValues v, String where, String[] args) { return 0; }
        });
        ComponentName camera = new ComponentName("org.example.camera", "org.example.camera.Record");
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter records = new IntentFilter(MediaStore.ACTION_VIDEO_CAPTURE);
        records.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(camera, records);
        return Uri.parse("content://media/external/video/media/" + name);
    }

    /** The app's connection, whose binder pushes reach the app 0.7 s late. */
    private static final class LatePushes implements Hub.Peer {
        private static final ScheduledExecutorService LATER = Executors.newSingleThreadScheduledExecutor();
        final Hub.Peer peer;

        LatePushes(Hub.Peer peer) {
            this.peer = peer;
        }

        public String userId() { return peer.userId(); }
        public String token() { return peer.token(); }
        public void signedIn(String userId, String token) { peer.signedIn(userId, token); }
        public boolean follows(String key) { return peer.follows(key); }
        public void follow(String key, boolean on) { peer.follow(key, on); }
        public String rosterId() { return peer.rosterId(); }

        public void send(Response r) {
            if (r.getResponseType() == ResponseType.RESPONSE_SUBSCRIPTION_DATA && r.getData().hasBoard()) LATER.schedule(() -> peer.send(r), 700, TimeUnit.MILLISECONDS);
            else peer.send(r);
        }
    }

    /** A file imported while the binder is open: renamed, given a to-do and deleted from its row's actions, on the screen and on the stand-in, also after reopening. */
    @Test
    public void aJustImportedFileRenamesGetsAToDoAndDeletes() throws Exception {
        Hub.Board b = loggedInWithBinder("just@files.example", "Just");
        FilesFragment files = OpenBinderFilesTest.filesScreen(b);
        imported(files);
        until("listed", () -> fileRows(files).equals(IMPORTED) && OpenBinderFilesTest.uploading(files) == 0);
        OpenBinderFilesTest.fileAction(files, "photo.png", 5); // Rename File
        OpenBinderFilesTest.typeAndConfirm("Shore");
        until("renamed", () -> fileRows(files).contains("file Shore") && onStandIn(b).contains("Shore"));
        OpenBinderFilesTest.fileAction(files, "Shore", 3); // Add a To-Do
        OpenBinderFilesTest.typeAndConfirm("Print it");
        until("the to-do on the stand-in", () -> b.info.getTodosCount() == 1 && b.info.getTodos(0).getName().equals("Print it"));
        OpenBinderFilesTest.fileAction(files, "Shore", 6); // Delete File, confirmed
        MeetScreensTest.confirm();
        List<String> left = Arrays.asList("file agenda.txt", "file report.pdf");
        until("deleted", () -> fileRows(files).equals(left) && onStandIn(b).equals(Arrays.asList("agenda.txt", "report.pdf")));
        assertEquals(left, fileRows(OpenBinderFilesTest.reopened(files, b)));
    }

    /** A file deleted in a folder from its row's actions: gone with its pages, on the screen and on the stand-in, the folder's other file kept; no row of its pages at the top after reopening. */
    @Test
    public void aFileDeletedInAFolderStaysGoneWithItsPagesAlsoAfterReopening() throws Exception {
        Hub.Board b = loggedInWithBinder("folder-delete@files.example", "Folders");
        storedWithAgenda(b);
        FilesFragment files = OpenBinderFilesTest.filesScreen(b);
        until("listed", () -> rows(files).size() == 4);
        OpenBinderFilesTest.click((RecyclerView) files.getView().findViewById(R.id.recyclerView), "Plans", 0);
        OpenBinderFilesTest.fileAction(files, "Minutes", 6); // Delete File, confirmed
        MeetScreensTest.confirm();
        until("deleted with its page", () -> fileRows(files).equals(Arrays.asList("file Agenda"))
                && onStandIn(b, "Plans").equals(Arrays.asList("Agenda")) && pagesLeft(b) == 3);
        FilesFragment again = OpenBinderFilesTest.reopened(files, b);
        assertEquals(Arrays.asList("folder Plans", "folder Notes", "file Sketch", "file Budget"), rows(again));
        OpenBinderFilesTest.click((RecyclerView) again.getView().findViewById(R.id.recyclerView), "Plans", 0);
        assertEquals(Arrays.asList("folder 2027", "file Agenda"), rows(again));
    }

    /** The binder screen's chat with its "+" bar open (the Files tab, under it, returned). */
    private static FilesFragment chatPlus(Hub.Board b) throws Exception {
        FilesFragment files = OpenBinderFilesTest.filesScreen(b);
        Activity a = files.getActivity();
        tap(a.findViewById(R.id.btn_chat));
        frames(a, "the chat's +", () -> shows(a.findViewById(R.id.btn_toolbar_toggle)));
        tap(a.findViewById(R.id.btn_toolbar_toggle));
        return files;
    }

    @Test
    public void aWhiteboardAddedFromTheChatsPlusIsListedAtTheBindersTopAlsoAfterReopening() throws Exception {
        Hub.Board b = loggedInWithBinder("chat-add@files.example", "Chats");
        FilesFragment files = chatPlus(b);
        Activity a = files.getActivity();
        entry(a, 1); // Whiteboard
        tap(a.findViewById(R.id.btn_files));
        until("listed at the binder's top", () -> fileRows(files).size() == 1 && OpenBinderFilesTest.uploading(files) == 0);
        assertTrue(fileRows(files).get(0).startsWith("file " + a.getString(R.string.Whiteboard) + "_"));
        assertEquals(fileRows(files), fileRows(OpenBinderFilesTest.reopened(files, b)));
    }

    @Test
    public void aFileOfAnotherBinderPickedWithTheAddMenusBinderIsListedInThisBinderAlsoAfterReopening() throws Exception {
        Hub hub = StandIn.start();
        Hub.Board b = loggedInWithBinder("pick@files.example", "Work");
        Hub.Account me = hub.accountByEmail("pick@files.example");
        Hub.Board other = otherBinder(hub, me, "Archive");
        stored(other);
        FilesFragment files = OpenBinderFilesTest.filesScreen(b);
        OpenBinderFilesTest.option(files, 0);
        entry(files.getActivity(), 7); // Binder
        picked(this, "Archive", "Budget");
        until("listed in this binder", () -> fileRows(files).equals(Arrays.asList("file Budget")) && OpenBinderFilesTest.uploading(files) == 0);
        assertEquals(Arrays.asList("file Budget"), fileRows(OpenBinderFilesTest.reopened(files, b)));
        assertEquals(2, other.info.getPageGroupsCount());
    }

    /** In the binder picker that the add menu's Binder opened: the row of this binder, then these files of it, then Done. */
    static void picked(Screens test, String binder, String... files) throws Exception {
        MXStackActivity picker = pickerOf(test, binder);
        List<String> all = Arrays.asList(files);
        frames(picker, "the binder's files", () -> {
            RecyclerView list = (RecyclerView) shown(picker.getWindow().getDecorView(), R.id.recyclerView);
            List<String> listed = new ArrayList<>();
            for (int i = 0; list != null && i < list.getAdapter().getItemCount(); i++) listed.add(((FileListAdapter) list.getAdapter()).getItemAt(i).getTitle(true));
            return listed.containsAll(all);
        });
        for (String name : files) {
            RecyclerView list = (RecyclerView) shown(picker.getWindow().getDecorView(), R.id.recyclerView);
            View file = scrolledTo(list, () -> fileRow(picker, name));
            float x = file.getLeft() + file.getWidth() / 2f, y = file.getTop() + file.getHeight() / 2f;
            swipe(list, x, y, x, y); // a finger's touch at the row's middle
            frames(picker, name + " ticked", () -> fileRow(picker, name) != null && ((CheckBox) fileRow(picker, name).findViewById(R.id.checkbox)).isChecked());
        }
        tap(picker.findViewById(R.id.btn_right_text));
    }

    /** The binder picker that the add menu's Binder opened, the row of this binder touched where it shows. */
    private static MXStackActivity pickerOf(Screens test, String binder) throws Exception {
        MXStackActivity picker = test.openScreen(MXStackActivity.class, StandIn.started(MXStackActivity.class));
        ListView binders = (ListView) picker.findViewById(android.R.id.list);
        View[] row = new View[1];
        frames(picker, "the binder " + binder, () -> {
            for (int i = 0; i < binders.getChildCount(); i++) {
                Object item = binders.getItemAtPosition(binders.getFirstVisiblePosition() + i);
                if (item instanceof BoardState && binder.equals(((BoardState) item).getTitle()) && shows(binders.getChildAt(i))) row[0] = binders.getChildAt(i);
            }
            return row[0] != null;
        });
        tapRow(binders, binders.getPositionForView(row[0]));
        return picker;
    }

    /** The row of this file in the files list if it shows whole in the list, its name shown; else null. */
    private static View fileRow(Activity a, String name) {
        RecyclerView list = (RecyclerView) shown(a.getWindow().getDecorView(), R.id.recyclerView);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder h = list.getChildViewHolder(list.getChildAt(i));
            ListItem item = ((FileListAdapter) list.getAdapter()).getItemAt(h.getAdapterPosition());
            if (!item.isHeader() && !item.isSection() && name.equals(item.getTitle(true)) && h.itemView.getTop() >= 0 && h.itemView.getBottom() <= list.getHeight() && Screens.shows(h.itemView.findViewById(R.id.tv_name))) return h.itemView;
        }
        return null;
    }

    @Test
    public void anEntryTurnedOffInMoreByARowTapLeavesTheAddMenuAlsoAfterReopening() throws Exception {
        Hub.Board b = loggedInWithBinder("more@files.example", "More");
        FilesFragment files = OpenBinderFilesTest.filesScreen(b);
        OpenBinderFilesTest.option(files, 0);
        entry(files.getActivity(), 11); // More
        MXStackActivity more = openScreen(MXStackActivity.class, StandIn.started(MXStackActivity.class));
        ListView apps = (ListView) more.findViewById(android.R.id.list);
        View[] web = new View[1];
        frames(more, "the apps listed", () -> apps.getChildCount() > 0);
        web[0] = scrolledTo(apps, () -> {
            for (int i = 0; i < apps.getChildCount(); i++) if (apps.getItemIdAtPosition(apps.getFirstVisiblePosition() + i) == 5 && shows(apps.getChildAt(i))) return apps.getChildAt(i);
            return null;
        });
        // a finger on the row's middle, lifted there
        int[] at = new int[2], list = new int[2];
        web[0].getLocationInWindow(at);
        apps.getLocationInWindow(list);
        float x = at[0] - list[0] + web[0].getWidth() / 2f, y = at[1] - list[1] + web[0].getHeight() / 2f;
        swipe(apps, x, y, x, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        tap(more.findViewById(R.id.btn_right_text)); // Done
        assertTrue(inAddMenu(files.getActivity(), 1));
        assertTrue(!inAddMenu(files.getActivity(), 5));
        FilesFragment again = OpenBinderFilesTest.reopened(files, b);
        OpenBinderFilesTest.option(again, 0);
        assertTrue(!inAddMenu(again.getActivity(), 5));
    }

    /** Whether the add menu that shows holds the entry of this id, on any of its pages. */
    private static boolean inAddMenu(Activity a, long id) throws Exception {
        ViewPager[] pager = new ViewPager[1];
        frames(a, "the add menu", () -> (pager[0] = (ViewPager) shown(a.getWindow().getDecorView(), R.id.vp_mainview)) != null);
        for (int g = 0; g < pager[0].getChildCount(); g++) {
            AdapterView<?> grid = (AdapterView<?>) pager[0].getChildAt(g);
            for (int i = 0; i < grid.getCount(); i++) if (grid.getItemIdAtPosition(i) == id) return true;
        }
        return false;
    }

    /** Whether the view shows on the screen: shown, of a size, and whole in its window. */
    static boolean shows(View v) {
        Rect r = new Rect();
        return v != null && v.isShown() && v.getWidth() > 0 && v.getHeight() > 0 && v.getGlobalVisibleRect(r)
                && r.width() == v.getWidth() && r.height() == v.getHeight();
    }

    /** The row that found gives once it shows, the list drawn up a third of its height at a time by a finger until it does. */
    static View scrolledTo(View list, java.util.concurrent.Callable<View> found) throws Exception {
        View row = null;
        for (int i = 0; i < 12 && (row = found.call()) == null; i++) {
            swipe(list, list.getWidth() / 2f, list.getHeight() * 0.6f, list.getWidth() / 2f, list.getHeight() * 0.3f);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        assertTrue("the row shows", row != null);
        return row;
    }

    /** The view of this id that shows on the screen, if one does. */
    static View shown(View v, int id) {
        if (v.getId() == id && shows(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = shown(((ViewGroup) v).getChildAt(i), id);
            if (found != null) return found;
        }
        return null;
    }

    /** The entry of this id in the add menu that shows (AddViewFragment: 1 Whiteboard, 7 Binder, 11 More), tapped where it shows, the menu swiped on to its page. */
    static void entry(Activity a, long id) throws Exception {
        ViewPager[] pager = new ViewPager[1];
        frames(a, "the add menu", () -> (pager[0] = (ViewPager) shown(a.getWindow().getDecorView(), R.id.vp_mainview)) != null);
        swipe(a, pager[0], -pager[0].getCurrentItem());
        for (int page = 0; page < pager[0].getAdapter().getCount(); page++) {
            for (int g = 0; g < pager[0].getChildCount(); g++) {
                AdapterView<?> grid = (AdapterView<?>) pager[0].getChildAt(g);
                for (int i = 0; i < grid.getChildCount(); i++) {
                    if (grid.getItemIdAtPosition(grid.getFirstVisiblePosition() + i) != id || !shows(grid.getChildAt(i))) continue;
                    tapRow(grid, grid.getFirstVisiblePosition() + i);
                    return;
                }
            }
            swipe(a, pager[0], 1);
        }
        throw new AssertionError("no entry " + id + " in the add menu");
    }

    static ListView findList(View v) {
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

    /** Another binder of the user's, of this name, listed (binders are listed by their latest feed). */
    static Hub.Board otherBinder(Hub hub, Hub.Account me, String name) {
        Hub.Board other = hub.createBoard(me, BoardInfo.newBuilder().setName(name).build());
        hub.feed(other, me, FeedType.FEED_BOARD_CREATE);
        hub.touch(other);
        hub.pushUser(other.ownerId);
        return other;
    }

    @Test
    public void aFileAndAFileInAFolderCopyToAnotherBinderPickedFromTheirCopyTo() throws Exception {
        Hub hub = StandIn.start();
        Hub.Board b = loggedInWithBinder("move@files.example", "Work");
        Hub.Account me = hub.accountByEmail("move@files.example");
        Hub.Board other = otherBinder(hub, me, "Archive");
        FilesFragment files = storedFilesScreen(b);
        assertEquals(null, copyOrMoveMessage(files));

        copyTo(files, "Budget", "Archive");
        until("copy in the other binder", () -> other.info.getPagesCount() == 1);
        until("the copy's message", () -> files.getString(R.string.Copied_Successfully).equals(copyOrMoveMessage(files)));
        assertEquals(other.info.getPageGroups(0).getUuid(), other.info.getPages(0).getPageGroupUuid());
        // the folder Plans opened, its file Minutes copied
        OpenBinderFilesTest.click((RecyclerView) files.getView().findViewById(R.id.recyclerView), "Plans", 0);
        copyTo(files, "Minutes", "Archive");
        until("both copies in the other binder", () -> other.info.getPagesCount() == 2);
        FilesFragment archive = OpenBinderFilesTest.filesScreen(other);
        until("copies listed in the other binder", () -> rows(archive).size() == 2);
        assertTrue(rows(archive).containsAll(Arrays.asList("file Budget", "file Minutes")));
    }

    /**
     * Four pictures imported and grouped two by two: the file just grouped and the one grouped before reopening are each moved
     * into a folder, renamed, copied to another binder and deleted, listed right (no other row) on the screen and on the stand-in.
     */
    @Test
    public void twoFilesGroupedFromImportedPicturesMoveRenameCopyAndDelete() throws Exception {
        Hub hub = StandIn.start();
        Hub.Board b = loggedInWithBinder("grouped-pictures@files.example", "Pictures");
        Hub.Board other = otherBinder(hub, hub.accountByEmail("grouped-pictures@files.example"), "Archive");
        FilesFragment files = OpenBinderFilesTest.filesScreen(b);
        OpenBinderFilesTest.option(files, 1); // New Folder
        OpenBinderFilesTest.typeAndConfirm("Plans");
        imported(this, files, "a.png", "b.png", "c.png", "d.png");
        until("imported", () -> fileRows(files).size() == 4 && OpenBinderFilesTest.uploading(files) == 0);
        grouped(files, "Hills", "c.png", "d.png");
        grouped(files, "Beach", "a.png", "b.png");
        until("grouped", () -> fileRows(files).equals(Arrays.asList("file Beach", "file Hills")) && pagesOf(b, "Beach") == 2 && pagesOf(b, "Hills") == 2);
        OpenBinderFilesTest.moveTo(files, "Beach", "Plans"); // just grouped
        until("moved", () -> rows(files).equals(Arrays.asList("folder Plans", "file Hills")) && onStandIn(b, "Plans").equals(Arrays.asList("Beach")) && pagesOf(b, "Beach") == 2);
        FilesFragment again = OpenBinderFilesTest.reopened(files, b);
        assertEquals(Arrays.asList("folder Plans", "file Hills"), rows(again));
        OpenBinderFilesTest.moveTo(again, "Hills", "Plans");
        until("both moved", () -> rows(again).equals(Arrays.asList("folder Plans")) && onStandIn(b).isEmpty() && onStandIn(b, "Plans").equals(Arrays.asList("Beach", "Hills"))
                && pagesOf(b, "Hills") == 2);
        OpenBinderFilesTest.click((RecyclerView) again.getView().findViewById(R.id.recyclerView), "Plans", 0);
        for (String[] to : new String[][] {{"Beach", "Shore"}, {"Hills", "Peaks"}}) {
            OpenBinderFilesTest.fileAction(again, to[0], 5); // Rename File
            OpenBinderFilesTest.typeAndConfirm(to[1]);
        }
        until("renamed", () -> rows(again).equals(Arrays.asList("file Shore", "file Peaks")) && onStandIn(b, "Plans").equals(Arrays.asList("Peaks", "Shore")));
        FilesFragment third = OpenBinderFilesTest.reopened(again, b);
        OpenBinderFilesTest.click((RecyclerView) third.getView().findViewById(R.id.recyclerView), "Plans", 0);
        assertEquals(Arrays.asList("file Shore", "file Peaks"), rows(third));
        copyTo(third, "Shore", "Archive");
        copyTo(third, "Peaks", "Archive");
        until("copied", () -> onStandIn(other).equals(Arrays.asList("Peaks", "Shore")) && pagesOf(other, "Shore") == 2 && pagesOf(other, "Peaks") == 2);
        for (String file : new String[] {"Shore", "Peaks"}) {
            OpenBinderFilesTest.fileAction(third, file, 6); // Delete File, confirmed
            MeetScreensTest.confirm();
        }
        until("deleted", () -> rows(third).isEmpty() && onStandIn(b, "Plans").isEmpty() && pagesLeft(b) == 0);
        FilesFragment last = OpenBinderFilesTest.reopened(third, b);
        assertEquals(Arrays.asList("folder Plans"), rows(last));
        OpenBinderFilesTest.click((RecyclerView) last.getView().findViewById(R.id.recyclerView), "Plans", 0);
        assertEquals(Arrays.asList(), rows(last));
        assertEquals(Arrays.asList("file Shore", "file Peaks"), rows(OpenBinderFilesTest.filesScreen(other)));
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

    /**
     * Ten times: two files ticked and moved into a folder, the folder opened, both ticked there and moved to the binder's top
     * (the folder's own update, heard during selection mode, relisted it under the selection, which then pointed past the list's end):
     * listed at the top, not in the folder, on the screen and on the stand-in, also after reopening.
     */
    @Test
    public void twoFilesTickedInAnOpenFolderAndMovedToTheTopTenTimesAreListedThereAlsoAfterReopening() throws Exception {
        Hub.Board b = loggedInWithBinder("tick-move-out@files.example", "Out");
        FilesFragment[] files = {storedFilesScreen(b)};
        for (int i = 1; i <= 10; i++) {
            tickedAndMoved(files[0]);
            OpenBinderFilesTest.movedHere(files[0], "Plans");
            until("moved in", () -> fileRows(files[0]).isEmpty() && onStandIn(b, "Plans").equals(Arrays.asList("Budget", "Minutes", "Sketch")));
            OpenBinderFilesTest.click((RecyclerView) files[0].getView().findViewById(R.id.recyclerView), "Plans", 0);
            tickedAndMoved(files[0]);
            OpenBinderFilesTest.movedHere(files[0]);
            until("moved out, run " + i, () -> rows(files[0]).equals(Arrays.asList("folder 2027", "file Minutes"))
                    && onStandIn(b, "Plans").equals(Arrays.asList("Minutes")) && onStandIn(b).equals(Arrays.asList("Budget", "Sketch")));
            files[0] = OpenBinderFilesTest.reopened(files[0], b);
            assertEquals(Arrays.asList("file Budget", "file Sketch"), fileRows(files[0]));
        }
    }

    /** Sketch and Budget ticked, the bar's Move, its Move to. */
    private static void tickedAndMoved(FilesFragment files) throws Exception {
        ticked(files, "Sketch", "Budget");
        barsMoveTo(files);
    }

    /** The selection bar's Move, its Move to. */
    private static void barsMoveTo(FilesFragment files) throws Exception {
        tap(files.getView().findViewById(R.id.btn_file_move));
        tapRow(findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()), 0); // Move to
    }

    /** Select Files, two files ticked, Move, its Move to, a folder in a folder: listed there, on the screen and on the stand-in, also after reopening. */
    @Test
    public void twoFilesTickedAndMovedAreListedInTheChosenFolderAlsoAfterReopening() throws Exception {
        Hub.Board b = loggedInWithBinder("tick-move@files.example", "Ticked");
        FilesFragment files = storedFilesScreen(b);
        assertEquals(null, copyOrMoveMessage(files));
        tickedAndMoved(files);
        OpenBinderFilesTest.movedHere(files, "Plans", "2027");
        until("moved", () -> rows(files).equals(Arrays.asList("folder Plans", "folder Notes")) && onStandIn(b, "Plans", "2027").equals(Arrays.asList("Budget", "Sketch")));
        until("the move's message", () -> files.getString(R.string.Move_successfully).equals(copyOrMoveMessage(files)));
        FilesFragment again = OpenBinderFilesTest.reopened(files, b);
        OpenBinderFilesTest.click((RecyclerView) again.getView().findViewById(R.id.recyclerView), "Plans", 0);
        OpenBinderFilesTest.click((RecyclerView) again.getView().findViewById(R.id.recyclerView), "2027", 0);
        assertEquals(Arrays.asList("file Budget", "file Sketch"), fileRows(again));
    }

    /** Select Files, two files ticked, Group, a name typed: one file of that name with their pages in their place, on the screen and on the stand-in, at the top and in a folder, also after reopening. */
    @Test
    public void twoFilesTickedAndGroupedAreOneFileOfTheTypedNameAlsoAfterReopening() throws Exception {
        Hub.Board b = loggedInWithBinder("group@files.example", "Grouped");
        storedWithAgenda(b);
        FilesFragment files = OpenBinderFilesTest.filesScreen(b);
        until("listed", () -> rows(files).size() == 4);
        grouped(files, "Both", "Sketch", "Budget");
        until("grouped", () -> fileRows(files).equals(Arrays.asList("file Both")) && onStandIn(b).equals(Arrays.asList("Both")) && pagesOf(b, "Both") == 2);
        OpenBinderFilesTest.click((RecyclerView) files.getView().findViewById(R.id.recyclerView), "Plans", 0);
        grouped(files, "Pair", "Minutes", "Agenda");
        until("grouped in the folder", () -> fileRows(files).equals(Arrays.asList("file Pair"))
                && onStandIn(b, "Plans").equals(Arrays.asList("Pair")) && pagesOf(b, "Pair") == 2);
        FilesFragment again = OpenBinderFilesTest.reopened(files, b);
        assertEquals(Arrays.asList("folder Plans", "folder Notes", "file Both"), rows(again));
        OpenBinderFilesTest.click((RecyclerView) again.getView().findViewById(R.id.recyclerView), "Plans", 0);
        assertEquals(Arrays.asList("folder 2027", "file Pair"), rows(again));
    }

    /** Select Files, two files ticked, Group, a blank name confirmed: no file is made, and both files stay listed. */
    @Test
    public void twoFilesTickedAndGroupedUnderABlankNameStayListed() throws Exception {
        Hub.Board b = loggedInWithBinder("blank@files.example", "Blank");
        storedWithAgenda(b);
        FilesFragment files = OpenBinderFilesTest.filesScreen(b);
        until("listed", () -> rows(files).size() == 4);
        List<String> before = fileRows(files);
        grouped(files, "  ", "Sketch", "Budget");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, fileRows(files));
    }

    /** A file moved into a folder, a clip added, two files grouped in a folder: the binder reopened ten times lists its folders and the stand-in's files at its top, no row beside them. */
    @Test
    public void aBinderWithFilesMovedGroupedAndAClipAddedListsOnlyItsFilesReopenedTenTimes() throws Exception {
        Hub.Board b = loggedInWithBinder("ten@files.example", "Tenfold");
        storedWithAgenda(b);
        FilesFragment files = OpenBinderFilesTest.filesScreen(b);
        until("listed", () -> rows(files).size() == 4);
        OpenBinderFilesTest.moveTo(files, "Budget", "Notes");
        until("moved", () -> !rows(files).contains("file Budget") && onStandIn(b, "Notes").equals(Arrays.asList("Budget")));
        videoAdded(files, 3, R.id.video, "beach.mp4");
        OpenBinderFilesTest.click((RecyclerView) files.getView().findViewById(R.id.recyclerView), "Plans", 0);
        grouped(files, "Pair", "Minutes", "Agenda");
        until("grouped in the folder", () -> fileRows(files).equals(Arrays.asList("file Pair")) && pagesOf(b, "Pair") == 2);
        assertEquals(Arrays.asList("Sketch", "beach.mp4"), onStandIn(b));
        FilesFragment again = files;
        for (int i = 1; i <= 10; i++) {
            again = OpenBinderFilesTest.reopened(again, b);
            assertEquals("reopening " + i, Arrays.asList("folder Plans", "folder Notes", "file Sketch", "file beach.mp4"), rows(again));
        }
    }

    /** Select Files, two files ticked, Share: its options offer the public link, whose More hands the stand-in's link on to the apps that share text. */
    @Test
    public void twoFilesTickedAndSharedOfferTheirPublicLink() throws Exception {
        Hub.Board b = loggedInWithBinder("share@files.example", "Shared");
        FilesFragment files = storedFilesScreen(b);
        ticked(files, "Sketch", "Budget");
        tap(files.getView().findViewById(R.id.btn_file_share));
        until("the share options", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ListView options = ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertEquals(files.getString(R.string.Public_Link), options.getItemAtPosition(0));
        tapRow(options, 0);
        ListView link = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // an app of the device's that shares text
        android.content.ComponentName app = new android.content.ComponentName("org.example.notes", "org.example.notes.Share");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        android.content.IntentFilter text = new android.content.IntentFilter(Intent.ACTION_SEND);
        text.addCategory(Intent.CATEGORY_DEFAULT);
        text.addDataType("text/plain");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, text);
        tapRow(link, link.getCount() - 1); // More
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(sent, 0).stream().anyMatch(r -> app.getClassName().equals(r.activityInfo.name)));
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith(StandIn.start().base));
    }

    /**
     * Select Files, two of three files' rows touched: both boxes ticked; one touched again: its box empty; the bar's Delete,
     * confirmed: only the ticked file goes, on the screen and on the stand-in, also after reopening.
     */
    @Test
    public void twoFileRowsTouchedShowTickedOneTouchedAgainUntickedAndDeleteTakesOnlyTheTicked() throws Exception {
        Hub.Board b = loggedInWithBinder("touch-tick@files.example", "Touched");
        stored(b);
        synchronized (StandIn.start()) {
            BoardPageGroup.Builder memo = group(b, "Memo");
            b.info.addPageGroups(memo);
            page(b, memo);
            StandIn.start().touch(b);
        }
        FilesFragment files = OpenBinderFilesTest.filesScreen(b);
        until("listed", () -> fileRows(files).size() == 3);
        OpenBinderFilesTest.option(files, 2); // Select Files
        touched(files, "Budget");
        touched(files, "Memo");
        frames(files.getActivity(), "both boxes ticked", () -> boxes(files, "Budget", "Memo").equals(Arrays.asList(true, true)));
        touched(files, "Budget");
        frames(files.getActivity(), "Budget's box empty", () -> boxes(files, "Budget", "Memo").equals(Arrays.asList(false, true)));
        tap(files.getView().findViewById(R.id.btn_file_delete));
        MeetScreensTest.confirm();
        until("Memo deleted", () -> fileRows(files).equals(Arrays.asList("file Budget", "file Sketch"))
                && onStandIn(b).equals(Arrays.asList("Budget", "Sketch")) && pagesLeft(b) == 3);
        assertEquals(Arrays.asList("file Budget", "file Sketch"), fileRows(OpenBinderFilesTest.reopened(files, b)));
    }

    /** The files list's row of this file, shown whole (the list dragged toward it if not), touched at its middle as a finger does. */
    private static void touched(FilesFragment files, String name) throws Exception {
        RecyclerView list = files.getView().findViewById(R.id.recyclerView);
        int position = position(list, name);
        Rect shown = new Rect();
        frames(files.getActivity(), "the row " + name + " shown whole", () -> {
            RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(position);
            if (h != null && shows(h.itemView) && h.itemView.getTop() >= 0 && h.itemView.getBottom() <= list.getHeight()) return h.itemView.getGlobalVisibleRect(shown);
            float x = list.getWidth() / 2f, y = list.getHeight() / 2f;
            boolean below = h == null ? list.getChildAdapterPosition(list.getChildAt(0)) < position : h.itemView.getTop() > 0;
            swipe(list, x, y, x, below ? y / 2 : y * 1.5f);
            return false;
        });
        long down = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, shown.exactCenterX(), shown.exactCenterY(), 0);
            e.setSource(InputDevice.SOURCE_TOUCHSCREEN);
            list.getRootView().dispatchTouchEvent(e);
            e.recycle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Whether the boxes of these files' rows show ticked, each (null where the box does not show). */
    private static List<Boolean> boxes(FilesFragment files, String... names) {
        RecyclerView list = files.getView().findViewById(R.id.recyclerView);
        List<Boolean> out = new ArrayList<>();
        for (String name : names) {
            RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(position(list, name));
            CheckBox box = h == null ? null : h.itemView.findViewById(R.id.checkbox);
            out.add(shows(box) ? box.isChecked() : null);
        }
        return out;
    }

    /** The position of this file's row in the files list. */
    private static int position(RecyclerView list, String name) {
        FileListAdapter3 adapter = (FileListAdapter3) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) if (!adapter.getItemAt(i).isSection() && name.equals(adapter.getItemAt(i).getTitle(true))) return i;
        throw new AssertionError("no row " + name);
    }

    /** A file of two pages opened in the page grid, Select Pages, both ticked, Group, a name typed: a file of that name holds them, also after reopening. */
    @Test
    public void twoPagesTickedInThePageGridAndGroupedAreAFileOfTheTypedName() throws Exception {
        Hub.Board b = loggedInWithBinder("group-pages@files.example", "Pages");
        synchronized (StandIn.start()) {
            BoardPageGroup.Builder sketch = group(b, "Sketch");
            page(b, sketch);
            page(b, sketch);
            b.info.addPageGroups(sketch);
            StandIn.start().touch(b);
        }
        FilesFragment files = OpenBinderFilesTest.filesScreen(b);
        until("listed", () -> rows(files).size() == 1);
        OpenBinderFilesTest.click((RecyclerView) files.getView().findViewById(R.id.recyclerView), "Sketch", 0);
        RecyclerView grid = ((com.belrazo.binder.widget.MultiPagesContainer) files.getView().findViewById(R.id.multi_pages_container)).getRecyclerView();
        frames(files.getActivity(), "the page grid", () -> grid.getChildCount() == 2 && shows(grid.getChildAt(1)));
        OpenBinderFilesTest.option(files, 2); // Select Pages
        for (int i = 0; i < 2; i++) tap(grid.getChildAt(i));
        tap(files.getView().findViewById(R.id.btn_file_group));
        OpenBinderFilesTest.typeAndConfirm("Pages");
        until("grouped", () -> fileRows(files).contains("file Pages") && pagesOf(b, "Pages") == 2);
        assertEquals(Arrays.asList("file Pages"), fileRows(OpenBinderFilesTest.reopened(files, b)));
    }

    /** These files ticked, Group, then the name typed and Create. */
    private static void grouped(FilesFragment files, String name, String... ticked) throws Exception {
        ticked(files, ticked);
        tap(files.getView().findViewById(R.id.btn_file_group));
        OpenBinderFilesTest.typeAndConfirm(name);
    }

    /** How many of the stand-in's pages its file of this name (at the top or in a folder at the top) holds. */
    static long pagesOf(Hub.Board b, String name) throws Exception {
        synchronized (StandIn.start()) {
            List<BoardPageGroup> all = new ArrayList<>(b.info.getPageGroupsList());
            for (BoardPageGroup f : b.info.getFoldersList()) all.addAll(f.getPageGroupsList());
            for (BoardPageGroup g : all) {
                if (name.equals(g.getName()) && !g.getDeleted()) return b.info.getPagesList().stream().filter(p -> !p.getIsDeleted() && g.getUuid().equals(p.getPageGroupUuid())).count();
            }
            return -1;
        }
    }

    /** The files screen's Select Files, then the rows of these files tapped. */
    private static void ticked(FilesFragment files, String... names) throws Exception {
        OpenBinderFilesTest.option(files, 2);
        for (String name : names) OpenBinderFilesTest.click((RecyclerView) files.getView().findViewById(R.id.recyclerView), name, 0);
    }

    /** The names of the stand-in's files that are not deleted, sorted: at the binder's top, or in the folder at the end of this path. */
    static List<String> onStandIn(Hub.Board b, String... path) throws Exception {
        List<String> out = new ArrayList<>();
        synchronized (StandIn.start()) {
            List<BoardPageGroup> groups = b.info.getPageGroupsList(), folders = b.info.getFoldersList();
            for (String name : path) {
                for (BoardPageGroup f : folders) {
                    if (!f.getName().equals(name)) continue;
                    groups = f.getPageGroupsList();
                    folders = f.getFoldersList();
                    break;
                }
            }
            for (BoardPageGroup g : groups) if (!g.getDeleted()) out.add(g.getName());
        }
        Collections.sort(out);
        return out;
    }

    private static PageGroupItem file(BinderSession s, String name) {
        for (PageGroupItem f : s.listRecords(null)) if (name.equals(f.getPageGroupName())) return f;
        return null;
    }

    /**
     * A picture, a PDF and a note, Select Files in the grid, then in the list: their boxes touched where they show tick and
     * untick with the files' selection; Move takes the picture shown ticked into a folder, Delete the PDF shown ticked, on the
     * screen and on the stand-in; in the add menu's Binder picker a file's box touched ticks it, Done brings it in; all so
     * after reopening and a fresh log-in.
     */
    @Test
    public void boxesTouchedInTheGridTheListAndAPickerTickTheirFilesAndMoveDeleteAndDoneTakeTheTicked() throws Exception {
        Hub hub = StandIn.start();
        Hub.Board b = loggedInWithBinder("boxes@files.example", "Boxes");
        Hub.Account me = hub.accountByEmail("boxes@files.example");
        Hub.Board other = otherBinder(hub, me, "Archive");
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 6, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        synchronized (hub) {
            b.info.addFolders(group(b, "Trips"));
            hub.addFile(b, me, hub.store(me.id, b.id, "beach.png", "image/png", png.toByteArray()), null, null, hub.newId("F"));
            hub.addFile(b, me, hub.store(me.id, b.id, "Costs.pdf", "application/pdf", "%PDF-1.4".getBytes()), null, null, hub.newId("F"));
            hub.addFile(b, me, hub.store(me.id, b.id, "Memo.txt", "text/plain", "milk".getBytes()), null, null, hub.newId("F"));
            hub.addFile(other, me, hub.store(me.id, other.id, "Old.pdf", "application/pdf", "%PDF-1.4".getBytes()), null, null, hub.newId("F"));
            hub.touch(b);
            hub.touch(other);
        }
        FilesFragment files = OpenBinderFilesTest.filesScreen(b);
        RecyclerView list = files.getView().findViewById(R.id.recyclerView);
        View delete = files.getView().findViewById(R.id.btn_file_delete);
        until("listed", () -> fileRows(files).size() == 3);
        OpenBinderFilesTest.option(files, 2); // Select Files, in the grid
        for (String name : new String[] {"beach.png", "Costs.pdf"}) boxTouched(list, name);
        frames(files.getActivity(), "both ticked and selected", () -> boxes(files, "beach.png", "Costs.pdf").equals(Arrays.asList(true, true)) && delete.isEnabled());
        boxTouched(list, "Costs.pdf");
        frames(files.getActivity(), "beach.png ticked alone", () -> boxes(files, "beach.png", "Costs.pdf").equals(Arrays.asList(true, false)));
        barsMoveTo(files);
        OpenBinderFilesTest.movedHere(files, "Trips");
        until("beach.png moved", () -> fileRows(files).equals(Arrays.asList("file Costs.pdf", "file Memo.txt"))
                && onStandIn(b).equals(Arrays.asList("Costs.pdf", "Memo.txt")) && onStandIn(b, "Trips").equals(Arrays.asList("beach.png")));
        tap(files.getView().findViewById(R.id.btn_view_mode)); // the list
        OpenBinderFilesTest.option(files, 2);
        for (String name : new String[] {"Costs.pdf", "Memo.txt", "Memo.txt"}) boxTouched(list, name);
        frames(files.getActivity(), "Costs.pdf ticked alone", () -> boxes(files, "Costs.pdf", "Memo.txt").equals(Arrays.asList(true, false)));
        tap(delete);
        MeetScreensTest.confirm();
        until("Costs.pdf deleted", () -> fileRows(files).equals(Arrays.asList("file Memo.txt")) && onStandIn(b).equals(Arrays.asList("Memo.txt")));
        // the add menu's Binder, Archive's row, its file's box touched, Done
        OpenBinderFilesTest.option(files, 0);
        entry(files.getActivity(), 7);
        MXStackActivity picker = pickerOf(this, "Archive");
        frames(picker, "Archive's file", () -> fileRow(picker, "Old.pdf") != null);
        boxTouched((RecyclerView) shown(picker.getWindow().getDecorView(), R.id.recyclerView), "Old.pdf");
        frames(picker, "Old.pdf ticked", () -> ((CheckBox) fileRow(picker, "Old.pdf").findViewById(R.id.checkbox)).isChecked());
        tap(picker.findViewById(R.id.btn_right_text));
        List<String> now = Arrays.asList("file Memo.txt", "file Old.pdf");
        until("Old.pdf brought in", () -> fileRows(files).equals(now) && onStandIn(b).equals(Arrays.asList("Memo.txt", "Old.pdf")) && OpenBinderFilesTest.uploading(files) == 0);
        assertEquals(now, fileRows(OpenBinderFilesTest.reopened(files, b)));
        sideMenu(openScreen(MainActivity.class, null), 5); // a fresh log-in
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        until("log-out", com.belrazo.binder.BinderApplicationDelegate::isUserStateNone);
        StandIn.logIn("boxes@files.example", "s3cret");
        FilesFragment again = OpenBinderFilesTest.filesScreen(b);
        assertEquals(now, fileRows(again));
        OpenBinderFilesTest.click((RecyclerView) again.getView().findViewById(R.id.recyclerView), "Trips", 0);
        assertEquals(Arrays.asList("file beach.png"), rows(again));
    }

    /** The box of this file's row in the list, once it shows whole, touched at its middle as a finger does: at that point of its window. */
    private static void boxTouched(RecyclerView list, String name) throws Exception {
        View[] box = new View[1];
        frames(list.getRootView(), "the box of " + name + " shown", () -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView named = list.getChildAt(i).findViewById(R.id.tv_name);
                if (named != null && name.equals(named.getText().toString())) box[0] = list.getChildAt(i).findViewById(R.id.checkbox);
            }
            return shows(box[0]);
        });
        touchedAt(box[0]);
    }

    /** A finger's touch at the middle of this view, at that point of its window. */
    static void touchedAt(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        swipe(v.getRootView(), x, y, x, y);
    }

    /**
     * Two files of four and three pages, each opened in its page grid from the Files tab, Select Pages: pages touched on their
     * boxes and on their pictures show ticked exactly when selected, a second touch unticks, with nothing ticked the bar's
     * Delete is off and a touch on it asks nothing; Delete takes exactly the pages shown ticked, on the screen and on the
     * stand-in, also after reopening and a fresh log-in. First, the first file's row's Save to Album, the pictures of its middle
     * pages not yet downloaded (none shows on a tile or in the chat): its four pictures land in the device's album, each in its colour.
     */
    @Test
    public void pagesTouchedOnTheirBoxesAndPicturesInAFilesPageGridTickAndDeleteTakesTheTicked() throws Exception {
        Hub hub = StandIn.start();
        Hub.Board b = loggedInWithBinder("page-boxes@files.example", "Sets");
        Hub.Account me = hub.accountByEmail("page-boxes@files.example");
        BoardPageGroup.Builder core = group(b, "Core set"), spare = group(b, "Spare set");
        synchronized (hub) {
            int[] colours = {0xD04040, 0x40A040, 0x4060D0, 0xE0A020, 0x8040C0, 0x30B0B0, 0x606060};
            for (int i = 0; i < 7; i++) picturePage(hub, b, me, i < 4 ? core : spare, colours[i]);
            b.info.addPageGroups(core).addPageGroups(spare);
            hub.touch(b);
        }
        List<String> corePages = pagesLeft(b, core), sparePages = pagesLeft(b, spare);
        FilesFragment files = OpenBinderFilesTest.filesScreen(b);
        until("listed", () -> fileRows(files).size() == 2);
        OpenBinderFilesTest.fileAction(files, "Core set", 8); // Save to Album
        until("saved", () -> ShadowToast.showedToast(files.getString(R.string.Saved_successfully)));
        assertTrue("Core set's four pictures in the album", albumHolds(0xD04040, 0x40A040, 0x4060D0, 0xE0A020));
        View delete = files.getView().findViewById(R.id.btn_file_delete);
        RecyclerView grid = pageGrid(files, "Core set", 4);
        OpenBinderFilesTest.option(files, 2); // Select Pages
        frames(files.getActivity(), "no page ticked, Delete off", () -> pageBoxes(grid).equals(Arrays.asList(false, false, false, false)) && !delete.isEnabled());
        pageTouched(grid, 0, R.id.iv_page_selected);
        pageTouched(grid, 2, R.id.iv_thumbnail);
        frames(files.getActivity(), "pages 1 and 3 ticked", () -> pageBoxes(grid).equals(Arrays.asList(true, false, true, false)) && delete.isEnabled());
        pageTouched(grid, 2, R.id.iv_thumbnail);
        pageTouched(grid, 0, R.id.iv_page_selected);
        frames(files.getActivity(), "none ticked again, Delete off", () -> pageBoxes(grid).equals(Arrays.asList(false, false, false, false)) && !delete.isEnabled());
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { }
        touchedAt(delete);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("nothing asked", null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        pageTouched(grid, 1, R.id.iv_page_selected);
        pageTouched(grid, 3, R.id.iv_thumbnail);
        frames(files.getActivity(), "pages 2 and 4 ticked", () -> pageBoxes(grid).equals(Arrays.asList(false, true, false, true)) && delete.isEnabled());
        tap(delete);
        MeetScreensTest.confirm();
        List<String> coreLeft = Arrays.asList(corePages.get(0), corePages.get(2));
        until("pages 2 and 4 deleted", () -> grid.getAdapter().getItemCount() == 2 && pagesLeft(b, core).equals(coreLeft));
        tap(files.getView().findViewById(R.id.btn_close_multi_pages));
        RecyclerView spareGrid = pageGrid(files, "Spare set", 3);
        OpenBinderFilesTest.option(files, 2);
        pageTouched(spareGrid, 0, R.id.iv_thumbnail);
        pageTouched(spareGrid, 2, R.id.iv_page_selected);
        frames(files.getActivity(), "pages 1 and 3 ticked", () -> pageBoxes(spareGrid).equals(Arrays.asList(true, false, true)));
        pageTouched(spareGrid, 2, R.id.iv_page_selected);
        frames(files.getActivity(), "page 1 ticked alone", () -> pageBoxes(spareGrid).equals(Arrays.asList(true, false, false)));
        tap(delete);
        MeetScreensTest.confirm();
        List<String> spareLeft = sparePages.subList(1, 3);
        until("page 1 deleted", () -> spareGrid.getAdapter().getItemCount() == 2 && pagesLeft(b, spare).equals(spareLeft));
        FilesFragment reopened = OpenBinderFilesTest.reopened(files, b);
        until("listed again", () -> fileRows(reopened).size() == 2);
        pageGrid(reopened, "Core set", 2);
        tap(reopened.getView().findViewById(R.id.btn_close_multi_pages));
        pageGrid(reopened, "Spare set", 2);
        sideMenu(openScreen(MainActivity.class, null), 5); // a fresh log-in
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        until("log-out", com.belrazo.binder.BinderApplicationDelegate::isUserStateNone);
        StandIn.logIn("page-boxes@files.example", "s3cret");
        FilesFragment again = OpenBinderFilesTest.filesScreen(b);
        until("listed after log-in", () -> fileRows(again).size() == 2);
        pageGrid(again, "Core set", 2);
        tap(again.getView().findViewById(R.id.btn_close_multi_pages));
        pageGrid(again, "Spare set", 2);
        assertEquals(coreLeft, pagesLeft(b, core));
        assertEquals(spareLeft, pagesLeft(b, spare));
    }

    /** Whether the device's album (Pictures/AppMedia) holds pictures of these colours, one each, as near as a JPEG keeps them. */
    private static boolean albumHolds(int... colours) throws Exception {
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "AppMedia").listFiles();
        if (saved == null || saved.length != colours.length) return false;
        for (int colour : colours) {
            boolean found = false;
            for (File f : saved) found |= PdfPagesScreensTest.near(javax.imageio.ImageIO.read(f), colour);
            if (!found) return false;
        }
        return true;
    }

    /** This file's row touched in the files list: its page grid, showing this many pages. */
    static RecyclerView pageGrid(FilesFragment files, String name, int pages) throws Exception {
        OpenBinderFilesTest.click((RecyclerView) files.getView().findViewById(R.id.recyclerView), name, 0);
        RecyclerView grid = ((com.belrazo.binder.widget.MultiPagesContainer) files.getView().findViewById(R.id.multi_pages_container)).getRecyclerView();
        frames(files.getActivity(), "the page grid of " + name, () -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == pages && shows(grid.getChildAt(pages - 1)));
        return grid;
    }

    /** The page grid's tile at this position, shown whole, touched at the middle of its box or of its picture. */
    static void pageTouched(RecyclerView grid, int position, int part) throws Exception {
        View[] at = new View[1];
        frames(grid.getRootView(), "page " + (position + 1) + " shown", () -> {
            RecyclerView.ViewHolder h = grid.findViewHolderForAdapterPosition(position);
            at[0] = h == null ? null : h.itemView.findViewById(part);
            return shows(at[0]) && h.itemView.getBottom() <= grid.getHeight();
        });
        touchedAt(at[0]);
    }

    /** Whether each tile of the page grid shows its box ticked (null where the box does not show). */
    private static List<Boolean> pageBoxes(RecyclerView grid) {
        List<Boolean> out = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder h = grid.findViewHolderForAdapterPosition(i);
            CheckBox box = h == null ? null : h.itemView.findViewById(R.id.iv_page_selected);
            out.add(shows(box) ? box.isChecked() : null);
        }
        return out;
    }

    /** A picture of one colour added to the stand-in's binder as a page of this file. */
    static void picturePage(Hub hub, Hub.Board b, Hub.Account me, BoardPageGroup.Builder file, int colour) throws Exception {
        java.awt.image.BufferedImage picture = new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 40; x++) for (int y = 0; y < 30; y++) picture.setRGB(x, y, colour);
        picturePage(hub, b, me, file, picture, colour + ".png");
    }

    /** This picture added to the stand-in's binder as a page of this file, under this name. */
    static void picturePage(Hub hub, Hub.Board b, Hub.Account me, BoardPageGroup.Builder file, java.awt.image.BufferedImage picture, String name) throws Exception {
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(picture, "png", png);
        hub.addFile(b, me, hub.store(me.id, b.id, name, "image/png", png.toByteArray()), null, null, null);
        int last = b.info.getPagesCount() - 1;
        String uuid = "p-" + b.info.getPages(last).getSequence();
        b.info.setPages(last, b.info.getPages(last).toBuilder().setUuid(uuid).setClientUuid(uuid).setPageUid(uuid)
                .setPageGroupUuid(file.getUuid()).setPageGroup(file.getClientUuid()));
    }

    /** The uuids of the stand-in's pages of this file that are not deleted, in order. */
    private static List<String> pagesLeft(Hub.Board b, BoardPageGroup.Builder file) throws Exception {
        List<String> out = new ArrayList<>();
        synchronized (StandIn.start()) {
            for (BoardPage p : b.info.getPagesList()) if (!p.getIsDeleted() && file.getUuid().equals(p.getPageGroupUuid())) out.add(p.getUuid());
        }
        return out;
    }
}
