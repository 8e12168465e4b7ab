/*
 * Binds each board row of the binder picker list. newView inflates a table cell, hides its
 * subtitle, sizes the avatar to 48dp square and stores a ViewHolder in the view's tag; bindView
 * later reads that tag to fill in the title, the disclosure indicator and the image. Where the
 * image comes from depends on whether the board is archived and on the sections flag, which
 * ListScrollListener turns on while the list scrolls. While that flag is on, the image loader gets
 * a null path, and the refresh at scroll idle rebinds rows with their real paths. Each created
 * view is registered with ViewRecycler so the owning fragment can recycle it in onDestroy.
 */
package com.belrazo.binder.member;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.board.BoardState;
import com.belrazo.binder.board.Member;
import com.belrazo.binder.util.BinderUtils;
import com.belrazo.binder.util.ImageLoadHelper;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.util.ViewRecycler;
import com.belrazo.binder.widget.RoundedImageView;
import com.belrazo.jhk.R;

import java.net.URI;

class BinderListAdapter extends MemberListAdapter {

    final SelectBinderFragment owner;

    BinderListAdapter(SelectBinderFragment owner, Context context) {
        super(context);
        this.owner = owner;
    }

    @Override
    protected void bindView(View view, Context context, int position) {
        BoardState board = getItem(position);
        // A row whose item is null keeps whatever the recycled view last showed.
        if (board == null) {
            return;
        }

        // Only views built by newView carry this holder, so every row must come from newView.
        ViewHolder viewHolder = (ViewHolder) view.getTag();

        String name = BinderUtils.getBoardTitle(board);
        // A board with no title shows an empty label instead of null.
        if (TextUtils.isEmpty(name)) {
            name = "";
        }

        viewHolder.nameView.setText(name);
        viewHolder.indicatorView.setImageResource(R.drawable.accessory_disclosure);

        String path = board.getThumbnailUrl();
        if (board.isArchived()) {
            // Archived boards get a 25dp corner radius on the 48dp avatar and show a member
            // avatar. Other boards reset the radius to 0 and show the board thumbnail.
            viewHolder.avatarView.setCornerRadius(UiUtils.dpToPx(
                    BinderApplicationDelegate.getContext(), 25.0F));
            if (!isSectionsEnabled()) {
                // Takes the first member who is not the current user and has an avatar URI. For
                // members [me, A without URI, B with path /b], the path becomes /b. If no member
                // qualifies, the board thumbnail URL stays as the path.
                for (Member member : board.getMembers()) {
                    if (member != null && !member.isMyself()) {
                        URI uri = member.getAvatarUri();
                        if (uri != null) {
                            path = uri.getPath();
                            break;
                        }
                    }
                }

                ImageLoadHelper.loadAvatar(viewHolder.avatarView, path);
            } else {
                ImageLoadHelper.loadAvatar(viewHolder.avatarView, null);
            }
        } else {
            viewHolder.avatarView.setCornerRadius(0);
            if (isSectionsEnabled()) {
                ImageLoadHelper.loadHomeThumb(viewHolder.avatarView, null, board.isReadOnly());
            } else {
                ImageLoadHelper.loadHomeThumb(viewHolder.avatarView, path, board.isReadOnly());
            }
        }
    }

    @Override
    protected View newView(Context context, int cursor, ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.table_cell_v2, null);

        ViewHolder viewHolder = new ViewHolder();
        viewHolder.avatarView = (RoundedImageView) view.findViewById(R.id.image);
        viewHolder.nameView = (TextView) view.findViewById(R.id.title);
        viewHolder.statusView = (TextView) view.findViewById(R.id.subtitle2);
        viewHolder.statusView.setVisibility(View.GONE);

        // The text appearance is applied before the color because the appearance carries its own
        // text color, which would otherwise replace the selector.
        viewHolder.nameView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
        viewHolder.nameView.setTextColor(context.getResources().getColorStateList(
                R.color.uitableview_text_color_selector));

        view.setMinimumHeight(UiUtils.dpToPx(context, 60.0F));
        viewHolder.indicatorView = (ImageView) view.findViewById(R.id.accessory);
        // The disclosure indicator is shown only when the owning fragment reports itself
        // filterable.
        viewHolder.indicatorView.setVisibility(owner.isFilterable() ? View.VISIBLE : View.GONE);

        int avatarSize = UiUtils.dpToPx(BinderApplicationDelegate.getContext(), 48.0F);
        // RelativeLayout params assume that the avatar's parent in table_cell_v2 is a
        // RelativeLayout.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(avatarSize, avatarSize);
        viewHolder.avatarView.setLayoutParams(params);

        view.setTag(viewHolder);

        // Pairs with ViewRecycler.recycleViews(adapter) in SelectBinderFragment.onDestroy.
        ViewRecycler.trackView(this, view);
        return view;
    }
}
