/*
 * Ends a row's audio playback when the shared MediaPlayer finishes. The player is reset, the feed
 * is returned to NORMAL and redrawn, and playingItem is cleared. Any pending progress update
 * (message 1) is then dropped so the update loop ends.
 */
package com.belrazo.binder.search;

import android.media.MediaPlayer;

import com.belrazo.binder.board.FeedItem;
import com.belrazo.binder.chat.ChatListViewAdapter;

class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    final PinnedItemAdapter adapter;
    final FeedItem item;

    PlaybackCompletionListener(PinnedItemAdapter adapter, FeedItem item) {
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        mp.reset();
        item.setTag(ChatListViewAdapter.AudioState.NORMAL);
        adapter.notifyDataSetChanged();
        adapter.playingItem = null;

        // stop progress handler if scheduled
        adapter.progressHandler.removeMessages(1);

    }
};
