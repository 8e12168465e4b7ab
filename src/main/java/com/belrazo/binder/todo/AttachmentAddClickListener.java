/*
 * Forwards a click on the attachment list's header row to the adapter callback's onAddClick, and
 * does nothing while no callback is set.
 */
package com.belrazo.binder.todo;

import android.view.View;

class AttachmentAddClickListener implements View.OnClickListener {

    final TaskAttachmentAdapter adapter;

    AttachmentAddClickListener(TaskAttachmentAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        if (adapter.callback != null) {
            adapter.callback.onAddClick(v);
        }
    }
}
