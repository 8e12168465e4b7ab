/*
 * Handles Cancel in a comment's menu dialog by dismissing it, so no command runs.
 */
package com.belrazo.binder.pageview;

import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnClickListener {
    final CommentFragment fragment;

    DismissListener(CommentFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
