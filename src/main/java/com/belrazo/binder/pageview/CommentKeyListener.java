/*
 * Commits the adapter's comment edit on any Enter key event, whether down or up, and consumes it
 * so the field gets no newline.
 */
package com.belrazo.binder.pageview;

import android.view.KeyEvent;
import android.view.View;

class CommentKeyListener implements View.OnKeyListener {
    final PageCommentAdapter adapter;

    CommentKeyListener(PageCommentAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            this.adapter.commitEdit();
            return true;
        }
        return false;
    }
}
