/*
 * Signed-out landing screen: a story pager with dot indicators, plus a ViewFlipper that holds the
 * signup and login forms. onCreate takes the session's auth service, makes this activity its
 * callback and hands the same instance to both form fragments. Auth callbacks and SSO deep links
 * become ProgressMessage events on the shared bus. This activity subscribes to those events: types
 * 1 and 3 navigate onward, type 2 shows a login error and type 4 a signup error. onDestroy
 * unregisters from the bus, recycles pager views and cleans up the auth service.
 */
package com.belrazo.binder.landingpage;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.BusHolder;
import com.belrazo.binder.ErrorHelper;
import com.belrazo.binder.InvitationDialogActivity;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.anim.AnimationUtils2;
import com.belrazo.binder.board.AccountManager;
import com.belrazo.binder.board.AuthCallback;
import com.belrazo.binder.board.AuthServiceBase;
import com.belrazo.binder.board.Member;
import com.belrazo.binder.message.ProgressMessage;
import com.belrazo.binder.tabs.MainActivity;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.FragmentUtil;
import com.belrazo.binder.util.MXAlertDialog;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.util.ViewRecycler;
import com.belrazo.binder.widget.ProgressHud;
import com.belrazo.jhk.R;
import com.squareup.otto.Subscribe;

public class SignedOutActivity extends InvitationDialogActivity implements ViewPager.OnPageChangeListener, View.OnClickListener, AuthCallback {
    /**
     * One ImageView per child of the viewGroup layout; dot i marks story page i + 1.
     */
    private ImageView[] dots = null;
    private ViewPager pager = null;
    private StoryPagerAdapter pagerAdapter = null;

    private ViewFlipper viewFlipper;
    private SignupFragment signupFragment;
    private LoginFragment loginFragment;

    /**
     * Obtained in onCreate, then cleaned up and nulled in onDestroy.
     */
    private AuthServiceBase loginManager;

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loginManager = BinderApplicationDelegate.getSession().getAuthService();
        // The callback is set before the fragments receive the service, so results from either
        // form arrive in this activity.
        loginManager.setCallback(this);

        setContentView(R.layout.activity_signed_out);
        contentView = super.findViewById(R.id.MX_RootView);

