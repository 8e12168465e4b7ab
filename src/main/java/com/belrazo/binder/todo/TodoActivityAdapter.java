package com.belrazo.binder.todo;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.CommentResource;
import com.belrazo.binder.board.FeedItem;
import com.belrazo.binder.contacts.ContactItem;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.BinderUtils;
import com.belrazo.binder.widget.MXAvatarImageView;
import com.belrazo.jhk.R;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class TodoActivityAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Its own list, so changes to a caller's list after construction or setItems don't reach the
     * adapter.
     */
    private List<FeedItem> items = new ArrayList<FeedItem>();

    /**
     * Maps a feed type to its row icon. Create, create with resource and reopen share one icon,
     * and any type not listed returns 0.
     */
    static int getActivityIcon(FeedItem item) {
        int itemIndicator = 0;
        BinderTypes.FeedType feedType = item.getFeedType();
        switch (feedType) {
            case FEED_TODO_CREATE:
            case FEED_TODO_CREATE_WITH_RESOURCE:
            case FEED_TODO_REOPEN:
                itemIndicator = R.drawable.todo_activity_create;
                break;
            case FEED_TODO_COMPLETE:
                itemIndicator = R.drawable.todo_activity_completed;
                break;
            case FEED_TODO_DUE_DATE:
                itemIndicator = R.drawable.todo_activity_due;
                break;
            case FEED_TODO_UPDATE:
                itemIndicator = R.drawable.todo_activity_annotation;
                break;
            case FEED_TODO_ATTACHMENT:
                itemIndicator = R.drawable.todo_activity_attachment;
                break;
            case FEED_TODO_ASSIGN:
                itemIndicator = R.drawable.todo_activity_assign;
                break;
            default:
                break;
        }
        return itemIndicator;
    }

    public TodoActivityAdapter(List<FeedItem> items, Context context) {
        this.context = context;
        this.items.addAll(items);
    }

    /**
     * Replaces the contents rather than keeping the caller's list, then asks the list view to
     * redraw.
     */
    public void setItems(List<FeedItem> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        // A position past the end gives null instead of throwing.
        return items == null || position >= items.size() ? null : items.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        Object item = getItem(position);
        if (item instanceof FeedItem) {
            return ((FeedItem) item).getFeedType() == BinderTypes.FeedType.FEED_TODO_COMMENT ? 1 : 0;
        }
        return 1;
    }

    @Override
    public int getViewTypeCount() {
        // One count per row layout; the list view keeps a separate recycling pool for each type.
        return 2;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder = null;
        // The list view hands back a recycled row of the same view type, so a row tagged with a
        // holder already has the right layout.
        if (convertView != null && convertView.getTag() instanceof ViewHolder) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            LayoutInflater inflater = LayoutInflater.from(context);
            if (getItemViewType(position) == 0) {
                // Inflated without a parent, so the list view sets the row's layout params when it
                // adds the row.
                view = inflater.inflate(R.layout.row_todo_activity, null);
            } else {
                view = inflater.inflate(R.layout.row_todo_comment, null);
            }
            holder = new ViewHolder(view);
            view.setTag(holder);
        }

        bindItem(holder, position);

        return view;
    }

    /**
     * Repeats the comment test from getItemViewType, so each holder is bound with the binder that
     * matches its layout.
     */
    private void bindItem(ViewHolder holder, int pos) {
        FeedItem item = items.get(pos);
        if (item == null) {
            return;
        }

        if (item.getFeedType() == BinderTypes.FeedType.FEED_TODO_COMMENT) {
            holder.bindComment(item);
        } else {
            holder.bindActivity(item);
        }
    }

    /**
     * Looks up the row's views once. findViewById returns null for an id missing from the inflated
     * layout, so each binder checks each view before using it.
     */
    public static class ViewHolder {
        private final ImageView indicatorView;
        public MXAvatarImageView avatarView;
        public TextView contentView;
        public TextView dateView;

        public ViewHolder(View view) {
            indicatorView = (ImageView) view.findViewById(R.id.iv_indicator);
            avatarView = (MXAvatarImageView) view.findViewById(R.id.iv_sender_avatar);
            dateView = (TextView) view.findViewById(R.id.tv_create_date);
            contentView = (TextView) view.findViewById(R.id.tv_comment_content);
        }

        void bindActivity(FeedItem activity) {
            if (activity == null) {
                return;
            }

            String name = BinderUtils.getFeedItemName(activity);
            String actionText = BinderUtils.getFeedActionText(activity);
            if (contentView != null) {
                // Html.fromHtml renders the name in bold, followed by the action text.
                String str = String.format("<b>%s</b> %s", name, actionText);
                contentView.setText(Html.fromHtml(str));
            }

            if (dateView != null) {
                // Uses the feed item's timestamp. Comment rows use the comment resource's creation
                // time instead.
                String dateText = AndroidUtils.formatRelativeDate(BinderApplicationDelegate.getContext(), activity.getTimestamp());
                dateView.setText(dateText);
            }

            int iconResId = TodoActivityAdapter.getActivityIcon(activity);
            if (indicatorView != null) {
                indicatorView.setImageResource(iconResId);
            }
        }

        /**
         * The bold name is shown only when both text and name are non-empty. Otherwise only the
         * comment text is shown.
         */
        void bindComment(FeedItem comment) {

            if (comment == null) {
                return;
            }

            // With no first board item, nothing is set, and a recycled row keeps its earlier
            // avatar, text and date.
            CommentResource rc = comment.getFirstBoardItem();
            if (rc != null) {
                String avatar_url = null;
                URI uri = rc.buildUri();
                if (uri != null) {
                    // Only the URI path is passed as the avatar; with no URI the avatar gets null
                    // and the letter from getSortLetter.
                    avatar_url = uri.getPath();
                }
                if (avatarView != null) {
                    avatarView.setAvatar(avatar_url, ContactItem.getSortLetter(comment.getMember()));
                }
                String text = rc.getText();
                String name = BinderUtils.getFeedItemName(comment);
                if (contentView != null && !TextUtils.isEmpty(text) && !TextUtils.isEmpty(name)) {
                    String str = String.format("<b>%s</b> %s", name, text);
                    contentView.setText(Html.fromHtml(str));
                } else if (contentView != null) {
                    contentView.setText(text);
                }

                if (dateView != null) {
                    // Dates a comment by its resource's creation time, not by the feed timestamp.
                    String dateText = AndroidUtils.formatRelativeDate(BinderApplicationDelegate.getContext(), rc.getCreatedTime());
                    dateView.setText(dateText);
                }
            }
        }
    }
}
