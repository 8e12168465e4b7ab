package com.belrazo.standin;

import static com.belrazo.standin.StandIn.until;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.board.AccountManager;
import com.belrazo.binder.board.BoardState;
import com.belrazo.binder.chat.FeedItem;
import com.belrazo.binder.conversation.MXConversationActivity;
import com.belrazo.binder.filedialog.FilesFragment;
import com.belrazo.binder.landingpage.SignedOutActivity;
import com.belrazo.binder.reactor.Reactor;
import com.belrazo.binder.tabs.MainActivity;
import com.belrazo.binder.util.MXAlertDialog;
import com.belrazo.jhk.R;
import com.belrazo.proto.BelrazoMessages.BoardInfo;
import com.belrazo.proto.BelrazoMessages.CachedObject;
import com.belrazo.proto.BelrazoMessages.Comment;
import com.belrazo.proto.BelrazoMessages.RequestType;
import com.belrazo.proto.BelrazoMessages.UserInfo;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Sign-up, the verification link and log-in, through the app's signed-out screen. */
@RunWith(RobolectricTestRunner.class)
public class SignUpLogInTest extends Screens {
    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    private SignedOutActivity signedOut() {
        return signedOut(null);
    }

    private SignedOutActivity signedOut(Intent intent) {
        ActivityController<SignedOutActivity> c = Robolectric.buildActivity(SignedOutActivity.class, intent).setup();
        screens.add(c);
        return c.get();
    }

    /** An outside intent as Android routes it: the activity the package manager resolves from the manifest's filters, as its component. */
    static Intent routed(Intent outside) {
        ResolveInfo to = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(outside, PackageManager.MATCH_DEFAULT_ONLY);
        assertNotNull("an activity takes " + outside, to);
        return new Intent(outside).setClassName(to.activityInfo.packageName, to.activityInfo.name);
    }

    private static View fragmentView(SignedOutActivity a, int id) {
        return a.getSupportFragmentManager().findFragmentById(id).getView();
    }

