/*
 * Runnable, run later against a login fragment, that shows the login-failed message with the
 * incorrect email or password text.
 */
package com.belrazo.binder.landingpage;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.jhk.R;

class LoginFailedRunnable implements Runnable {

    final LoginFragment fragment;

    LoginFailedRunnable(LoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // Skips the message when the fragment is already being removed.
        if (fragment.isRemoving()) {
            return;
        }

        fragment.showMessage(R.string.Log_In_Failed, BinderApplicationDelegate.getString(R.string.Incorrect_email_or_password_Please_verify_and_try_again));
    }
}
