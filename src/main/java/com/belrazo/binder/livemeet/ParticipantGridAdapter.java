/*
 * Feeds the participant grid, turning each BoardEntry into a square cell with avatar, name, role
 * subtitle, audio and presenter icons, join status and a poor-network marker. The constructor adds
 * one static placeholder entry, which renders as an Invite Attendees cell and is kept last by
 * InviteLastComparator whenever sort() runs. newView inflates each cell and tags it with a
 * GridViewHolder, and bindView fills it. shouldHighlight is a static check that combines the
 * entry, the current attendee and whether the meet is live or paused.
 */
package com.belrazo.binder.livemeet;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.DisplayConstants;
import com.belrazo.binder.adapter.BaseListAdapter;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.BoardEntry;
import com.belrazo.binder.board.GroupWrapper;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.ImageLoadHelper;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.util.ViewRecycler;
import com.belrazo.jhk.R;

import java.net.URI;
import java.util.Comparator;

/**
 * Adapter of participant grid view
 */
public class ParticipantGridAdapter extends BaseListAdapter<BoardEntry> {
    /**
     * Static and shared by all instances; it keeps inviteItem after every participant.
     */
    private final static Comparator<BoardEntry> sortComparator = new InviteLastComparator();
    /**
     * A placeholder entry that bindView and InviteLastComparator recognise by reference; every
     * adapter shares this one instance.
     */
    public static final BoardEntry inviteItem = new BoardEntry(null);

    /**
     * Held while getItemById scans the items.
     */
    private Object lock = new Object();

    public ParticipantGridAdapter(Context context) {
        super(context);
        super.addItem(inviteItem);
    }

    /**
     * Sort all Participants
     */
    public void sort() {
        // Reorders by InviteLastComparator: the current user, then isLocked, isPinned and title,
        // with the invite item last.
        super.sortBy(sortComparator);
    }

