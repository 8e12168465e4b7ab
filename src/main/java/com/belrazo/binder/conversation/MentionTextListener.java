/*
 * Passes each mention typed in the auto-mention text view to the owner's mention adapter as its
 * filter and reapplies it. Nothing happens while that adapter is null.
 */
package com.belrazo.binder.conversation;

import com.belrazo.binder.widget.AutoMentionedTextView;

class MentionTextListener implements AutoMentionedTextView.OnAutoMentionedListener {

    final ConversationFragment owner;

    MentionTextListener(ConversationFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onMention(CharSequence mention) {
        if (owner.mentionAdapter != null) {
            owner.mentionAdapter.setFilter(mention.toString());
            owner.mentionAdapter.applyFilter();
        }
    }
}
