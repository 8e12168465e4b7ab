package com.belrazo.standin;

import static com.belrazo.standin.ChatTest.loggedInWithBinder;
import static com.belrazo.standin.StandIn.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.board.BinderModel;
import com.belrazo.binder.conversation.MXConversationActivity;
import com.belrazo.binder.filedialog.FileListAdapter;
import com.belrazo.binder.filedialog.FileListAdapter3;
import com.belrazo.binder.filedialog.FilesFragment;
import com.belrazo.binder.filedialog.ListItem;
import com.belrazo.binder.filedialog.SelectFolderFragment;
import com.belrazo.binder.reactor.Reactor;
import com.belrazo.jhk.R;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** A binder's files screen as the app opens it: folders and a file made, renamed and moved while it stays open. */
@RunWith(RobolectricTestRunner.class)
public class OpenBinderFilesTest extends Screens {
    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    /** The binder screen on its files view, as the binder list opens it (MXConversationActivity.openPages). */
    static FilesFragment filesScreen(Hub.Board b) throws Exception {
        until("binder in the list", () -> BinderModel.getInstance().findBoard(b.id) != null);
        MXConversationActivity.openPages(RuntimeEnvironment.getApplication(), b.id);
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        MXConversationActivity a = Robolectric.buildActivity(MXConversationActivity.class, i).setup().get();
        // the screen loads its binder half a second after it opens (AbsConversationFragment.initBoardViewModel)
        idle(500);
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            for (Fragment c : f.getChildFragmentManager().getFragments()) {
                if (!(c instanceof FilesFragment)) continue;
                // loaded: the files screen hides its loading bar (FilesFragment, board event 54)
                until("binder loaded", () -> c.getView().findViewById(R.id.pb_binder_loading).getVisibility() == View.GONE);
                return (FilesFragment) c;
            }
        }
        throw new AssertionError("no files screen");
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The rows a files list holds, "folder X" or "file Y". */
    static List<String> rows(RecyclerView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            ListItem row = row(list, i);
            if (!row.isSection()) out.add((row.isHeader() ? "folder " : "file ") + row.getTitle(true));
        }
        return out;
    }

    private static ListItem row(RecyclerView list, int i) {
        RecyclerView.Adapter a = list.getAdapter();
        return a instanceof FileListAdapter3 ? ((FileListAdapter3) a).getItemAt(i) : ((FileListAdapter) a).getItemAt(i);
    }

    static List<String> rows(FilesFragment files) {
        return rows((RecyclerView) files.getView().findViewById(R.id.recyclerView));
    }

    /** How many of the files list's rows show as uploading (pending or not yet enabled). */
    static int uploading(FilesFragment files) {
        RecyclerView list = (RecyclerView) files.getView().findViewById(R.id.recyclerView);
        int n = 0;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) if (!row(list, i).isSection() && (row(list, i).isPending() || !row(list, i).isEnabled())) n++;
        return n;
    }

    /** The row of this title in a files list, clicked where it shows (its info button, or the row), swiped to if it does not. */
    static void click(RecyclerView list, String title, int view) throws Exception {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (!title.equals(row(list, i).getTitle(true))) continue;
            int at = i;
            // a row out of sight: the list swiped toward it
            until("the row " + title + " laid out", () -> {
                if (list.findViewHolderForAdapterPosition(at) != null) return true;
                float x = list.getWidth() / 2f, low = list.getHeight() - 10;
                if (list.getChildCount() > 0 && list.getChildAdapterPosition(list.getChildAt(0)) < at) swipe(list, x, low, x, 10);
                else swipe(list, x, 10, x, low);
                return false;
            });
            View item = list.findViewHolderForAdapterPosition(i).itemView;
            tap((view == 0 ? item : item.findViewById(view)));
            return;
        }
        throw new AssertionError("no row " + title);
    }

    /** The action menu's option of this id (FileOptionDialog): 0 add file, 1 new folder. */
    static void option(FilesFragment files, long id) throws Exception {
        tap(files.getView().findViewById(R.id.btn_file_action_menu));
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment d = (DialogFragment) files.getFragmentManager().findFragmentByTag("file_option_dialog");
        pick((ListView) d.getView().findViewById(android.R.id.list), id);
    }

    private static void pick(AdapterView<?> list, long id) throws Exception {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItemId(i) == id) tapRow(list, i);
        }
    }

    /** Types a name into the open dialog's field and presses its positive button. */
    static void typeAndConfirm(String name) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.editText)).setText(name);
        tap(d.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** Clicks the app of this id in the add menu's grids (AddViewFragment). */
    static boolean addApp(View v, long id) throws Exception {
        if (v instanceof AdapterView) {
            pick((AdapterView<?>) v, id);
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (addApp(((ViewGroup) v).getChildAt(i), id)) return true;
        }
        return false;
    }

    /** A file's info button, then the action of this id in its options (FilesFragment.showFileOptionsDialog). */
    static void fileAction(FilesFragment files, String title, long action) throws Exception {
        // the device's downloads provider, which the options ask about where they offer a download
        android.content.pm.PackageInfo downloads = new android.content.pm.PackageInfo();
        downloads.packageName = "com.android.providers.downloads";
        downloads.applicationInfo = new android.content.pm.ApplicationInfo();
        downloads.applicationInfo.packageName = downloads.packageName;
        shadowOf(files.getActivity().getPackageManager()).installPackage(downloads);
        click((RecyclerView) files.getView().findViewById(R.id.recyclerView), title, R.id.iv_info);
        pick(ShadowAlertDialog.getLatestAlertDialog().getListView(), action);
    }

    @Test
    public void foldersAndAFileMadeRenamedAndMovedWhileTheBinderIsOpen() throws Exception {
        Hub.Board b = loggedInWithBinder("job@open.example", "Open");
        FilesFragment files = filesScreen(b);
        option(files, 1);
        typeAndConfirm("Plans");
        option(files, 1);
        typeAndConfirm("Notes");
        until("folders listed", () -> rows(files).size() == 2);
        // Add file, the whiteboard in the add menu (app 1)
        option(files, 0);
        shadowOf(Looper.getMainLooper()).idle();
        addApp(files.getView().findViewById(R.id.add_page_container), 1);
        until("file listed", () -> rows(files).size() == 3);
        String made = rows(files).get(2).substring("file ".length());

        fileAction(files, made, 5); // Rename File
        typeAndConfirm("Sketch");
        until("renamed", () -> rows(files).contains("file Sketch"));
        assertEquals(Arrays.asList("folder Plans", "folder Notes", "file Sketch"), rows(files));

        moveTo(files, "Sketch", "Plans");

        until("moved", () -> !rows(files).contains("file Sketch"));
        assertEquals(Arrays.asList("folder Plans", "folder Notes"), rows(files));
        click((RecyclerView) files.getView().findViewById(R.id.recyclerView), "Plans", 0);
        assertEquals(Arrays.asList("file Sketch"), rows(files));
        // folders made inside the open folder show there at once, the view staying in it; and again after reopening
        option(files, 1);
        typeAndConfirm("Drafts");
        until("shown in the open folder", () -> rows(files).equals(Arrays.asList("folder Drafts", "file Sketch")));
        option(files, 1);
        typeAndConfirm("Old");
        until("both shown", () -> rows(files).equals(Arrays.asList("folder Drafts", "folder Old", "file Sketch")));
        FilesFragment again = reopened(files, b);
        assertEquals(Arrays.asList("folder Plans", "folder Notes"), rows(again));
        click((RecyclerView) again.getView().findViewById(R.id.recyclerView), "Plans", 0);
        assertEquals(Arrays.asList("folder Drafts", "folder Old", "file Sketch"), rows(again));
    }

    /** A file's Move to: the binder picker's current binder, its folders along this path, Move here. */
    static void moveTo(FilesFragment files, String file, String... path) throws Exception {
        fileAction(files, file, 0);
        movedHere(files, path);
    }

    /** The binder picker that the files screen started: its current binder, its folders along this path, Move here. */
    static void movedHere(FilesFragment files, String... path) throws Exception {
        MXStackActivity picker = picker(files);
        RecyclerView target = folders(picker);
        for (String folder : path) {
            until("picker lists the folder " + folder, () -> rows(target).contains("folder " + folder));
            click(target, folder, 0);
        }
        tap(picker.findViewById(R.id.btn_action));
        idle(1000);
    }

    /** The binder picker that the files screen started, its current binder opened and loaded. */
    static MXStackActivity picker(FilesFragment files) throws Exception {
        MXStackActivity picker = Robolectric.buildActivity(MXStackActivity.class, shadowOf(files.getActivity()).getNextStartedActivity()).setup().get();
        tap(picker.findViewById(R.id.row_current_binder));
        // Move here once the binder's loading spinner is gone: under it, the last pick's folder is still taken
        frames(picker, "the picker's binder loaded", () -> !com.belrazo.binder.widget.ProgressHud.isShowing());
        return picker;
    }

    /** The picker's list of folders. */
    static RecyclerView folders(MXStackActivity picker) {
        RecyclerView folders = null;
        for (Fragment f : picker.getSupportFragmentManager().getFragments()) {
            if (f instanceof SelectFolderFragment) folders = (RecyclerView) f.getView().findViewById(R.id.recyclerView);
        }
        return folders;
    }

    /** The binder screen closed, then opened again from the binder list. */
    static FilesFragment reopened(FilesFragment files, Hub.Board b) throws Exception {
        files.getActivity().finish();
        shadowOf(Looper.getMainLooper()).idle();
        return filesScreen(b);
    }

    @Test
    public void aDeletedFolderAndThenADeletedFileStayDeletedAlsoWhenTheBinderOpensAgain() throws Exception {
        Hub.Board b = loggedInWithBinder("delete@open.example", "Delete");
        FilesFragment files = FilesScreensTest.storedFilesScreen(b);
        fileAction(files, "Notes", 6); // Delete Folder, confirmed
        MeetScreensTest.confirm();
        until("folder deleted", () -> !rows(files).contains("folder Notes"));
        fileAction(files, "Sketch", 6); // Delete File, confirmed
        MeetScreensTest.confirm();
        until("deleted", () -> !rows(files).contains("file Sketch"));
        assertEquals(Arrays.asList("folder Plans", "file Budget"), rows(files));
        assertEquals(Arrays.asList("folder Plans", "file Budget"), rows(reopened(files, b)));
    }

    /** The move picker's New Folder confirmed with no name makes no folder and leaves no loading spinner up; a named one is made. */
    @Test
    public void aFolderNamedNothingInTheMovePickerLeavesThePickerFreeToUse() throws Exception {
        Hub.Board b = loggedInWithBinder("blank@open.example", "Blank");
        FilesFragment files = FilesScreensTest.storedFilesScreen(b);
        fileAction(files, "Sketch", 0); // Move to
        MXStackActivity picker = picker(files);
        RecyclerView list = folders(picker);
        List<String> before = rows(list);
        tap(picker.findViewById(R.id.btn_create_new_folder));
        typeAndConfirm("");
        idle(1000);
        assertEquals("no loading spinner left up", false, com.belrazo.binder.widget.ProgressHud.isShowing());
        assertEquals(before, rows(list));
        tap(picker.findViewById(R.id.btn_create_new_folder));
        typeAndConfirm("Later");
        until("the new folder listed, the spinner gone", () -> rows(list).contains("folder Later") && !com.belrazo.binder.widget.ProgressHud.isShowing());
    }

    /** The binder is already in the app's copy when its screen opens again: the screen still hears it loaded. */
    @Test
    public void aBinderScreenOpenedAgainListsItsFoldersAndFiles() throws Exception {
        Hub.Board b = loggedInWithBinder("again@open.example", "Again");
        List<String> all = Arrays.asList("folder Plans", "folder Notes", "file Sketch", "file Budget");
        FilesFragment first = FilesScreensTest.storedFilesScreen(b);
        assertEquals(all, rows(first));
        first.getActivity().finish();
        shadowOf(Looper.getMainLooper()).idle();
        // while the reopened binder loads, its list held three rows without names for a moment (seen once in a full run)
        FilesFragment again = filesScreen(b);
        until("listed again", () -> all.equals(rows(again)));
    }
}