    /** The next screen of this class that the activity started (the other screens before it are dropped), or null. */
    private static Intent next(Activity a, Class<?> c) {
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(c.getName())) return i;
        }
        return null;
    }

    /**
     * The app online as this user. Waited for: the log-in replaces the connection that the app keeps with no user
     * (at start and after a log-out), and the old one's close can show the user offline for a moment.
     */
    private static void online(String email) throws Exception {
        until(email + " online", () -> BinderApplicationDelegate.isUserOnline() && email.equals(AccountManager.getInstance().getEmail()));
    }

    /** An account made on the server side, for the rule tests below. */
    private static String account(String email) throws Exception {
        StandIn.start().signUp(UserInfo.newBuilder().setEmail(email).setPassword("s3cret").build());
        return email;
    }

    /** The signed-out screen's Sign up, once the app's connection is up with no user; then its form filled in and sent. */
    private SignedOutActivity signUp(String email, String password) throws Exception {
        SignedOutActivity a = signedOut();
        until("the app's connection", () -> {
            String roster = BinderApplicationDelegate.getSession().getUserSession().getRosterId();
            return StandIn.start().peers.stream().anyMatch(p -> p.rosterId().equals(roster) && p.userId() == null);
        });
        View button = a.findViewById(R.id.btn_signup);
        assertTrue(button.isShown());
        tap(button);
        View signup = fragmentView(a, R.id.signup_fragment);
        assertTrue(signup.isShown());
        type(signup, R.id.edit_firstname, "Ada");
        type(signup, R.id.edit_lastname, "Lovelace");
        type(signup, R.id.edit_email, email);
        type(signup, R.id.edit_password, password);
        tap(signup.findViewById(R.id.btn_signup));
        return a;
    }

    private SignedOutActivity logIn(String email, String password) {
        SignedOutActivity a = signedOut();
        tap(a.findViewById(R.id.btn_login));
        View login = fragmentView(a, R.id.login_fragment);
        type(login, R.id.edt_email, email);
        type(login, R.id.edt_password, password);
        tap(login.findViewById(R.id.button_login));
        return a;
    }

    @Test
    public void signUpVerifyThenLogIn() throws Exception {
        String email = "ada@example.com";
        SignedOutActivity a = signUp(email, "s3cret");
        until("sign-up", () -> next(a, MainActivity.class) != null);
        assertTrue(BinderApplicationDelegate.isUserStateSet());

        HttpURLConnection c = (HttpURLConnection) new URL(StandIn.verificationLink(email)).openConnection();
        assertEquals(200, c.getResponseCode());

        BinderApplicationDelegate.getInstance().logout();
        until("log-out", BinderApplicationDelegate::isUserStateNone);

        SignedOutActivity b = logIn(email, "s3cret");
        until("log-in", () -> next(b, MainActivity.class) != null);
        online(email);
        assertTrue(AccountManager.getInstance().getAccount().isEmailVerified());
    }

    @Test
    public void signingUpAfterLoggingOutFromTheSideMenu() throws Exception {
        SignedOutActivity a = logIn(account("fay@example.com"), "s3cret");
        until("log-in", () -> next(a, MainActivity.class) != null);
        sideMenu(openScreen(MainActivity.class, null), 5);
        Button logout = ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(logout.isShown());
        tap(logout);
        until("log-out", BinderApplicationDelegate::isUserStateNone);

        SignedOutActivity b = signUp("gus@example.com", "s3cret");
        until("sign-up", () -> next(b, MainActivity.class) != null);
        assertEquals("gus@example.com", AccountManager.getInstance().getEmail());
        assertEquals("Ada Lovelace", StandIn.start().accountByEmail("gus@example.com").info.getName());
    }

    @Test
    public void afterLoggingOutAndInAgainABinderOpensWithItsMessagesAndFiles() throws Exception {
        Hub hub = StandIn.start();
        String email = account("hal@example.com");
        Hub.Board b = hub.createBoard(hub.accountByEmail(email), BoardInfo.newBuilder().setName("Plans").build());
        FilesScreensTest.stored(b);
        // the user's other device posts a message in it
        StandIn.client(email, "s3cret", RequestType.BOARD_REQUEST_CREATE_COMMENT, CachedObject.newBuilder()
                .setBoard(BoardInfo.newBuilder().setId(b.id).addComments(Comment.newBuilder().setText("see you at 9"))).build());
        SignedOutActivity a = logIn(email, "s3cret");
        until("log-in", () -> next(a, MainActivity.class) != null);
        sideMenu(openScreen(MainActivity.class, null), 5);
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        until("log-out", BinderApplicationDelegate::isUserStateNone);

        SignedOutActivity again = logIn(email, "s3cret");
        until("log-in again", () -> next(again, MainActivity.class) != null);
        ListView timeline = openScreen(MainActivity.class, null).findViewById(android.R.id.list);
        int[] row = {-1};
        until("the binder's row", () -> {
            for (int i = 0; timeline.getAdapter() != null && i < timeline.getAdapter().getCount(); i++) {
                if (timeline.getAdapter().getItem(i) instanceof BoardState && "Plans".equals(((BoardState) timeline.getAdapter().getItem(i)).getName())) row[0] = i;
            }
            return row[0] >= 0;
        });
        tapRow(timeline, row[0]);
        MXConversationActivity chat = openScreen(MXConversationActivity.class, StandIn.started(MXConversationActivity.class));
        ListView messages = chat.findViewById(R.id.chat_list);
        until("the title and the message", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (int i = 0; messages.getAdapter() != null && i < messages.getAdapter().getCount(); i++) {
                Object o = messages.getAdapter().getItem(i);
                if (o instanceof FeedItem && ((FeedItem) o).getFeed() != null && ((FeedItem) o).getFeed().getComment() != null
                        && "see you at 9".equals(((FeedItem) o).getFeed().getComment().getText())) {
                    return "Plans".equals(((TextView) chat.findViewById(R.id.tv_title)).getText().toString());
                }
            }
            return false;
        });
        String roster = BinderApplicationDelegate.getSession().getUserSession().getRosterId();
        assertTrue("the app follows the binder", hub.peers.stream().anyMatch(p -> p.rosterId().equals(roster) && p.follows(b.id)));
        tap(chat.findViewById(R.id.btn_files));
        FilesFragment files = (FilesFragment) chat.getSupportFragmentManager().findFragmentById(R.id.layout_content_container)
                .getChildFragmentManager().getFragments().stream().filter(f -> f instanceof FilesFragment).findFirst().get();
        until("the files listed", () -> files.getView().findViewById(R.id.pb_binder_loading).getVisibility() == View.GONE
                && OpenBinderFilesTest.rows(files).size() == 4);
    }

    /** The index of the dot lit under the story pager, or -1. */
    private static int litDot(SignedOutActivity a) {
        ViewGroup dots = a.findViewById(R.id.viewGroup);
        for (int i = 0; i < dots.getChildCount(); i++) {
            if (shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId() == R.drawable.dot_selected) return i;
        }
        return -1;
    }

    @Test
    public void theStoryPagerLightsTheDotOfEachStoryPageToTheLast() throws Exception {
        SignedOutActivity a = signedOut();
        ViewPager pager = a.findViewById(R.id.vp_pages);
        assertEquals(0, litDot(a));
        for (int page = 1; page < 4; page++) {
            swipe(a, pager, 1);
            assertEquals(page, litDot(a));
        }
        assertEquals(0, litDot(signedOut()));
    }

    @Test
    public void wrongPasswordIsRefusedAndLeavesTheAppSignedOut() throws Exception {
        SignedOutActivity a = logIn(account("bob@example.com"), "wrong");
        // the activity's alert (Robolectric shows managed dialogs through onCreateDialog(int), so only its id is seen)
        until("the refusal", () -> Integer.valueOf(100).equals(shadowOf(a).getLastShownDialogId()));
        assertTrue(BinderApplicationDelegate.isUserStateNone());
        assertNull(next(a, MainActivity.class));
    }

    @Test
    public void signingUpAnEmailTwiceIsRefused() throws Exception {
        SignedOutActivity a = signUp(account("cyd@example.com"), "other");
        Intent[] alert = new Intent[1];
        until("the refusal", () -> (alert[0] = next(a, MXAlertDialog.class)) != null);
        assertTrue(alert[0].getExtras().toString().contains(a.getString(R.string.There_is_already_an_account_with_this_email_address)));
        assertTrue(BinderApplicationDelegate.isUserStateNone());
    }

    @Test
    public void anUnverifiedAccountLogsInAndTheAppSeesItUnverified() throws Exception {
        SignedOutActivity a = logIn(account("dee@example.com"), "s3cret");
        until("log-in", () -> next(a, MainActivity.class) != null);
        assertFalse(AccountManager.getInstance().getAccount().isEmailVerified());
    }

    @Test
    public void theBrowserSignInLinkLogsIn() throws Exception {
        String email = account("eve@example.com");
        SignedOutActivity a = signedOut();
        tap(a.findViewById(R.id.btn_login));
        tap(fragmentView(a, R.id.login_fragment).findViewById(R.id.btn_other_login));
        Uri page = shadowOf(a.getApplication()).getNextStartedActivity().getData();

        // the browser's part: the form of that page, sent with the account's email and password
        HttpURLConnection c = (HttpURLConnection) new URL(page.getScheme() + "://" + page.getEncodedAuthority() + page.getPath()).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        c.getOutputStream().write(("email=" + email + "&password=s3cret&target="
                + URLEncoder.encode(page.getQueryParameter("target"), "UTF-8")).getBytes("UTF-8"));
        assertEquals(302, c.getResponseCode());

        // the link the browser opens, as Android routes it: to the activity that takes it, whose launch mode hands it to
        // the signed-out screen already open, through its onNewIntent
        Intent link = routed(new Intent(Intent.ACTION_VIEW, Uri.parse(c.getHeaderField("Location"))).addCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(a.getComponentName(), link.getComponent());
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, a.getPackageManager().getActivityInfo(link.getComponent(), 0).launchMode);
        screens.get(screens.size() - 1).newIntent(link);
        until("log-in", () -> next(a, MainActivity.class) != null);
        online(email);
        assertNull("the main screen started once", next(a, MainActivity.class));
    }
}
