/*
 * Handles OK in the delete confirmation dialog by passing the remembered comment to the fragment's
 * CommentListener; with no listener set, nothing happens.
 */
package com.belrazo.binder.pageview;

import android.content.DialogInterface;

import com.belrazo.binder.board.CommentResource;

class DeleteConfirmListener implements DialogInterface.OnClickListener {
    final CommentFragment fragment;
    final CommentResource item;

    DeleteConfirmListener(CommentFragment fragment, CommentResource item) {
        this.fragment = fragment;
        this.item = item;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (fragment.listener != null) {
            fragment.listener.onDeleteComment(item);
        }
    }
}
