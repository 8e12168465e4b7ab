package com.belrazo.standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.belrazo.binder.BusHolder;
import com.belrazo.binder.board.BinderModel;
import com.belrazo.binder.board.BoardController;
import com.belrazo.binder.board.BoardState;
import com.belrazo.binder.board.CreateBinderModel;
import com.belrazo.binder.conversation.MXConversationActivity;
import com.belrazo.binder.message.PayloadMessage;
import com.belrazo.binder.message.Token;
import com.belrazo.binder.reactor.Reactor;
import com.belrazo.binder.tabs.MainActivity;
import com.belrazo.binder.util.MXAlertDialog;
import com.belrazo.proto.BelrazoMessages.BoardAccessType;
import com.belrazo.proto.BelrazoMessages.BoardInfo;
import com.belrazo.proto.BelrazoMessages.BoardUserStatus;
import com.belrazo.proto.BelrazoMessages.FeedType;
import com.belrazo.proto.BelrazoMessages.ResponseCode;
import com.belrazo.proto.BelrazoMessages.UserInfo;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.squareup.otto.Subscribe;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Binders: a signed-in user creates a binder as the app's screens do and finds it in the binder
 * list of the main screen; deleting (owner) or leaving (member) takes it off the list; a
 * non-member's opening of a binder fails.
 */
@RunWith(RobolectricTestRunner.class)
public class BindersTest extends Screens {
    private static Hub hub;

    @BeforeClass
    public static void server() throws Exception {
        hub = StandIn.start();
    }

    private ActivityController<MainActivity> mainScreen() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        screens.add(c);
        return c;
    }

    @Test
    public void createdBinderIsListedAndOpened() throws Exception {
        logIn(newAccount());
        ActivityController<MainActivity> main = mainScreen();

        // the review screen's Create: topic and cover into the model, then the main screen creates it
        File cover = File.createTempFile("cover", ".png");
        cover.deleteOnExit();
        Files.write(cover.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        CreateBinderModel.getInstance().setBinderName("Plans");
        CreateBinderModel.getInstance().setMode(0);
        CreateBinderModel.getInstance().setCoverPath(cover.getPath());
        main.newIntent(new Intent(main.get(), MainActivity.class).setAction("com.belrazo.action.CREATE_BINDER"));

        // the app opens the new binder once the server has made it; the list shows it under its topic
        Intent opened = waitForActivity(MXConversationActivity.class);
        BoardState listed = named("Plans");
        assertNotNull(listed);
        assertEquals(listed.getBoardUid(), opened.getStringExtra("@BELRAZO_BINDER_TARGET_BINDER_ID@"));
    }

    @Test
    public void ownerDeletesBinderForEveryone() throws Exception {
        String email = newAccount();
        Hub.Board b = binderOf(hub.accountByEmail(email), "Old plans");
        hub.addMember(b, hub.accountByEmail(newAccount()), BoardAccessType.BOARD_READ_WRITE, BoardUserStatus.BOARD_MEMBER);
        logIn(email);
        mainScreen();

        removeThroughMenu("Old plans");

        waitFor("the binder off the list", () -> named("Old plans") == null);
        assertNull(hub.board(b.id));
    }

    @Test
    public void memberLeavesBinderOthersKeep() throws Exception {
        Hub.Account owner = hub.accountByEmail(newAccount());
        Hub.Board b = binderOf(owner, "Shared plans");
        String email = newAccount();
        hub.addMember(b, hub.accountByEmail(email), BoardAccessType.BOARD_READ_WRITE, BoardUserStatus.BOARD_MEMBER);
        logIn(email);
        mainScreen();

        removeThroughMenu("Shared plans");

        waitFor("the binder off the list", () -> named("Shared plans") == null);
        assertNotNull(hub.board(b.id));
        assertEquals(BoardAccessType.BOARD_OWNER, hub.access(b, owner.id));
        assertNull(hub.access(b, hub.accountByEmail(email).id));
    }

    @Test
    public void nonMemberCannotOpenBinder() throws Exception {
        Hub.Board b = binderOf(hub.accountByEmail(newAccount()), "Private plans");
        logIn(newAccount());
        // the binder screen's outcome: 13 loaded, 59 load failed
        List<PayloadMessage> events = new ArrayList<>();
        Object screen = new Object() {
            @Subscribe
            public void on(PayloadMessage m) {
                if (m.getType() == 13 || m.getType() == 59) events.add(m);
            }
        };
        BusHolder.getInstance().register(screen);
        try {
            // as the to-do list opens the binder of a task by its id
            BoardController.forBoardId(b.id);
            waitFor("the binder's load to end", () -> !events.isEmpty());
        } finally {
            BusHolder.getInstance().unregister(screen);
        }
        assertEquals(59, events.get(0).getType());
        assertEquals(ResponseCode.RESPONSE_ERROR_NOT_FOUND.getNumber(), events.get(0).getFlags());
    }

    // ---------------------------------------------------------------- helpers

    private static String newAccount() throws Exception {
        String email = "u" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        hub.signUp(UserInfo.newBuilder().setEmail(email).setPassword("secret-1").setFirstName("Ann").setLastName("Lee").build());
        HttpURLConnection c = (HttpURLConnection) new URL(StandIn.verificationLink(email)).openConnection();
        c.setInstanceFollowRedirects(false);
        assertTrue(c.getResponseCode() < 400);
        return email;
    }

    /** A binder made on the server (as another client would), with its creation feed. */
    private static Hub.Board binderOf(Hub.Account owner, String name) {
        Hub.Board b = hub.createBoard(owner, BoardInfo.newBuilder().setName(name).build());
        hub.feed(b, owner, FeedType.FEED_BOARD_CREATE);
        return b;
    }

    /** As the log-in screen does with email and password: the session's auth service. */
    private static void logIn(String email) throws Exception {
        StandIn.logIn(email, "secret-1");
    }

    /** The binder list's Delete/Leave item, then the confirmation's button. */
    private void removeThroughMenu(String name) {
        waitFor("the binder in the list", () -> named(name) != null);
        Token token = new Token(199);
        token.setSpare(named(name));
        BusHolder.getInstance().post(token);
        Intent confirm = waitForActivity(MXAlertDialog.class);
        screens.add(Robolectric.buildActivity(MXAlertDialog.class, confirm).setup());
        shadowOf(Looper.getMainLooper()).idle();
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
    }

    private static BoardState named(String name) {
        for (BoardState b : BinderModel.getInstance().getAllBoards()) {
            if (name.equals(b.getName())) return b;
        }
        return null;
    }

    private static Intent waitForActivity(Class<?> type) {
        Intent[] found = new Intent[1];
        waitFor(type.getSimpleName(), () -> {
            Intent i;
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static void waitFor(String what, BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
