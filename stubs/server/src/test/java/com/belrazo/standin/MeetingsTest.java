package com.belrazo.standin;

import static com.belrazo.standin.StandIn.until;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.FrameLayout;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.board.BinderManager2;
import com.belrazo.binder.board.BoardEntry;
import com.belrazo.binder.board.BoardState;
import com.belrazo.binder.board.LiveMeetPresenter;
import com.belrazo.binder.board.MeetScheduler;
import com.belrazo.binder.livemeet.LiveMeetActivity;
import com.belrazo.binder.livemeet.MeetManager;
import com.belrazo.binder.reactor.Reactor;
import com.belrazo.binder.util.MXAlertDialog;
import com.belrazo.jhk.R;
import com.belrazo.proto.BelrazoMessages.CachedObject;
import com.belrazo.proto.BelrazoMessages.RequestType;
import com.belrazo.proto.BelrazoMessages.Response;
import com.belrazo.proto.BelrazoMessages.SessionInfo;
import com.belrazo.proto.BelrazoMessages.UserInfo;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Scheduling a meeting, seeing it listed, and starting it live, through the app's meet code. */
@RunWith(RobolectricTestRunner.class)
public class MeetingsTest extends Screens {
    private static Hub hub;

    @BeforeClass
    public static void server() throws Exception {
        hub = StandIn.start();
    }

    /** Each test runs a new application in this JVM: the process-wide reactor lets the old one go. */
    @Before
    public void meetManager() throws Exception {
        StandIn.meetManagerOfThisApplication();
    }

    private static void logIn(String email) throws Exception {
        if (hub.accountByEmail(email) == null) {
            hub.signUp(UserInfo.newBuilder().setEmail(email).setPassword("pw").setFirstName("Meg").setLastName("Host").build());
        }
        StandIn.logIn(email, "pw");
    }

    private static BoardState listed(String topic) {
        for (BoardState b : BinderManager2.getInstance().getBinders()) {
            if (topic.equals(b.getBoardName())) return b;
        }
        return null;
    }

    @Test
    public void scheduleListStartMeeting() throws Exception {
        logIn("meg@meet.example");
        Robolectric.buildActivity(MXStackActivity.class).setup();
        BinderManager2.getInstance().initialize();

        MeetScheduler scheduler = MeetScheduler.getInstance();
        scheduler.setTopic("Weekly sync");
        long start = System.currentTimeMillis() + 3600_000L;
        scheduler.setStartDate(new Date(start));
        scheduler.setEndDate(new Date(start + 3600_000L));
        scheduler.submitMeet(false, false);
        until("the meeting listed", () -> listed("Weekly sync") != null);
        BoardState meet = listed("Weekly sync");
        assertEquals(start, meet.getSessionStartTime());

        MeetScreensTest.startFromRow(this, "Weekly sync");
        LiveMeetPresenter live = MeetManager.getMeetModel();
        BoardEntry me = live.getMyRoster();
        assertEquals("Meg", me.getFirstName());
        assertTrue(me.isHost());
        assertEquals(1, live.getParticipants().size());
        end();
    }

    /** Starts a meeting scheduled for within the hour with Start on its row of the meet list, and waits until it runs. */
    private LiveMeetPresenter startNow() throws Exception {
        MeetScreensTest.schedule("Now", System.currentTimeMillis() + 1800_000L);
        MeetScreensTest.startFromRow(this, "Now");
        return MeetManager.getMeetModel();
    }

    /** Ends the meeting as its End button does: the end dialog, then End. */
    private static void end() throws Exception {
        MeetManager.endMeet(null);
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        tap(d.getButton(DialogInterface.BUTTON_POSITIVE));
        until("the meeting ended", () -> !MeetManager.isMeetStarted());
    }

    @Test
    public void liveMeetVideoRunsOnTheNativeLibrary() throws Exception {
        // the app's start-up (BinderApplicationDelegate.initialize) has set up the native crash logger
        logIn("vic@meet.example");
        Activity a = Robolectric.buildActivity(MXStackActivity.class).setup().get();
        LiveMeetPresenter live = startNow();
        // the video screen's camera button (MeetVideoFragment.setVideoLayout)
        live.startVideoWithCamera(1, new FrameLayout(a));
        assertTrue(live.isVideoSessionActive());
        assertTrue(live.isMyVideoStarted());
        end();
        assertFalse(live.isVideoSessionActive());
    }

    /** The meeting logs that the stand-in kept, joined, whose lines this meeting's key leads; null if none. */
    private static String keptLog(String key) {
        StringBuilder b = new StringBuilder();
        for (String text : hub.meetLogs) if (text.startsWith(key + ".")) b.append(text);
        return b.length() == 0 ? null : b.toString();
    }

