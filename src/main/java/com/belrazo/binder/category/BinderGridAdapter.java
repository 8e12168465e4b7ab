/*
 * Supplies the cells of a category's board grid from a list of ItemStateHolder items held in the
 * BaseListAdapter base class. newView inflates one cover layout per cell, caches its child views
 * in a BoardViewHolder stored as the view's tag, and registers the view and thumbnail with
 * ViewRecycler; bindView then fills that holder from the item at the position. The approve and
 * reject buttons carry their cell position as a tag, and their clicks are forwarded to the
 * BinderActionListener given at construction. The owning fragment edits the list through
 * removeBoard, addOrUpdateBoard and refresh, and its scroll listener sets the flag that suppresses
 * cover loading.
 */
package com.belrazo.binder.category;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.DisplayConstants;
import com.belrazo.binder.FeatureToggles;
import com.belrazo.binder.adapter.BaseListAdapter;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.BoardState;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.BinderUtils;
import com.belrazo.binder.util.ImageLoadHelper;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.util.ViewRecycler;
import com.belrazo.jhk.R;

import java.util.Comparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BinderGridAdapter extends BaseListAdapter<ItemStateHolder> implements
        View.OnClickListener {

    public final static String TAG = BinderGridAdapter.class.getSimpleName();

    private static Logger LOG = LoggerFactory.getLogger(BinderGridAdapter.class);

    /**
     * Shared ordering used by refresh and by LoadBoardsTask; boards with later creation times come
     * first.
     */
    public static final Comparator<ItemStateHolder> NEWEST_FIRST = new BoardComparator();
    // Thumbnails are not loaded while this is set.
    private boolean scrolling = false;
    private BinderActionListener actionListener;

    public BinderGridAdapter(BinderActionListener listener) {
        super(BinderApplicationDelegate.getContext());

        actionListener = listener;
    }

    public void setScrolling(boolean scrolling) {
        this.scrolling = scrolling;
    }

    @Override
    public int getItemViewType(int position) {
        // There is a single view type, so every view carries a BoardViewHolder tag and the
        // switches below always take case 0.
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    protected void bindView(View view, Context context, int position) {

        LOG.debug("{}: bindView(), position = {}", TAG, position);
        ItemStateHolder board = getItem(position);
        int type = getItemViewType(position);

        // The tag is set in newView, and the cast relies on every view passed here having come
        // from newView.
        BoardViewHolder vh = (BoardViewHolder) view.getTag();

        switch (type) {
            case 0:
                vh.bind(board, position);
                break;
            default:
                break;
        }

    }

    @Override
    protected View newView(
            Context context,
            int position,
            ViewGroup parent,
            int viewType) {

        View v = null;

        LOG.debug("{}: newView(), position = {}", TAG, position);

        BoardViewHolder vh = new BoardViewHolder();

        int type = getItemViewType(position);

        switch (type) {
            case 0:
                final LayoutInflater layoutInflater = LayoutInflater.from(context);
                // Inflated without a parent, so applyItemLayout supplies explicit grid layout
                // params afterwards.
                v = layoutInflater.inflate(R.layout.row_binder_cover, null);
                vh.iconsLayout = (ViewGroup) v.findViewById(R.id.layout_icons);
                vh.buttonsLayout = (ViewGroup) v.findViewById(R.id.layout_buttons);
                vh.thumbnailView = (ImageView) v.findViewById(R.id.iv_binder_thumbnail);
                vh.pageCountView = (TextView) v.findViewById(R.id.img_tv_page_count);
                vh.todoCountView = (TextView) v.findViewById(R.id.img_tv_todo_count);
                vh.memberCountView = (TextView) v.findViewById(R.id.img_tv_member_count);
                vh.nameView = (TextView) v.findViewById(R.id.tv_binder_name);
                vh.approveButton = (Button) v.findViewById(R.id.btn_binder_approve);
                vh.rejectButton = (Button) v.findViewById(R.id.btn_binder_reject);
                vh.badgeView = (TextView) v.findViewById(R.id.tv_badge);
                vh.approveButton.setOnClickListener(this);
                vh.rejectButton.setOnClickListener(this);
                // The thumbnail and, below, the cell view are registered under this adapter, the
                // same object the fragment passes to ViewRecycler.recycleViews in onDestroy.
                ViewRecycler.trackImage(this, vh.thumbnailView);
                break;
            default:
                break;
        }

        if (v != null) {
            applyItemLayout(context, v);
            v.setTag(vh);
        }

        ViewRecycler.trackView(this, v);

        return v;
    }

    private void applyItemLayout(Context context, View v) {

        // Height is the second item-size constant times density; for example, 120 at density 1.5
        // gives 180 pixels, while the width fills the column.
        float density = UiUtils.getDensity(context);
        int height;
        // Make height of grid row static, width is match parent layout.
        float[] itemSize;
        if (AndroidUtils.isTablet(context)) {
            itemSize = DisplayConstants.photoSizeLarge;
            height = (int) (density * itemSize[1]);
        } else {
            itemSize = DisplayConstants.photoSizeSmall;
            height = (int) (density * itemSize[1]);
        }

        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height);
        v.setLayoutParams(lp);
    }

    /**
     * Removes the first item whose board is the same object as b or passes isSameBoard, skipping
     * null holders and boards. It notifies only when an item was removed and returns whether one
     * was.
     */
    public boolean removeBoard(BoardState b) {
        boolean ret = false;

        for (int i = 0; i < items.size(); i++) {
            ItemStateHolder holder = items.get(i);
            if (holder == null) {
                continue;
            }

            BoardState hb = holder.getBinder();
            if (hb == null) {
                continue;
            }

            if (hb.isSameBoard(b) || b == hb) {
                items.remove(i);
                ret = true;
                break;
            }
        }

        if (ret) {
            notifyDataSetChanged();
        }

        return ret;
    }

    public void addOrUpdateBoard(BoardState b) {
        boolean updated = false;

        for (int i = 0; i < items.size(); i++) {
            ItemStateHolder holder = items.get(i);
            if (holder == null) {
                continue;
            }

            BoardState hb = holder.getBinder();
            if (hb == null) {
                continue;
            }

            // The binder is already in the list.
            if (hb == b) {
                holder.setBinder(b);
                updated = true;
                break;
            }
        }

        if (!updated) {
            // A new board goes before the current last item, or at 0 when the list is empty, with
            // no re-sort; for example, with four items it lands at index 3.
            int pos = getCount() - 1;
            if (pos < 0) {
                pos = 0;
            }

            super.insert(new ItemStateHolder(b), pos);

            updated = true;
        }

        if (updated) {
            notifyDataSetChanged();
        }
    }

    private void approveBoard(int position) {
        if (actionListener != null) {
            actionListener.onApprove(position);
        }
    }

    private void rejectBoard(int position) {
        if (actionListener != null) {
            actionListener.onReject(position);
        }
    }

    /**
     * Matches only through isSameBoard, with no identity check, and leaves the list unchanged.
     */
    public boolean containsBoard(BoardState b) {
        boolean ret = false;

        for (int i = 0; i < items.size(); i++) {
            ItemStateHolder holder = items.get(i);
            if (holder == null) {
                continue;
            }

            BoardState hb = holder.getBinder();
            if (hb == null) {
                continue;
            }

            if (hb.isSameBoard(b)) {
                ret = true;
                break;
            }
        }

        return ret;
    }

    @Override
    public void onClick(View view) {

        int itemId = view.getId();

        if (itemId == R.id.btn_binder_approve) {

            // The position comes from the tag set in bind, so it is the cell's position as last
            // bound.
            int position = (Integer) view.getTag();
            approveBoard(position);

        } else if (itemId == R.id.btn_binder_reject) {

            int position = (Integer) view.getTag();
            rejectBoard(position);

        }
    }

    public void refresh() {
        // Sorts the item list newest first; the fragment redraws after calling this.
        super.sort(NEWEST_FIRST);
    }

    /**
     * Implemented by the fragment, which maps the position back to a board.
     */
    public interface BinderActionListener {
        public void onApprove(int position);

        public void onReject(int position);
    }

    /**
     * Cached child views of one cell, reused each time a recycled view is bound again.
     */
    private class BoardViewHolder {
        public ImageView thumbnailView;
        public TextView pageCountView;
        public TextView todoCountView;
        public TextView memberCountView;
        public Button approveButton;
        public Button rejectButton;
        public TextView nameView;
        public ViewGroup iconsLayout;
        public ViewGroup buttonsLayout;
        public TextView badgeView;

        private void setCountIcons() {

            pageCountView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.pages_normal, 0, 0, 0);
            todoCountView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.todo_normal, 0, 0, 0);
            memberCountView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.member_normal, 0, 0, 0);
        }

        /**
         * A null holder or board leaves the cell as last bound. Otherwise the buttons get the
         * position tag, the badge shows the pending count and is hidden at zero or below, and the
         * thumbnail, counts, title and icon rows are refreshed.
         */
        public void bind(ItemStateHolder holder, int pos) {
            if (holder == null) {
                LOG.error("board is null!!!");
                return;
            }

            BoardState board = holder.getBinder();
            if (board == null) {
                return;
            }

            approveButton.setTag(pos);
            rejectButton.setTag(pos);

            int badge = board.getPendingCount();

            badgeView.setVisibility(badge > 0 ? View.VISIBLE : View.GONE);
            // Counts above 100 show an ellipsis, while 100 itself is still shown as a number.
            if (badge > 100) {
                badgeView.setText("...");
            } else {
                badgeView.setText(String.valueOf(badge));
            }

            loadThumbnail(board);
            pageCountView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.pages_normal, 0, 0, 0);
            pageCountView.setText(String.valueOf(board.getSize()));
            todoCountView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.todo_normal, 0, 0, 0);
            todoCountView.setText(String.valueOf(board.getPageViews()));
            memberCountView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.member_normal, 0, 0, 0);
            memberCountView.setText(String.valueOf(board.getMemberCount()));
            nameView.setText(BinderUtils.getBoardTitle(board));
            updateIconVisibility(board);

            // The enabled flag is set by a tap on the cell; the first bind after that resets the
            // count icons and clears the flag.
            if (holder.isEnabled()) {
                setCountIcons();
                holder.setEnabled(false);
            }
        }

        private void loadThumbnail(BoardState board) {
            if (board == null) {
                return;
            }

            String path = null;

            // While scrolling, path stays null and is passed on as null; when scrolling stops, the
            // scroll listener redraws the grid, so the cover is requested again with the real
            // path.
            if (!scrolling) {
                path = board.getThumbnailUrl();

                if (TextUtils.isEmpty(path)) {
                    // default image as fall back option
                    path = FeatureToggles.getInstance().getDefaultBrandingCoverPath();
                }
            }

            ImageLoadHelper.loadTeamCover(thumbnailView, path, false);
        }

        private void updateIconVisibility(BoardState board) {
            boolean showIcon = false;

            if (board != null) {

                BinderTypes.BoardInvitedState state = board.getMemberRole();
                // The approve and reject row is shown, and the count icons hidden, only for boards
                // whose member role is not BOARD_MEMBER and that are not dirty.
                showIcon = (state == BinderTypes.BoardInvitedState.BOARD_MEMBER || board.isDirty()) ? false : true;
                if (buttonsLayout != null) {
                    buttonsLayout.setVisibility(showIcon ? View.VISIBLE : View.GONE);
                }
                if (iconsLayout != null) {
                    iconsLayout.setVisibility(showIcon ? View.GONE : View.VISIBLE);
                }
            }
        }
    }

}
