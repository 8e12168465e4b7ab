/*
 * Main-thread ticker for the conversation screen with three message codes: 0 advances the
 * recording timer, 1 updates playback progress, and 2 restores the list position after older items
 * load. Codes 0 and 1 post themselves again every 200 ms while they still apply, so one posted
 * message keeps a loop running.
 */
package com.belrazo.binder.conversation;

import android.os.Handler;
import android.os.Message;

import com.belrazo.binder.board.FeedItem;
import com.belrazo.binder.chat.ChatListViewAdapter;

class ProgressHandler extends Handler {
    final ConversationFragment fragment;

    ProgressHandler(ConversationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            // recording progress, capped at 60 seconds
            case 0:
                // Reaching 60 seconds stops the recording through cancelRecording and ends the
                // loop.
                if (this.fragment.playProgress >= 60.0f) {
                    this.fragment.cancelRecording();
                    return;
                } else if (this.fragment.recording) {
                    // Draws only when the progress bar belongs to the feed being recorded, but the
                    // loop keeps running either way.
                    if (this.fragment.playingProgressBar != null && ((FeedItem) this.fragment.playingProgressBar.getTag()) == this.fragment.recordingFeed) {
                        // The bar shows seconds over 60 as a percent: at 30 seconds it shows 50,
                        // and each drawn tick adds 0.2 seconds.
                        this.fragment.playingProgressBar.setProgress((int) ((this.fragment.playProgress * 100.0f) / 60.0f));
                        this.fragment.playingStatusView.setText(ChatListViewAdapter.SECONDS_FORMAT.format(this.fragment.playProgress));
                        this.fragment.playProgress += 0.2;
                    }
                    sendMessageDelayed(obtainMessage(0), 200);
                    return;
                } else {
                    return;
                }
            // playback progress
            case 1:
                // Ends the loop once playback stops or the bar belongs to another feed.
                if (!this.fragment.isAudioPlaying() || ((FeedItem) this.fragment.playingProgressBar.getTag()) != this.fragment.playingFeed) {
                    return;
                }
                // In the last 400 ms the bar is shown full and the time left as zero.
                if (this.fragment.mediaPlayer.getDuration() - this.fragment.mediaPlayer.getCurrentPosition() < 400) {
                    this.fragment.playingProgressBar.setProgress((this.fragment.mediaPlayer.getDuration() * 100) / this.fragment.mediaPlayer.getDuration());
                    this.fragment.playingStatusView.setText(ChatListViewAdapter.SECONDS_FORMAT.format((this.fragment.mediaPlayer.getDuration() - this.fragment.mediaPlayer.getDuration()) / 1000.0F));
                } else {
                    this.fragment.playingProgressBar.setProgress((this.fragment.mediaPlayer.getCurrentPosition() * 100) / this.fragment.mediaPlayer.getDuration());
                    // Shows the time left: a duration of 5000 and a position of 2000 give 40
                    // percent and 3 seconds.
                    this.fragment.playingStatusView.setText(ChatListViewAdapter.SECONDS_FORMAT.format((this.fragment.mediaPlayer.getDuration() - this.fragment.mediaPlayer.getCurrentPosition()) / 1000.0F));
                }
                sendMessageDelayed(obtainMessage(1), 200);
                return;
            // older items loaded: keep the current item in place
            case 2:
                int count = this.fragment.chatList.getCount();
                this.fragment.chatAdapter.fillWindow();
                this.fragment.chatAdapter.notifyDataSetChanged();
                // Selecting the new count minus the old keeps the same row in view: a list growing
                // from 50 to 70 rows selects row 20.
                this.fragment.chatList.setSelection(this.fragment.chatList.getCount() - count);
                this.fragment.refreshLayout.setRefreshing(false);
                return;
            default:
                return;
        }
    }
}
