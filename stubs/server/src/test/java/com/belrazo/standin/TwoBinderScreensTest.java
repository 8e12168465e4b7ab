package com.belrazo.standin;

import static com.belrazo.standin.ConversationScreensTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CompoundButton;

import com.belrazo.binder.board.BinderModel;
import com.belrazo.binder.conversation.MXConversationActivity;
import com.belrazo.binder.filedialog.FilesFragment;
import com.belrazo.binder.tabs.MainActivity;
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

/** Two binder screens open, one over the other (issue 98 items 3 and 4): what the add menu adds lands in the binder in sight, once. */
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
     * "+" of the second and from the Files tab of the third files two files once each in the binder in sight; so reopened and
     * after a log-out and a fresh log-in.
     */
    @Test
    public void localImportsWithTwoBinderScreensOpenLandOnceInTheBinderInSight() throws Exception {
        Hub.Board work = ChatTest.loggedInWithBinder("two-local@screens.example", "Work");
        Hub.Board other = FilesScreensTest.otherBinder(hub, hub.account(work.ownerId), "Other");
        ActivityController<MXConversationActivity> first = notified(work, null), same = notified(work, first);
        localFromPlus(same.get(), "report.pdf", "agenda.txt");
        landed(work, ConversationScreensTest.filesTab(same.get()), "agenda.txt", "report.pdf");
        FilesFragment files = ConversationScreensTest.filesTab(notified(other, same).get());
        FilesScreensTest.imported(this, files, "photo.png", "report.pdf");
        landed(other, files, "photo.png", "report.pdf");
        keptAfterReopeningAndALogIn(Arrays.asList(work, other), Arrays.asList("agenda.txt", "report.pdf"), Arrays.asList("photo.png", "report.pdf"));
    }

    /**
     * Work's screen, Archive's over it, closed by Back: on Work's, the chat's "+" adds by Local, by Binder (a file of Archive)
     * and a Whiteboard to Work, once each, Archive left as it was; so reopened and after a log-out and a fresh log-in.
     */
    @Test
    public void afterBackTheScreenUnderAddsToItsOwnBinder() throws Exception {
        Hub.Board work = ChatTest.loggedInWithBinder("back-add@screens.example", "Work");
        Hub.Board archive = FilesScreensTest.otherBinder(hub, hub.account(work.ownerId), "Archive");
        FilesScreensTest.stored(archive);
        ActivityController<MXConversationActivity> under = notified(work, null), top = notified(archive, under);
        top.get().onBackPressed();
        assertTrue(top.get().isFinishing());
        top.pause();
        under.restart().resume();
        top.stop().destroy();
        screens.remove(top);

        MXConversationActivity chat = under.get();
        localFromPlus(chat, "agenda.txt");
        plus(chat);
        FilesScreensTest.entry(chat, 7); // Binder
        FilesScreensTest.picked(this, "Archive", "Budget");
        plus(chat);
        FilesScreensTest.entry(chat, 1); // Whiteboard
        until("three files on the stand-in", () -> FilesScreensTest.onStandIn(work).size() >= 3);
        List<String> added = FilesScreensTest.onStandIn(work);
        assertEquals(3, added.size());
        assertTrue(added.toString(), added.containsAll(Arrays.asList("Budget", "agenda.txt"))
                && added.stream().anyMatch(n -> n.startsWith(chat.getString(R.string.Whiteboard) + "_")));
        landed(work, ConversationScreensTest.filesTab(chat), added.toArray(new String[0]));
        assertEquals(Arrays.asList("Budget", "Sketch"), FilesScreensTest.onStandIn(archive));
        keptAfterReopeningAndALogIn(Arrays.asList(work, archive), added, Arrays.asList("Budget", "Sketch"));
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

    /** Each binder's Files tab reopened lists its files; so again after the side menu's log-out and a fresh log-in. */
    @SafeVarargs
    private final void keptAfterReopeningAndALogIn(List<Hub.Board> binders, List<String>... names) throws Exception {
        for (int round = 0; round < 2; round++) {
            for (int i = 0; i < binders.size(); i++) {
                FilesFragment files = OpenBinderFilesTest.filesScreen(binders.get(i));
                List<String> want = names[i];
                until("listed again", () -> listed(files).equals(want));
                assertEquals(want, FilesScreensTest.onStandIn(binders.get(i)));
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
