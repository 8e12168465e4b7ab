/*
 * Redraws the playing row's progress bar and remaining time every 200 ms while a clip plays.
 * CommentFragment sends the first tick (what 1) from onAudioPlayStateChanged, each tick schedules
 * the next, and PlaybackCompletionListener and onDestroy remove pending ones.
 */
package com.belrazo.binder.pageview;

import android.os.Handler;
import android.os.Message;

import com.belrazo.binder.board.CommentResource;

import java.text.DecimalFormat;

class PlaybackProgressHandler extends Handler {
    final CommentFragment fragment;

    PlaybackProgressHandler(CommentFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                // Rescheduling stops once playback stops or the reported row is not the playing
                // item, which ends the tick chain.
                if (fragment.isPlaying() && ((CommentResource) fragment.progressBar.getTag()) == fragment.playingItem) {
                    // Within the last 400 ms, show the progress as complete
                    if (fragment.mediaPlayer.getDuration() - fragment.mediaPlayer.getCurrentPosition() < 400) {
                        // This draws the bar at 100 and the time as 00.0.
                        fragment.progressBar.setProgress(fragment.mediaPlayer.getDuration() * 100 / fragment.mediaPlayer.getDuration());
                        DecimalFormat df = new DecimalFormat("00.0");
                        fragment.durationView.setText(df.format((fragment.mediaPlayer.getDuration() - fragment.mediaPlayer.getDuration()) / 1000.0f));
                    } else {
                        // Percent played and seconds left, e.g. duration 5000 ms at position 2500
                        // ms gives progress 50 and text 02.5.
                        fragment.progressBar.setProgress(fragment.mediaPlayer.getCurrentPosition() * 100 / fragment.mediaPlayer.getDuration());
                        DecimalFormat df = new DecimalFormat("00.0");
                        fragment.durationView.setText(df.format((fragment.mediaPlayer.getDuration() - fragment.mediaPlayer.getCurrentPosition()) / 1000.0f));
                    }
                    // Only reached while playing, so ticks keep coming every 200 ms until playback
                    // ends.
                    sendMessageDelayed(obtainMessage(1), 200L);
                }
        }
    }
}
