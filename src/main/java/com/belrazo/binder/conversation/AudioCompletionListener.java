/*
 * When a voice clip finishes playing, resets the player and that clip's row to its normal state,
 * then hands the finished message to the fragment's play queue so the next queued clip can start.
 */
package com.belrazo.binder.conversation;

import android.media.MediaPlayer;

import com.belrazo.binder.board.FeedItem;
import com.belrazo.binder.chat.ChatListViewAdapter;

class AudioCompletionListener implements MediaPlayer.OnCompletionListener {
    final FeedItem message;
    final ConversationFragment fragment;

    AudioCompletionListener(ConversationFragment fragment, FeedItem feedItem) {
        this.fragment = fragment;
        this.message = feedItem;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        mp.reset();
        this.fragment.resetPlayingView(this.message, ChatListViewAdapter.AudioState.NORMAL);
        this.fragment.playingFeed = null;
        // Drops pending messages with code 1, the code ProgressHandler uses for playback progress
        // ticks.
        this.fragment.uiHandler.removeMessages(1);
        this.fragment.pumpAudioPlayQueue(this.message);
    }
}