        if (AndroidUtils.isPhone(this)) {
            super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        TextView loginButton = (TextView) super.findViewById(R.id.btn_login);
        if (loginButton != null) {
            loginButton.setOnClickListener(this);
        }

        TextView signupButton = (TextView) super.findViewById(R.id.btn_signup);
        if (signupButton != null) {
            signupButton.setOnClickListener(this);
        }

        LinearLayout layout = (LinearLayout) super.findViewById(R.id.viewGroup);
        if (layout != null) {
            // Every child of viewGroup is cast to ImageView, so any other child type throws a
            // ClassCastException.
            int dotNum = layout.getChildCount();
            dots = new ImageView[dotNum];
            for (int i = 0; i < dotNum; i++) {
                dots[i] = (ImageView) layout.getChildAt(i);
            }
        }

        pager = (ViewPager) super.findViewById(R.id.vp_pages);
        if (pager != null) {
            // Keeps one page on each side of the current one alive.
            pager.setOffscreenPageLimit(1);

            int pageMargin = getResources().getDimensionPixelSize(R.dimen.guide_page_margin);
            pager.setPageMargin(pageMargin);
            pager.setOnPageChangeListener(this);
            pagerAdapter = new StoryPagerAdapter(this);
            pager.setAdapter(pagerAdapter);
            // Starts on item 1, the first real story page, because item 0 is padding.
            pager.setCurrentItem(1);
        }

        viewFlipper = (ViewFlipper) super.findViewById(R.id.flipper);

        // Either fragment may be absent from the layout; only the ones present receive the auth
        // service.
        signupFragment = (SignupFragment) FragmentUtil.findFragmentById(getSupportFragmentManager(), R.id.signup_fragment);
        if (signupFragment != null) {
            signupFragment.setLoginManager(loginManager);
        }

        loginFragment = (LoginFragment) FragmentUtil.findFragmentById(getSupportFragmentManager(), R.id.login_fragment);
        if (loginFragment != null) {
            loginFragment.setLoginManager(loginManager);
        }

        if (isSplashSupported()) {
            // When isSplashSupported returns true, UpdateFragment is opened in a stack activity on
            // top of this screen.
            UiUtils.startStackActivity(this, MXStackActivity.class, UpdateFragment.class.getName(), null);
        }

        BusHolder.getInstance().register(this);

        // When the account does not need an upgrade, the email verification screen opens
        // immediately on top.
        if (!AccountManager.getInstance().needsUpgrade()) {
            goToEmailVerification();
        }

        // Both onCreate and onNewIntent pass their intent here, so an SSO deep link works whether
        // or not this activity is already running.
        checkIntent(super.getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        checkIntent(intent);
    }

    private void checkIntent(Intent intent) {
        if (intent == null) {
            Log.e("SignedOutActivity", "checkIntent(), intent is null");
        } else {
            Uri uri = intent.getData();
            Log.d("SignedOutActivity", "checkIntent(), uri = " + uri);
            if (uri != null) {
                String scheme = uri.getScheme();
                // Only the belrazo-sso-login scheme is handled. Progress is shown before the query
                // parameters are read.
                if ("belrazo-sso-login".equals(scheme)) {
                    ProgressHud.showMessage(this, getString(R.string.Logging_In));

                    String c_user = uri.getQueryParameter("c_user");
                    String token = uri.getQueryParameter("token");

                    // With a missing token or c_user, the attempt is logged as failed and progress
                    // is dismissed.
                    if (TextUtils.isEmpty(token) || TextUtils.isEmpty(c_user)) {
                        Log.e("SignedOutActivity", "sso login failed");
                        ProgressHud.dismissLocked();
                    } else {
                        Log.d("SignedOutActivity", "start sso login");

                        int nRet = loginManager.verifyAccessToken(c_user, token);
                        // As in AbstractLoginFragment, code 10101 posts the login-success event;
                        // other codes post nothing here.
                        if (nRet == 10101) {
                            postLoginSuccessEvent();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onRegisterSucceeded() {
        Log.d("SignedOutActivity", "onUserRegisterSuccess");
        ProgressHud.dismissLocked();
        postRegisterSuccessEvent();
    }

    @Override
    public void onRegisterFailed(int errorCode, String message) {
        Log.d("SignedOutActivity", "onUserRegisterFailed errorCode=" + errorCode
                + " message=" + message);

        ProgressHud.dismissLocked();

        // Type 4 carries the error code and message, which onUserRegisterLoginEvent turns into a
        // signup error.
        ProgressMessage key = new ProgressMessage(4);
        key.setErrorCode(errorCode);
        key.setMessage(message);

        BusHolder.getInstance().post(key);
    }

    @Override
    public void onLoginSucceeded() {
        Log.d("SignedOutActivity", "onUserLoginSuccess()");
        ProgressHud.dismissLocked();
        postLoginSuccessEvent();
    }

    @Override
    public void onLoginFailed(int errorCode, String message) {
        Log.d("SignedOutActivity", "onUserLoginFailed errorCode=" + errorCode
                + " message=" + message);
        ProgressHud.dismissLocked();

        // A login failure still counts as success when user state is already set.
        if (BinderApplicationDelegate.isUserStateSet()) {
            postLoginSuccessEvent();
        } else {
            postLoginFailedEvent(errorCode, message);
        }
    }

    @Override
    public void onSsoOptionsLoaded(Member ssoInfo) {

    }

    @Override
    public void onSsoOptionsFailed(int errorCode, String message) {

    }

    @Override
    public void onTokenReceived(String oauthToken, String oauthStoken, long sessionKeyExpired) {

    }

    @Override
    public void onAccessTokenFailed(int errorCode, String message) {

    }

    @Override
    public void onUpgradeRequired() {
        String message = getString(R.string.Application_Need_Upgrade);
        MXAlertDialog.showMessage(this, message, null);
    }

    /**
     * @see View.OnClickListener#onClick(View)
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_signup:
                showSignupForm();
                break;

            case R.id.btn_login:
                showLoginForm();
                break;
            default:
                break;
        }
    }

    private void showLoginForm() {
        if (viewFlipper != null) {
            // Flipper order is landing page, then signup if its fragment exists, then login. So
            // login is child 2 with a signup fragment and child 1 without one.
            int showId = (signupFragment != null) ? 2 : 1;
            AnimationUtils2.animateTo(viewFlipper, AnimationUtils2.Direction.RIGHT_LEFT, showId, 200);
            View loginView = viewFlipper.getChildAt(showId);
            // The chosen child must contain edt_email; otherwise this dereference throws.
            EditText emailEdit = (EditText) loginView.findViewById(R.id.edt_email);
            emailEdit.requestFocus();
        }
    }

    private void showSignupForm() {
        if (viewFlipper != null) {
            int showId = 1;
            // Signup is always child 1 and must contain edit_firstname.
            AnimationUtils2.animateTo(viewFlipper, AnimationUtils2.Direction.RIGHT_LEFT, showId, 200);
            View signupView = viewFlipper.getChildAt(showId);
            EditText firstNameEdit = (EditText) signupView.findViewById(R.id.edit_firstname);
            firstNameEdit.requestFocus();
        }
    }

    /* (non-Javadoc)
     * @see android.support.v4.view.ViewPager.OnPageChangeListener#onPageScrolled(int, float, int)
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /* (non-Javadoc)
     * @see android.support.v4.view.ViewPager.OnPageChangeListener#onPageSelected(int)
     */
    @Override
    public void onPageSelected(int position) {
        if (pager != null) {
            // Items 0 and count-1 are padding. Selecting 0 jumps to 1, and with six items
            // selecting 5 jumps to 4.
            if (position == 0) {
                int currentItem = position + 1;
                pager.setCurrentItem(currentItem);
            } else if (position == (pagerAdapter.getCount() - 1)) {
                int currentItem = position - 1;
                pager.setCurrentItem(currentItem);
            }

            // story pages are 1-4 (StoryPagerAdapter pads 0 and 5), their dots 0-3
            int currentItem = pager.getCurrentItem();
            // Converts the pager item to a dot index, so item 3 lights dot 2.
            updatePageIndicator(currentItem - 1);
        }
    }

    /* (non-Javadoc)
     * @see android.support.v4.view.ViewPager.OnPageChangeListener#onPageScrollStateChanged(int)
     */
    @Override
    public void onPageScrollStateChanged(int state) {
    }

    private void updatePageIndicator(int selPos) {
        if (dots != null) {
            for (int i = 0; i < dots.length; i++) {
                // selPos must lie within 0..dots.length-1. The selected dot is set on every pass
                // and each other dot is reset.
                dots[selPos].setImageResource(R.drawable.dot_selected);
                if (selPos != i) {
                    dots[i].setImageResource(R.drawable.dot);
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        // Unregisters first so no bus event reaches this activity during teardown.
        BusHolder.getInstance().unregister(this);

        ViewRecycler.recycleViews(pagerAdapter);

        if (loginManager != null) {
            // Releases the auth service and drops the reference.
            loginManager.cleanup();
            loginManager = null;
        }

        super.onDestroy();
    }

    @Subscribe
    public void onUserRegisterLoginEvent(ProgressMessage key) {
        int evtType = key.getEventType();
        switch (evtType) {
            // Type 1 (login success) and type 3 (register success) both go through
            // navigateAfterRegister.
            case 1:
            case 3:
                navigateAfterRegister();
                break;
            case 2:
                ErrorHelper.showLoginError(this, key.getErrorCode());
                break;
            case 4:
                ErrorHelper.showSignupError(this, key.getErrorCode());
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Kills the app process after the default back handling, so Back from this screen ends the
        // whole app.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void goToMainWithInvite() {
        Intent intent = new Intent(this, MainActivity.class);
        // Sets show_invite_contacts_for_first_user to true on the intent and finishes this screen.
        intent.putExtra("show_invite_contacts_for_first_user", true);
        super.startActivity(intent);
        super.finish();
    }

    private void goToEmailVerification() {
        Intent intent = new Intent(this, EmailVerificationActivity.class);
        // This activity is not finished, so it stays beneath the verification screen.
        super.startActivity(intent);
    }

    private boolean navigateAfterRegister() {
        // Opens email verification when no upgrade is needed; otherwise opens the main screen with
        // the invite extra.
        if (!AccountManager.getInstance().needsUpgrade()) {
            goToEmailVerification();
            return false;
        } else {
            goToMainWithInvite();
            return true;
        }
    }

    private void postLoginSuccessEvent() {
        // Event types used here: 1 is login success, 3 is register success and 2 is login failure
        // with code and message.
        ProgressMessage key = new ProgressMessage(1);
        BusHolder.getInstance().post(key);
    }

    private void postRegisterSuccessEvent() {
        ProgressMessage key = new ProgressMessage(3);
        BusHolder.getInstance().post(key);
    }

    private void postLoginFailedEvent(int errorCode, String message) {
        ProgressMessage key = new ProgressMessage(2);
        key.setErrorCode(errorCode);
        key.setMessage(message);
        BusHolder.getInstance().post(key);
    }
}
