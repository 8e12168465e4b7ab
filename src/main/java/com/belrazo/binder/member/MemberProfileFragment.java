/*
 * Base screen for a person's profile: avatar, name, status, email, phone and source icon views, a
 * header holding message and voice call buttons, and an expandable list of boards found for that
 * person. Subclasses fill it through the setters and hooks here (getPeerEmail, getPeerUserId,
 * shouldAddHeader, isRemoveFromContactsShown) and may call loadContacts and requestContact. The
 * adapter is created in onCreate, bound to the list in onViewCreated, then recycled and dropped in
 * onDestroy; the helper listeners in this package reach it through the package-private adapter and
 * phoneView fields. onClick dispatches every registered click by view id.
 */
package com.belrazo.binder.member;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.board.BinderModel;
import com.belrazo.binder.board.BoardState;
import com.belrazo.binder.board.ContactSession;
import com.belrazo.binder.board.Member;
import com.belrazo.binder.board.MemberEntry;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.contacts.ContactGroupAdapter;
import com.belrazo.binder.contacts.ContactItem;
import com.belrazo.binder.message.ResumeMessage;
import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.fragment.ActionBarProvider;
import com.belrazo.binder.fragment.ChildFragmentHost;
import com.belrazo.binder.tabs.MainActivity;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.util.ViewRecycler;
import com.belrazo.binder.widget.MXAvatarImageView;
import com.belrazo.binder.widget.ProgressHud;
import com.belrazo.jhk.R;

import java.net.URI;
import java.util.List;

