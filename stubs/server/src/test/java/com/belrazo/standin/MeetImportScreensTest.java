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
    private static Hub hub;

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
    private static void add(LiveMeetActivity meeting, int entry, long app) throws Exception {
        View sharing = meeting.findViewById(R.id.btn_sharing);
        until("the sharing button", sharing::isShown);
        Screens.tap(sharing);
        MeetScreensTest.tap(entry);
        OpenBinderFilesTest.addApp(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app);
    }

    /** The meeting started from its row, and another participant joined to it. */
    private MeetScreensTest.Other started(String topic, String email, String first) throws Exception {
        MeetScreensTest.schedule(topic, System.currentTimeMillis() + 3600_000L);
        meeting = MeetScreensTest.startFromRow(this, topic);
        MeetScreensTest.Other o = new MeetScreensTest.Other(email, first);
        o.send(RequestType.SESSION_REQUEST_JOIN, SessionInfo.newBuilder().setSessionKey(MeetManager.getMeetModel().getMeetUrl()).build());
        return o;
    }

    private LiveMeetActivity meeting;

    /** Whether the other participant was switched to a page of the meeting binder's file of this name. */
    private static boolean switchedTo(MeetScreensTest.Other o, Hub.Board room, String name) {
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
        MeetScreensTest.Other lea = started("Tide talk", "lea@meetimport.example", "Lea");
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
        MeetScreensTest.Other hal = new MeetScreensTest.Other("hal@meetimport.example", "Hal");
        String number = hal.send(RequestType.SESSION_REQUEST_START, SessionInfo.newBuilder().setTopic("Shift talk").build()).getSessionPayload();
        hal.send(RequestType.SESSION_REQUEST_INVITE, SessionInfo.newBuilder().setSessionKey(number)
                .addRosters(Roster.newBuilder().setUser(UserInfo.newBuilder().setEmail("ivy@meetimport.example"))).build());
        Intent join = new Intent(RuntimeEnvironment.getApplication(), MXStackActivity.class).putExtra("primary_fragment_clazz", MeetJoinFragment.class.getName());
        MXStackActivity a = openScreen(MXStackActivity.class, join);
        ((EditText) a.findViewById(R.id.et_meet_number)).setText(number);
        tap(a.findViewById(R.id.btn_right_text));
        until("the meeting joined", () -> MeetManager.getMeetModel() != null && MeetManager.getMeetModel().isInProgress());
        meeting = openScreen(LiveMeetActivity.class, StandIn.started(LiveMeetActivity.class));
        hal.send(RequestType.SESSION_REQUEST_SET_PRESENTER, SessionInfo.newBuilder().setSessionKey(number)
                .addRosters(Roster.newBuilder().setPresenter(true).setUser(UserInfo.newBuilder().setId(ivy.id))).build());
        until("made presenter", () -> MeetManager.getMeetModel().getLiveModel().isPresenter());
        Hub.Board room = hub.boardOfSession(number);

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

    /**
     * Add file, Desktop: a file of the computer's drive tapped, the browser left: the file reaches the meeting binder (the
     * drive keeps it), the sharing view shows it, the other participant is switched to it.
     */
    @Test
    public void aFileOfTheComputerAddedFromAddFileReachesTheMeetingBinderAndIsShown() throws Exception {
        java.io.File drive = java.nio.file.Files.createTempDirectory("drive").toFile();
        java.nio.file.Files.write(new java.io.File(drive, "agenda.txt").toPath(), "the agenda".getBytes("UTF-8"));
        System.setProperty("standin.desktop", drive.getPath());
        ChatTest.loggedInWithBinder("ned@meetimport.example", "Notes");
        MeetScreensTest.Other oli = started("Desk talk", "oli@meetimport.example", "Oli");
        Hub.Board room = hub.boardOfSession(MeetManager.getMeetModel().getMeetUrl());
        MeetScreensTest.addWhiteboard(meeting, R.string.Share_Pages);
        ViewPager pager = MeetScreensTest.find(meeting.findViewById(R.id.sharing_container), ViewPager.class, null);
        until("the whiteboard shown", () -> pager.isShown() && pager.getAdapter().getCount() == 1);

        add(meeting, R.string.Add_File, 6);
        Intent opened = StandIn.started(MXFileBrowserActivity.class);
        MXFileBrowserActivity desk = openScreen(MXFileBrowserActivity.class, opened);
        FilesScreensTest.tapRow(desk, desk.findViewById(R.id.lv_computers), java.net.InetAddress.getLoopbackAddress().getHostName());
        ListView[] folder = new ListView[1];
        until("the computer opened", () -> {
            for (Fragment f : desk.getSupportFragmentManager().getFragments()) if (f instanceof AgentView) folder[0] = FilesScreensTest.findList(f.getView());
            return folder[0] != null;
        });
        FilesScreensTest.tapRow(desk, folder[0], drive.getName());
        FilesScreensTest.tapRow(desk, folder[0], "agenda.txt");
        // Back, as the user leaves the browser: up to the drive, the computer list, out
        for (int i = 0; i < 6 && !desk.isFinishing(); i++) {
            desk.onBackPressed();
            desk.getSupportFragmentManager().executePendingTransactions();
        }
        assertTrue(desk.isFinishing());
        shadowOf(meeting).receiveResult(opened, shadowOf(desk).getResultCode(), shadowOf(desk).getResultIntent());
        until("the file in the meeting binder, shown in the sharing view and to the other participant", () -> FilesScreensTest.onStandIn(room).contains("agenda.txt")
                && pager.getAdapter().getCount() == 2 && pager.getCurrentItem() == 1 && switchedTo(oli, room, "agenda.txt"));
        assertTrue(new java.io.File(drive, "agenda.txt").isFile());
        MeetScreensTest.end();
        System.clearProperty("standin.desktop");
        oli.close();
    }

    /**
     * Share pages, Local: a text file and a PDF of the device ticked, Import: both reach the meeting binder, the sharing view
     * shows them, the other participant is switched to one; Add file, Local, a picture: shown and switched to. The device
     * keeps its files.
     */
    @Test
    public void filesOfTheDeviceImportedFromSharePagesAndAddFileReachTheMeetingBinderAndAreShown() throws Exception {
        ChatTest.loggedInWithBinder("pia@meetimport.example", "Notes");
        MeetScreensTest.Other quin = started("Device talk", "quin@meetimport.example", "Quin");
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
