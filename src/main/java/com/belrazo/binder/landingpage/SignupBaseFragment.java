/*
 * Base fragment for the email sign-up page: it binds the name, email and password fields, then
 * checks network, non-empty input and email format before handing the data to the login manager's
 * register call. The sign-up button and the keyboard's Done action both run that same goBack path,
 * while the back button flips the activity's view flipper to its first child. The register result
 * picks between a progress HUD, nothing, or an error dialog.
 */
package com.belrazo.binder.landingpage;

import android.annotation.SuppressLint;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.ServerConfig;
import com.belrazo.binder.anim.AnimationUtils2;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.BinderUtils;
import com.belrazo.binder.util.MXAlertDialog;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.widget.ProgressHud;
import com.belrazo.jhk.R;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Sub class of the login fragment to support Sign up with Email.
 * 
 */
public abstract class SignupBaseFragment extends AbstractLoginFragment {
	/**
	 * Filled in initViews and read by goBack, so goBack can only run once the views exist.
	 */
	private EditText firstNameField = null;
	private EditText lastNameField = null;
	private EditText emailField = null;
	private EditText passwordField = null;
	private TextView policyText;


	@Override
	protected int getLayoutId() {
		return R.layout.fragment_signup;
	}

	@Override
	protected void initViews(View root) {
		((Button) root.findViewById(R.id.btn_signup)).setOnClickListener(this);
		// Now initial the SignUp Page
		firstNameField = (EditText) root.findViewById(R.id.edit_firstname);
		lastNameField = (EditText) root.findViewById(R.id.edit_lastname);
		emailField = (EditText) root.findViewById(R.id.edit_email);
		passwordField = (EditText) root.findViewById(R.id.edit_password);

		// On SDK level 10 and below the gravity of the text fields is set in code to left and
		// vertically centered.
		if (Build.VERSION.SDK_INT <= 10) {
			firstNameField.setGravity(Gravity.LEFT
					| Gravity.CENTER_VERTICAL);
			lastNameField.setGravity(Gravity.LEFT
					| Gravity.CENTER_VERTICAL);
			emailField.setGravity(Gravity.LEFT
					| Gravity.CENTER_VERTICAL);
			passwordField.setGravity(Gravity.LEFT
					| Gravity.CENTER_VERTICAL);
		}

		// All four fields share this fragment's onEditorAction, so Done in any of them submits the
		// form.
		firstNameField.setOnEditorActionListener(this);
		lastNameField.setOnEditorActionListener(this);
		emailField.setOnEditorActionListener(this);
		passwordField.setOnEditorActionListener(this);

		policyText = (TextView) root.findViewById(R.id.tv_policy);
		// The policy string is formatted with the server URL and parsed as HTML;
		// LinkMovementMethod makes its links tappable.
		policyText.setText(Html.fromHtml(getString(
				R.string.By_clicking_Sign_Up_I_agree_to_the_Terms_of_Service_and_Privacy_Policy, ServerConfig.serverUrl)));
		policyText.setMovementMethod(LinkMovementMethod.getInstance());

		// close button
		ImageButton closeBtn = (ImageButton) root.findViewById(R.id.btn_back);
		closeBtn.setOnClickListener(this);
	}


	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;
		// Only IME_ACTION_DONE is consumed; other actions return false so the default handling
		// still applies.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			goBack();
			handled = true;
		}
		return handled;
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();
		// Sign-up submits, the back button switches to the other login view, and any other id goes
		// to the parent's handler.
		if (R.id.btn_signup == id) {
			goBack();
		} else if (R.id.btn_back == id) {
			openOtherLogin();
		} else {
			super.onClick(v);
		}
	}

	private void openOtherLogin() {
		ViewFlipper vf = (ViewFlipper) super.getActivity().findViewById(R.id.flipper);
		if (null != vf) {
			AndroidUtils.hideSoftInput(getActivity(), vf);
			// Runs only if the activity has a flipper; it hides the keyboard, then animates to
			// child 0 left to right over 200 ms.
			AnimationUtils2.animateTo(vf, AnimationUtils2.Direction.LEFT_RIGHT, 0, 200L);
		}
	}

	@SuppressLint("DefaultLocale")
	private void goBack() {
		// Hide soft input first
		AndroidUtils.hideSoftInput(getActivity(), getView());

		if (!BinderApplicationDelegate.getSession().isNetworkConnected()) {
			UiUtils.showToast(getActivity(),
					getString(R.string.Network_connectivity_is_required_to_complete_the_task));
			return;
		}

		String firstname = firstNameField.getText().toString().trim();
		String lastname = lastNameField.getText().toString().trim();
		String email = emailField.getText().toString().trim();
		String pswd = passwordField.getText().toString().trim();

		// Checks run in field order, so with both names empty the first-name field gets focus and
		// the attempt stops silently.
		if (TextUtils.isEmpty(firstname)) {
			firstNameField.requestFocus();
			return;
		}
		if (TextUtils.isEmpty(lastname)) {
			lastNameField.requestFocus();
			return;
		}
		if (TextUtils.isEmpty(email)) {
			emailField.requestFocus();
			return;
		}
		if (TextUtils.isEmpty(pswd)) {
			passwordField.requestFocus();
			return;
		}
		// An address that fails isValidEmail gets focus and ends the attempt here with no
		// message.
		if (!BinderUtils.isValidEmail((CharSequence) email)) {
			emailField.requestFocus();
			return;
		}
		email = email.toLowerCase(Locale.US);
		// The default time zone id is sent with the registration; it stays null only if no default
		// zone is returned.
		String tzId = null;
		TimeZone tz = TimeZone.getDefault();
		if (tz != null) {
			tzId = tz.getID();
		}
		// Start the signup.
		int nRet = loginManager.register(email, firstname, lastname, pswd,
				tzId);
		Log.w("Signup", "doSignup nRet = "+nRet);
		// 10001 shows the signing-up HUD and 10000 shows nothing; any other value shows a
		// login-failed dialog if a session is open, otherwise the network-connectivity dialog.
		if (nRet == 10001) {
			ProgressHud.showMessage(getActivity(),
					getString(R.string.Signing_Up));

		} else if (nRet != 10000) {
			if (BinderApplicationDelegate.isSessionOpen()) {
				MXAlertDialog.showMessage(
						getActivity(),
						getString(R.string.Login_failed), null);
			} else {
				MXAlertDialog
						.showMessage(
								getActivity(),
								getString(R.string.Network_connectivity_is_required_to_complete_the_task),
								null);

			}
		}
	}

}
