/*
 * Lists device contacts that have an email address so invitees can be picked, with a search box
 * filtering the list. A CursorLoader queries email data, and when ContactSyncManager holds no
 * pending invitees the cursor goes to a CursorLoadTask. When invitees are pending, the loader is
 * never started and those invitees go straight into the adapter once the view exists. Invite type
 * 0 gives a list without selection; any other type allows multiple selection, and each tap toggles
 * an item and mirrors it into the ContactList for that type. Bus tokens and ContactList
 * notifications keep the row selection, the adapter and the action bar in step with the avatar
 * bar.
 */
package com.belrazo.binder.contacts;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.belrazo.binder.BusHolder;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.board.BinderModel;
import com.belrazo.binder.board.ContactList;
import com.belrazo.binder.board.ContactSession;
import com.belrazo.binder.board.Member;
import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.fragment.ActionBarProvider;
import com.belrazo.binder.fragment.BaseFragment;
import com.belrazo.binder.member.InviteController;
import com.belrazo.binder.message.Token;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.util.ViewRecycler;
import com.belrazo.binder.widget.ProgressHud;
import com.belrazo.jhk.R;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class InviteContactsFragment extends BaseFragment implements android.support.v4.app.LoaderManager.LoaderCallbacks<Cursor>,
		TextWatcher, View.OnClickListener, AdapterView.OnItemClickListener, ContactsAdapter.ContactsAdapterListener, ActionBarProvider, Observer {
	protected ListView listView;
	private EditText searchBox;
	protected ContactsAdapter adapter;
	private boolean headerAdded;
	private View headerView;
	private int inviteType;
	private int inviteCount;

	/**
	 * Display name and the email address column. The loader's selection drops rows whose address
	 * is empty, and SQL also drops NULL addresses because NOT LIKE on NULL is not true.
	 */
	private final static String[] PROJECTION = new String[] { "display_name", "data1" };

	@Override
	public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Id 0 here matches startLoader and onLoaderReset. No selection arguments or sort order
		// are given, so row order is whatever the provider returns.
		return new android.support.v4.content.CursorLoader(getActivity(), ContactsContract.CommonDataKinds.Email.CONTENT_URI,
				PROJECTION, "data1 NOT LIKE ''", null, null);
	}

	@Override
	public void onLoadFinished(android.support.v4.content.Loader<Cursor> arg0, Cursor arg1) {
		// While invitees are pending the cursor is ignored, because addPendingInvitees fills the
		// adapter instead.
		if (!ContactSyncManager.getInstance().hasPendingInvitees()) {
			new CursorLoadTask(this, arg1)
					.execute();
		}
	}

	@Override
	public void onLoaderReset(android.support.v4.content.Loader<Cursor> arg0) {
		// Drops loader 0, the only loader this fragment starts.
		getLoaderManager().destroyLoader(0);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inviteType = getInviteType();
		// A fresh start discards invitees left pending in the shared ContactSyncManager. A restore
		// instead takes the invite count back from it and remembers whether the email header row
		// was in the list.
		if (savedInstanceState == null) {
			if (ContactSyncManager.getInstance().hasPendingInvitees()) {
				ContactSyncManager.getInstance().reset();
				inviteCount = 0;
			}
		} else {
			inviteCount = ContactSyncManager.getInstance().getInviteCount();
			headerAdded = savedInstanceState
					.getBoolean("type_email_view_added");
		}
		// For type 11 the fragment observes its ContactList so additions and removals refresh the
		// action bar. onDestroy calls deleteObservers on that list, which removes every observer,
		// not only this fragment.
		if (inviteType == 11) {
			ContactList list = ContactListFactory
					.getContactListByType(inviteType);
			if (list != null) {
				list.addObserver(this);
			}
		}
		// The adapter is built before any view exists; setAdapter happens only in
		// onActivityCreated, once onViewCreated has set up listView.
		adapter = new ContactsAdapter(this.getActivity());
		adapter.setListener(this);
		adapter.setSelectable(isSelectable());
		// Starts the loading indicator and loader during creation unless pending invitees stand in
		// for the contact query.
		refreshList();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("type_email_view_added", headerAdded);
		super.onSaveInstanceState(outState);
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		if (adapter != null) {
			// Recycles the adapter's views before dropping the reference, so later bus events and
			// text changes see a null adapter and skip their updates.
			ViewRecycler.recycleViews(adapter);
			adapter = null;
		}
		if (inviteType == 11) {
			ContactList list = ContactListFactory
					.getContactListByType(inviteType);
			if (list != null) {
				list.deleteObservers();
			}
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		if (observable instanceof ContactList) {
			ContactList.ContactListEvent event = (ContactList.ContactListEvent) data;
			// Event 100 is an added contact and 101 a removed one. Both end by refreshing the
			// action bar, whose action is enabled only while the list is non-empty.
			switch (event.type) {
			// contact added
			case 100:
				Object object = event.contact.getContact();
				if (object instanceof ContactSession) {
				} else if (object instanceof String) {
				} else if (object instanceof Member) {
				}
				updateInviteState((ContactList) observable);
				break;
			// contact removed
			case 101:
				// Also removes the contact from the list looked up for the current invite type,
				// which can be the same list that sent the event.
				ContactList contacts = ContactListFactory
						.getContactListByType(inviteType);
				if (contacts != null) {
					contacts.removeContact(event.contact);
				}
				updateInviteState((ContactList) observable);
				break;
			}
		}
	}

	private void updateInviteState(ContactList list) {
		android.support.v4.app.FragmentActivity context = getActivity();
		// Only a MXStackActivity host exposes the action bar view to configure; with any other
		// host nothing changes.
		if (context instanceof MXStackActivity) {
			boolean contactEnabled = list != null && !list.isEmpty();
			InviteController.getInstance().setupActionBar(
					((MXStackActivity) context).getActionBarView(),
					inviteType, contactEnabled);
		}
	}

	protected int getInviteType() {
		// Falls back to 0, the non-selectable mode, when there are no arguments or no invite_type
		// entry.
		return getArguments() != null ? getArguments().getInt("invite_type", 0) : 0;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		inviteType = getInviteType();
		// Registering here and unregistering in onDetach means processEvent receives tokens only
		// while the fragment is attached.
		BusHolder.getInstance().register(this);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		BusHolder.getInstance().unregister(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.fragment_people_list, container, false);
		return contentView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		searchBox = (EditText) view.findViewById(R.id.search_query);
		searchBox.setHint(R.string.Search);
		searchBox.addTextChangedListener(this);

		LayoutInflater inflator = this.getActivity().getLayoutInflater();
		// The header layout follows selectability, but the header is added to the list only when
		// restored state says it had been added; typing an empty search removes it again.
		if (isSelectable()) {
			headerView = inflator.inflate(R.layout.row_type_email_selectable, null);
		} else {
			headerView = inflator.inflate(R.layout.row_type_email, null);
		}
		listView = (ListView) view.findViewById(android.R.id.list);
		if (headerAdded && headerView != null) {
			listView.addHeaderView(headerView);
		}
		listView.setRecyclerListener(new ScrollRecycleListener(
				this));
		if (isSelectable()) {
			listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		} else {
			listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		}
		listView.setItemsCanFocus(true);
		listView.setOnItemClickListener(this);
		// With pending invitees the loader was never started, so they are put into the adapter
		// here.
		if (ContactSyncManager.getInstance().hasPendingInvitees()) {
			addPendingInvitees();
		}
		listView.setOnScrollListener(new ScrollStateListener(this));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (listView != null) {
			listView.setAdapter(adapter);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// The left button closes the whole stack activity for type 11 and otherwise pops only this
		// fragment. The right button hands the invite to InviteController with this fragment's
		// arguments.
		if (id == R.id.btn_left_text) {
			if (inviteType == 11) {
				UiUtils.finishStackActivity(this.getActivity());
			} else {
				UiUtils.popFragment(this.getActivity());
			}
		} else if (id == R.id.btn_right_text) {
			InviteController.getInstance().handleAction(getActivity(), getInviteType(), getArguments());
		}
	}

	@Override
	public ActionBarConfigurator createActionBarCallback(boolean topReached) {
		return new ContactsActionBarHandler(this);
	}

	@com.squareup.otto.Subscribe
	public void processEvent(Token token) {
		switch (token.getType()) {
		// invitee removed from the avatar bar
		case 157:
			if (inviteType != 0) {
				final Object spare = token.getSpare();
				if (spare instanceof ContactItem<?>) {
					ContactItem<?> avatar = (ContactItem<?>) spare;
					if (adapter != null) {
						int position = adapter.indexOfItem(avatar);
						if (position != ListView.INVALID_POSITION) {
							avatar.setSelected(false);
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			break;
		case 171:
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			break;
		}
	}


	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (listView != null) {
			// An empty search removes the email header row if it is in the list and clears the
			// flag that onSaveInstanceState stores.
			if (TextUtils.isEmpty(s)) {
				if (headerView != null && headerAdded) {
					listView.removeHeaderView(headerView);
					headerAdded = false;
				}
			} else {
				if (headerView != null) {
				}
			}
		}
		if (adapter != null) {
			// Filtering runs on every change with the whole current text, not only the changed
			// range.
			adapter.setFilterText(s.toString());
			adapter.applyFilter();
		}
		// The bus post happens only in selectable modes; token.tag carries true when the adapter
		// has any rows after filtering.
		if (isSelectable()) {
			// posts the search text and whether anything matched
			Token token = new Token(236);
			token.setSpare(s);
			boolean result = false;
			if (adapter != null && !adapter.isEmpty()) {
				result = true;
			}
			token.tag = result;
			BusHolder.getInstance().post(token);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	public void refreshList() {
		// initLoader reuses an existing loader with id 0 rather than creating a second one, so
		// repeated calls do not start duplicate queries.
		if (!ContactSyncManager.getInstance().hasPendingInvitees()) {
			ProgressHud.showLoading(getActivity());

			startLoader();
		}
	}

	private void startLoader() {
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		AndroidUtils.hideSoftInput(this.getActivity(), view);
		if (adapter != null) {
			// The item comes from the ListView's own adapter, so positions count a header row if
			// one was added. A header or any non-contact item fails the instanceof check and is
			// ignored.
			Object item = parent.getAdapter().getItem(position);
			if (item != null && item instanceof ContactItem<?>) {
				ContactItem<?> avatar = (ContactItem<?>) item;
				if (isSelectable()) {
					onInviteeTapped(avatar);
				} else {
					onItemDeselected(avatar);
				}
			}
		}
	}

	@Override
	public void onAddContact(ContactItem newItem) {
		// Only a contact with a non-empty title creates a binder. The binder is named after the
		// contact, with the title and the add_contact source passed along, after the activity is
		// refreshed.
		if (newItem != null) {
			String title = newItem.getTitle();
			if (!TextUtils.isEmpty(title)) {
				UiUtils.refresh(getActivity());
				BinderModel.getInstance().createBinderWithName(newItem.getName(), title, null, "add_contact");
			}
		}
	}

	private void onItemDeselected(ContactItem<?> item) {
	}

	final void addPendingInvitees() {
		if (adapter != null) {
			boolean refresh = false;
			final List<ContactItem<String>> invitees = ContactSyncManager
					.getInstance().getPendingInvitees();
			// rebuildItems follows addItems so the adapter's rows include the new invitees;
			// notifyDataSetChanged runs only when something was added.
			if (invitees != null && !invitees.isEmpty()) {
				refresh = true;
				adapter.addItems(invitees);
				adapter.rebuildItems();
			}

			if (refresh) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	private void onInviteeTapped(ContactItem<?> item) {
		// Toggling first means isSelected below already holds the new state. For example, an
		// unselected item becomes selected and is added to the type's ContactList, and a second
		// tap removes it.
		toggleInvitee(item);
		ContactList list = ContactListFactory.getContactListByType(inviteType);
		if (list != null) {
			if (item.isSelected()) {
				list.addContact(item);
			} else {
				list.removeContact(item);
			}
		}
	}

	final boolean isSelectable() {
		return inviteType != 0;
	}

	private void toggleInvitee(ContactItem<?> item) {
		// A null adapter, as after onDestroy, or a null item leaves the selection unchanged.
		if (adapter == null || item == null) {
			return;
		}
		item.setSelected(!item.isSelected());
		adapter.notifyDataSetChanged();
	}


}
