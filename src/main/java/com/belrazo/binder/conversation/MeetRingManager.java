/*
 * Process-wide ring state for incoming meetings: one lazily created instance records whether the
 * ring screen is up, which started meeting rang last, and the first session handed to it.
 * startRing and stopRingForSession drive MeetRingActivity with start_ring and stop_ring intents,
 * and endMeetCall joins the stored session through a callback that clears it.
 */
package com.belrazo.binder.conversation;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.belrazo.binder.board.BoardState;
import com.belrazo.binder.livemeet.MeetManager;
import com.belrazo.binder.livemeet.MeetRingActivity;

public class MeetRingManager {
    /**
     * Volatile so that the double-checked creation in getInstance hands other threads a fully
     * built object.
     */
    static volatile MeetRingManager instance = null;
    private Handler handler = new Handler();
    private boolean ringing;
    private BoardState session;
    /**
     * The started meeting (its key and start) that rang last: a meeting rings once each time it
     * starts, so one declined or answered rings no more on its later updates.
     */
    private String rung;

    private MeetRingManager() {
    }

    public static MeetRingManager getInstance() {
        if (instance == null) {
            // The second null check inside the lock stops two threads that both saw null from
            // making two instances.
            synchronized (MeetRingManager.class) {
                if (instance == null) {
                    instance = new MeetRingManager();
                }
            }
        }
        return instance;
    }

    public static void endMeetCall(Context context) {
        if (instance != null) {
            MeetManager.getInstance();
            MeetManager.joinScheduledCall(instance.getSession(), new LiveMeetEndCallback(context));
        }
    }

    public void startRing(Context context) {
        // Does nothing while the flag set through setRinging is true.
        if (!isRinging()) {
            Intent intent = new Intent(context, MeetRingActivity.class);
            intent.setAction("start_ring");
            intent.setFlags(268435456);
            context.startActivity(intent);
        }
    }

    /**
     * True the first time a started meeting comes while nothing rings, false after.
     */
    public boolean ringsFirstTime(BoardState session) {
        String started = session.getSessionKey() + " " + session.getSessionStartTime();
        if (ringing || started.equals(rung)) {
            return false;
        }
        rung = started;
        return true;
    }

    public boolean isRinging() {
        return this.ringing;
    }

    public void setRinging(boolean ringing) {
        this.ringing = ringing;
    }

    public BoardState getSession() {
        return this.session;
    }

    public void setSession(BoardState session) {
        // Keeps the first session: later calls are ignored until clearSession runs, as it does
        // after a join attempt ends.
        if (this.session == null) {
            this.session = session;
        }
    }

    public void stopRingForSession(Context context, BoardState session) {
        // Stops only while ringing and only when the stored and given sessions share a title;
        // TextUtils.equals counts two null titles as equal.
        if (this.ringing && context != null && this.session != null && session != null && TextUtils.equals(this.session.getCurrentSessionTitle(), session.getCurrentSessionTitle())) {
            Intent intent = new Intent(context, MeetRingActivity.class);
            intent.setAction("stop_ring");
            intent.setFlags(268435456);
            context.startActivity(intent);
        }
    }

    public void clearSession() {
        this.session = null;
    }
}
