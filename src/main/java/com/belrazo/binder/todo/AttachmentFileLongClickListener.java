/*
 * Handles long clicks on attachment rows by returning false, so the long press is reported as not
 * consumed.
 */
package com.belrazo.binder.todo;

import android.view.View;

class AttachmentFileLongClickListener implements View.OnLongClickListener {

    final TaskAttachmentAdapter adapter;

    AttachmentFileLongClickListener(TaskAttachmentAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean onLongClick(View v) {
        return false;
    }

}
