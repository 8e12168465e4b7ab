/*
 * Filters TaskCommentsFragment's participant adapter with the text passed by the comment box's
 * mention callback; nothing happens before that adapter exists.
 */
package com.belrazo.binder.todo;

import com.belrazo.binder.widget.AutoMentionedTextView;

class MentionListener implements AutoMentionedTextView.OnAutoMentionedListener {
    final TaskCommentsFragment fragment;

    MentionListener(TaskCommentsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onMention(CharSequence s) {
        if (this.fragment.mentionedPeopleAdapter != null) {
            this.fragment.mentionedPeopleAdapter.setFilter(s.toString());
            this.fragment.mentionedPeopleAdapter.applyFilter();
        }
    }
}
