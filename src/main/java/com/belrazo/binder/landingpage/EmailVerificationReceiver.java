/*
 * Broadcast receiver tied to an email verification screen: when a broadcast reports the email as
 * verified, it opens the main activity and closes that screen.
 */
package com.belrazo.binder.landingpage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belrazo.binder.tabs.MainActivity;

class EmailVerificationReceiver extends BroadcastReceiver {
    final EmailVerificationActivity activity;

    EmailVerificationReceiver(EmailVerificationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            // A missing extra reads as false, so only an explicit true leads on; a null intent is
            // ignored.
            boolean emailVerified = intent.getBooleanExtra("emailVerified", false);
            EmailVerificationActivity.logger.debug("EmailVerificationActivity", "onReceive(), emailVerified = " + emailVerified);
            if (emailVerified) {
                Intent mainIntent = new Intent(activity, MainActivity.class);
                // CLEAR_TOP closes any activities above an existing main activity in the task.
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(mainIntent);
                activity.finish();
            }
        }
    }
}
