/*
 * List adapter for meeting participants with @-mention filtering: newView inflates a row and tags
 * it with a view holder, bindView fills that holder from the member at the position, and
 * matchesFilter decides which members suit the typed text. Users show their avatar and title;
 * other members show the team avatar and a Team label.
 */
package com.belrazo.binder.conversation;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.binder.adapter.BaseListAdapter2;
import com.belrazo.binder.board.Member;
import com.belrazo.binder.contacts.ContactItem;
import com.belrazo.binder.widget.MXAvatarImageView;
import com.belrazo.jhk.R;

import java.net.URI;
import java.util.List;

public class ParticipantListAdapter extends BaseListAdapter2<Member> {

    public class ParticipantViewHolder {
        private MXAvatarImageView avatarView;
        private TextView subtitleView;
        private TextView titleView;

        public ParticipantViewHolder(View view) {
            this.avatarView = (MXAvatarImageView) view.findViewById(R.id.iv_avatar);
            this.avatarView.setBorder(1, -2236963);
            this.titleView = (TextView) view.findViewById(R.id.tv_title);
            this.subtitleView = (TextView) view.findViewById(R.id.tv_subtitle);
            // Participant rows never show the indicator.
            view.findViewById(R.id.iv_indicator).setVisibility(8);
        }

        public void bind(Member member) {
            String title = ContactItem.getUserName(member);
            if (member.isUser()) {
                URI uri = member.getAvatarUri();
                // A member with no avatar URI passes a null path along with the name.
                this.avatarView.setAvatar(uri == null ? null : uri.getPath(), title);
                this.subtitleView.setText(member.getTitle());
            } else {
                this.avatarView.setAvatarPictureResource(R.drawable.default_team_avatar);
                this.subtitleView.setText(R.string.Team);
            }
            this.titleView.setText(title);
        }
    }

    public ParticipantListAdapter(Context context, List<Member> objects) {
        super(context, objects);
    }

    @Override
    protected void bindView(View view, Context context, int position) {
        ((ParticipantViewHolder) view.getTag()).bind(getItem(position));
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent, int type) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_participant_list, null);
        view.setTag(new ParticipantViewHolder(view));
        return view;
    }

    @Override
    protected boolean matchesFilter(Member contact) {
        String name = ContactItem.getUserName(contact);
        // Members without a name never match, and nobody matches while the filter is empty.
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(this.filterText)) {
            return false;
        }
        // Matches the name with an @ prefix, ignoring case: the name Ana gives @ana, which starts
        // with the filter @An or @a but not with Ana.
        return String.format("@%s", name.toLowerCase()).startsWith(this.filterText.toString().toLowerCase());
    }

    @Override
    protected CharSequence convertToString(Object resultValue) {
        // Turns a chosen member into its user name; any other object goes to the base class.
        return resultValue instanceof Member ? ContactItem.getUserName((Member) resultValue) : super.convertToString(resultValue);
    }
}
