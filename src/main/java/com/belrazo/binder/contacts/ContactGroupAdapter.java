/*
 * Feeds an expandable list with one or two group headers. Group 0 lists the given BoardState items
 * as child rows. When showSharedGroup is set, a second header with no children shows the
 * Remove_from_Contacts text. Group and child views are inflated once and then reused. Each child
 * row keeps its widgets in a ViewHolder, which createChildView stores as the view tag and
 * bindChildView reads back on every bind. Ids are not stable, and every group and child id is 0.
 */
package com.belrazo.binder.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.board.BoardState;
import com.belrazo.binder.util.ImageLoadHelper;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.util.ViewRecycler;
import com.belrazo.binder.widget.RoundedImageView;
import com.belrazo.jhk.R;

import java.util.ArrayList;
import java.util.List;

public class ContactGroupAdapter extends BaseExpandableListAdapter {
    /**
     * The adapter's own copy of the rows; setItems replaces its contents rather than keeping the
     * caller's list.
     */
    private List<BoardState> items = new ArrayList<BoardState>();
    /**
     * Fixed at construction; it decides whether the second header exists, so both the group count
     * and the group type count follow it.
     */
    private final boolean showSharedGroup;
    /**
     * When set, bindChildView passes an empty thumbnail URL instead of the board's own.
     */
    private boolean hideSubtitle;

    public void setHideSubtitle(boolean hideSubtitle) {
        this.hideSubtitle = hideSubtitle;
    }

    public ContactGroupAdapter(boolean showSharedGroup) {
        this.showSharedGroup = showSharedGroup;
    }

    public void setItems(List<BoardState> items) {
        this.items.clear();
        // A null list leaves the adapter empty.
        if (items == null) {
            return;
        }
        this.items.addAll(items);
        super.notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        // Group 0 is the item section; group 1, present only with showSharedGroup, is a single
        // header row.
        return showSharedGroup ? 2 : 1;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Only group 0 has children, one per item; the second group always has none.
        return groupPosition == 0 ? items.size() : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Indexes items directly, so childPosition must be below items.size().
        return groupPosition == 0 ? items.get(childPosition) : null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public int getGroupTypeCount() {
        // With two view types declared, the list only hands getGroupView a recycled view that was
        // built for the same type.
        return showSharedGroup ? 2 : 1;
    }

    @Override
    public int getGroupType(int groupPosition) {
        return groupPosition == 0 ? 0 : 1;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // The type picks both the layout to inflate and the binding below; a recycled convertView
        // already has the layout for this type.
        int type = getGroupType(groupPosition);
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            switch (type) {
                case 0:
                    view = inflater.inflate(R.layout.user_profile_first_group_view, null);
                    break;
                case 1:
                    view = inflater.inflate(R.layout.user_profile_second_group_view, null);
                    break;
            }
        }

        TextView label = (TextView) view.findViewById(R.id.tv_group_title);
        switch (type) {
            case 0: {
                ImageView indicator = (ImageView) view.findViewById(R.id.iv_group_indicator);
                // Singular or plural by item count: 2 boards give Shared_Binders, and 1 or 0 give
                // Shared_Binder.
                label.setText(items.size() > 1 ? R.string.Shared_Binders : R.string.Shared_Binder);
                // The indicator is set on every bind, because recycled headers still carry the
                // image from their last use.
                indicator.setImageResource(isExpanded ? R.drawable.section_expanded_darkgray
                        : R.drawable.section_collapsed_darkgray);
                break;
            }
            case 1: {
                label.setText(R.string.Remove_from_Contacts);
                break;
            }
        }
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Only group 0 has rows to build.
        if (groupPosition != 0) return null;
        View view = convertView;
        if (view == null) {
            view = createChildView(parent.getContext());
        }
        bindChildView(view, childPosition);
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }


    /**
     * Cached child widgets, stored as the row's tag by createChildView so that binding skips
     * findViewById.
     */
    public static class ViewHolder {
        public RoundedImageView avatar;
        public TextView title;
        public TextView subtitle;
        public ImageView accessory;
    }

    private void bindChildView(View view, int position) {
        BoardState state = items.get(position);
        if (state == null) {
            return;
        }

        // The tag is set in createChildView, so convertView must be a row that was built there.
        ViewHolder holder = (ViewHolder) view.getTag();


        String thumbUrl = hideSubtitle ? "" : state.getThumbnailUrl();
        ImageLoadHelper.loadHomeThumb(holder.avatar, thumbUrl, state.isReadOnly());

        Context ctx = BinderApplicationDelegate.getContext();
        // The avatar is sized to 48dp square on every bind, converted to pixels for the current
        // density.
        int width = UiUtils.dpToPx(ctx, 48);
        holder.avatar.setLayoutParams(new RelativeLayout.LayoutParams(width, width));

        holder.title.setText(state.getBoardName());
        holder.accessory.setImageResource(R.drawable.accessory_disclosure);
    }

    /*
 * Table Cell Builder
 */
    private View createChildView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.table_cell_v2, null);

        ViewHolder holder = new ViewHolder();
        holder.avatar = (RoundedImageView) view.findViewById(R.id.image);
        holder.title = (TextView) view.findViewById(R.id.title);
        holder.subtitle = (TextView) view.findViewById(R.id.subtitle2);

        // Subtitle and accessory are hidden once, at creation; binding only sets their content.
        holder.subtitle.setVisibility(View.GONE);
        holder.accessory = (ImageView) view.findViewById(R.id.accessory);
        holder.accessory.setVisibility(View.GONE);

        // The appearance style goes first, because setTextAppearance also sets a text color, which
        // the selector on the next line then replaces.
        holder.title.setTextAppearance(context, android.R.style.TextAppearance_Medium);
        holder.title.setTextColor(context.getResources().getColorStateList(R.color.uitableview_text_color_selector));
        // Rows are at least 60dp tall, converted with the context's density.
        view.setMinimumHeight(UiUtils.dpToPx(context, 60));
        view.setTag(holder);

        ViewRecycler.trackView(ContactGroupAdapter.this, view);
        return view;
    }
}
