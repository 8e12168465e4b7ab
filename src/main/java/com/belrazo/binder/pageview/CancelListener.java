/*
 * Handles the Cancel button of the delete confirmation dialog built by
 * CommentFragment.confirmDelete; the click itself does nothing, so the comment is kept.
 */
package com.belrazo.binder.pageview;

import android.content.DialogInterface;

class CancelListener implements DialogInterface.OnClickListener {
    final CommentFragment fragment;

    CancelListener(CommentFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
