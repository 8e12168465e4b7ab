/*
 * Adapts a list of contacts chosen for an invite, showing each as an avatar and a name. The
 * constructor looks for any verified item in the given list. If none is found, it appends a
 * ContactItem built from AccountManager's getPlan to that same list, then hands the list to the
 * base adapter. Each row is inflated in newView with a MemberViewHolder kept in the view tag, and
 * bindView reuses that holder to fill the row for each position.
 */
package com.belrazo.binder.timeline;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.binder.adapter.BaseListAdapter;
import com.belrazo.binder.board.AccountManager;
import com.belrazo.binder.board.ContactSession;
import com.belrazo.binder.board.Member;
import com.belrazo.binder.contacts.ContactItem;
import com.belrazo.binder.widget.MXAvatarImageView;
import com.belrazo.jhk.R;

import java.net.URI;
import java.util.List;

public class InvitedMemberAdapter extends BaseListAdapter<ContactItem> {

    public InvitedMemberAdapter(Context context, List<ContactItem<?>> items) {
        super(context);

        // For a null list the verified check and setItems are both skipped, so the adapter keeps
        // the base class's default items.
        if (items != null) {
            boolean foundMyself = false;
            // Stops at the first verified item. For example, three unverified items get a fourth
            // added, while a list whose second item is verified stays at its size.
            for (ContactItem item : items) {
                if (item.isVerified()) {
                    foundMyself = true;
                    break;
                }
            }

            if (!foundMyself) {
                // The add goes into the caller's own list object.
                items.add(new ContactItem(AccountManager.getInstance().getPlan()));
            }

            super.setItems(items);
        }
    }

    @Override
    protected void bindView(View v, Context context, int position) {
        ContactItem item = super.getItem(position);
        // The tag is always a MemberViewHolder because newView sets it on every row it creates.
        MemberViewHolder holder = (MemberViewHolder) v.getTag();
        holder.bind(item);
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_invited_member, parent, false);
        MemberViewHolder holder = new MemberViewHolder(v);
        v.setTag(holder);
        return v;
    }

    public static class MemberViewHolder {
        private final MXAvatarImageView avatarView;
        private final TextView nameView;

        public MemberViewHolder(View v) {
            avatarView = (MXAvatarImageView) v.findViewById(R.id.iv_member_avatar);
            // Touch is turned off so the avatar does not take taps meant for the row.
            avatarView.setTouchEnabled(false);
            nameView = (TextView) v.findViewById(R.id.tv_member_name);
        }

        public void bind(ContactItem<?> item) {
            URI avatarUri = item.getAvatarUri();
            String path = null;
            // Only the path part of the avatar URI is used; a missing URI leaves path null.
            if (avatarUri != null) {
                path = avatarUri.getPath();
            }

            Object contact = item.getContact();
            // The kind of contact chooses the avatar: a session or member gets the path plus its
            // sort letter, a binder item gets the default team picture, and anything else gets a
            // cleared avatar.
            if (contact instanceof ContactSession) {
                ContactSession contactSession = (ContactSession) contact;
                avatarView.setAvatar(path, ContactItem.getSortLetter(contactSession));
            } else if (contact instanceof Member) {
                Member member = (Member) contact;
                avatarView.setAvatar(path, ContactItem.getSortLetter(member));
                // 0xFFDDDDDD is an opaque light grey in ARGB, drawn as a border of width 1.
                avatarView.setBorder(1, 0xFFDDDDDD);
            } else {
                if (item.isBinder()) {
                    avatarView.setAvatarPictureResource(R.drawable.default_team_avatar);
                    avatarView.setBorder(1, 0xFFDDDDDD);
                } else {
                    avatarView.setAvatar(null, null);
                }
            }

            nameView.setText(item.getName());
        }
    }
}
