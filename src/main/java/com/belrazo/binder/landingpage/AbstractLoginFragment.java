/*
 * Provides the shared login form screen. It inflates a layout, binds the email and password fields
 * and the login, forgot-password, back and other-login buttons to itself, and sends each tap or
 * the keyboard's Done action to a handler. attemptLogin checks that both fields are filled, passes
 * them to the AuthServiceBase injected through setLoginManager, and acts on the returned status
 * code by showing progress, posting a bus event or showing an alert. setLoginManager must be
 * called before any login attempt, because attemptLogin dereferences loginManager without a null
 * check. Subclasses add their own views in initExtraViews, which onViewCreated calls right after
 * initViews, and they may override the layout, initViews or attemptLogin.
 */
package com.belrazo.binder.landingpage;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.BusHolder;
import com.belrazo.binder.LoginHelper;
import com.belrazo.binder.anim.AnimationUtils2;
import com.belrazo.binder.board.AuthServiceBase;
import com.belrazo.binder.fragment.PendingTaskFragment;
import com.belrazo.binder.message.ProgressMessage;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.MXAlertDialog;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.widget.ProgressHud;
import com.belrazo.jhk.R;

import java.net.URL;

public abstract class AbstractLoginFragment extends PendingTaskFragment implements View.OnClickListener, TextView.OnEditorActionListener {
    /**
     * Auth service that attemptLogin calls. It stays null until the host activity passes one in
     * through setLoginManager.
     */
    protected AuthServiceBase loginManager;
    private Button loginButton = null;
    protected EditText emailEdit = null;
    protected EditText passwordEdit = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stores the inflated view in the inherited contentView field and also returns it to the
        // framework.
        contentView = inflater.inflate(getLayoutId(), container, false);
        return contentView;
    }

    public void setLoginManager(AuthServiceBase authService) {
        loginManager = authService;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    protected int getLayoutId() {
        // Layout that onCreateView inflates. An override must still contain every id that
        // initViews looks up without a null check.
        return R.layout.fragment_login;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initViews(view);
        // Runs after initViews, so subclass code can rely on emailEdit and passwordEdit already
        // being set.
        initExtraViews(view);

        // The other-login button is optional in the layout, so it is wired only when present.
        Button otherLoginButton = (Button) view.findViewById(R.id.btn_other_login);
        if (otherLoginButton != null) {
            otherLoginButton.setOnClickListener(this);
        }
    }

    protected void initViews(View rootView) {
        // edt_email, edt_password, button_login and btn_back are dereferenced without checks, so a
        // layout missing any of them throws here; btn_forget_password is the only optional one.
        emailEdit = (EditText) rootView.findViewById(R.id.edt_email);
        passwordEdit = (EditText) rootView.findViewById(R.id.edt_password);

        // On API level 10 and below, the text in both fields is aligned explicitly to the left and
        // centered vertically.
        if (Build.VERSION.SDK_INT <= 10) {
            emailEdit.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            passwordEdit.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        }

        emailEdit.setOnEditorActionListener(this);
        emailEdit.setFocusable(true);
        emailEdit.requestFocus();
        passwordEdit.setOnEditorActionListener(this);
        loginButton = (Button) rootView.findViewById(R.id.button_login);
        loginButton.setOnClickListener(this);

        Button forgetPasswordBtn = (Button) rootView.findViewById(R.id.btn_forget_password);
        if (forgetPasswordBtn != null) {
            forgetPasswordBtn.setOnClickListener(this);
        }

        ImageButton btnBack = (ImageButton) rootView.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(this);
    }

    protected abstract void initExtraViews(View rootView);

    @Override
    public void onDestroy() {
        Log.d("Login", "onDestroy()");
        super.onDestroy();
    }

    /* (non-Javadoc)
     * @see android.widget.TextView.OnEditorActionListener#onEditorAction(android.widget.TextView, int, android.view.KeyEvent)
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only IME_ACTION_DONE is consumed. Every other action returns false and falls through to
        // the default editor handling.
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            attemptLogin();
            handled = true;
        }
        return handled;
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // Compares the view id against the four wired buttons; clicks from any other id are
        // ignored.
        int viewId = v.getId();

        if (R.id.button_login == viewId) {
            attemptLogin();
        } else if (R.id.btn_forget_password == viewId) {
            openForgetPassword();
        } else if (R.id.btn_back == viewId) {
            goBack();
        } else if (viewId == R.id.btn_other_login) {
            openOtherLogin();
        }
    }

    private void openOtherLogin() {
        // Hands the SSO login URL from the session's feed manager to UiUtils.openUrl, and does
        // nothing when that URL is null.
        URL url = BinderApplicationDelegate.getSession().getFeedManager().ssoLoginUrl();
        if (url != null) {
            UiUtils.openUrl(BinderApplicationDelegate.getContext(), url);
        }
    }

    private void goBack() {
        // With more than one flipper child, hides the keyboard and animates back to child 0 over
        // 200 ms. With a single child, finishes the host activity instead. In SignedOutActivity,
        // this means Back on the login form returns to child 0.
        View rootView = super.getHostActivity().findViewById(R.id.flipper);
        if (rootView != null) {
            ViewFlipper flipper = (ViewFlipper) rootView;
            int cnt = flipper.getChildCount();
            if (cnt > 1) {
                AndroidUtils.hideSoftInput(getHostActivity(), flipper);
                AnimationUtils2.animateTo(flipper, AnimationUtils2.Direction.LEFT_RIGHT, 0, 200);
            } else if (flipper != null) {
                getHostActivity().finish();
            }
        }
    }

    protected void openForgetPassword() {
        // Opens the reset-password URL from the session's feed manager.
        URL url = BinderApplicationDelegate.getSession().getFeedManager().resetPasswordUrl();
        UiUtils.openUrl(BinderApplicationDelegate.getContext(), url);
    }

    protected void attemptLogin() {
        // The keyboard is hidden and LoginHelper disabled before validation, so both happen even
        // when validation returns early.
        AndroidUtils.hideSoftInput(getHostActivity(), getRootView());
        LoginHelper.setEnabled(false);

        // Email is checked first. An empty field gets focus and the method returns without
        // contacting the service.
        boolean isVaild = !TextUtils.isEmpty(emailEdit.getText());
        if (!isVaild) {
            emailEdit.requestFocus();
            return;
        }

        isVaild = !TextUtils.isEmpty(passwordEdit.getText());
        if (!isVaild) {
            passwordEdit.requestFocus();
            return;
        }

        // The auth service returns a status code, which is logged and then dispatched on below.
        int nRet = loginManager.login(emailEdit.getText().toString(), passwordEdit.getText().toString());
        Log.d("Login", "onLoginTapped nRet = " + nRet);
        // 10001 shows progress, 10101 posts the login event, 10000 needs nothing here
        if (nRet == 10001) {
            String title = getLocalizedString(R.string.Logging_In);
            ProgressHud.showMessage(this.getHostActivity(), title);
        } else if (nRet == 10101) {
            postLoginEvent();
        } else if (nRet != 10000) {
            Log.w("Login", "onLoginTapped errrorCode = " + nRet);
            if (BinderApplicationDelegate.isSessionOpen()) {
                String failed = getLocalizedString(R.string.Login_failed);
                MXAlertDialog.showMessage(getHostActivity(), failed, null);
            } else {
                String noNetwork = getLocalizedString(R.string.Network_connectivity_is_required_to_complete_the_task);
                MXAlertDialog.showMessage(getHostActivity(), noNetwork, null);
            }
        }

    }

    protected void postLoginEvent() {
        // Posts ProgressMessage type 1 on the shared bus; SignedOutActivity treats type 1 as a
        // successful login.
        ProgressMessage evt = new ProgressMessage(1);
        BusHolder.getInstance().post(evt);
    }
}
