/*
 * Shows the contact list with a search box and shortcut header rows. It works in browse mode,
 * where a tap opens a profile, or invite mode, where a tap toggles selection in the ContactList
 * for the invite type. The adapter is built in onCreate and filled from BinderModel, either
 * directly or after LoadContactsTask finishes. After that, bus events and search text keep it
 * current. The boolean flags record which header views are in the ListView, so headers can be
 * added and removed as the query changes, and the flags are saved across recreation. Helper
 * classes hold a fragment reference and use adapter and listView directly.
 */
package com.belrazo.binder.contacts;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.BusHolder;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.board.BinderModel;
import com.belrazo.binder.board.ContactList;
import com.belrazo.binder.board.ContactSession;
import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.fragment.ActionBarProvider;
import com.belrazo.binder.fragment.BaseFragment;
import com.belrazo.binder.livemeet.MeetManager;
import com.belrazo.binder.member.ContactDetailFragment;
import com.belrazo.binder.message.ResumeMessage;
import com.belrazo.binder.message.Token;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.SmsSender;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.util.ViewRecycler;
import com.belrazo.binder.widget.ClearableEditText;
import com.belrazo.binder.widget.ProgressHud;

import java.util.List;
import java.util.regex.Matcher;

public class PeopleListFragment extends BaseFragment implements TextWatcher, View.OnClickListener, AdapterView.OnItemClickListener, ActionBarProvider {
    /**
     * Protected so ScrollListener can switch its scrolling state. It is set to null in
     * onDestroyView, which is why every handler checks it first.
     */
    protected Request adapter;
    /**
     * Package-visible so SelectionRunnable can move the selection after a post.
     */
    ListView listView;
    private ClearableEditText searchQuery;
    private View typeEmailView;
    private View inviteSmsView;
    private View addFriendsView;
    private View teamsView;
    private View businessDirView;
    private View localContactView;
    private View googleContactView;
    /**
     * Each flag is true while its header view is in listView. onTextChanged reads them so a header
     * is never added or removed twice.
     */
    private boolean typeEmailViewAdded;
    private boolean inviteViaSmsViewAdded;
    private boolean addFriendsViewAdded;
    private boolean businessDirViewAdded;
    private boolean teamsViewAdded;
    private boolean localContactViewAdded;
    private boolean localContactHeaderAdded;
    /**
     * Zero means browse mode (see isInviteMode). Any other value picks the ContactList from
     * ContactListFactory and marks rows with checkboxes.
     */
    private int inviteType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh start takes the invite type from the arguments and clears earlier selections in
        // the model. A recreation restores the type and the header flags instead, so selections
        // made before it survive.
        if (savedInstanceState == null) {
            inviteType = getInviteType();
            BinderModel.getInstance().clearSelections();
        } else {
            inviteType = savedInstanceState.getInt("invite_type");
            inviteViaSmsViewAdded = savedInstanceState.getBoolean("invite_via_sms_view_added");
            typeEmailViewAdded = savedInstanceState.getBoolean("type_email_view_added");
            addFriendsViewAdded = savedInstanceState.getBoolean("add_friends_view_added");
            businessDirViewAdded = savedInstanceState.getBoolean("business_dir_view_added");
            teamsViewAdded = savedInstanceState.getBoolean("teams_view_added");
            localContactViewAdded = savedInstanceState.getBoolean("local_contact_view_added");
            localContactHeaderAdded = savedInstanceState.getBoolean("local_contact_view_added");
        }

