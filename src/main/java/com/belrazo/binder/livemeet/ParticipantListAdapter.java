/*
 * Feeds the participant list, turning each BoardEntry into a row with avatar, name, a role or
 * join-status subtitle, an audio indicator and a poor-network marker. sort() orders entries with
 * ParticipantComparator, and unlike the grid there is no invite placeholder. newView inflates a
 * row and stores a ListViewHolder as its tag. bindView reads that tag and sets the visibility of
 * the subtitle and both indicators on every bind, because rows may be reused.
 */
package com.belrazo.binder.livemeet;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.adapter.BaseListAdapter;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.BoardEntry;
import com.belrazo.binder.board.GroupWrapper;
import com.belrazo.binder.contacts.ContactItem;
import com.belrazo.binder.util.ViewRecycler;
import com.belrazo.binder.widget.MXMeetAvatarImageView;
import com.belrazo.jhk.R;

import java.net.URI;
import java.util.Comparator;

/**
 * Adapter of participant list view
 */
public class ParticipantListAdapter extends BaseListAdapter<BoardEntry> {

    /**
     * Shared by all instances; it orders the current user first, then isLocked, isPinned, and then
     * title.
     */
    private static Comparator<BoardEntry> comparator = new ParticipantComparator();
    private Object lock = new Object();

    public ParticipantListAdapter(Context context) {
        super(context);
    }

    /**
     * Sort all Participants
     */
    public void sort() {
        super.sortBy(comparator);
    }

    /**
     * Query BoardEntry object by id
     */
    public BoardEntry getItemById(long id) {
        // Same lookup as the grid: id is compared with getFileSize(), null items are skipped, the
        // first match is returned, and null means nothing matched.
        synchronized (lock) {
            int count = super.getCount();

            for (int i = 0; i < count; i++) {
                BoardEntry item = super.getItem(i);
                if (item != null && id == item.getFileSize()) {
                    return item;
                }
            }
            return null;
        }
    }

