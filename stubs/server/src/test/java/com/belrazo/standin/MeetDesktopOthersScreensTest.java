package com.belrazo.standin;

import static com.belrazo.standin.MeetImportScreensTest.add;
import static com.belrazo.standin.MeetImportScreensTest.desktop;
import static com.belrazo.standin.MeetImportScreensTest.drive;
import static com.belrazo.standin.MeetImportScreensTest.switchedTo;
import static com.belrazo.standin.MeetImportScreensTest.theirs;
import static com.belrazo.standin.StandIn.until;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;

import com.belrazo.binder.livemeet.MeetManager;
import com.belrazo.jhk.R;
import com.belrazo.proto.BelrazoMessages.RequestType;
import com.belrazo.proto.BelrazoMessages.SessionInfo;

import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A live meeting's Desktop while another participant adds a file: the presenter's own file is presented, not theirs. */
@RunWith(RobolectricTestRunner.class)
public class MeetDesktopOthersScreensTest extends Screens {
    @BeforeClass
    public static void server() throws Exception {
        MeetImportScreensTest.server();
    }

    @Before
    public void meetManager() throws Exception {
        StandIn.meetManagerOfThisApplication();
    }

    /**
     * With the app's user presenting and two other participants (Pam adds files): Share pages, Desktop, a file tapped, and
     * Pam's file arriving before the browser is left by CANCEL; Add file, Desktop, Pam's file arriving before a file in a
     * folder is tapped, left by Back; Add file, Desktop, Pam's file arriving, left by CANCEL with nothing tapped. Each of
     * Pam's files reaches the meeting binder and the sharing view, which stays at the page in sight; each file of the
     * computer is shown and both others are switched to it.
     */
    private void presentsOwnFilesWhileAnotherAddsTheirs(MeetScreensTest.Other other) throws Exception {
        MeetScreensTest.Other pam = new MeetScreensTest.Other("pam@meetimport.example", "Pam");
        pam.send(RequestType.SESSION_REQUEST_JOIN, SessionInfo.newBuilder().setSessionKey(MeetManager.getMeetModel().getMeetUrl()).build());
        Hub.Board room = MeetImportScreensTest.hub.boardOfSession(MeetManager.getMeetModel().getMeetUrl());

        add(MeetImportScreensTest.meeting, R.string.Share_Pages, 6);
        ViewPager pager = desktop(this, room, "glaze.txt", true, drive.getName(), "kiln-wiring.txt");
        until("the file shown and both others switched to it", () -> pager.isShown() && switchedTo(other, room, "kiln-wiring.txt") && switchedTo(pam, room, "kiln-wiring.txt"));
        add(MeetImportScreensTest.meeting, R.string.Add_File, 6);
        theirs(room, pager, "slip.txt");
        desktop(this, room, null, false, drive.getName(), "Studio", "pugmill-manual.txt");
        until("the second file shown and both others switched to it", () -> pager.getAdapter().getCount() == 4
                && switchedTo(other, room, "pugmill-manual.txt") && switchedTo(pam, room, "pugmill-manual.txt"));
        add(MeetImportScreensTest.meeting, R.string.Add_File, 6);
        desktop(this, room, "shard.txt", true);
        assertTrue(switchedTo(other, room, "pugmill-manual.txt") && switchedTo(pam, room, "pugmill-manual.txt"));
        assertEquals(Arrays.asList("glaze.txt", "kiln-wiring.txt", "pugmill-manual.txt", "shard.txt", "slip.txt"), FilesScreensTest.onStandIn(room));
        MeetScreensTest.end();
        System.clearProperty("standin.desktop");
        pam.close();
    }

    @Test
    public void theHostPresentsTheirOwnDesktopFilesWhileAnotherParticipantAddsFiles() throws Exception {
        drive();
        ChatTest.loggedInWithBinder("max@meetothers.example", "Notes");
        MeetScreensTest.Other ray = MeetImportScreensTest.started(this, "Pot talk", "ray@meetothers.example", "Ray");
        presentsOwnFilesWhileAnotherAddsTheirs(ray);
        ray.close();
    }

    @Test
    public void anInviteeMadePresenterPresentsTheirOwnDesktopFilesWhileAnotherParticipantAddsFiles() throws Exception {
        drive();
        ChatTest.loggedInWithBinder("zoe@meetothers.example", "Notes");
        MeetScreensTest.Other hal = MeetImportScreensTest.presenter(this, "Wheel talk", "zoe@meetothers.example", "hal@meetothers.example", "Hal");
        presentsOwnFilesWhileAnotherAddsTheirs(hal);
        hal.close();
    }
}
