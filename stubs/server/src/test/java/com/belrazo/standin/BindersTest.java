package com.belrazo.standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.os.Looper;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.UserState;
import com.belrazo.binder.board.BinderModel;
import com.belrazo.binder.board.BoardState;
import com.belrazo.binder.board.CreateBinderModel;
import com.belrazo.binder.tabs.MainActivity;
import com.belrazo.proto.BelrazoMessages.UserInfo;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/** Binders: a signed-in user creates a binder as the app's screens do, and the binder list shows it. */
@RunWith(RobolectricTestRunner.class)
public class BindersTest {
    private static Hub hub;

    @BeforeClass
    public static void server() throws Exception {
        hub = StandIn.start();
    }

    @Test
    public void createdBinderIsListed() throws Exception {
        logIn(newAccount());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();

        // the create-binder review screen: topic into the model, then MainActivity is asked to create it
        CreateBinderModel.getInstance().setBinderId("Plans");
        CreateBinderModel.getInstance().setMode(0);
        main.newIntent(new Intent(main.get(), MainActivity.class).setAction("com.belrazo.action.CREATE_BINDER"));

        waitFor("the new binder in the binder list", () -> named("Plans") != null);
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

    /** As the log-in screen does with email and password: the session's auth service. */
    private static void logIn(String email) {
        waitFor("the connection", () -> BinderApplicationDelegate.getSession().isWebsocketConnected());
        assertEquals(10001, BinderApplicationDelegate.getSession().getAuthService().login(email, "secret-1"));
        waitFor("online", () -> BinderApplicationDelegate.getSession().getUserState() == UserState.USER_STATE_ONLINE
                && BinderApplicationDelegate.isSyncCompleted());
    }

    private static BoardState named(String name) {
        for (BoardState b : BinderModel.getInstance().getAllBoards()) {
            if (name.equals(b.getName())) return b;
        }
        return null;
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
