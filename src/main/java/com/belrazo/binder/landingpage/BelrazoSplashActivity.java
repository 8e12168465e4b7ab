/*
 * Shows the splash layout and chooses the next screen. onCreate queues message 0 on a
 * SplashHandler that wraps this activity, with a 2000 ms delay. checkAndNavigate moves on only
 * once sync has completed: to MainActivity when the user state is set, otherwise to
 * SignedOutActivity. Bus Token events of type 3 re-run that check, but only while
 * pendingNavigation is true.
 */
package com.belrazo.binder.landingpage;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.BusHolder;
import com.belrazo.binder.activity.DialogStackActivity;
import com.belrazo.binder.message.Token;
import com.belrazo.binder.tabs.MainActivity;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.jhk.R;
import com.squareup.otto.Subscribe;

public class BelrazoSplashActivity extends DialogStackActivity {
    private Handler handler = new SplashHandler(this);
    /**
     * Starts false. Package visibility lets other classes in this package set it, which enables
     * the retry in onProcessBelrazoEvent.
     */
    boolean pendingNavigation = false;

    final void checkAndNavigate() {
        // Before sync completes this method does nothing. A later type-3 Token event can try
        // again.
        boolean isSyncCompleted = BinderApplicationDelegate.isSyncCompleted();
        if (isSyncCompleted) {
            boolean isUserStateSetted = BinderApplicationDelegate
                    .isUserStateSet();
            if (isUserStateSetted) {
                this.goToMain();
            } else {
                this.goToSignedOut();
            }
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("BelrazoSplashActivity", "onCreate start");
        super.onCreate(savedInstanceState);

        if (AndroidUtils.isPhone(this)) {
            // Phones are locked to portrait.
            super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_splash);
        // Registration lets onProcessBelrazoEvent receive Token events; onDestroy unregisters this
        // activity again.
        BusHolder.getInstance().register(this);
        contentView = super.findViewById(R.id.MX_RootView);

        // Queues message 0 on the SplashHandler, to be delivered 2000 ms later.
        handler.sendEmptyMessageDelayed(0, 2000);
        Log.d("BelrazoSplashActivity", "onCreate end");
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        if (isFinishing()) {
            // The queued message is removed only when the activity is really finishing, not when
            // it is destroyed for recreation.
            handler.removeMessages(0);
        }
        BusHolder.getInstance().unregister(this);
        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d("BelrazoSplashActivity", "onResume");
    }

    @Subscribe
    public void onProcessBelrazoEvent(Token key) {
        // Only Token type 3 triggers a re-check.
        if (key.getType() == 3) {
            if (pendingNavigation) {
                checkAndNavigate();
            }
        }
    }

    public void goToSignedOut() {
        Intent intent = new Intent(this, SignedOutActivity.class);
        // CLEAR_TOP plus finish() keeps the splash screen off the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        finish();
    }

    public void goToMain() {
        Intent callingIntent = getIntent();
        // Copies the launching intent, including its action, data and extras, so incoming
        // deep-link data reaches MainActivity; setClass then retargets the copy.
        Intent intent = callingIntent == null ? new Intent(this, MainActivity.class) : new Intent(
                callingIntent);
        intent.setClass(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtras(getIntent());
        startActivity(intent);
        finish();
    }
}
