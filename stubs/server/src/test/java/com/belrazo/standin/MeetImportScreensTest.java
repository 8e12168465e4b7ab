package com.belrazo.standin;

import static com.belrazo.standin.StandIn.until;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.activity.MXFileBrowserActivity;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.apps.agent.AgentView;
import com.belrazo.binder.filedialog.FilesFragment;

import com.belrazo.binder.livemeet.LiveMeetActivity;
import com.belrazo.binder.livemeet.MeetJoinFragment;
import com.belrazo.binder.livemeet.MeetManager;
import com.belrazo.binder.tabs.MainActivity;
import com.belrazo.jhk.R;
import com.belrazo.proto.BelrazoMessages.BoardPage;
import com.belrazo.proto.BelrazoMessages.FeedType;
import com.belrazo.proto.BelrazoMessages.RequestType;
import com.belrazo.proto.BelrazoMessages.Roster;
import com.belrazo.proto.BelrazoMessages.SessionInfo;
import com.belrazo.proto.BelrazoMessages.UserInfo;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** A live meeting's add dialog (Share pages, Add file): what its entries pick reaches the meeting binder and is shown. */
@RunWith(RobolectricTestRunner.class)
public class MeetImportScreensTest extends Screens {
    static Hub hub;

    @BeforeClass
    public static void server() throws Exception {
        MeetScreensTest.server();
        hub = StandIn.start();
    }

    @Before
    public void meetManager() throws Exception {
        StandIn.meetManagerOfThisApplication();
    }

    /** The sharing button, the entry of this text on its menu, then the add dialog's app of this id. */
    static void add(LiveMeetActivity meeting, int entry, long app) throws Exception {
        View sharing = meeting.findViewById(R.id.btn_sharing);
        until("the sharing button", sharing::isShown);
        Screens.tap(sharing);
        MeetScreensTest.tap(entry);
        OpenBinderFilesTest.addApp(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app);
    }

    /** The meeting started from its row, and another participant joined to it. */
    static MeetScreensTest.Other started(Screens s, String topic, String email, String first) throws Exception {
        MeetScreensTest.schedule(topic, System.currentTimeMillis() + 3600_000L);
        meeting = MeetScreensTest.startFromRow(s, topic);
        MeetScreensTest.Other o = new MeetScreensTest.Other(email, first);
        o.send(RequestType.SESSION_REQUEST_JOIN, SessionInfo.newBuilder().setSessionKey(MeetManager.getMeetModel().getMeetUrl()).build());
        return o;
    }

    static LiveMeetActivity meeting;

    /** Another participant starts a meeting and invites the app's user, who joins it by its number; they make them presenter. */
    static MeetScreensTest.Other presenter(Screens s, String topic, String email, String host, String first) throws Exception {
        MeetScreensTest.Other hal = new MeetScreensTest.Other(host, first);
        String number = hal.send(RequestType.SESSION_REQUEST_START, SessionInfo.newBuilder().setTopic(topic).build()).getSessionPayload();
        hal.send(RequestType.SESSION_REQUEST_INVITE, SessionInfo.newBuilder().setSessionKey(number)
                .addRosters(Roster.newBuilder().setUser(UserInfo.newBuilder().setEmail(email))).build());
        Intent join = new Intent(RuntimeEnvironment.getApplication(), MXStackActivity.class).putExtra("primary_fragment_clazz", MeetJoinFragment.class.getName());
        MXStackActivity a = s.openScreen(MXStackActivity.class, join);
        ((EditText) a.findViewById(R.id.et_meet_number)).setText(number);
        tap(a.findViewById(R.id.btn_right_text));
        until("the meeting joined", () -> MeetManager.getMeetModel() != null && MeetManager.getMeetModel().isInProgress());
        meeting = s.openScreen(LiveMeetActivity.class, StandIn.started(LiveMeetActivity.class));
        hal.send(RequestType.SESSION_REQUEST_SET_PRESENTER, SessionInfo.newBuilder().setSessionKey(number)
                .addRosters(Roster.newBuilder().setPresenter(true).setUser(UserInfo.newBuilder().setId(hub.accountByEmail(email).id))).build());
        until("made presenter", () -> MeetManager.getMeetModel().getLiveModel().isPresenter());
        return hal;
    }

