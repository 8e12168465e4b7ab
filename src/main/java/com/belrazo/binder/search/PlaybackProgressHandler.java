/*
 * Drives the progress bar and countdown of the playing audio row. Message 1 updates progressBar
 * and timerView from the shared MediaPlayer and reposts itself every 200 ms. This continues while
 * the player runs and the bar's feed is still playingItem; otherwise the loop ends until
 * attachProgress sends message 1 again.
 */
package com.belrazo.binder.search;

import android.os.Handler;
import android.os.Message;

import com.belrazo.binder.board.FeedItem;
import com.belrazo.binder.chat.ChatListViewAdapter;

class PlaybackProgressHandler extends Handler {
    final PinnedItemAdapter adapter;

    PlaybackProgressHandler(PinnedItemAdapter gridViewAdapter) {
        adapter = gridViewAdapter;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                if (adapter.isPlayerActive()) {
                    if (((FeedItem) adapter.progressBar.getTag()) == adapter.playingItem) {
                        // In the last 400 ms the bar is set to 100 and the timer to zero.
                        // Otherwise progress is position*100/duration, e.g. 3000 of 6000 ms gives
                        // 50 with 3000 ms remaining.
                        if (adapter.mediaPlayer.getDuration() - adapter.mediaPlayer.getCurrentPosition() < 400) {
                            adapter.progressBar.setProgress(adapter.mediaPlayer
                                    .getDuration() * 100 / adapter.mediaPlayer.getDuration());
                            long remain = adapter.mediaPlayer.getDuration()
                                    - adapter.mediaPlayer.getDuration();
                            adapter.timerView.setText(ChatListViewAdapter.SECONDS_FORMAT
                                    .format(remain / 1000.0f));

                        } else {

                            adapter.progressBar.setProgress(adapter.mediaPlayer
                                    .getCurrentPosition() * 100 / adapter.mediaPlayer.getDuration());
                            long remain = adapter.mediaPlayer.getDuration()
                                    - adapter.mediaPlayer.getCurrentPosition();
                            adapter.timerView.setText(ChatListViewAdapter.SECONDS_FORMAT
                                    .format(remain / 1000.0f));
                        }

                        sendMessageDelayed(obtainMessage(1), 200L);

                    }
                }
                break;

            default:
                break;
        }
    }
};
