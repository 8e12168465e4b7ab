/*
 * Resets the shared player when a clip ends and returns the fragment to the not-playing state: the
 * row goes back to NORMAL, playingItem is cleared and progress ticks stop.
 */
package com.belrazo.binder.pageview;

import android.media.MediaPlayer;

import com.belrazo.binder.board.CommentResource;
import com.belrazo.binder.chat.ChatListViewAdapter;

class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    final CommentFragment fragment;
    final CommentResource item;

    PlaybackCompletionListener(CommentFragment fragment, CommentResource item) {
        this.fragment = fragment;
        this.item = item;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Returns the player to its idle state so the next playAudio can set a new data source.
        mp.reset();
        fragment.updateItemState(item, ChatListViewAdapter.AudioState.NORMAL);
        fragment.playingItem = null;
        fragment.progressHandler.removeMessages(1);
    }
}
