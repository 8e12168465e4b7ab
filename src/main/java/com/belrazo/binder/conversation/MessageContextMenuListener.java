/*
 * Builds the long-press menu for a row of the owner's chat list. The owner's prepareContextMenu
 * runs first. Then the row's feed item is recorded on the owner, and items are added according to
 * the feed type and whether the current user wrote the feed. All items share group 1 and use ids
 * from 100 to 111, and each id marks one action.
 */
package com.belrazo.binder.conversation;

import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;

import com.belrazo.binder.FeatureToggles;
import com.belrazo.binder.chat.FeedItem;
import com.belrazo.jhk.R;

class MessageContextMenuListener implements View.OnCreateContextMenuListener {

    final ConversationFragment owner;

    MessageContextMenuListener(ConversationFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        // Called before the row lookup, so it runs even when the row is null or is of a type that
        // gets no items.
        owner.prepareContextMenu(menu, v, menuInfo);

        // The cast requires the menu to have been opened on an AdapterView row.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        FeedItem select = (FeedItem) owner.chatList.getItemAtPosition(info.position);
        // Recorded even when null, and replaces whatever row the owner held before.
        owner.menuRow = select;
        owner.menuRowInfo = menuInfo;
        if (select != null) {
            // Ids used below: 110 favorite toggle, 111 pin toggle, 100 copy, 102 reply, 103 copy
            // to, 104 to-do, 101 delete.
            int groupId = 1;
            int type = select.getType();
            // Type 1: favorite toggle, pin toggle, copy, reply for others' messages only, copy to, a
            // to-do when enabled, and delete for the user's own messages only.
            if (type == 1) {
                int title = R.string.Favorite;
                if (select.getFeed().isFavorite()) {
                    title = R.string.Unfavorite;
                }
                menu.add(groupId, 110, 0, owner.getString(title));
                menu.add(groupId, 111, 0, owner.getString(select.getFeed().isPinned()
                        ? R.string.Unpin_to_This_Binder : R.string.Pin_to_This_Binder));
                menu.add(groupId, 100, 0, owner.getString(R.string.Copy));

                if (!select.isMyFeed()) {
                    menu.add(groupId, 102, 0, owner.getString(R.string.Reply));
                }

                menu.add(groupId, 103, 0, owner.getString(R.string.Copy_to));
                if (FeatureToggles.getInstance().isTodoEnabled()) {
                    menu.add(groupId, 104, 0, owner.getString(R.string.Add_a_To_Do));
                }

                if (select.isMyFeed()) {
                    menu.add(groupId, 101, 0, owner.getString(R.string.Delete));
                }

            } else if (type == 0) {
                int title = R.string.Favorite;
                if (select.getFeed().isFavorite()) {
                    title = R.string.Unfavorite;
                }
                menu.add(groupId, 110, 0, owner.getString(title));

                if (select.isMyFeed()) {
                    // Type 0 uses delete id 105, not 101; both delete the feed.
                    menu.add(groupId, 105, 0, owner.getString(R.string.Delete));
                }

            } else if (type == 11) {
                // Returns with only the owner's prepared items in the menu; the row has already
                // been recorded above.
                if (select.isTodoDeleted()) {
                    // ignore deleted file
                    return;
                }
                int order = 0;

                // Type 11 uses its own ids: 106 copy, 107 copy to and 108 delete.
                menu.add(groupId, 106, order, owner.getString(R.string.Copy));
                menu.add(groupId, 107, order, owner.getString(R.string.Copy_to));

                boolean canDelete = false;
                // Delete appears only when the owner's board model reports canDelete. A missing
                // delegate or board model hides it.
                if (owner.delegate != null && owner.delegate.getBoardModel() != null) {
                    canDelete = owner.delegate.getBoardModel().canDelete();
                }
                if (canDelete) {
                    menu.add(groupId, 108, 0, owner.getString(R.string.Delete));
                }
            } else if (type == 8 || type == 5 || type == 4 || type == 12) {
                // no context menu for these types
            } else if (type == 7) {

                // Type 7 gets the favorite toggle plus plain copy with id 100.
                int title = R.string.Favorite;
                if (select.getFeed().isFavorite()) {
                    title = R.string.Unfavorite;
                }
                menu.add(groupId, 110, 0, owner.getString(title));

                menu.add(groupId, 100, 0, owner.getString(R.string.Copy));
            } else {
                // Any other type gets only the favorite toggle.
                int title = R.string.Favorite;
                if (select.getFeed().isFavorite()) {
                    title = R.string.Unfavorite;
                }
                menu.add(groupId, 110, 0, owner.getString(title));

            }
        }
    }
}
