/*
 * Carries out the choice made in a comment's menu dialog: Copy, Delete or Modify, identified by
 * the option key that CommentFragment.showItemMenu put into the menu. It keeps the item and list
 * position the menu was opened for.
 */
package com.belrazo.binder.pageview;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.ArrayAdapter;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.board.CommentResource;
import com.belrazo.binder.util.ClipboardUtil;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.jhk.R;

class CommentMenuListener implements DialogInterface.OnClickListener {
    final CommentFragment fragment;
    final ArrayAdapter adapter;
    final CommentResource item;
    final int position;

    CommentMenuListener(CommentFragment fragment, ArrayAdapter adapter, CommentResource item, int position) {
        this.fragment = fragment;
        this.adapter = adapter;
        this.item = item;
        this.position = position;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the row index in the dialog, which differs from the command when options are
        // missing; e.g. a tap on a comment the user only owns shows Modify alone, so which is 0
        // while the command is 2. This relies on the menu adapter reporting each option key as its
        // item id.
        int command = (int) adapter.getItemId(which);
        if (command == 1) {
            fragment.confirmDelete(item);
        } else if (command == 2) {
            if (fragment.adapter != null) {
                // Puts the row into edit mode and scrolls it into view.
                fragment.adapter.setEditingItem(item);
                fragment.getListView().smoothScrollToPosition(position);
            }
        } else if (command == 0) {
            // Copy puts the item's text on the clipboard. An empty text copies nothing and
            // shows no toast.
            if (!TextUtils.isEmpty(item.getText())) {
                ClipboardUtil.copyText(BinderApplicationDelegate.getContext(), item.getText());
                UiUtils.showToast(BinderApplicationDelegate.getContext(), R.string.Copied_Successfully);
            }
        }
    }
}
