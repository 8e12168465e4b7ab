/*
 * Shows the chosen invitees as a row of avatars with names, driven by ContactList notifications it
 * observes. An added-contact event builds a new avatar view unless one tagged with the same
 * contact object exists. It then picks a picture, initials or team drawable by the kind of object
 * the contact wraps, and inserts the view at the front of the row. Each avatar view and its image
 * are tagged with their ContactItem, which is how later lookups and removals find them by
 * identity. A removed-contact event drops the avatar and tells the listener, while
 * removeAvatarView takes a view out and posts token 157 with its tag on the bus.
 */
package com.belrazo.binder.contacts;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.BusHolder;
import com.belrazo.binder.board.ContactList;
import com.belrazo.binder.board.ContactSession;
import com.belrazo.binder.board.GroupWrapper;
import com.belrazo.binder.board.Member;
import com.belrazo.binder.message.Token;
import com.belrazo.binder.widget.MXAvatarImageView;
import com.belrazo.jhk.R;

import java.net.URI;
import java.util.Observable;
import java.util.Observer;

public class InvitedMembersView extends LinearLayout implements Observer {
	private LinearLayout avatarLayout;
	private Context context;

	/**
	 * Optional listener, told after an avatar is inserted and after a removal event, but not when
	 * removeAvatarView runs.
	 */
	InviteeListener listener;

	public interface InviteeListener {
		public void onInviteeAdded(ContactItem contact);
		public void onInviteeRemoved(ContactItem contact);
	}

	public InvitedMembersView(Context context) {
		super(context);
		init(context);
	}

	public InvitedMembersView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public void setOnInviteeListener(InviteeListener listener) {
		this.listener = listener;
	}

	private void init(Context context) {
		this.context = context;
		LayoutInflater.from(context).inflate(R.layout.invited_members, this);
		avatarLayout = (LinearLayout) super.findViewById(R.id.layout_avatar);
	}

	public ViewGroup getAvatarContainer() {
		return avatarLayout;
	}

	/**
	 * avatar must be a ContactItem because it is cast without a check. A contact with an empty
	 * name gets no view, and the method returns null.
	 */
	private MXAvatarImageView addContactAvatar(String url, String sortLetter, Object avatar,
			boolean hasBorder) {
		MXAvatarImageView iv = null;
		if (avatar != null) {
			ContactItem<?> active = (ContactItem<?>) avatar;
			String title = active.getName();
			if (!TextUtils.isEmpty(title)) {
				View view = LayoutInflater.from(context).inflate(R.layout.invited_member_avatar, null);
				iv = (MXAvatarImageView) view.findViewById(R.id.iv_avatar);
				// Email invitees pass false here, so their initials show without border or rounded
				// corners.
				if (!hasBorder) {
					iv.setBorderWidth(0);
					iv.setCornerRadius(0);
				}
				iv.setTag(avatar);
				view.setTag(avatar);
				view.setOnClickListener(new InvitedMemberRemoveClickListener(this, active));
				iv.setAvatarPicture(url, sortLetter);
				TextView tv = (TextView) view.findViewById(R.id.tv_name);
				tv.setText(title);
				// Index 0 puts the newest invitee at the start of the row.
				avatarLayout.addView(view, 0);
				if (listener != null) {
					listener.onInviteeAdded(active);
				}
				// The view was inflated without a parent, so its layout params exist only after
				// addView; the 10-pixel right margin is therefore set afterwards.
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view
					.getLayoutParams();
				params.rightMargin = 10;
			}
		}
		return iv;
	}

	/**
	 * Unlike addContactAvatar, this does not require a non-empty title and uses the delete click
	 * listener instead of the remove one.
	 */
	private MXAvatarImageView addDrawableAvatar(int resId, String title, Object avatar,
			boolean hasBorder) {
		MXAvatarImageView iv = null;
		if (avatar != null) {
			ContactItem<?> active = (ContactItem<?>) avatar;
			View view = LayoutInflater.from(context).inflate(R.layout.invited_member_avatar, null);
			iv = (MXAvatarImageView) view.findViewById(R.id.iv_avatar);
			if (!hasBorder) {
				iv.setBorderWidth(0);
				iv.setCornerRadius(0);
			}
			iv.setTag(avatar);
			view.setTag(avatar);
			view.setOnClickListener(new InvitedMemberDeleteClickListener(this, active));
			iv.setAvatarPictureResource(resId);
			TextView tv = (TextView) view.findViewById(R.id.tv_name);
			tv.setText(title);
			avatarLayout.addView(view, 0);
			if (listener != null) {
				listener.onInviteeAdded(active);
			}
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
			params.rightMargin = 10;
		}
		return iv;
	}

