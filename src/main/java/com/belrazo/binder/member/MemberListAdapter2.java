/*
 * Binds the picker's rows. Each row shows a BoardState's title and an image: archived binders as a
 * rounded avatar, others as a square home thumbnail. While the sections flag is set, which
 * ScrollStateListener does during scrolling, the image is loaded with a null URL. Once the list is
 * idle and redrawn, the real image loads. newView builds each row and caches its views in a
 * ViewHolder tag that bindView reads back.
 */
package com.belrazo.binder.member;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

class MemberListAdapter2 extends MemberListAdapter {
    final MemberSelectFragment fragment;

    MemberListAdapter2(MemberSelectFragment fragment, Context context) {
        super(context);
        this.fragment = fragment;
    }

    @Override
    protected void bindView(View view, Context context, int position) {
        BoardState item = super.getItem(position);
        if (item == null) {
            return;
        }
        ViewHolder holder = (ViewHolder) view.getTag();

        String title = BinderUtils.getBoardTitle(item);
        // A null or empty title is shown as an empty string.
        if (TextUtils.isEmpty(title)) {
            title = "";
        }
        holder.nameView.setText(title);
        String imageUrl = item.getThumbnailUrl();
        if (item.isArchived()) {
            // A 25dp radius on the 48dp square fixed in newView is more than half its side, so
            // archived avatars are drawn as circles.
            holder.avatarView.setCornerRadius(UiUtils.dpToPx(BinderApplicationDelegate.getContext(), 25.0F));
            if (super.isSectionsEnabled()) {
                ImageLoadHelper.loadAvatar(holder.avatarView, null);
            } else {
                // Use the first visible member's picture instead of the binder thumbnail
                for (Member member : item.getMembers()) {
                    if (member == null || member.isHidden()) {
                        continue;
                    }
                    URI pictureUri = member.getPictureUri();
                    if (pictureUri != null) {
                        // Only the URI's path is kept, so its scheme, host and query are dropped.
                        // If no visible member has a picture, the binder's thumbnail URL stays.
                        imageUrl = pictureUri.getPath();
                        break;
                    }
                }
                ImageLoadHelper.loadAvatar(holder.avatarView, imageUrl);
            }
        } else {
            // A zero radius resets a recycled row that last showed an archived binder's circle.
            holder.avatarView.setCornerRadius(0);
            if (super.isSectionsEnabled()) {
                ImageLoadHelper.loadHomeThumb(holder.avatarView, null, item.isReadOnly());
            } else {
                ImageLoadHelper.loadHomeThumb(holder.avatarView, imageUrl, item.isReadOnly());
            }
        }

    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent, int type) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent, so the layout root's own size params are not applied; the
        // minimum height set below gives the row its height.
        View view = inflater.inflate(R.layout.checkable_binder_list_item, null);

        ViewHolder holder = new ViewHolder();
        holder.avatarView = (RoundedImageView) view.findViewById(R.id.image);
        holder.nameView = (TextView) view.findViewById(R.id.title);
        holder.nameView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
        holder.nameView.setTextColor(context.getResources().getColorStateList(R.color.uitableview_text_color_selector));
        view.setMinimumHeight(UiUtils.dpToPx(context, 60.0F));

        // The image is a 48dp square set in code, whatever size the layout file gives it.
        int width = UiUtils.dpToPx(BinderApplicationDelegate.getContext(), 48.0F);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, width);
        holder.avatarView.setLayoutParams(params);

        view.setTag(holder);
        ViewRecycler.trackView(this, view);

        return view;
    }

}