        adapter = new Request(getActivity());
        // Checkboxes are shown only in invite mode.
        adapter.setShowCheckbox(isInviteMode());
        // If the model is not ready yet, this starts LoadContactsTask, and the task fills the list
        // when it ends.
        loadContactsIfNeeded();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Handlers that may still run later from the bus or a posted task see a null adapter and
        // return early.
        if (adapter != null) {
            ViewRecycler.recycleViews(adapter);
            adapter = null;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Returns 0, which means browse mode, when there are no arguments or the key is missing.
     */
    protected int getInviteType() {
        int type = 0;
        if (getArguments() != null) {
            type = getArguments().getInt("invite_type", 0);
        }
        return type;
    }


    /**
     * This runs before onCreate, so on recreation the value read here is overwritten by the saved
     * one. The bus registration in onStart is paired with the unregister in onStop.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        inviteType = getInviteType();
    }

    @Override
    public void onStart() {
        super.onStart();
        BusHolder.getInstance().register(this);
    }


    @Override
    public void onStop() {
        super.onStop();
        BusHolder.getInstance().unregister(this);
    }

    @com.squareup.otto.Subscribe
    public void onUserContactEvent(ResumeMessage token) {
        // Types 4, 5 and 6 carry the ContactItem to add, update or remove. Type 10 only redraws.
        // Type 7 shows the Invited toast only when the label is add_contact.
        switch (token.getType()) {
            case 4:
                addContact((ContactItem<?>) token.getPayload());
                break;

            case 5:
                notifyContactChanged((ContactItem<?>) token.getPayload());
                break;

            case 6:
                removeContact((ContactItem<?>) token.getPayload());
                break;

            case 10:
                refreshList();
                break;

            case 7:
                String label = token.getLabel();
                if ("add_contact".equals(label)) {
                    UiUtils.showToast(BinderApplicationDelegate.getContext(), com.belrazo.jhk.R.string.Invited);
                }
                break;
        }
    }

    private void notifyContactChanged(ContactItem<?> contactItem) {
        if (contactItem != null && adapter != null) {
            // While a filter is active the filtered view has to be rebuilt, because a changed
            // contact may now match or fail the query. Without a filter, a redraw is enough.
            if (!TextUtils.isEmpty(adapter.getFilter())) {
                adapter.refresh();
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void removeContact(ContactItem<?> contactItem) {
        if (adapter != null) {
            adapter.removeItem(contactItem);
        }
    }

    private void addContact(ContactItem<?> contactItem) {
        if (adapter != null) {
            // Notification stays off while the item is added and sorted, so the list is not
            // redrawn for each step. The refresh or notify call below brings it up to date.
            adapter.setNotifyEnabled(false);
            adapter.addItem(contactItem);
            adapter.sortItems();
            if (!TextUtils.isEmpty(adapter.getFilter())) {
                adapter.refresh();
            } else {
                adapter.notifyDataSetChanged();
            }

            // Finds the new item's position in the sorted, possibly filtered adapter by identity.
            // If it is not there, position ends equal to count.
            int count = adapter.getCount();
            int position = 0;
            for (; position < count; position++) {
                ContactItem<?> item = (ContactItem<?>) adapter.getItem(position);
                if (item == contactItem) {
                    break;
                }
            }

            if (listView != null) {
                // Posted so the selection runs after the ListView has handled the data change
                // above.
                listView.post(new SelectionRunnable(this, position));
            }
        }
    }

    public void refreshList() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("invite_type", inviteType);
        outState.putBoolean("add_friends_view_added", addFriendsViewAdded);
        outState.putBoolean("business_dir_view_added", businessDirViewAdded);
        outState.putBoolean("invite_via_sms_view_added", inviteViaSmsViewAdded);
        outState.putBoolean("type_email_view_added", typeEmailViewAdded);
        outState.putBoolean("teams_view_added", teamsViewAdded);
        outState.putBoolean("local_contact_view_added", localContactViewAdded);
        outState.putBoolean("local_contact_view_added", localContactHeaderAdded);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in contentView, which is inherited from BaseFragment.
        contentView = inflater.inflate(com.belrazo.jhk.R.layout.fragment_people_list, container, false);
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        searchQuery = (ClearableEditText) view.findViewById(com.belrazo.jhk.R.id.search_query);
        searchQuery.setHint(getString(com.belrazo.jhk.R.string.Search));
        searchQuery.setOnEventListener(new SearchListener(this));
        LayoutInflater mInflater = getActivity().getLayoutInflater();
        // The type-email row is always inflated but only attached while there is query text, or
        // when the saved flag says it was attached.
        typeEmailView = mInflater.inflate(com.belrazo.jhk.R.layout.row_type_email, null);
        // The SMS invite row exists only for invite type 5 on a device with telephony.
        if (inviteType == 5
                && UiUtils.hasTelephony(BinderApplicationDelegate.getContext())) {
            inviteSmsView = mInflater.inflate(com.belrazo.jhk.R.layout.row_invite_via_sms, null);
        } else {
            inviteSmsView = null;
        }
        // The directory, teams and device contacts rows open their screens in browse mode: in
        // invite mode a typed address's row must stay the list's first row (onItemClick).
        if (!isInviteMode()) {
            businessDirView = mInflater.inflate(com.belrazo.jhk.R.layout.row_biz_directory, null);
            teamsView = mInflater.inflate(com.belrazo.jhk.R.layout.row_teams, null);
            localContactView = mInflater.inflate(com.belrazo.jhk.R.layout.row_local_contact, null);
        }

        // Headers are added in a fixed order (type-email, directory, teams, device contacts,
        // Google, SMS). That order sets the row positions that onItemClick and the context menu
        // see.
        listView = (ListView) view.findViewById(android.R.id.list);
        listView.setRecyclerListener(new RecycleListener(this));
        if (typeEmailViewAdded && typeEmailView != null) {
            listView.addHeaderView(typeEmailView);
        }

        if (businessDirView != null) {
            businessDirView.setOnClickListener(this);
            listView.addHeaderView(businessDirView);
            businessDirViewAdded = true;
        }

        if (teamsView != null) {
            teamsView.setOnClickListener(this);
            listView.addHeaderView(teamsView);
            teamsViewAdded = true;
        }

        if (localContactView != null) {
            localContactView.setOnClickListener(this);
            listView.addHeaderView(localContactView);
            localContactViewAdded = true;
        }

        if (googleContactView != null) {
            googleContactView.setOnClickListener(this);
            listView.addHeaderView(googleContactView);
            localContactHeaderAdded = true;
        }

        if (inviteSmsView != null) {
            inviteSmsView.setOnClickListener(this);
            listView.addHeaderView(inviteSmsView);
            inviteViaSmsViewAdded = true;
        }

        if (isInviteMode()) {
            // Multiple choice lets several contacts be picked for one invite. Browse mode allows
            // no choice state.
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        } else {
            listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        }

        listView.setItemsCanFocus(true);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // When the model is not ready, the list stays empty here and LoadContactsTask calls
        // reloadContacts later.
        if (BinderModel.getInstance().isEnabled()) {
            reloadContacts();
        }
        listView.setOnScrollListener(new ScrollListener(this));

        // Marks contacts already named in the invite's ContactList. On recreation it runs even
        // with a null list, which selectItems ignores.
        ContactList contactList = ContactListFactory.getContactListByType(inviteType);
        if (savedInstanceState == null) {
            if (contactList != null) {
                selectItems(contactList);
            }
        } else {
            selectItems(contactList);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getActivity().getMenuInflater().inflate(com.belrazo.jhk.R.menu.menu_contacts, menu);

        if (listView != null) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // listView.getAdapter() counts the header rows too, so a header position returns a
            // non-ContactItem and gets no title.
            if (info.position >= 0 && info.position < listView.getAdapter().getCount()) {
                Object obj = listView.getAdapter().getItem(info.position);
                if (obj instanceof ContactItem) {
                    ContactItem<?> contactItem = (ContactItem<?>) obj;
                    menu.setHeaderTitle(contactItem.getName());
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo contextMenuInfo =
                (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        ContactItem<?> contactItem = null;
        // The same bounds and type checks as in onCreateContextMenu. A long-press on a header
        // leaves contactItem null, so neither menu action runs.
        if (listView != null && contextMenuInfo.position >= 0 && contextMenuInfo.position < listView.getAdapter().getCount()) {
            Object obj = listView.getAdapter().getItem(contextMenuInfo.position);
            if (obj instanceof ContactItem) {
                contactItem = (ContactItem<?>) obj;
            }
        }

        int id = item.getItemId();
        if (id == com.belrazo.jhk.R.id.menu_open_profile) {
            if (contactItem != null) {
                openProfile(contactItem);
            }
        } else if (id == com.belrazo.jhk.R.id.menu_delete) {
            if (contactItem != null) {
                Object obj = contactItem.getContact();
                if (obj instanceof ContactSession) {
                    BinderModel.getInstance().refreshContact((ContactSession) obj);
                }
            }
        }

        return super.onContextItemSelected(item);
    }

    private void selectItems(ContactList contactList) {
        if (contactList != null) {
            if ((contactList.getNames()).size() > 0) {
                Log.d("PeopleListFragment", "selectSelectedItems have inputEmails");
            }
            for (String email : contactList.getNames()) {
                ContactItem<?> item = adapter.findContact(email);
                if (item != null) {
                    item.setSelected(true);
                    contactList.addContactSilently(item);
                }
            }
            contactList.clearNames();
            adapter.notifyDataSetChanged();
            contactList.notifyContactsAdded();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Done closes the whole stack activity, not just this fragment.
        if (id == com.belrazo.jhk.R.id.btn_right_text) {
            onDoneClicked();
        } else if (id == com.belrazo.jhk.R.id.row_invite_via_sms) {
            // The stack is closed before the SMS composer is started. No SMS is sent when the
            // model's invite text is empty.
            UiUtils.finishStackActivity(getActivity());
            String smsText = MeetManager.getMeetModel().getInviteSmsText();
            if (!TextUtils.isEmpty(smsText)) {
                SmsSender.sendSms(BinderApplicationDelegate.getContext(), smsText);
            }
        } else if (id == com.belrazo.jhk.R.id.row_add_friends) {
            AndroidUtils.hideSoftInput(BinderApplicationDelegate.getContext(), v);
            showAddFriends();
        } else if (id == com.belrazo.jhk.R.id.row_biz_directory) {
            AndroidUtils.hideSoftInput(BinderApplicationDelegate.getContext(), v);
            Fragment f = Fragment.instantiate(getActivity(), BizDirectoryFragment.class.getName());
            // The same arguments are passed on, so the pushed screen gets the same invite type.
            UiUtils.startFragmentInStack(getActivity(), f, getArguments(), true);
        } else if (id == com.belrazo.jhk.R.id.row_teams) {
            AndroidUtils.hideSoftInput(BinderApplicationDelegate.getContext(), v);
            Fragment f = Fragment.instantiate(getActivity(), TeamListFragment.class.getName());
            UiUtils.startFragmentInStack(getActivity(), f, getArguments(), true);
        } else if (id == com.belrazo.jhk.R.id.row_google_contact) {
            try {
                // The fragment is looked up by name at run time. If the class is not found, the
                // stack trace is printed and nothing opens.
                Class<? extends Fragment> cls = Class.forName("com.belrazo.binder.contacts.GoogleContactsFragment")
                        .asSubclass(Fragment.class);
                UiUtils.startFragmentInStack(getActivity(), cls, getArguments(), true);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        } else if (id == com.belrazo.jhk.R.id.row_local_contact) {
            UiUtils.startFragmentInStack(getActivity(), InviteContactsFragment.class, getArguments(), true);
        }
    }


    private void showAddFriends() {
    }


    private void onDoneClicked() {
        UiUtils.finishStackActivity(getActivity());
    }

    @Override
    public ActionBarConfigurator createActionBarCallback(boolean withBack) {
        return new ContactsActionBarConfigurator(this);
    }

    private void toggleSelection(ContactItem<?> item) {
        if (adapter != null && item != null) {
            item.setSelected(!item.isSelected());
            adapter.notifyDataSetChanged();
        }
    }

    @com.squareup.otto.Subscribe
    public void processEvent(Token token) {
        switch (token.getType()) {
            // Type 157 clears the selection of a contact that was taken out elsewhere, but only in
            // invite mode and only when that item is in this adapter. Type 171 just redraws.
            case 157:
                if (inviteType != 0) {
                    Object obj = token.getSpare();
                    if (obj instanceof ContactItem) {
                        ContactItem<?> item = (ContactItem<?>) obj;
                        if (adapter != null && adapter.indexOf(item) != -1) {
                            item.setSelected(false);
                            adapter.notifyDataSetChanged();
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
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * An empty query brings back the shortcut headers and removes the type-email row. Any text
     * hides the add-friends and SMS rows so only matches show, and shows itself in the type-email
     * row. The flags stop a header from being added twice.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (listView != null) {
            if (TextUtils.isEmpty(s)) {
                if (addFriendsView != null && !addFriendsViewAdded) {
                    listView.addHeaderView(addFriendsView);
                    addFriendsViewAdded = true;
                }

                if (inviteSmsView != null && !inviteViaSmsViewAdded) {
                    listView.addHeaderView(inviteSmsView);
                    inviteViaSmsViewAdded = true;
                }

                if (typeEmailView != null && typeEmailViewAdded) {
                    listView.removeHeaderView(typeEmailView);
                    typeEmailViewAdded = false;
                }

                if (businessDirView != null && !businessDirViewAdded) {
                    listView.addHeaderView(businessDirView);
                    businessDirViewAdded = true;
                }

                if (teamsView != null && !teamsViewAdded) {
                    listView.addHeaderView(teamsView);
                    teamsViewAdded = true;
                }

                if (localContactView != null && !localContactViewAdded) {
                    listView.addHeaderView(localContactView);
                    localContactViewAdded = true;
                }

                if (googleContactView != null && !localContactHeaderAdded) {
                    listView.addHeaderView(googleContactView);
                    localContactHeaderAdded = true;
                }

            } else {

                if (addFriendsViewAdded) {
                    listView.removeHeaderView(addFriendsView);
                    addFriendsViewAdded = false;
                }

                if (inviteViaSmsViewAdded) {
                    listView.removeHeaderView(inviteSmsView);
                    inviteViaSmsViewAdded = false;
                }

                if (typeEmailView != null) {
                    ((TextView) typeEmailView.findViewById(com.belrazo.jhk.R.id.tv_title)).setText(s);
                    if (!typeEmailViewAdded) {
                        listView.addHeaderView(typeEmailView);
                        typeEmailViewAdded = true;
                    }
                }
            }
        }

        // The filter is applied after the headers change, and the adapter rebuilds its visible
        // rows from it.
        if (adapter != null) {
            adapter.setFilter(s.toString());
            adapter.refresh();
        }

        // In invite mode, the text and whether any contact still matches are posted as token 236
        // for other listeners.
        if (isInviteMode()) {
            Token token = new Token(236);
            token.setSpare(s);
            token.tag = (adapter != null && !adapter.isEmpty());
            BusHolder.getInstance().post(token);
        }
    }

    /**
     * Turns the text in the view's tag into a new ContactItem and adds it to the invite list. It
     * then clears the search box and posts token 236 with no text.
     */
    private void addTagContact(View view) {
        CharSequence text = (CharSequence) view.getTag();
        if (!TextUtils.isEmpty(text)) {
            ContactItem<Object> contactItem = new ContactItem<Object>();
            contactItem.setContact(text.toString());
            ContactList contactList = ContactListFactory.getContactListByType(inviteType);
            if (contactList != null) {
                contactList.addContact(contactItem);
            }

            searchQuery.setText("");
            Token token = new Token(236);
            BusHolder.getInstance().post(token);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    final void reloadContacts() {
        if (adapter != null) {
            adapter.setNotifyEnabled(false);
            List contactInfos;
            // Invite type 13 works on a clone of the model's contact infos. Other types use the
            // model's list itself.
            if (inviteType == 13) {
                contactInfos = BinderModel.getInstance().cloneContactInfos();
            } else {
                contactInfos = BinderModel.getInstance().getContactInfoList();
            }
            // A null list from the model leaves the current rows as they are instead of emptying
            // them.
            if (contactInfos != null) {
                adapter.clear();
                adapter.addAll(contactInfos);
                adapter.sortItems();
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Shows the progress HUD that LoadContactsTask dismisses when it finishes.
     */
    public void loadContactsIfNeeded() {
        if (!BinderModel.getInstance().isEnabled()) {
            ProgressHud.showLoading(getActivity());
            new LoadContactsTask(this).execute();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AndroidUtils.hideSoftInput(getActivity(), view);
        if (adapter != null) {
            if (position == 0 && typeEmailView != null && typeEmailViewAdded) {
                TextView tvTitle = (TextView) view.findViewById(com.belrazo.jhk.R.id.tv_title);
                String email = tvTitle.getText().toString().trim();
                Matcher matcher = Patterns.EMAIL_ADDRESS.matcher(email);
                if (matcher.matches()) {
                    tvTitle.setTag(email);
                    addTagContact(tvTitle);
                }
            } else {
                // Uses the parent's adapter, which includes headers, so positions line up with the
                // rows shown. Header rows fail the instanceof test.
                Object contact = parent.getAdapter().getItem(position);
                if (contact instanceof ContactItem) {
                    ContactItem<?> contactItem = (ContactItem<?>) contact;
                    if (isInviteMode()) {
                        selectContact(contactItem);
                    } else {
                        openProfile(contactItem);
                    }
                }
            }
        }
    }

    private void openProfile(ContactItem<?> contactItem) {
        // The contact reaches the detail screen through the model, since no arguments are passed.
        BinderModel.getInstance().setCurrentContact(contactItem);
        UiUtils.startStackActivity(getActivity(), MXStackActivity.class, ContactDetailFragment.class.getName(), null);
    }

    /**
     * Toggles first and then follows the new state. A row that was unselected becomes selected and
     * is added to the list. A selected row is removed from it.
     */
    private void selectContact(ContactItem<?> contactItem) {
        toggleSelection(contactItem);
        ContactList contactList = ContactListFactory.getContactListByType(inviteType);
        if (contactList != null) {
            if (contactItem.isSelected()) {
                contactList.addContact(contactItem);
            } else {
                contactList.removeContact(contactItem);
            }
        }
    }

    private boolean isInviteMode() {
        return inviteType != 0;
    }

}