	/**
	 * Matches tags by reference, so an equal but distinct ContactItem is not found; a null contact
	 * gives null.
	 */
	private View findAvatarView(ContactItem<?> contact) {
		View result = null;
		if (contact != null) {
			int count = avatarLayout.getChildCount();
			for (int i = 0; i < count; ++i) {
				View view = avatarLayout.getChildAt(i);
				if (view != null) {
					ContactItem<?> active = (ContactItem<?>) view.getTag();
					if (active == contact) {
						result = view;
						break;
					}
				}
			}
		}
		return result;
	}

	private void removeAvatar(ContactItem<?> contact) {
		View view = findAvatarView(contact);
		if (view != null) {
			avatarLayout.removeView(view);
		}
	}

	/**
	 * The contact must wrap a ContactSession, since getAvatarPath and getSession read it as one; a
	 * contact with no avatar in the row is ignored.
	 */
	public void refreshAvatar(ContactItem<?> contact) {
		View view = findAvatarView(contact);
		if (view != null) {
			MXAvatarImageView iv = (MXAvatarImageView) view.findViewById(R.id.iv_avatar);
			iv.setAvatarPicture(getAvatarPath((ContactItem<ContactSession>) contact), ContactItem.getSortLetter(getSession((ContactItem<ContactSession>) contact)));
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		if (observable instanceof ContactList) {
			ContactList.ContactListEvent event = (ContactList.ContactListEvent) data;
			switch (event.type) {
			// contact added
			case 100: {
				ContactItem<?> contact = event.contact;
				// The identity check against each avatar's tag means the same ContactItem
				// announced twice yields one avatar.
				boolean found = false;
				int count = avatarLayout.getChildCount();
				for (int i = 0; i < count; ++i) {
					View view = avatarLayout.getChildAt(i);
					Object sub = view.getTag();
					if (sub == contact) {
						found = true;
						break;
					}
				}
				if (!found) {
					// Contacts wrapping any other object type get no avatar.
					Object object = contact.getContact();
					if (object instanceof ContactSession) {
						addMember((ContactItem<ContactSession>) contact);
					} else if (object instanceof String) {
						addEmail((ContactItem<String>) contact);
					} else if (object instanceof Member) {
						addBinder((ContactItem<Member>) contact);
					} else if (object instanceof GroupWrapper) {
						addTeam((ContactItem<GroupWrapper>) contact);
					}
				}
				break;
			}
			// contact removed
			case 101:
				// The listener is told even when no avatar view matched the removed contact.
				removeAvatar(event.contact);
				if (listener != null) {
					listener.onInviteeRemoved(event.contact);
				}
				break;
			}
		}
	}

	/**
	 * Uses only the path part of the avatar URI; the result is null when the item, its session or
	 * the URI is missing.
	 */
	private String getAvatarPath(ContactItem<ContactSession> avatar) {
		String result = null;
		if (avatar != null) {
			ContactSession member = avatar.getContact();
			if (member != null) {
				URI uri = member.getAvatarUri();
				if (uri != null) {
					result = uri.getPath();
				}
			}
		}
		return result;
	}

	private ContactSession getSession(ContactItem<ContactSession> avatar) {
		return avatar == null ? null : avatar.getContact();
	}

	private void addMember(ContactItem<ContactSession> avatar) {
		addContactAvatar(getAvatarPath(avatar),
			ContactItem.getSortLetter(getSession(avatar)), avatar, true);
	}

	private void addTeam(ContactItem<GroupWrapper> contact) {
		addDrawableAvatar(R.drawable.default_team_avatar,
			ContactItem.getBinderName(contact.getContact()), contact,
				true);
	}

	private void addBinder(ContactItem<Member> contact) {
		if (contact != null) {
			Member member = contact.getContact();
			if (member != null) {
				URI uri = member.getAvatarUri();
				String url = null;
				if (uri != null) {
					url = uri.getPath();
				}
				addContactAvatar(url, ContactItem.getSortLetter(member), contact,
						true);
			}
		}
	}

	/**
	 * Initials come from the address alone with a null second argument, and no picture URL is
	 * passed.
	 */
	private void addEmail(ContactItem<String> contact) {
		if (contact != null) {
			String email = contact.getName();
			if (!TextUtils.isEmpty(email)) {
				String sortLetter = ContactItem.getInitials(email, null);
				addContactAvatar(null, sortLetter, contact, false);
			}
		}
	}

	// Removes a tapped avatar and posts its contact as removed.
	void removeAvatarView(View view) {
		// The spare is the view's tag, its ContactItem, which InviteContactsFragment matches
		// against its adapter to deselect the row.
		if (avatarLayout != null) {
			avatarLayout.removeView(view);
			Token token = new Token(157);
			token.setSpare(view.getTag());
			BusHolder.getInstance().post(token);
		}
	}
}
