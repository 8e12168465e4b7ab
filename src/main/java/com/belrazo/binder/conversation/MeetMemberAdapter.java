/*
 * Backs the meeting member grid: a list of ContactItem entries plus one shared invite entry. The
 * invite entry is added on construction and again after every clear, sorted last by
 * ContactComparator, drawn with its own view type, and skipped by getSelectedItems and
 * isAllSelected. Selection lives on each ContactItem; the bulk selection methods hold the base
 * adapter's lock and notify observers, and SelectAllObserver reacts to that by updating the
 * fragment's hint. Rows get a fixed height from DisplayConstants scaled by screen density.
 */
package com.belrazo.binder.conversation;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.DisplayConstants;
import com.belrazo.binder.adapter.BaseListAdapter;
import com.belrazo.binder.board.ContactSession;
import com.belrazo.binder.board.GroupWrapper;
import com.belrazo.binder.board.Member;
import com.belrazo.binder.contacts.ContactItem;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.widget.MXAvatarImageView;
import com.belrazo.jhk.R;

import java.net.URI;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class MeetMemberAdapter extends BaseListAdapter<ContactItem<?>> {
    /**
     * The invite item for inviting member.
     */
    public static final ContactItem<String> inviteItem = new ContactItem<String>(null);

    /**
     * Stored as the row view's tag in newView and read back in bindView, so views are looked up
     * once per inflated row.
     */
    private class ViewHolder {
        public TextView nameView;
        public MXAvatarImageView avatar;
        public CheckBox checkBox;
    }

    /**
     * Puts the invite entry after every contact and orders contacts by name, with unnamed ones
     * last.
     */
    private Comparator<ContactItem<?>> sorter = new ContactComparator(this);

    /**
     * Construct a new adapter.
     *
     * @param ctx the context.
     */
    public MeetMemberAdapter(Context ctx) {
        super(ctx);
        // Adding through super puts the invite entry in place before any contacts arrive.
        super.add(inviteItem);
    }

    /**
     * Get the selected items
     * 
     * @return the selected items, empty if none.
     */
    public List<ContactItem<?>> getSelectedItems() {
        // Walks every position under the adapter lock and returns a new list, so the caller may
        // change it freely; null slots and the invite entry are skipped, and with nothing selected
        // the list is empty.
        synchronized (lock) {
            List<ContactItem<?>> selectedItems = new ArrayList<ContactItem<?>>();
            int count = getCount();
            for (int i = 0; i < count; i++) {
                ContactItem<?> item = super.getItem(i);
                if (item == null) {
                    continue;
                }
                if (item != inviteItem) {
                    if (item.isSelected()) {
                        selectedItems.add(item);
                    }
                }
            }
            return selectedItems;
        }
    }

    /**
     * Sort the adapter.
     */
    public void sort() {
        // Callers such as MeetOptionFragment call this after each add so the invite entry stays at
        // the end.
        super.sort(sorter);
    }

    @Override
    protected void bindView(View view, Context ctx, int pos) {
        // Stays null when the contact has no thumbnail URI; setAvatar then gets a null path
        // together with the contact's sort letter.
        String avatarPath = null;

        ViewHolder viewHolder = (ViewHolder) view.getTag();
        ContactItem<?> info = getItem(pos);
        // The invite row has no checkbox, so it is hidden and unchecked, and it shows a fixed
        // icon, label and blue text.
        if (info == inviteItem) {
            viewHolder.avatar.setAvatarPictureResource(R.drawable.invite_member);
            viewHolder.checkBox.setVisibility(View.GONE);
            viewHolder.checkBox.setChecked(false);
            viewHolder.nameView.setText(R.string.Invite);
            viewHolder.nameView.setTextColor(BinderApplicationDelegate
                    .getColorResource(R.color.belrazo_blue));
        } else {
            viewHolder.checkBox.setVisibility(View.VISIBLE);

            Object tmp = info.getContact();

            // Three contact kinds are drawn differently: sessions and individual members use their
            // avatar URI and sort letter, while teams and group wrappers use the default team
            // picture; any other kind gets an empty avatar.
            if (tmp instanceof ContactSession) {
                URI avatarUri = ((ContactSession) tmp).getThumbnailUri();

                if (avatarUri != null) {
                    avatarPath = avatarUri.getPath();
                }

                viewHolder.avatar.setAvatar(avatarPath,
                        ContactItem.getSortLetter((ContactSession) tmp));
            } else if (tmp instanceof Member) {
                URI avatarUri = null;
                // The grey one-pixel border is set only for Member contacts.
                viewHolder.avatar.setBorder(1, 0xFFDDDDDD);
                if (((Member) tmp).isTeam()) {
                    viewHolder.avatar.setAvatarPictureResource(R.drawable.default_team_avatar);
                } else {
                    avatarUri = ((Member) tmp).getAvatarUri();
                    if (avatarUri != null) {
                        avatarPath = avatarUri.getPath();
                    }

                    viewHolder.avatar.setAvatar(avatarPath,
                            ContactItem.getSortLetter((Member) tmp));
                }
            } else if (tmp instanceof GroupWrapper) {
                viewHolder.avatar.setAvatarPictureResource(R.drawable.default_team_avatar);
            } else {
                viewHolder.avatar.setAvatar(null, null);
            }

            // Guests are forced to selected whenever they are bound;
            // MeetOptionFragment.onItemClick refuses to toggle them, so they stay selected.
            if (tmp instanceof Member && ((Member) tmp).isGuest()) {
                info.setSelected(true);
            }

            viewHolder.nameView.setTextColor(Color.BLACK);
            viewHolder.nameView.setText(info.getName());
            // The checkbox reflects the selection flag after the guest rule above has been
            // applied.
            viewHolder.checkBox.setChecked(info.isSelected());
        }
    }

    @Override
    protected View newView(Context ctx, int pos, ViewGroup parent, int arg3) {
        // Inflating with a null parent drops the layout's root parameters, so initRowLayout sets
        // them in code.
        View view = LayoutInflater.from(ctx).inflate(R.layout.row_meet_member, null);
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.avatar = (MXAvatarImageView) view.findViewById(R.id.iv_member_avatar);
        viewHolder.checkBox = (CheckBox) view.findViewById(R.id.cb_indicator);
        viewHolder.nameView = (TextView) view.findViewById(R.id.tv_member_name);
        view.setTag(viewHolder);
        initRowLayout(ctx, view);
        return view;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 is the invite entry and type 0 is every contact; this must stay in step with
        // getViewTypeCount, which returns 2.
        ContactItem<?> contactItem = (ContactItem<?>) getItem(position);
        return contactItem == inviteItem ? 1 : 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Get the index of the contact item.
     *
     * @param contactItem the contact item.
     * @return the index.value is -1 indicates not existed.
     */
    public int indexOf(ContactItem<?> contactItem) {
        // Matching uses ContactItem.equals rather than identity, so callers build a new item
        // around a contact and check for -1 before adding, which keeps the same contact from being
        // added twice.
        for (int i = 0; i < getCount(); i++) {
            ContactItem<?> item = (ContactItem<?>) getItem(i);
            if (item.equals(contactItem)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Select all items.
     */
    public void selectAll() {
        synchronized (lock) {
            // The invite entry is marked selected as well; both selection queries ignore it.
            for (ContactItem<?> item : items) {
                item.setSelected(true);
            }
            // Observers are notified only when the adapter reports having items, whereas
            // deselectAll always notifies.
            if (super.hasItems()) {
                super.notifyDataSetChanged();
            }
        }
    }

    /**
     * Deselect all items.
     */
    public void deselectAll() {
        synchronized (lock) {
            for (ContactItem<?> item : items) {
                item.setSelected(false);
            }

            super.notifyDataSetChanged();
        }
    }

    /**
     * Get the flag of whether or not all the contacts are selected.
     * 
     * @return true for all selected, otherwise false.
     */
    public boolean isAllSelected() {
        synchronized (lock) {
            for (ContactItem<?> item : items) {
                // The invite entry is ignored, so an adapter holding only the invite entry counts
                // as all selected.
                if (!item.isSelected() && item != inviteItem) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Remove the item by object.
     *
     * @param obj the object.
     * @return true for removed.
     */
    public boolean removeByObject(Object obj) {
        // Compares the wrapped contact by identity and removes only the first match; observers are
        // not notified here, so MeetOptionFragment calls notifyDataSetChanged afterwards.
        if (items != null) {
            Iterator<ContactItem<?>> it = items.iterator();
            while (it.hasNext()) {
                ContactItem<?> info = (ContactItem<?>) it.next();
                if (info != null && info.getContact() == obj) {
                    it.remove();
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void clear() {
        super.clear();
        // Re-adding after the parent clears keeps the invite entry present after a full reload.
        super.add(inviteItem);
    }

    private void initRowLayout(Context context, View view) {

        int width;
        int height;

        // The row height is the second entry of smallSquareSize times the screen density, on
        // tablets and phones alike; MeetOptionFragment uses the first entry as the grid column
        // width.
        float density = UiUtils.getDensity(context);
        if (AndroidUtils.isTablet(context)) {
            height = (int) (DisplayConstants.smallSquareSize[1] * density);
        } else {
            height = (int) (DisplayConstants.smallSquareSize[1] * density);
        }
        // Width fills the grid cell while the height stays fixed.
        width = AbsListView.LayoutParams.MATCH_PARENT;
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(width, height);
        view.setLayoutParams(params);
    }

}
