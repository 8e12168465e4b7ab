/*
 * Tells the user a verification email was sent to the account's address and waits for
 * verification. An EmailVerificationReceiver bound to this activity is registered with
 * LocalBroadcastManager for the EMAIL_VERIFICATION action in onCreate and unregistered in
 * onDestroy. navigateUp and resendEmail are the two user actions.
 */
package com.belrazo.binder.landingpage;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.activity.DialogStackActivity;
import com.belrazo.binder.board.AccountManager;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.jhk.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmailVerificationActivity extends DialogStackActivity {
    static Logger logger = LoggerFactory.getLogger(EmailVerificationActivity.class);

    /**
     * Built with this activity and registered only between onCreate and onDestroy.
     */
    private BroadcastReceiver verificationReceiver = new EmailVerificationReceiver(this);

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.setContentView(R.layout.activity_email_verification);
        TextView textView = (TextView) super
                .findViewById(R.id.tv_sent_email);
        AccountManager accountManager = AccountManager.getInstance();
        // accountType actually holds the account email. It is inserted into the sent-email string,
        // which Html.fromHtml parses so any markup in that resource is rendered.
        String accountType = accountManager.getEmail();
        String sentText = BinderApplicationDelegate
                .getFormattedString(R.string.We_sent_an_email_to_you_at,
                        new Object[]{accountType});
        textView.setText(Html.fromHtml(sentText));

        // LocalBroadcastManager delivers only broadcasts sent within this app's process.
        LocalBroadcastManager.getInstance(this).registerReceiver(verificationReceiver,
                new IntentFilter("belrazo.intent.action.EMAIL_VERIFICATION"));
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Runs only when the activity is finishing and the account is not suspended.
        if (isFinishing() && !AccountManager.getInstance().isSuspended()) {
            AccountManager.getInstance().getUserType();
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(verificationReceiver);
        super.onDestroy();
    }

    public void navigateUp(View view) {
        // Finishes this activity, returning to whatever screen is beneath it.
        super.finish();
    }

    public void resendEmail(View view) {
        AccountManager accountManager = AccountManager.getInstance();
        // The toast appears only when getBinderLimit returns 10001; any other result gives no
        // feedback.
        if (accountManager.getBinderLimit() == 10001) {
            UiUtils.showCenteredToast(this, R.string.Email_resent);
        }
    }
}