    /** Whether the dialog on top shows an entry of this text. */
    private static boolean offers(int text) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, RuntimeEnvironment.getApplication().getString(text), View.FIND_VIEWS_WITH_TEXT);
        return found.stream().anyMatch(View::isShown);
    }

    /** The meeting's sharing view (null before a share starts). */
    static ViewPager sharing() {
        return MeetScreensTest.find(meeting.findViewById(R.id.sharing_container), ViewPager.class, null);
    }

    /** Whether the other participant was switched to a page of the meeting binder's file of this name. */
    static boolean switchedTo(MeetScreensTest.Other o, Hub.Board room, String name) {
        long at = MeetScreensTest.lastSession(o).getPageSwitch().getSequence();
        synchronized (hub) {
            for (BoardPage p : room.info.getPagesList()) {
                if (p.getSequence() != at) continue;
                return room.info.getPageGroupsList().stream().anyMatch(g -> g.getName().equals(name)
                        && (g.getClientUuid().equals(p.getPageGroup()) || g.getClientUuid().equals(p.getPageGroupUuid())));
            }
        }
        return false;
    }

    /**
     * Share pages, Binder: two files of another binder ticked, Done: both reach the meeting binder, the sharing view shows
     * them, the other participant is switched to one. Add file, Binder: a third, shown and switched to; Add file, Binder,
     * Done with nothing ticked adds nothing. The source binder keeps its three files, on the stand-in and in its Files tab
     * after the meeting, reopened, and after a log-out and a fresh log-in.
     */
    @Test
    public void filesOfABinderTickedFromSharePagesAndAddFileReachTheMeetingBinderAndAreShown() throws Exception {
        Hub.Board tides = ChatTest.loggedInWithBinder("kim@meetimport.example", "Tides");
        Hub.Account kim = hub.accountByEmail("kim@meetimport.example");
        List<String> three = Arrays.asList("High.txt", "Low.txt", "Neap.txt");
        synchronized (hub) {
            for (String name : three) hub.addFile(tides, kim, hub.store(kim.id, tides.id, name, "text/plain", name.getBytes()), null, null, name);
            hub.feed(tides, kim, FeedType.FEED_BOARD_CREATE);
            hub.touch(tides);
        }
        hub.pushUser(kim.id);
        MeetScreensTest.Other lea = started(this, "Tide talk", "lea@meetimport.example", "Lea");
        Hub.Board room = hub.boardOfSession(MeetManager.getMeetModel().getMeetUrl());

        add(meeting, R.string.Share_Pages, 7);
        FilesScreensTest.picked(this, "Tides", "High.txt", "Low.txt");
        ViewPager pager = MeetScreensTest.find(meeting.findViewById(R.id.sharing_container), ViewPager.class, null);
        until("both files in the meeting binder, shown in the sharing view and to the other participant", () -> FilesScreensTest.onStandIn(room).equals(three.subList(0, 2))
                && pager != null && pager.isShown() && pager.getAdapter().getCount() == 2
                && (switchedTo(lea, room, "High.txt") || switchedTo(lea, room, "Low.txt")));
        add(meeting, R.string.Add_File, 7);
        FilesScreensTest.picked(this, "Tides", "Neap.txt");
        until("the third in the meeting binder, shown in the sharing view and to the other participant", () -> FilesScreensTest.onStandIn(room).equals(three)
                && pager.getAdapter().getCount() == 3 && pager.getCurrentItem() == 2 && switchedTo(lea, room, "Neap.txt"));
        add(meeting, R.string.Add_File, 7);
        FilesScreensTest.picked(this, "Tides");
        MeetScreensTest.end();
        assertEquals(three, FilesScreensTest.onStandIn(room));
        assertEquals(three, FilesScreensTest.onStandIn(tides));
        lea.close();

        List<String> rows = Arrays.asList("file High.txt", "file Low.txt", "file Neap.txt");
        FilesFragment files = OpenBinderFilesTest.filesScreen(tides);
        until("the source binder's three files", () -> OpenBinderFilesTest.rows(files).equals(rows));
        assertEquals(rows, OpenBinderFilesTest.rows(OpenBinderFilesTest.reopened(files, tides)));
        sideMenu(openScreen(MainActivity.class, null), 5);
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        until("log-out", BinderApplicationDelegate::isUserStateNone);
        StandIn.logIn("kim@meetimport.example", "s3cret");
        FilesFragment again = OpenBinderFilesTest.filesScreen(tides);
        until("the source binder's three files after a fresh log-in", () -> OpenBinderFilesTest.rows(again).equals(rows));
    }

    /**
     * An invitee whom the host made presenter: Share pages, Binder, two files of their binder ticked: both reach the meeting
     * binder, their sharing view shows them, the host is switched to one; their binder keeps its files.
     */
    @Test
    public void anInviteeMadePresenterSharesTwoFilesOfTheirBinder() throws Exception {
        Hub.Board logs = ChatTest.loggedInWithBinder("ivy@meetimport.example", "Logs");
        Hub.Account ivy = hub.accountByEmail("ivy@meetimport.example");
        List<String> both = Arrays.asList("Day.txt", "Night.txt");
        synchronized (hub) {
            for (String name : both) hub.addFile(logs, ivy, hub.store(ivy.id, logs.id, name, "text/plain", name.getBytes()), null, null, name);
            hub.touch(logs);
        }
        hub.pushUser(ivy.id);
        MeetScreensTest.Other hal = presenter(this, "Shift talk", "ivy@meetimport.example", "hal@meetimport.example", "Hal");
        Hub.Board room = hub.boardOfSession(MeetManager.getMeetModel().getMeetUrl());

        add(meeting, R.string.Share_Pages, 7);
        FilesScreensTest.picked(this, "Logs", "Day.txt", "Night.txt");
        ViewPager pager = MeetScreensTest.find(meeting.findViewById(R.id.sharing_container), ViewPager.class, null);
        until("both files in the meeting binder, shown in the sharing view and to the host", () -> FilesScreensTest.onStandIn(room).equals(both)
                && pager != null && pager.isShown() && pager.getAdapter().getCount() == 2
                && (switchedTo(hal, room, "Day.txt") || switchedTo(hal, room, "Night.txt")));
        assertEquals(both, FilesScreensTest.onStandIn(logs));
        MeetScreensTest.end();
        hal.close();
    }

    static java.io.File drive;

    /** A drive of the computer (one for the class: the app keeps what it listed): kiln-wiring.txt, and Studio/pugmill-manual.txt; the stand-in's computer shows it. */
    static java.io.File drive() throws Exception {
        if (drive == null) {
            drive = java.nio.file.Files.createTempDirectory("drive").toFile();
            new java.io.File(drive, "Studio").mkdir();
            java.nio.file.Files.write(new java.io.File(drive, "kiln-wiring.txt").toPath(), "the kiln's wiring".getBytes("UTF-8"));
            java.nio.file.Files.write(new java.io.File(drive, "Studio/pugmill-manual.txt").toPath(), "the pugmill's manual".getBytes("UTF-8"));
        }
        System.setProperty("standin.desktop", drive.getPath());
        // an earlier test's user's computers go, as that user's main screen, closing, drops them (MainActivity.onPause)
        com.belrazo.binder.board.ContactManager.getInstance().cleanup();
        return drive;
    }

    /**
     * The computer's browser that the add dialog opened: with a path, the computer, then each name of it (the drive, folders,
     * a file) tapped, the app let run until the file reaches the meeting binder and its sharing view; then, with a name, a
     * file of that name that another participant adds (theirs); then left by its CANCEL, or by Back. The sharing view.
     */
    static ViewPager desktop(Screens s, Hub.Board room, String theirs, boolean cancel, String... path) throws Exception {
        Intent opened = StandIn.started(MXFileBrowserActivity.class);
        MXFileBrowserActivity desk = s.openScreen(MXFileBrowserActivity.class, opened);
        if (path.length > 0) {
            int before = sharing() == null ? 0 : sharing().getAdapter().getCount();
            FilesScreensTest.tapRow(desk, desk.findViewById(R.id.lv_computers), java.net.InetAddress.getLoopbackAddress().getHostName());
            ListView[] folder = new ListView[1];
            until("the computer opened", () -> {
                for (Fragment f : desk.getSupportFragmentManager().getFragments()) if (f instanceof AgentView) folder[0] = FilesScreensTest.findList(f.getView());
                return folder[0] != null;
            });
            for (String name : path) FilesScreensTest.tapRow(desk, folder[0], name);
            until("the file in the meeting binder and its sharing view", () -> FilesScreensTest.onStandIn(room).contains(path[path.length - 1])
                    && sharing() != null && sharing().getAdapter().getCount() > before);
        }
        if (theirs != null) theirs(room, sharing(), theirs);
        if (cancel) tap(desk.findViewById(R.id.btn_right_text));
        // Back, as the user leaves the browser: up to the drive, the computer list, out
        for (int i = 0; i < 6 && !cancel && !desk.isFinishing(); i++) {
            desk.onBackPressed();
            desk.getSupportFragmentManager().executePendingTransactions();
        }
        assertTrue(desk.isFinishing());
        shadowOf(meeting).receiveResult(opened, shadowOf(desk).getResultCode(), shadowOf(desk).getResultIntent());
        return sharing();
    }

    /** A file that another participant adds to the meeting binder: it reaches the sharing view, which stays at the page in sight. */
    static void theirs(Hub.Board room, ViewPager pager, String name) throws Exception {
        int count = pager.getAdapter().getCount(), at = pager.getCurrentItem();
        synchronized (hub) {
            Hub.Account pam = hub.accountByEmail("pam@meetimport.example");
            hub.addFile(room, pam, hub.store(pam.id, room.id, name, "text/plain", name.getBytes()), null, null, hub.newId("F"));
            hub.pushBoard(room, RequestType.BOARD_REQUEST_UPLOAD_RESOURCE);
        }
        until("the other participant's file in the sharing view", () -> pager.getAdapter().getCount() == count + 1);
        assertEquals(at, pager.getCurrentItem());
    }

    /**
     * Share pages, Desktop: a file of the computer's drive tapped, the browser left by its CANCEL: the file reaches the
     * meeting binder, the sharing view shows it, both other participants are switched to it, the sheet offers Add file and
     * Stop sharing. Add file, Whiteboard, then Add file, Desktop: a file in a folder, left by Back: it lands at the page in
     * sight (the app orders its own files after the computer's), and is shown and switched to. Add file, Desktop left with
     * nothing tapped adds nothing. After each, a file that another participant adds is not shown. The drive is unchanged.
     */
    @Test
    public void filesOfTheComputerTappedFromSharePagesAndAddFileReachTheMeetingBinderAndAreShown() throws Exception {
        drive();
        ChatTest.loggedInWithBinder("ned@meetimport.example", "Notes");
        MeetScreensTest.Other oli = started(this, "Desk talk", "oli@meetimport.example", "Oli");
        MeetScreensTest.Other pam = new MeetScreensTest.Other("pam@meetimport.example", "Pam");
        pam.send(RequestType.SESSION_REQUEST_JOIN, SessionInfo.newBuilder().setSessionKey(MeetManager.getMeetModel().getMeetUrl()).build());
        Hub.Board room = hub.boardOfSession(MeetManager.getMeetModel().getMeetUrl());

        add(meeting, R.string.Share_Pages, 6);
        ViewPager pager = desktop(this, room, null, true, drive.getName(), "kiln-wiring.txt");
        until("the file shown in the sharing view and to both other participants", () -> pager.isShown() && pager.getCurrentItem() == 0
                && switchedTo(oli, room, "kiln-wiring.txt") && switchedTo(pam, room, "kiln-wiring.txt"));
        theirs(room, pager, "glaze.txt");
        Screens.tap(meeting.findViewById(R.id.btn_sharing));
        until("the sheet offering Add file and Stop sharing", () -> offers(R.string.Add_File) && offers(R.string.Stop_Sharing) && !offers(R.string.Share_Pages));
        MeetScreensTest.tap(R.string.Add_File);
        OpenBinderFilesTest.addApp(ShadowDialog.getLatestDialog().getWindow().getDecorView(), 1);
        until("the whiteboard shown", () -> pager.getAdapter().getCount() == 3 && pager.getCurrentItem() == 2);
        add(meeting, R.string.Add_File, 6);
        desktop(this, room, null, false, drive.getName(), "Studio", "pugmill-manual.txt");
        until("the second file shown in the sharing view and to both other participants", () -> pager.getAdapter().getCount() == 4 && pager.getCurrentItem() == 2
                && switchedTo(oli, room, "pugmill-manual.txt") && switchedTo(pam, room, "pugmill-manual.txt"));
        add(meeting, R.string.Add_File, 6);
        desktop(this, room, null, true);
        theirs(room, pager, "slip.txt");
        assertTrue(switchedTo(oli, room, "pugmill-manual.txt"));
        assertEquals(Arrays.asList("Whiteboard", "glaze.txt", "kiln-wiring.txt", "pugmill-manual.txt", "slip.txt"), FilesScreensTest.onStandIn(room));
        assertEquals(Arrays.asList("Studio", "kiln-wiring.txt"), Arrays.stream(drive.list()).sorted().collect(java.util.stream.Collectors.toList()));
        assertEquals(Arrays.asList("pugmill-manual.txt"), Arrays.asList(new java.io.File(drive, "Studio").list()));
        MeetScreensTest.end();
        System.clearProperty("standin.desktop");
        oli.close();
        pam.close();
    }

    /**
     * An invitee whom the host made presenter: Share pages, Desktop: a file in a folder of the computer's drive tapped, the
     * browser left by Back; Add file, Desktop: a file of the drive, left by its CANCEL: each reaches the meeting binder, is
     * shown in their sharing view, and the host and the other participant are switched to it.
     */
    @Test
    public void anInviteeMadePresenterSharesTwoFilesOfTheComputer() throws Exception {
        drive();
        ChatTest.loggedInWithBinder("una@meetimport.example", "Notes");
        MeetScreensTest.Other hal = presenter(this, "Kiln talk", "una@meetimport.example", "hal@meetimport.example", "Hal");
        MeetScreensTest.Other pam = new MeetScreensTest.Other("pam@meetimport.example", "Pam");
        pam.send(RequestType.SESSION_REQUEST_JOIN, SessionInfo.newBuilder().setSessionKey(MeetManager.getMeetModel().getMeetUrl()).build());
        Hub.Board room = hub.boardOfSession(MeetManager.getMeetModel().getMeetUrl());

        add(meeting, R.string.Share_Pages, 6);
        ViewPager pager = desktop(this, room, null, false, drive.getName(), "Studio", "pugmill-manual.txt");
        until("the file shown in the sharing view and to the host and the other participant", () -> pager.isShown() && pager.getCurrentItem() == 0
                && switchedTo(hal, room, "pugmill-manual.txt") && switchedTo(pam, room, "pugmill-manual.txt"));
        add(meeting, R.string.Add_File, 6);
        desktop(this, room, null, true, drive.getName(), "kiln-wiring.txt");
        until("the second file shown in the sharing view and to the host and the other participant", () -> pager.getAdapter().getCount() == 2
                && pager.getCurrentItem() == 1 && switchedTo(hal, room, "kiln-wiring.txt") && switchedTo(pam, room, "kiln-wiring.txt"));
        MeetScreensTest.end();
        System.clearProperty("standin.desktop");
        hal.close();
        pam.close();
    }

    /**
     * Share pages, Local: a text file and a PDF of the device ticked, Import: both reach the meeting binder, the sharing view
     * shows them, the other participant is switched to one; Add file, Local, a picture: shown and switched to. The device
     * keeps its files.
     */
    @Test
    public void filesOfTheDeviceImportedFromSharePagesAndAddFileReachTheMeetingBinderAndAreShown() throws Exception {
        ChatTest.loggedInWithBinder("pia@meetimport.example", "Notes");
        MeetScreensTest.Other quin = started(this, "Device talk", "quin@meetimport.example", "Quin");
        Hub.Board room = hub.boardOfSession(MeetManager.getMeetModel().getMeetUrl());

        add(meeting, R.string.Share_Pages, 2);
        FilesScreensTest.ticked(this, "agenda.txt", "report.pdf");
        ViewPager pager = MeetScreensTest.find(meeting.findViewById(R.id.sharing_container), ViewPager.class, null);
        until("both files in the meeting binder, shown in the sharing view and to the other participant", () -> FilesScreensTest.onStandIn(room).equals(Arrays.asList("agenda.txt", "report.pdf"))
                && pager.isShown() && pager.getAdapter().getCount() == 2 && (switchedTo(quin, room, "agenda.txt") || switchedTo(quin, room, "report.pdf")));
        add(meeting, R.string.Add_File, 2);
        FilesScreensTest.ticked(this, "photo.png");
        until("the picture in the meeting binder, shown in the sharing view and to the other participant", () -> FilesScreensTest.onStandIn(room).size() == 3
                && pager.getAdapter().getCount() == 3 && pager.getCurrentItem() == 2 && switchedTo(quin, room, "photo.png"));
        for (String name : new String[] {"agenda.txt", "report.pdf", "photo.png"}) assertTrue(new java.io.File(android.os.Environment.getExternalStorageDirectory(), name).isFile());
        MeetScreensTest.end();
        quin.close();
    }
}
