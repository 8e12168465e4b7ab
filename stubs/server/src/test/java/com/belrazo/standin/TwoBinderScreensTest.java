package com.belrazo.standin;

import static com.belrazo.standin.ConversationScreensTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.belrazo.binder.board.BinderModel;
import com.belrazo.binder.conversation.MXConversationActivity;
import com.belrazo.binder.filedialog.FilesFragment;
import com.belrazo.binder.tabs.MainActivity;
import com.belrazo.proto.BelrazoMessages.FeedType;
import com.belrazo.jhk.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Two binder screens open, one over the other: what the add menu adds lands in the binder
 * in sight, once, and in the folder its Files tab has open; each Files tab lists its own binder's files alone, also after Back.
 */
@RunWith(RobolectricTestRunner.class)
public class TwoBinderScreensTest extends Screens {
    private static Hub hub;
    private ActivityController<MainActivity> main;

    @BeforeClass
    public static void server() throws Exception {
        hub = StandIn.start();
    }

    /**
     * Work's screen, Work's again over it, then Other's over both, each opened by a chat notification: Local from the chat's
     * "+" of the second and from the Files tab of the third files two files once each in the binder in sight; after Back on the
     * third, the second's Files tab lists Work's files alone; so reopened and after a log-out and a fresh log-in.
     */
    @Test
    public void localImportsWithTwoBinderScreensOpenLandOnceInTheBinderInSight() throws Exception {
        Hub.Board work = ChatTest.loggedInWithBinder("two-local@screens.example", "Work");
        Hub.Board other = FilesScreensTest.otherBinder(hub, hub.account(work.ownerId), "Other");
        ActivityController<MXConversationActivity> first = notified(work, null), same = notified(work, first);
        localFromPlus(same.get(), "report.pdf", "agenda.txt");
        FilesFragment sameFiles = ConversationScreensTest.filesTab(same.get());
        landed(work, sameFiles, "agenda.txt", "report.pdf");
        ActivityController<MXConversationActivity> third = notified(other, same);
        FilesFragment files = ConversationScreensTest.filesTab(third.get());
        FilesScreensTest.imported(this, files, "photo.png", "report.pdf");
        landed(other, files, "photo.png", "report.pdf");
        back(third, same);
        landed(work, sameFiles, "agenda.txt", "report.pdf");
        keptAfterReopeningAndALogIn(Arrays.asList(work, other), null, Arrays.asList("agenda.txt", "report.pdf"), Arrays.asList("photo.png", "report.pdf"));
    }

    /**
     * Work's screen, its Files tab on the folder Notes, Archive's screen over it: Archive's Files tab adds by Local, by Binder (a
     * file of Work) and a Whiteboard to Archive; Back: Work's tab is still on Notes, lists nothing of Archive, and adds by Local,
     * by Binder (a file of Archive) and a Whiteboard to Notes, once each, Archive left as it was; so reopened and after a log-out
     * and a fresh log-in.
     */
    @Test
    public void afterBackTheScreenUnderAddsToItsOwnBinder() throws Exception {
        Hub.Board work = ChatTest.loggedInWithBinder("back-add@screens.example", "Work");
        hub.feed(work, hub.account(work.ownerId), FeedType.FEED_BOARD_CREATE); // listed in the binder picker, as a binder with a feed
        FilesScreensTest.stored(work);
        Hub.Board archive = FilesScreensTest.otherBinder(hub, hub.account(work.ownerId), "Archive");
        ActivityController<MXConversationActivity> under = notified(work, null);
        FilesFragment files = ConversationScreensTest.filesTab(under.get());
        OpenBinderFilesTest.click(files.getView().findViewById(R.id.recyclerView), "Notes", 0);
        ActivityController<MXConversationActivity> top = notified(archive, under);
        List<String> archived = added(archive, ConversationScreensTest.filesTab(top.get()), "report.pdf", "Work", "Sketch");
        back(top, under);
        frames(under.get(), "the folder Notes open", () -> shows(files.getView().findViewById(R.id.btn_folder_name))
                && "Notes".equals(((TextView) files.getView().findViewById(R.id.btn_folder_name)).getText().toString()));
        assertEquals(Collections.emptyList(), OpenBinderFilesTest.rows(files));
        List<String> added = added(work, files, "agenda.txt", "Archive", "report.pdf", "Notes");
        assertEquals(archived, FilesScreensTest.onStandIn(archive));
        keptAfterReopeningAndALogIn(Arrays.asList(work, archive), "Notes", added, archived);
    }

    /** Back on the screen on top: it closes, and the one under it comes back to the front. */
    private void back(ActivityController<?> top, ActivityController<MXConversationActivity> under) {
        top.get().onBackPressed();
        assertTrue(top.get().isFinishing());
        top.pause();
        under.restart().resume();
        top.stop().destroy();
        screens.remove(top);
    }