public abstract class MemberProfileFragment extends ChildFragmentHost implements View.OnClickListener,
        ActionBarProvider {

    private MXAvatarImageView avatarView;
    private TextView nameView;
    private TextView emailView;
    /**
     * Package-private so CallDialogClickListener can read the number to dial.
     */
    TextView phoneView;
    private TextView statusView;
    private ImageView indicatorView;
    private Button messageButton;
    private Button voiceCallButton;

    private View headerView;

    /**
     * Package-private for the scroll and child-click listeners; null after onDestroy.
     */
    ContactGroupAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The "Remove from Contacts" group is fixed when the adapter is built; subclasses choose it
        // by overriding isRemoveFromContactsShown().
        adapter = new ContactGroupAdapter(isRemoveFromContactsShown());
    }

    protected boolean isRemoveFromContactsShown() {
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Handed to ViewRecycler before the reference is dropped; code reading adapter afterwards
        // must allow for null, as loadContacts and the child-click listener do.
        ViewRecycler.recycleViews(adapter);
        adapter = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent because it is attached later as a list header, not to the
        // fragment's container.
        headerView = inflater.inflate(R.layout.member_profile_header, null);
        // attachToRoot is false since the framework adds the returned view to the container
        // itself.
        contentView = inflater.inflate(R.layout.fragment_member_profile, container, false);
        return contentView;
    }

    /**
     * Subclasses return false to keep the header out of the list; its message and call buttons are
     * still looked up and wired.
     */
    protected boolean shouldAddHeader() {
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        avatarView = (MXAvatarImageView)view.findViewById(R.id.iv_avatar);
        nameView = (TextView)view.findViewById(R.id.tv_name);
        statusView = (TextView)view.findViewById(R.id.tv_status);

        emailView = (TextView)view.findViewById(R.id.tv_email);
        // A sample mailto intent tests whether any installed app handles email; only then do
        // addresses in the email view become tappable links.
        Intent mailIntent=new Intent(Intent.ACTION_VIEW);
        Uri data=Uri.parse("mailto:xxxxxxxxxx@xxxxxxx.xxx");
        mailIntent.setData(data);
        if(UiUtils.canResolveIntent(BinderApplicationDelegate.getContext(), mailIntent)) {
            emailView.setLinksClickable(true);
            emailView.setAutoLinkMask(Linkify.EMAIL_ADDRESSES);
            emailView.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            emailView.setLinksClickable(false);
        }

        phoneView = (TextView)view.findViewById(R.id.tv_phone);
        phoneView.setOnClickListener(this);

        indicatorView = (ImageView)view.findViewById(R.id.iv_indicator);

        messageButton = (Button)headerView.findViewById(R.id.btn_message);
        messageButton.setOnClickListener(this);

        voiceCallButton = (Button)headerView.findViewById(R.id.btn_voice_call);
        voiceCallButton.setOnClickListener(this);
        voiceCallButton.setEnabled(true);

        // The header is added before setAdapter at the end, an order older list views require.
        if(shouldAddHeader()) {
            super.getListView().addHeaderView(headerView);
        }

        if(getListView() instanceof ExpandableListView) {
            ((ExpandableListView)getListView()).setChildDivider(getResources().getDrawable(android.R.drawable.divider_horizontal_bright));
        }
        // From here the list is cast to ExpandableListView without a check, so the layout's list
        // must be one; only the divider step above tests the type.
        super.getListView().setRecyclerListener(new ProfileRecyclerListener(this));
        ((ExpandableListView)super.getListView()).setOnChildClickListener(new ProfileChildClickListener(this));

        getListView().setOnScrollListener(new ProfileScrollListener(this));

        ((ExpandableListView)super.getListView()).setAdapter(adapter);
    }

    @Override
    public ActionBarConfigurator createActionBarCallback(boolean closeMode) {
        return new ProfileActionBarConfig(this, closeMode);
    }

    @Override
    public void onClick(View view) {
        // The three action bar ids go back or close the stack activity, the two header buttons
        // open MainActivity, and the phone view asks before dialing.
        int id = view.getId();
        if(R.id.btn_left_image == id) {                             // Back
            goBack();
        } else if(R.id.btn_right_text == id) {                      // Close
            UiUtils.finishStackActivity(getActivity());
        } else if(R.id.btn_left_text == id) {                       // Back
            goBack();
        } else if(R.id.btn_message == id) {                         // Message
            startPrivateChat();
        } else if(R.id.btn_voice_call == id) {                      // Voice Call
            startCall();
        } else if(R.id.tv_phone == id) {
            // The dialog appears only when a number is shown and the device can make phone calls;
            // otherwise the tap does nothing.
            if(!TextUtils.isEmpty(phoneView.getText()) && AndroidUtils.hasTelephony()) {
                TextView titleView = new TextView(getActivity());
                titleView.setText(phoneView.getText());
                titleView.setGravity(Gravity.CENTER);
                // Fixed height of 100 pixels for the custom title that shows the number.
                titleView.setHeight(100);
                new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT)
                        .setCustomTitle(titleView)
                        .setNegativeButton(R.string.Cancel, null)
                        .setPositiveButton(R.string.Call, new CallDialogClickListener(this))
                        .create().show();
            }
        }
    }

    /**
     * Hooks for subclasses; the null defaults go unchanged into the chat and call intents.
     */
    protected String getPeerEmail() {
        return null;
    }

    protected String getPeerUserId() {
        return null;
    }

    private void startPrivateChat() {
        // Sent to MainActivity with CLEAR_TOP, so an existing instance in the task comes to the
        // front with the activities above it closed; the action string and the peer extras tell it
        // what to open.
        Intent newIntent = new Intent(getActivity(), MainActivity.class);
        newIntent.setAction("com.belrazo.action.CREATE_PRIVATE_CHAT");
        newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        String peerEmail = getPeerEmail();
        String userId = getPeerUserId();
        newIntent.putExtra("peer_email", peerEmail);
        newIntent.putExtra("peer_user_id", userId);
        super.startActivity(newIntent);
    }

    private void startCall() {
        // Same route as startPrivateChat, differing only in the action string.
        Intent newIntent = new Intent(getActivity(), MainActivity.class);
        newIntent.setAction("com.belrazo.action.START_CALL");
        newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        String peerEmail = getPeerEmail();
        String userId = getPeerUserId();
        newIntent.putExtra("peer_email", peerEmail);
        newIntent.putExtra("peer_user_id", userId);
        super.startActivity(newIntent);
    }

    /**
     * Both Back ids in onClick call this; subclasses may override it.
     */
    protected void goBack() {
        UiUtils.popFragment(getActivity());
    }

    /**
     * Type 13 carries an Object array whose element 1 is the peer's ContactStatus: an unregistered
     * email contact disables voice call, any other status enables it. Type 14 disables it; types
     * 20 and 21 dismiss the progress HUD, and 20 also closes the stack activity.
     */
    public void onUserContactEvent(ResumeMessage message) {
        switch (message.getType()) {
            case 13: {
                Object[] array = (Object[])message.getPayload();
                BinderTypes.ContactStatus state = (BinderTypes.ContactStatus)array[1];
                if(state == BinderTypes.ContactStatus.EMAIL_CONTACT_UNREGISTERED) {
                    setVoiceCallEnabled(false);
                } else {
                    setVoiceCallEnabled(true);
                }
            }   break;

            case 14:
                setVoiceCallEnabled(false);
                break;

            case 20:
            {
                ProgressHud.dismissLocked();
                UiUtils.finishStackActivity(getActivity());
            }    break;

            case 21:
            {
                ProgressHud.dismissLocked();
            }  break;

            default:
                break;
        }
    }

    /**
     * A null email is ignored. Asks the data store about the peer email (BinderModel.deleteBoard
     * reaches its email lookup); the answer arrives in onUserContactEvent as type 13 or 14 and
     * sets the voice call button.
     */
    protected void requestContact(String peerEmail) {
        if(peerEmail!= null) {
            BinderModel.getInstance().deleteBoard(peerEmail);
        }
    }

    /**
     * Uses voiceCallButton directly, so it must run only after onViewCreated.
     */
    protected void setVoiceCallEnabled(boolean enabled) {
        voiceCallButton.setEnabled(enabled);
    }

    /**
     * All three setAvatar overloads share one rule: before the views exist they do nothing; a null
     * source passes null path and letter; a picture URI with a non-empty path is passed with the
     * ContactItem sort letter; otherwise the path is null and only the sort letter is given.
     */
    protected void setAvatar(Member member) {
        if(avatarView != null) {
            if(member == null) {
                avatarView.loadAvatar(null, null);
            } else {
                URI uri = member.getPictureUri();
                if(uri != null && !TextUtils.isEmpty(uri.getPath())) {
                    avatarView.loadAvatar(uri.getPath(), ContactItem.getSortLetter(member));
                } else {
                    avatarView.loadAvatar(null, ContactItem.getSortLetter(member));
                }
            }
        }
    }

    protected void setAvatar(ContactSession contact) {
        if(avatarView != null) {
            if(contact == null) {
                avatarView.loadAvatar(null, null);
            } else {
                URI uri = contact.getPhotoUri();
                if(uri != null && !TextUtils.isEmpty(uri.getPath())) {
                    avatarView.loadAvatar(uri.getPath(), ContactItem.getSortLetter(contact));
                } else {
                    avatarView.loadAvatar(null, ContactItem.getSortLetter(contact));
                }
            }
        }
    }

    protected void setAvatar(MemberEntry contact) {
        if(avatarView != null) {
            if(contact == null) {
                avatarView.loadAvatar(null, null);
            } else {
                // This overload uses the large picture URI, where the other two use the picture
                // and photo URIs.
                URI uri = contact.getLargePictureUri();
                if(uri != null && !TextUtils.isEmpty(uri.getPath())) {
                    avatarView.loadAvatar(uri.getPath(), ContactItem.getSortLetter(contact));
                } else {
                    avatarView.loadAvatar(null, ContactItem.getSortLetter(contact));
                }
            }
        }

    }

    protected void setName(String name) {
        if(nameView != null) {
            nameView.setText(name);
        }
    }

    protected void setStatus(String status) {
        if(statusView != null) {
            // The text is set even when empty, and an empty status hides the line so it takes no
            // space.
            statusView.setText(status);
            if(TextUtils.isEmpty(status)) {
                statusView.setVisibility(View.GONE);
            } else {
                statusView.setVisibility(View.VISIBLE);
            }
        }
    }

    protected void setEmail(String email) {
        if(emailView != null) {
            // An empty email hides the view but leaves its previous text in place.
            if(TextUtils.isEmpty(email)) {
                emailView.setVisibility(View.GONE);
            } else {
                emailView.setVisibility(View.VISIBLE);
                emailView.setText(email);
            }
        }
    }

    protected void setPhone(String phone) {
        if(phoneView != null) {
            // Hides the view for an empty number; a shown number becomes the target of the
            // tap-to-call dialog.
            if(TextUtils.isEmpty(phone)) {
                phoneView.setVisibility(View.GONE);
            } else {
                phoneView.setVisibility(View.VISIBLE);
                phoneView.setText(phone);
            }
        }
    }

    protected void setAvatarSelected(boolean selected) {
        if(avatarView != null) {
            avatarView.markSelected(selected);
        }
    }

    /**
     * Types 1, 2 and 3 each pick one section icon; any other type hides the indicator. The three
     * icon cases do not set it visible again, so after a hide a later call changes only the image.
     */
    protected void setIndicatorIcon(int type) {
        if(indicatorView != null) {
            switch(type) {
                case 1:
                    indicatorView.setImageResource(R.drawable.section_local_contacts);
                    break;

                case 2:
                    indicatorView.setImageResource(R.drawable.section_google_contacts);
                    break;

                case 3:
                    indicatorView.setImageResource(R.drawable.section_belrazo_contacts);
                    break;

                default:
                    indicatorView.setVisibility(View.GONE);
                    break;
            }
        }
    }

    /**
     * An empty email skips the lookup. Boards from searchBoards fill the adapter, and when at
     * least one is found, expanding group 0 is posted to the list so it runs after the list has
     * taken in the new data.
     */
    protected void loadContacts(String peerEmail) {
        if(!TextUtils.isEmpty(peerEmail)) {
            BinderModel model = BinderModel.getInstance();
            List<BoardState> list = model.searchBoards(peerEmail);
            if(adapter != null) {
                adapter.setItems(list);

                final ListView listView = super.getListView();
                if(listView != null && list!= null && !list.isEmpty()) {
                    listView.post(new ExpandGroupRunnable(this, listView));
                }
            }
        }
    }
}
