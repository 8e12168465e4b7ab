/*
 * Commits the adapter's comment edit when the keyboard reports Done or an Enter key event arrives,
 * and consumes that action.
 */
package com.belrazo.binder.pageview;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class CommentEditorActionListener implements TextView.OnEditorActionListener {
    final PageCommentAdapter adapter;

    CommentEditorActionListener(PageCommentAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // event is null for plain IME actions, so it is checked before its key code is read.
        if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            this.adapter.commitEdit();
            return true;
        }
        return false;
    }
}