    @Override
    protected void bindView(View view, Context context, int position) {
        // Position indexes the base adapter's items directly, with no placeholder to special-case.
        final BoardEntry entry = getItem(position);

        final ListViewHolder holder = (ListViewHolder) view.getTag();

        // Group entries show the group name (or Unknown) in black with the default team avatar,
        // and hide the subtitle, indicator and network marker.
        boolean hasOwner = entry.hasOwner();
        if (hasOwner) {
            GroupWrapper info = entry.getOwnerItem();
            if (info != null) {
                String nick = info.getGroupName();
                if (TextUtils.isEmpty(nick)) {
                    holder.title.setText(R.string.Unknown);
                } else {
                    holder.title.setText(nick);
                }
            } else {
                holder.title.setText(R.string.Unknown);
            }

            holder.avatar.setAvatarPictureResource(R.drawable.default_team_avatar);
            holder.avatar.setIndicatorVisible(false);
            // Colour is reset to black because a reused row may still carry the orange of a pinned
            // entry.
            holder.title.setTextColor(Color.BLACK);

            holder.subtitle.setVisibility(View.GONE);
            holder.indicator.setVisibility(View.GONE);
            holder.networkIndicator.setVisibility(View.GONE);
        } else {
            // A missing download URI passes a null path. ContactItem.getSortLetter(entry) is
            // passed alongside it.
            URI downloadUri = entry.getDownloadUri();
            String uri = (downloadUri == null) ? null : downloadUri.getPath();
            holder.avatar.setAvatarPicture(uri, ContactItem.getSortLetter(entry));

            String nick = entry.getDisplayTitle();
            if (TextUtils.isEmpty(nick)) {
                holder.title.setText(R.string.Unknown);
            } else {
                holder.title.setText(nick);
            }

            // Pinned entries get an orange title and subtitle and show the avatar's presenter
            // indicator set in newView; all other entries revert to black.
            if(entry.isPinned()) {
                holder.title.setTextColor(context.getResources().getColor(R.color.belrazo_orange));
                holder.subtitle.setTextColor(context.getResources().getColor(R.color.belrazo_orange));

                holder.avatar.setIndicatorVisible(true);
            } else {
                holder.title.setTextColor(Color.BLACK);
                holder.subtitle.setTextColor(Color.BLACK);

                holder.avatar.setIndicatorVisible(false);
            }

            // Waiting and no-response statuses replace the role subtitle with a status text and
            // hide both indicators.
            BinderTypes.ParticipantStatus status = entry.getJoinState();
            if(status == BinderTypes.ParticipantStatus.WAIT_FOR_RESPONSE) {
                holder.subtitle.setVisibility(View.VISIBLE);
                holder.subtitle.setText(R.string.Waiting_to_join);

                holder.indicator.setVisibility(View.GONE);
                holder.networkIndicator.setVisibility(View.GONE);
            } else if(status == BinderTypes.ParticipantStatus.NO_RESPONSE) {
                holder.subtitle.setVisibility(View.VISIBLE);
                holder.subtitle.setText(R.string.No_Response);

                holder.indicator.setVisibility(View.GONE);
                holder.networkIndicator.setVisibility(View.GONE);
            } else {
                // Same role labels as the grid: isLocked adds Host, isCurrentUserOwner adds Me,
                // and neither hides the subtitle.
                boolean isMeetOwner = entry.isLocked();
                boolean meOwner = entry.isCurrentUserOwner();
                if (isMeetOwner && meOwner) {
                    holder.subtitle.setVisibility(View.VISIBLE);
                    holder.subtitle.setText(String.format("(%s, %s)", BinderApplicationDelegate.getString(R.string.Host), BinderApplicationDelegate.getString(R.string.Me)));
                } else if (isMeetOwner) {
                    holder.subtitle.setVisibility(View.VISIBLE);
                    holder.subtitle.setText(String.format("(%s)", BinderApplicationDelegate.getString(R.string.Host)));
                } else if (meOwner) {
                    holder.subtitle.setVisibility(View.VISIBLE);
                    holder.subtitle.setText(String.format("(%s)", BinderApplicationDelegate.getString(R.string.Me)));
                } else {
                    holder.subtitle.setVisibility(View.GONE);
                }

                holder.indicator.setVisibility(View.VISIBLE);

                boolean showIndicator = false;
                // VoIP state is checked before isPrivate here, the reverse of the grid. An entry
                // that is both shows the VoIP icon in the list but the phone icon in the grid.
                if (entry.isVoipJoined()) {
                    if (entry.isVoipMuted()) {
                        holder.indicator.setImageResource(R.drawable.participant_audio_muted);
                    } else {
                        holder.indicator.setImageResource(R.drawable.participant_audio_on);
                    }
                    showIndicator = true;
                } else if (entry.isPrivate()) {
                    holder.indicator.setImageResource(R.drawable.participant_phone_on);
                    showIndicator = true;
                } else {
                    // With audio off the indicator view stays VISIBLE, showing the off image.
                    holder.indicator.setImageResource(R.drawable.participant_audio_off);
                    showIndicator = false;
                }

                // The marker shows only with active audio (VoIP or phone) and Bad security. For
                // example, an entry with audio off and Bad security shows no marker.
                if (showIndicator && entry.getSecurity() == BoardEntry.SecurityLevel.Bad) {
                    showIndicator = true;
                } else {
                    showIndicator = false;
                }

                holder.networkIndicator.setVisibility(showIndicator ? View.VISIBLE : View.GONE);
            }
        }
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent, int viewType) {
        ListViewHolder holder = new ListViewHolder();

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent, so the XML root's layout attributes are not applied.
        View layout = inflater.inflate(R.layout.row_participant_list, null);

        holder.avatar = (MXMeetAvatarImageView) layout.findViewById(R.id.iv_avatar);
        // The presenter indicator image is set once here, and bindView only toggles whether it is
        // visible.
        holder.avatar.setIndicatorImageResource(R.drawable.liveshare_presenter_indicator);

        holder.indicator = (ImageView) layout.findViewById(R.id.iv_indicator);
        holder.title = (TextView) layout.findViewById(R.id.tv_title);
        holder.subtitle = (TextView) layout.findViewById(R.id.tv_subtitle);
        holder.networkIndicator = (ImageView) layout.findViewById(R.id.iv_network_indicator);

        layout.setTag(holder);

        ViewRecycler.trackView(this, layout);

        return layout;
    }

    /**
     * Holds the row's child views on its tag so that bindView skips repeated lookups.
     */
    private static class ListViewHolder {
        public MXMeetAvatarImageView avatar;
        public ImageView indicator;
        public TextView title;
        public TextView subtitle;
        public ImageView networkIndicator;
    }
}
