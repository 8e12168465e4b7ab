/*
 * Opens the topic editor dialog when the meeting topic line is tapped.
 */
package com.belrazo.binder.conversation;

import android.view.View;

class TopicClickListener implements View.OnClickListener {
    final MeetOptionFragment fragment;

    TopicClickListener(MeetOptionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.showTopicEditor();
    }
}