    /**
     * The Files tab's Add file: Local (this file of the device), Binder (this file of that binder), Whiteboard; once uploaded, the
     * three listed once each, on the stand-in (in this folder) and in the tab alone. Returns their names, sorted.
     */
    private List<String> added(Hub.Board b, FilesFragment files, String local, String binder, String file, String... folder) throws Exception {
        Activity a = files.getActivity();
        OpenBinderFilesTest.option(files, 0);
        FilesScreensTest.entry(a, 2); // Local
        FilesScreensTest.ticked(this, local);
        OpenBinderFilesTest.option(files, 0);
        FilesScreensTest.entry(a, 7); // Binder
        FilesScreensTest.picked(this, binder, file);
        OpenBinderFilesTest.option(files, 0);
        FilesScreensTest.entry(a, 1); // Whiteboard
        until("uploaded", () -> FilesScreensTest.onStandIn(b, folder).size() >= 3 && listed(files).size() >= 3 && OpenBinderFilesTest.uploading(files) == 0);
        List<String> added = FilesScreensTest.onStandIn(b, folder);
        assertEquals(added, listed(files));
        assertTrue(added.toString(), added.size() == 3 && added.containsAll(Arrays.asList(local, file))
                && added.stream().anyMatch(n -> n.startsWith(a.getString(R.string.Whiteboard) + "_")));
        return added;
    }

    /**
     * A chat notification of the binder tapped (its intent reaches the main screen, MainActivity.onNewIntent): the binder's
     * screen opens over the one open, which it covers; once its binder is loaded.
     */
    private ActivityController<MXConversationActivity> notified(Hub.Board b, ActivityController<MXConversationActivity> under) throws Exception {
        if (main == null) {
            screens.add(main = Robolectric.buildActivity(MainActivity.class).setup());
        }
        until("binder listed", () -> BinderModel.getInstance().getBoard(b.id) != null);
        main.newIntent(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("action_loc_key", "BCA").putExtra("board_id", b.id));
        ActivityController<MXConversationActivity> c = Robolectric.buildActivity(MXConversationActivity.class, StandIn.started(MXConversationActivity.class));
        if (under != null) under.pause();
        screens.add(c.setup());
        if (under != null) under.stop();
        until("binder loaded", () -> ConversationScreensTest.conversation(c.get()).getBoardModel() != null
                && ConversationScreensTest.conversation(c.get()).getBoardModel().isOpen());
        return c;
    }

    /** The chat's "+" opened, if it is not. */
    private static void plus(MXConversationActivity chat) throws Exception {
        CompoundButton plus = chat.findViewById(R.id.btn_toolbar_toggle);
        frames(chat, "the chat's +", () -> shows(plus));
        if (!plus.isChecked()) tap(plus);
    }

    /** The chat's "+", Local, these files of the device ticked, Import. */
    private void localFromPlus(MXConversationActivity chat, String... names) throws Exception {
        plus(chat);
        FilesScreensTest.entry(chat, 2); // Local
        FilesScreensTest.ticked(this, names);
    }

    /** The files (not folders) listed by the Files tab, sorted. */
    private static List<String> listed(FilesFragment files) {
        List<String> out = new ArrayList<>();
        for (String r : OpenBinderFilesTest.rows(files)) if (r.startsWith("file ")) out.add(r.substring(5));
        Collections.sort(out);
        return out;
    }

    /** Once uploaded: these files (sorted) on the stand-in and in the Files tab, once each. */
    private static void landed(Hub.Board b, FilesFragment files, String... names) throws Exception {
        until("uploaded", () -> FilesScreensTest.onStandIn(b).size() >= names.length && listed(files).size() >= names.length
                && OpenBinderFilesTest.uploading(files) == 0);
        assertEquals(Arrays.asList(names), FilesScreensTest.onStandIn(b));
        assertEquals(Arrays.asList(names), listed(files));
    }

    /**
     * Each binder's Files tab reopened lists its files, in its folder of this name where it has one; so again after the side
     * menu's log-out and a fresh log-in.
     */
    @SafeVarargs
    private final void keptAfterReopeningAndALogIn(List<Hub.Board> binders, String folder, List<String>... names) throws Exception {
        for (int round = 0; round < 2; round++) {
            for (int i = 0; i < binders.size(); i++) {
                FilesFragment files = OpenBinderFilesTest.filesScreen(binders.get(i));
                String[] path = OpenBinderFilesTest.rows(files).contains("folder " + folder) ? new String[] {folder} : new String[0];
                if (path.length > 0) OpenBinderFilesTest.click(files.getView().findViewById(R.id.recyclerView), folder, 0);
                List<String> want = names[i];
                until("listed again", () -> listed(files).equals(want));
                assertEquals(want, FilesScreensTest.onStandIn(binders.get(i), path));
                files.getActivity().finish();
            }
            if (round == 1) return;
            sideMenu(main.get(), 5);
            tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
            until("log-out", com.belrazo.binder.BinderApplicationDelegate::isUserStateNone);
            StandIn.logIn(hub.account(binders.get(0).ownerId).email, "s3cret");
        }
    }
}
