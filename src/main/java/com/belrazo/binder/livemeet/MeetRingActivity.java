/*
 * Full-screen incoming meeting call screen that shows over the lock screen. onCreate either
 * finishes at once or subscribes to the ringing session, prepares a looping ringtone and schedules
 * a 60 second callback. processIntent fills in the caller from the MeetRingManager session. The
 * ringtone plays while the activity is resumed. Leaving it without calling finish posts a
 * missed-call notification, and onDestroy cancels that notice, clears the session when finishing
 * and releases the player.
 */
package com.belrazo.binder.livemeet;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.board.BinderController;
import com.belrazo.binder.board.BoardState;
import com.belrazo.binder.board.MeetSession;
import com.belrazo.binder.board.Member;
import com.belrazo.binder.conversation.MeetRingManager;
import com.belrazo.binder.util.ImageLoadHelper;
import com.belrazo.binder.util.ViewRecycler;
import com.belrazo.binder.widget.RoundedImageView;
import com.belrazo.jhk.R;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MeetRingActivity extends Activity implements View.OnClickListener {

    private static Logger LOG = LoggerFactory.getLogger(MeetRingActivity.class);
    private BinderController meetCallManager = null;
    private TextView callerNameView;
    private RoundedImageView avatarView;
    private MediaPlayer ringPlayer = null;
    private Handler handler = new Handler();
    /**
     * Stays true until finish is called. onPause posts the missed-call notice only while it is
     * true, so accept, decline and stop do not post one, while being covered or sent to the
     * background does.
     */
    private boolean shouldStopOnFinish = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        setFinishOnTouchOutside(false);

        setContentView(R.layout.dialog_ringing);

        shouldStopOnFinish = true;
        String action = getIntent().getAction();
        // A stop request, or an opening with no ringing session (the missed-call notice tapped
        // after the process ended), finishes at once, without creating the player or looking up
        // views. The later null checks cover the fields left null.
        if ("stop_ring".equals(action) || MeetRingManager.getInstance().getSession() == null) {
            finish();
        } else {
            // The subscription is tied to the ringing session's key and is cleaned up in
            // onDestroy.
            meetCallManager = new MeetSession(BinderApplicationDelegate.getSession());
            meetCallManager.subscribe(new MeetRingCallback(this),
                    MeetRingManager.getInstance().getSession().getSessionKey());

            // Loops until paused or released. Playback starts in onResume, not here.
            ringPlayer = MediaPlayer.create(this, R.raw.meetcalling);
            ringPlayer.setLooping(true);

            callerNameView = (TextView) findViewById(R.id.tv_caller_name);
            Button declineButton = (Button) findViewById(R.id.btn_decline);
            declineButton.setOnClickListener(this);

            Button acceptButton = (Button) findViewById(R.id.btn_accept);
            acceptButton.setOnClickListener(this);

            avatarView = (RoundedImageView) findViewById(R.id.iv_avatar);

            // 60000 ms, so MeetRingRunnable runs one minute after the call screen opens, unless
            // onDestroy removes it first.
            handler.postDelayed(new MeetRingRunnable(this), 60000);

            processIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Lets a running instance receive a later stop_ring.
        processIntent(intent);
    }

    /**
     * start_ring marks the call as ringing and shows the owner's name and avatar. An empty display
     * name hides the name view, and a missing avatar URI shows the default image. stop_ring
     * finishes the activity, and any other action is ignored.
     */
    private void processIntent(Intent intent) {
        if (intent == null) {
            LOG.error("RingService", "processIntent(), intent is null");
            return;
        }

        String action = intent.getAction();
        if ("start_ring".equals(action)) {
            MeetRingManager.getInstance().setRinging(true);
            BoardState ss = MeetRingManager.getInstance().getSession();
            if (ss != null) {
                Member ownerMember = ss.getOwnerMember();
                if (ownerMember != null) {
                    if (callerNameView != null) {
                        if (TextUtils.isEmpty(ownerMember.getDisplayName())) {
                            callerNameView.setVisibility(View.GONE);
                        } else {
                            callerNameView.setText(ownerMember.getDisplayName());
                            callerNameView.setVisibility(View.VISIBLE);
                        }
                    }

                    if (avatarView != null) {
                        URI uri = ownerMember.getAvatarUri();
                        if (uri == null) {
                            avatarView.setImageResource(R.drawable.user_default_avatar2);
                        } else {
                            ImageLoadHelper.loadUserAvatarAlt(avatarView, uri.getPath());
                        }
                    }
                }
            }

        } else if ("stop_ring".equals(action)) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        keepScreenOn();
        if (ringPlayer != null && !ringPlayer.isPlaying()) {
            ringPlayer.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        allowScreenOff();
        // Reaching onPause without finish means the call went unanswered while the screen was
        // left.
        if (shouldStopOnFinish)
            showMissedCallNotification();
        if (ringPlayer != null && ringPlayer.isPlaying()) {
            ringPlayer.pause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Keeps the one-minute callback from running after destroy.
        handler.removeCallbacksAndMessages(null);

        // This also removes any missed-call notice posted by this activity's own onPause.
        cancelNotification();
        if (isFinishing()) {
            // Only clear the ringing session when MeetRingActivity is finishing.
            MeetRingManager.getInstance().clearSession();
        }

        // Cleared whether or not the activity is finishing.
        MeetRingManager.getInstance().setRinging(false);

        if (this.meetCallManager != null) {
            this.meetCallManager.cleanup();
        }

        if (ringPlayer != null) {
            ringPlayer.release();
            ringPlayer = null;
        }
        ViewRecycler.clearImage(avatarView);
    }

    /*
     * Click listener implementation
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_accept:
                acceptCall();
                break;

            case R.id.btn_decline:
                declineCall();
                break;
        }
    }

    /**
     * The session is cleared in onDestroy, because finishing makes isFinishing true.
     */
    final void declineCall() {
        finish();
    }

    /**
     * Hands off to MeetRingManager.endMeetCall before finishing. finish clears shouldStopOnFinish,
     * so no missed-call notice follows.
     */
    private void acceptCall() {
        MeetRingManager.endMeetCall(this);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed, so the screen can only be left by accepting, declining, a stop or the
        // timeout.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void finish() {
        // Cleared before super.finish, so the onPause that follows sees false.
        shouldStopOnFinish = false;
        super.finish();
    }

    private void keepScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void allowScreenOff() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Reached only while shouldStopOnFinish is true, which means onCreate took the ringing branch
     * and callerNameView was looked up. Tapping the notice reopens this activity with no action.
     */
    private void showMissedCallNotification() {
        // Create intent to show UI

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.mx_notification_small_icon)
                .setContentTitle(getString(R.string.mx_notification_title))
                .setContentText(getString(R.string.MIM, callerNameView.getText().toString()));

        builder.setAutoCancel(true);
        builder.setTicker(getString(R.string.MIM, callerNameView.getText().toString()));
        builder.setLights(0xFF00FF00, 1000, 1000);

        Intent notificationIntent = new Intent(this, MeetRingActivity.class);
        notificationIntent.putExtra("auto_launch", false);
        // Used both as the PendingIntent request code and as the notification id that
        // cancelNotification removes.
        int mRequestCode = 4112;

        PendingIntent contentIntent = PendingIntent.getActivity(this, mRequestCode,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(contentIntent);

        // Get an instance of the NotificationManager service
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = builder.build();
        notification.sound = Uri.parse("android.resource://" + getPackageName() + "/2131099648");

        notificationManager.notify(mRequestCode, notification);
    }

    private void cancelNotification() {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.cancel(4112);
    }
}