    @Test
    public void aMeetingsLogReachesTheStandInAndLeavesTheApp() throws Exception {
        logIn("lou@meet.example");
        MeetScreensTest.schedule("Logged", System.currentTimeMillis() + 1800_000L);
        LiveMeetActivity meeting = MeetScreensTest.startFromRow(this, "Logged");
        String key = MeetManager.getMeetModel().getMeetUrl();
        // left as the host leaves: the meeting screen's exit button, then the dialog's End
        tap(meeting.findViewById(R.id.btn_exit));
        tap(((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        until("the meeting ended", () -> !MeetManager.isMeetStarted());
        // ended by the user themself: the meeting screen goes with no "Meet ended" alert, which tells of someone else's end
        until("the meeting screen gone", meeting::isFinishing);
        String ended = meeting.getString(R.string.Meet_ended);
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (i.getExtras() != null && i.getComponent().getClassName().equals(MXAlertDialog.class.getName())) {
                for (String k : i.getExtras().keySet()) assertFalse("the user who ended the meeting is told \"" + ended + "\"", ended.equals(i.getExtras().get(k)));
            }
        }
        until("the meeting's log kept on the stand-in", () -> keptLog(key) != null && keptLog(key).contains("[Meet] endOrLeaveLiveSession()"));
        assertTrue(keptLog(key), keptLog(key).contains("[Meet] LiveMeetActivity::startLiveMeet()"));
        // the app's copy, saved under a name that leads with "meet_log_" and the meeting's key, is gone
        String store = BinderApplicationDelegate.getSession().getCacheStore().getBasePath();
        until("the app's log file gone", () -> {
            try (Stream<java.nio.file.Path> files = Files.walk(Paths.get(store))) {
                return files.noneMatch(f -> Files.isRegularFile(f) && f.toString().contains("meet_log_" + key));
            }
        });
    }

    private static BoardState listedByKey(String sessionKey) {
        for (BoardState b : BinderManager2.getInstance().getBinders()) {
            if (sessionKey.equals(b.getCurrentSessionTitle())) return b;
        }
        return null;
    }

    @Test
    public void endedMeetingLeavesTheMeetList() throws Exception {
        logIn("eve@meet.example");
        BinderManager2.getInstance().initialize();
        String key = startNow().getMeetUrl();
        until("the running meeting listed", () -> listedByKey(key) != null && listedByKey(key).isStarted());
        end();
        until("the meeting off the list", () -> listedByKey(key) == null);
    }

    /** Another user's own client: logs in and sends one meeting request; its answer. */
    private static Response asOther(String email, RequestType type, SessionInfo session) throws Exception {
        if (hub.accountByEmail(email) == null) {
            hub.signUp(UserInfo.newBuilder().setEmail(email).setPassword("pw").setFirstName("Ned").build());
        }
        return StandIn.client(email, "pw", type, CachedObject.newBuilder().setSession(session).build());
    }

    @Test
    public void secondParticipantShowsInTheRoster() throws Exception {
        logIn("hal@meet.example");
        LiveMeetPresenter live = startNow();
        asOther("ned@meet.example", RequestType.SESSION_REQUEST_JOIN, SessionInfo.newBuilder().setSessionKey(live.getMeetUrl()).build());
        until("the second participant", () -> live.getParticipants().size() == 2);
        BoardEntry other = null;
        for (BoardEntry e : live.getParticipants()) if (e != live.getMyRoster()) other = e;
        assertEquals("Ned", other.getFirstName());
        assertFalse(other.isHost());
        end();
    }

    @Test
    public void joiningByNumberShowsTheHostInTheRoster() throws Exception {
        String key = asOther("ned@meet.example", RequestType.SESSION_REQUEST_START, SessionInfo.newBuilder().setTopic("Stand-up").build())
                .getSessionPayload();
        logIn("ivy@meet.example");
        Robolectric.buildActivity(MXStackActivity.class).setup();
        // the join screen's Join button (MeetJoinFragment)
        MeetManager.joinCall(key, null);
        until("the meeting joined", () -> MeetManager.getMeetModel() != null && MeetManager.getMeetModel().isInProgress());
        LiveMeetPresenter live = MeetManager.getMeetModel();
        assertEquals(2, live.getParticipants().size());
        assertFalse(live.getMyRoster().isHost());
        assertEquals("Ned", live.getLiveModel().getHostRoster().getFirstName());
        end();
    }

    @Test
    public void joiningAMeetingNotYetStartedFails() throws Exception {
        String key = asOther("ned@meet.example", RequestType.SESSION_REQUEST_SCHEDULE, SessionInfo.newBuilder().setTopic("Review").build())
                .getData().getSession().getSessionKey();
        logIn("joy@meet.example");
        Robolectric.buildActivity(MXStackActivity.class).setup();
        MeetManager.joinCall(key, null);
        until("the failed join torn down", () -> MeetManager.getMeetModel() == null);
        String message = RuntimeEnvironment.getApplication().getString(R.string.Join_Meet_failed_Please_check_Meet_ID_and_try_again);
        boolean told = false;
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (i.getExtras() != null && i.getComponent().getClassName().equals(MXAlertDialog.class.getName())) {
                for (String k : i.getExtras().keySet()) told |= message.equals(i.getExtras().get(k));
            }
        }
        assertTrue("the user is told the join failed", told);
    }
}
