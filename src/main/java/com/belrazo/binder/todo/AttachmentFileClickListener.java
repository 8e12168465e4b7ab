/*
 * Opens an attachment when its row is tapped. The row view's tag is its FileViewHolder, whose
 * position the adapter refreshes on every bind. The listener maps that position to a
 * BoardContents, resolves it to a PageItem through the adapter, and hands the file to the
 * callback.
 */
package com.belrazo.binder.todo;

import android.view.View;

import com.belrazo.binder.board.BoardContents;
import com.belrazo.binder.board.PageItem;

class AttachmentFileClickListener implements View.OnClickListener {

    final TaskAttachmentAdapter adapter;

    AttachmentFileClickListener(TaskAttachmentAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        TaskAttachmentAdapter.FileViewHolder fileViewHolder = (TaskAttachmentAdapter.FileViewHolder) v
                .getTag();
        BoardContents attachment = (BoardContents) adapter.getItem(fileViewHolder.position);
        if (attachment != null) {
            PageItem file = adapter.resolveFile(attachment);
            if (file != null && adapter.callback != null) {
                adapter.callback.onFileClick(file);
            }
        }
    }
}
