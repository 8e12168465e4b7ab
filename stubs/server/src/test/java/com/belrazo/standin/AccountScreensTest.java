package com.belrazo.standin;

import static com.belrazo.standin.StandIn.until;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.board.AccountManager;
import com.belrazo.binder.landingpage.EmailVerificationActivity;
import com.belrazo.binder.landingpage.SignedOutActivity;
import com.belrazo.binder.profile.ProfileActivity;
import com.belrazo.binder.reactor.Reactor;
import com.belrazo.binder.tabs.MainActivity;
import com.belrazo.jhk.R;
import com.belrazo.proto.BelrazoMessages.UserInfo;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The account's screens: email verification, and the profile editor reached from the side menu's settings. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest extends Screens {
    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    /** The next screen of this class that the activity started (the other screens before it are dropped), or null. */
    private static Intent next(Activity a, Class<?> c) {
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(c.getName())) return i;
        }
        return null;
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** A new unverified account, logged in through the signed-out screen's log-in form. */
    private void loggedIn(String email) throws Exception {
        StandIn.start().signUp(UserInfo.newBuilder().setEmail(email).setPassword("s3cret").setFirstName("Ann").setLastName("Lee").build());
        SignedOutActivity a = openScreen(SignedOutActivity.class, null);
        tap(a.findViewById(R.id.btn_login));
        View login = a.getSupportFragmentManager().findFragmentById(R.id.login_fragment).getView();
        type(login, R.id.edt_email, email);
        type(login, R.id.edt_password, "s3cret");
        tap(login.findViewById(R.id.button_login));
        until("log-in", () -> next(a, MainActivity.class) != null);
    }

    /** The settings screen, from the main screen's side menu. */
    private ProfileActivity settingsFromSideMenu(MainActivity main) throws Exception {
        sideMenu(main, 7);
        return openScreen(ProfileActivity.class, next(main, ProfileActivity.class));
    }

    private static String header(ProfileActivity settings, int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    @Test
    public void openingTheVerificationLinkMovesTheVerificationScreenOn() throws Exception {
        String email = "vera@example.com";
        loggedIn(email);
        EmailVerificationActivity screen = openScreen(EmailVerificationActivity.class, null);
        assertTrue(((TextView) screen.findViewById(R.id.tv_sent_email)).getText().toString().contains(email));

        HttpURLConnection c = (HttpURLConnection) new URL(StandIn.verificationLink(email)).openConnection();
        assertEquals(200, c.getResponseCode());

        until("the screen moves on", () -> screen.isFinishing() && next(screen, MainActivity.class) != null);
        assertTrue(AccountManager.getInstance().getAccount().isEmailVerified());
    }

    @Test
    public void aNameSavedInTheProfileEditorShowsInTheSettingsHeaderAndStays() throws Exception {
        String email = "grace@example.com";
        loggedIn(email);
        MainActivity main = openScreen(MainActivity.class, null);
        ProfileActivity settings = settingsFromSideMenu(main);
        assertEquals("Ann Lee", header(settings, R.id.tv_name));
        assertEquals(email, header(settings, R.id.tv_email));

        tap(settings.findViewById(R.id.text_view_container));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        type(settings.getWindow().getDecorView(), R.id.edt_first_name, "Grace");
        type(settings.getWindow().getDecorView(), R.id.edt_last_name, "Hopper");
        tap(settings.findViewById(R.id.btn_save));
        assertTrue(settings.isFinishing());

        Hub.Account me = StandIn.start().accountByEmail(email);
        until("the server's confirmation", () -> "Grace Hopper".equals(me.info.getName())
                && BinderApplicationDelegate.getSession().getUserSession().getUserInfo().getUser().getRevision() == me.revision);
        ProfileActivity again = settingsFromSideMenu(main);
        assertEquals("Grace Hopper", header(again, R.id.tv_name));
    }

    @Test
    public void aPhoneSavedInTheProfileEditorShowsInTheSettingsHeaderAndTheEditor() throws Exception {
        String email = "phil@example.com";
        loggedIn(email);
        MainActivity main = openScreen(MainActivity.class, null);
        ProfileActivity settings = settingsFromSideMenu(main);
        View header = settings.findViewById(R.id.text_view_container);
        assertTrue(header.isShown());
        tap(header);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        type(settings.getWindow().getDecorView(), R.id.edit_profile_phone, "+1 555 0123");
        tap(settings.findViewById(R.id.btn_save));

        Hub.Account me = StandIn.start().accountByEmail(email);
        until("the server's confirmation", () -> "+1 555 0123".equals(me.info.getPhoneNumber())
                && BinderApplicationDelegate.getSession().getUserSession().getUserInfo().getUser().getRevision() == me.revision);
        ProfileActivity again = settingsFromSideMenu(main);
        assertEquals("+1 555 0123", header(again, R.id.tv_phone));
        tap(again.findViewById(R.id.text_view_container));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("+1 555 0123", ((EditText) again.findViewById(R.id.edit_profile_phone)).getText().toString());
    }

    @Test
    public void aTakenEmailTypedInTheProfileEditorGetsTheTakenAddressMessageAndAFreeOneIsSaved() throws Exception {
        String email = "ted@example.com";
        StandIn.start().signUp(UserInfo.newBuilder().setEmail("tess@example.com").setPassword("pw").setFirstName("Tess").build());
        loggedIn(email);
        MainActivity main = openScreen(MainActivity.class, null);
        ProfileActivity settings = settingsFromSideMenu(main);
        tap(settings.findViewById(R.id.text_view_container));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        type(settings.getWindow().getDecorView(), R.id.edit_profile_email, "tess@example.com");
        tap(settings.findViewById(R.id.btn_save));
        String taken = settings.getString(R.string.There_is_already_an_account_with_this_email_address);
        until("the taken-address message", () -> taken.equals(ShadowToast.getTextOfLatestToast()));
        Hub.Account me = StandIn.start().accountByEmail(email);
        assertEquals(email, me.email);
        ProfileActivity again = settingsFromSideMenu(main);
        assertEquals(email, header(again, R.id.tv_email));

        tap(again.findViewById(R.id.text_view_container));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        type(again.getWindow().getDecorView(), R.id.edit_profile_email, "ted.lee@example.com");
        tap(again.findViewById(R.id.btn_save));
        until("the server's confirmation", () -> "ted.lee@example.com".equals(me.email)
                && BinderApplicationDelegate.getSession().getUserSession().getUserInfo().getUser().getRevision() == me.revision);
        assertEquals("ted.lee@example.com", header(settingsFromSideMenu(main), R.id.tv_email));
    }
}
