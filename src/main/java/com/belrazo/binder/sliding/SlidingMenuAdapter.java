/*
 * Adapts MenuItem2 rows for the sliding menu using two view types. The row with id 5 uses an
 * avatar layout showing the signed-in user's avatar and initials. Every other row uses an icon
 * layout with a checkable highlight and a badge. getItemId returns each item's own id and
 * getItemViewType derives the type from that id, so newView and bindView choose layouts by id, not
 * position. selectedIndex, by contrast, holds a list position.
 */
package com.belrazo.binder.sliding;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.TextView;

import com.belrazo.binder.adapter.BaseListAdapter;
import com.belrazo.binder.board.AccountManager;
import com.belrazo.binder.contacts.ContactItem;
import com.belrazo.binder.widget.MXAvatarImageView;
import com.belrazo.jhk.R;

import java.util.List;

public class SlidingMenuAdapter extends BaseListAdapter<SlidingMenuAdapter.MenuItem2> {
    /**
     * -1 means no row is highlighted until setSelectedIndex is called.
     */
    private int selectedIndex = -1;

    public SlidingMenuAdapter(Context context, List<MenuItem2> items) {
        super(context, items);
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        // Only a changed value triggers notifyDataSetChanged, so setting the same index again
        // causes no redraw.
        if (this.selectedIndex != selectedIndex) {
            this.selectedIndex = selectedIndex;
            super.notifyDataSetChanged();
        }
    }

    @Override
    protected void bindView(View view, Context context, int position) {
        // The tag is the ViewHolder set in newView. Only the fields for this row's type are
        // filled, so avatar rows have no icon or badge.
        ViewHolder vh = (ViewHolder) view.getTag();
        MenuItem2 item = super.getItem(position);
        int viewType = this.getItemViewType(position);
        switch (viewType) {
            case 0:
                String path = AccountManager.getInstance().getAvatarPath();

                String name = ContactItem.getInitials(AccountManager.getInstance().getUserId(), AccountManager.getInstance().getEmail());
                vh.avatar.setAvatar(path, name);

                vh.title.setText(item.titleRes);
                break;
            case 1:

                vh.icon.setButtonDrawable(item.iconRes);
                vh.title.setText(item.titleRes);
                setBadge(vh, item.getBadgeCount());
                if (view instanceof Checkable) {
                    // The highlight compares positions: with selectedIndex 3, only the Meet row at
                    // position 3 is checked and its title marked selected.
                    boolean checked = (selectedIndex == position);
                    ((Checkable) view).setChecked(checked);
                    vh.title.setSelected(checked);
                }
                break;
        }
    }

    /**
     * A count of 0 or less hides the badge, 1 to 99 shows the number, and anything above 99 (for
     * example 150) shows "...". Holders without a badge view are skipped.
     */
    private void setBadge(ViewHolder vh, int badgeCount) {
        if (vh != null && vh.badge != null) {
            vh.badge.setVisibility(badgeCount > 0 ? View.VISIBLE : View.GONE);
            if (badgeCount > 99) {
                vh.badge.setText("...");
            } else {
                vh.badge.setText(String.valueOf(badgeCount));
            }
        }
    }

    @Override
    public long getItemId(int position) {
        MenuItem2 item = super.getItem(position);
        // Falls back to the base adapter's id when there is no item at that position.
        if (item == null) {
            return super.getItemId(position);
        } else {
            return item.id;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The type comes from the item id: id 5 (Logout, at position 6) gets 0, and every other id
        // gets 1.
        long id = getItemId(position);
        int type = 1;
        switch ((int) id) {
            // logout row shows the user's avatar
            case 5:
                type = 0;
                break;
        }
        return type;
    }

    @Override
    public int getViewTypeCount() {
        // Must stay 2, because getItemViewType returns only 0 or 1 and the list requires each type
        // to be below this count.
        return 2;
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent, int viewType) {
        View view = null;
        // A type other than 0 or 1 would leave view null, so null would be returned.
        int type = getItemViewType(position);
        ViewHolder vh = new ViewHolder();
        int id = (int) getItemId(position);

        switch (type) {
            case 1:
                view = LayoutInflater.from(context).inflate(R.layout.row_left_sliding, null);
                vh.icon = (CheckBox) view.findViewById(R.id.icon);
                vh.title = (TextView) view.findViewById(R.id.text);
                vh.badge = (TextView) view.findViewById(R.id.tv_badge);
                break;
            case 0:
                view = LayoutInflater.from(context).inflate(R.layout.row_sliding_setting, null);
                vh.avatar = (MXAvatarImageView) view.findViewById(R.id.avatar);
                vh.title = (TextView) view.findViewById(R.id.text);
                break;
        }

        if (null != view) {
            // The holder is attached as the tag so bindView can reuse the child views found here.
            view.setTag(vh);
        }
        return view;
    }
    /**
     * ViewHolder class
     */
    private static class ViewHolder {
        public CheckBox icon;
        public TextView title;
        public TextView badge;
        public MXAvatarImageView avatar;
    }

    /**
     * Mutable menu entry. id is what getItemId and the listener see, and titleRes and iconRes are
     * resource ids. Rows built without an icon pass 0 for iconRes.
     */
    public static class MenuItem2 {
        int id;
        int titleRes;
        int iconRes;
        /**
         * Starts at 0, so a row shows no badge until processEvent sets a count.
         */
        int badgeCount;

        public MenuItem2(int id, int titleRes, int iconRes) {
            this.id = id;
            this.titleRes = titleRes;
            this.iconRes = iconRes;
        }

        public int getBadgeCount() {
            return badgeCount;
        }

        public void setBadgeCount(int badgeCount) {
            this.badgeCount = badgeCount;
        }
    }
}
