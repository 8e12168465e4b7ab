/*
 * Updates the recording timer display on each stopwatch tick, choosing the action label, text
 * colour and time format from the presenter's recording status at that moment.
 */
package com.belrazo.binder.livemeet;

import android.graphics.Color;
import android.widget.TextView;

import com.belrazo.binder.board.LiveMeetPresenter;
import com.belrazo.binder.board.BinderTypes.RecordingStatus;
import com.belrazo.binder.util.Stopwatch;
import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.jhk.R;

class RecordTimerCallback implements Stopwatch.TickListener {
    final LiveMeetActivity activity;
    final TextView timeText;
    final LiveMeetPresenter session;
    final TextView actionText;

    RecordTimerCallback(
            final LiveMeetActivity activity,
            final TextView timeText,
            final LiveMeetPresenter session,
            final TextView actionText) {
        this.activity = activity;
        this.timeText = timeText;
        this.session = session;
        this.actionText = actionText;
    }

    @Override
    public void onTick(long h, long m, long s) {
        // Black is set first on every tick so red from a recording state does not persist after
        // the status changes.
        timeText.setTextColor(Color.BLACK);

        String hms = Stopwatch.formatHms(activity.stringBuilder,
                h, m, s);

        RecordingStatus status = session.getRecordingStatus();

        // Paused shows the Resume label and the Paused text joined to the time by a U+30FB middle
        // dot; started or resumed shows Recording with red time; any other status, null included,
        // shows Start Record and the plain time.
        if (status == RecordingStatus.RECORDING_PAUSED ||
                status == RecordingStatus.RECORDING_RESUMED ||
                status == RecordingStatus.RECORDING_STARTED) {
            if (status == RecordingStatus.RECORDING_PAUSED) {
                actionText.setText(R.string.Resume_Record);
                timeText.setText(String.format("%s\u30FB%s",
                                BinderApplicationDelegate.getString(R.string.Paused), hms)
                );
            } else {
                actionText.setText(R.string.Recording);

                timeText.setTextColor(Color.RED);
                timeText.setText(hms);
            }
        } else {
            actionText.setText(R.string.Start_Record);
            timeText.setText(hms);
        }
    }
}
