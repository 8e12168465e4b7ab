/*
 * Runnable that turns a login result code into feedback on the login fragment, doing nothing if
 * the fragment is being removed.
 */
package com.belrazo.binder.landingpage;

import com.belrazo.binder.widget.ProgressHud;
import com.belrazo.jhk.R;

class LoginResultRunnable implements Runnable {
    final LoginFragment fragment;
    final int resultCode;

    LoginResultRunnable(LoginFragment fragment, int resultCode) {
        this.fragment = fragment;
        this.resultCode = resultCode;
    }

    @Override
    public void run() {
        if (fragment.isRemoving()) {
            return;
        }

        // Code 10001 shows the logging-in progress HUD, 10101 posts the login event, 10000 shows
        // nothing, and any other code shows the network-connectivity message.
        if (resultCode == 10001) {
            ProgressHud.showMessage(fragment.getActivity(), fragment.getString(R.string.Logging_In));

        } else if (resultCode == 10101) {
            fragment.postLoginEvent();

        } else if (resultCode != 10000) {
            fragment.showMessage(fragment.getString(R.string.Network_connectivity_is_required_to_complete_the_task));
        }
    }
}
