/*
 * Forwards a click on the send button to TaskCommentsFragment.sendComment, which ignores empty
 * text.
 */
package com.belrazo.binder.todo;

import android.view.View;

class SendCommentClickListener implements View.OnClickListener {
    final TaskCommentsFragment fragment;

    SendCommentClickListener(TaskCommentsFragment fragment1) {
        this.fragment = fragment1;
    }

    @Override
    public void onClick(View v) {
        this.fragment.sendComment();
    }
}