    /**
     * Query BoardEntry object by id
     */
    public BoardEntry getItemById(long id) {
        synchronized (lock) {
            int count = super.getCount();

            for (int i = 0; i < count; i++) {
                BoardEntry item = super.getItem(i);
                // Compares id with each entry's getFileSize(). Null items are skipped, the first
                // match is returned, and null means nothing matched.
                if (item != null && id == item.getFileSize()) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * Checks whether the specified BoardEntry exists in the adapter.
     *
     * @param item BoardEntry object to look for
     * @return True if the BoardEntry exists in the adapter, False otherwise
     */
    public boolean containsItem(BoardEntry item) {
        return indexOf(item) != -1;
    }

    @Override
    protected void bindView(View view, Context context, int position) {
        final BoardEntry entry = getItem(position);

        final GridViewHolder holder = (GridViewHolder) view.getTag();
        // Reference check for the placeholder: its bottom bar is made transparent and all of its
        // status views are hidden.
        if (entry == inviteItem) {
            holder.bottomBar.setBackgroundColor(Color.TRANSPARENT);

            holder.title.setText(R.string.Invite_Attendees);
            holder.subtitle.setVisibility(View.GONE);
            holder.audioState.setVisibility(View.GONE);
            holder.presenterIcon.setVisibility(View.GONE);

            ImageLoadHelper.loadImageResource(holder.avatar, R.drawable.liveshare_invite_attendee);

            holder.responseState.setVisibility(View.GONE);
            holder.networkIndicator.setVisibility(View.GONE);
        } else {
            holder.bottomBar.setBackgroundColor(BinderApplicationDelegate.getColorResource(R.color.translucent_black));

            // Group entries (hasOwner) take their name from the owner group, and others from the
            // display title. A null group leaves the name empty, so the cell shows Unknown.
            boolean hasOwner = entry.hasOwner();
            String nick = "";
            if (hasOwner) {
                GroupWrapper info = entry.getOwnerItem();
                if(info != null) {
                    nick = info.getGroupName();
                }
            } else {
                nick = entry.getDisplayTitle();
            }

            if (TextUtils.isEmpty(nick)) {
                holder.title.setText(R.string.Unknown);
            } else {
                // Entries with isLocked() get the Host label and those with isCurrentUserOwner()
                // get the Me label. Both together give "(Host, Me)", and neither hides the
                // subtitle.
                boolean isMeetOwner = entry.isLocked();
                boolean meOwner = entry.isCurrentUserOwner();
                if (isMeetOwner && meOwner) {
                    holder.title.setText(nick);
                    holder.subtitle.setText(String.format("(%s, %s)", BinderApplicationDelegate.getString(R.string.Host), BinderApplicationDelegate.getString(R.string.Me)));
                    holder.subtitle.setVisibility(View.VISIBLE);
                } else if (isMeetOwner) {
                    holder.title.setText(nick);
                    holder.subtitle.setText(String.format("(%s)", BinderApplicationDelegate.getString(R.string.Host)));
                    holder.subtitle.setVisibility(View.VISIBLE);
                } else if (meOwner) {
                    holder.title.setText(nick);
                    holder.subtitle.setText(String.format("(%s)", BinderApplicationDelegate.getString(R.string.Me)));
                    holder.subtitle.setVisibility(View.VISIBLE);
                } else {
                    holder.title.setText(nick);
                    holder.subtitle.setVisibility(View.GONE);
                }
            }

            // Group entries show the team avatar and hide the subtitle set just above, so group
            // cells never show a role label.
            if (hasOwner) {
                ImageLoadHelper.loadImageResource(holder.avatar, R.drawable.meet_team_avatar);

                holder.subtitle.setVisibility(View.GONE);
                holder.audioState.setVisibility(View.GONE);
                holder.presenterIcon.setVisibility(View.GONE);
                holder.responseState.setVisibility(View.GONE);
                holder.networkIndicator.setVisibility(View.GONE);
            } else {
                boolean showNetworkIndicator = false;
                BinderTypes.ParticipantStatus status = entry.getJoinState();
                // Waiting and no-response entries get the absent avatar and a status text.
                // audioState is INVISIBLE rather than GONE, so it still takes up its space in the
                // cell.
                if(status == BinderTypes.ParticipantStatus.WAIT_FOR_RESPONSE) {
                    ImageLoadHelper.loadImageResource(holder.avatar, R.drawable.liveshare_participant_absented);

                    holder.audioState.setVisibility(View.INVISIBLE);
                    holder.responseState.setVisibility(View.VISIBLE);
                    holder.responseState.setText(R.string.Waiting_to_join);
                } else if(status == BinderTypes.ParticipantStatus.NO_RESPONSE) {
                    ImageLoadHelper.loadImageResource(holder.avatar, R.drawable.liveshare_participant_absented);

                    holder.audioState.setVisibility(View.INVISIBLE);
                    holder.responseState.setVisibility(View.VISIBLE);
                    holder.responseState.setText(R.string.No_Response);
                } else {
                    // Joined entries load their avatar from the path of getShareUri(); if that URI
                    // is missing, a null path is passed.
                    URI downloadUri = entry.getShareUri();
                    String uri = (downloadUri == null) ? null : downloadUri.getPath();
                    ImageLoadHelper.loadMeetAttendeeAvatar(holder.avatar, uri);

                    holder.audioState.setVisibility(View.VISIBLE);
                    // isPrivate is checked before VoIP state and shows the phone icon. Phone and
                    // VoIP states both allow the network marker; no audio does not.
                    if (entry.isPrivate()) {
                        holder.audioState.setImageResource(R.drawable.phone_state_on);
                        showNetworkIndicator = true;
                    } else if (entry.isVoipJoined()) {
                        if (entry.isVoipMuted()) {
                            holder.audioState.setImageResource(R.drawable.audio_state_muted);
                        } else {
                            holder.audioState.setImageResource(R.drawable.audio_state_unmuted);
                        }
                        showNetworkIndicator = true;
                    } else {
                        holder.audioState.setImageResource(R.drawable.audio_state_none);
                        showNetworkIndicator = false;
                    }
                    holder.responseState.setVisibility(View.GONE);
                }

                // Pinned entries show the presenter indicator. Otherwise the icon is made
                // INVISIBLE and its image is cleared with resource 0.
                boolean isPresenting = entry.isPinned();
                holder.presenterIcon.setVisibility(isPresenting ? View.VISIBLE : View.INVISIBLE);
                holder.presenterIcon.setImageResource(isPresenting ? R.drawable.meet_presenter_indicator : 0);

                // The marker shows only when audio (phone or VoIP) is active and security is Bad.
                // For example, a muted VoIP entry with Bad security shows it, but an entry with no
                // audio does not. Waiting and no-response entries never show it, because
                // showNetworkIndicator stays false for them.
                if (showNetworkIndicator && entry.getSecurity() == BoardEntry.SecurityLevel.Bad) {
                    showNetworkIndicator = true;
                } else {
                    showNetworkIndicator = false;
                }
                holder.networkIndicator.setVisibility(showNetworkIndicator ? View.VISIBLE : View.GONE);
            }
        }
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent, int viewType) {
        GridViewHolder holder = new GridViewHolder();

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent, so the XML root's layout params are dropped;
        // applyGridLayoutParams sets them instead.
        View layout = inflater.inflate(R.layout.row_participant_grid, null);

        holder.bottomBar = layout.findViewById(R.id.bottom_bar);
        holder.avatar = (ImageView) layout.findViewById(R.id.iv_avatar);
        holder.audioState = (ImageView) layout.findViewById(R.id.iv_audio_state);
        holder.title = (TextView) layout.findViewById(R.id.tv_username);
        holder.subtitle = (TextView) layout.findViewById(R.id.tv_subtitle);
        holder.presenterIcon = (ImageView) layout.findViewById(R.id.iv_indicator);
        holder.networkIndicator = layout.findViewById(R.id.iv_network_indicator);
        holder.responseState = (TextView) layout.findViewById(R.id.tv_response_state);
        layout.setTag(holder);

        ViewRecycler.trackView(this, layout);

        // Gives every cell a fixed height: squareSize[1] on tablets and cropSize[1] otherwise,
        // scaled by screen density.
        applyGridLayoutParams(context, layout);

        return layout;
    }

    private void applyGridLayoutParams(Context context, View layout) {
        float density = UiUtils.getDensity(context);
        // For example, a value of 100 at density 2.0 gives 200 pixels; the int cast truncates any
        // fractional part of the product.
        int squareSize = AndroidUtils.isTablet(context) ? (int)(DisplayConstants.squareSize[1]*density) : (int)(DisplayConstants.cropSize[1]*density);
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, squareSize);
        layout.setLayoutParams(lp);
    }

    /**
     * Holds the cell's child views on the row tag so that bindView avoids a findViewById on every
     * bind.
     */
    private static class GridViewHolder {
        public View bottomBar;
        public ImageView avatar;
        public ImageView audioState;
        public TextView title;
        public TextView subtitle;
        public ImageView presenterIcon;
        public View networkIndicator;
        public TextView responseState;
    }

    /**
     * Returns true when any one of several flags holds, and false for a null entry. While the meet
     * is live or paused, an unpinned entry counts as presenting, and active is set if the current
     * attendee is in VoIP. A VoIP-joined, unmuted entry counts as audio on if it is not the
     * viewer's own and the current attendee is in VoIP. ownerMuted, bytSelfEnabled and outOfVoice
     * depend on the viewer's own entry and the current attendee's VoIP state.
     */
    public static boolean shouldHighlight(BoardEntry entry) {
        boolean active = false;
        if (entry != null) {
            boolean presenting = false;
            boolean audioOn = false;
            boolean iAmOwner = entry.isCurrentUserOwner();
            boolean ownerMuted = false;
            BoardEntry owner = MeetManager.getCurrentAttendee();
            if (owner != null) {
                ownerMuted = (owner.isVoipJoined() && iAmOwner);
            }

            boolean meetAlive = MeetManager.isLive() || MeetManager.isPaused();
            if (meetAlive) {
                presenting = (!entry.isPinned());
                audioOn = (entry.isVoipJoined() && !entry.isVoipMuted() && !iAmOwner &&
                        owner != null && owner.isVoipJoined());
                active = (owner != null) && owner.isVoipJoined();
            }

            boolean outOfVoice = false;
            boolean bytSelfEnabled = false;
            // For the viewer's own entry with a non-null current attendee, exactly one of
            // bytSelfEnabled or outOfVoice is set, so such an entry returns true whenever it is
            // joined.
            if (iAmOwner) {
                if (owner != null) {
                    if (owner.isVoipJoined()) {
                        bytSelfEnabled = true;
                    } else {
                        outOfVoice = true;
                    }
                }
            }

            boolean participantRejected = false;
            // A not-joined entry clears every flag except ownerMuted. For example, NO_RESPONSE
            // still returns true through participantRejected, while WAIT_FOR_RESPONSE returns true
            // only if ownerMuted holds.
            if (entry != null && !entry.isJoined()) {
                participantRejected = entry.getJoinState() == BinderTypes.ParticipantStatus.NO_RESPONSE;

                presenting = false;
                audioOn = false;
                active = false;
                outOfVoice = false;
                bytSelfEnabled = false;
            }

            if (presenting || audioOn || ownerMuted || active ||
                    outOfVoice || bytSelfEnabled || participantRejected) {
                active = true;
            } else {
                active = false;
            }
        }

        return active;
    }
}
