package com.belrazo.standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.landingpage.SignedOutActivity;
import com.belrazo.binder.tabs.MainActivity;
import com.belrazo.jhk.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Sign-up, the verification link and log-in, through the app's signed-out screen. */
@RunWith(RobolectricTestRunner.class)
public class SignUpLogInTest {
    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    private static void until(String what, Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    private static SignedOutActivity signedOut() {
        return Robolectric.buildActivity(SignedOutActivity.class).setup().get();
    }

    private static View fragmentView(SignedOutActivity a, int id) {
        return a.getSupportFragmentManager().findFragmentById(id).getView();
    }

    /** Whether the activity has started one of the given class (the intents before it are dropped). */
    private static boolean started(android.app.Activity a, Class<?> c) {
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(c.getName())) return true;
        }
        return false;
    }

    @Test
    public void signUpVerifyThenLogIn() throws Exception {
        String email = "ada@example.com";
        SignedOutActivity a = signedOut();
        View signup = fragmentView(a, R.id.signup_fragment);
        type(signup, R.id.edit_firstname, "Ada");
        type(signup, R.id.edit_lastname, "Lovelace");
        type(signup, R.id.edit_email, email);
        type(signup, R.id.edit_password, "s3cret");
        signup.findViewById(R.id.btn_signup).performClick();
        until("sign-up", () -> started(a, MainActivity.class));
        assertTrue(BinderApplicationDelegate.isUserStateSet());

        HttpURLConnection c = (HttpURLConnection) new URL(StandIn.verificationLink(email)).openConnection();
        assertEquals(200, c.getResponseCode());
        assertTrue(StandIn.start().accountByEmail(email).emailVerified);

        BinderApplicationDelegate.getInstance().logout();
        until("log-out", BinderApplicationDelegate::isUserStateNone);

        SignedOutActivity b = signedOut();
        View login = fragmentView(b, R.id.login_fragment);
        type(login, R.id.edt_email, email);
        type(login, R.id.edt_password, "s3cret");
        login.findViewById(R.id.button_login).performClick();
        until("log-in", () -> started(b, MainActivity.class));
        assertTrue(BinderApplicationDelegate.isUserOnline());
    }
}
