/*
 * Shows a browsable directory of accounts from the data store, arranged as a tree of groups keyed
 * first by member title and then by member company. At the top level (isInTab true) refreshList
 * builds the whole tree from the account list. Tapping a group there stores it in BinderModel as
 * the current contact and opens a new instance of this fragment at child level, which lists that
 * group's children. Deeper groups are opened in place, with titleStack tracking the action bar
 * titles for navigateBack. In invite mode (a nonzero invite_type argument) rows show checkboxes,
 * and selections are mirrored into the ContactList that ContactListFactory returns for that type.
 */
package com.belrazo.binder.contacts;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.belrazo.binder.BusHolder;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.board.AbstractDataStore;
import com.belrazo.binder.board.BinderModel;
import com.belrazo.binder.board.ContactList;
import com.belrazo.binder.board.ContactSession;
import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.fragment.ActionBarProvider;
import com.belrazo.binder.fragment.BaseDialogFragment;
import com.belrazo.binder.member.ContactDetailFragment;
import com.belrazo.binder.member.InviteController;
import com.belrazo.binder.message.ResumeMessage;
import com.belrazo.binder.message.Token;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.widget.ActionBarView;
import com.belrazo.binder.widget.ClearableEditText;
import com.belrazo.jhk.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class BizDirectoryFragment extends BaseDialogFragment implements View.OnClickListener, ActionBarProvider {

    /**
     * Only read in this class, and always behind a null check, so title changes are skipped while
     * it is null.
     */
    ActionBarView actionBar;
    Request adapter;
    /**
     * Holds the section titles of groups opened in place at child level: showing a group pushes
     * its title, and going back pops one.
     */
    Stack<String> titleStack = new Stack<>();
    /**
     * Read from the arguments in onAttach, which runs before onCreate, so the checkbox setting
     * made in onCreate already sees it.
     */
    private int inviteType;
    // keep flag for different level. if true for top level, else child
    boolean isInTab = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is built here, before any view exists, so onViewCreated and the bus handlers
        // can use it.
        adapter = new Request(getActivity());
        adapter.setShowCheckbox(isInviteMode());
        // Saved state takes priority over the arguments, and true is the fallback in both cases,
        // so a fragment created with no arguments acts as the top level.
        if (savedInstanceState != null) {
            isInTab = savedInstanceState.getBoolean("arg_bizfragment_is_in_tab", true);
        } else if (getArguments() == null) {
            isInTab = true;
        } else {
            isInTab = getArguments().getBoolean("arg_bizfragment_is_in_tab", true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the level flag so a recreated child-level fragment does not fall back to
        // rebuilding the top-level tree.
        outState.putBoolean("arg_bizfragment_is_in_tab", isInTab);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter must be attached before refreshList fills it, so the first fill is what the
        // list shows.
        super.setListAdapter(adapter);

        ClearableEditText editor = (ClearableEditText) view.findViewById(R.id.search_query);
        // Typing in the search box sets the adapter filter through BizSearchListener.
        editor.setOnEventListener(new BizSearchListener(this));
        refreshList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_biz_directory, container, false);
        return contentView;
    }

    //handle the click event of the left and right action bar buttons
    @Override
    public void onClick(View v) {
        // Compares view ids because the same listener serves both action bar buttons.
        final int id = v.getId();
        if (id == R.id.btn_left_text) {
            navigateBack();
        } else if (id == R.id.btn_right_text) {
            InviteController.getInstance().handleAction(getActivity(), getInviteType(), getArguments());
        }
    }

    @com.squareup.otto.Subscribe
    public void processEvent(Token event) {
        // Event type 157 clears the selection mark on an item from this list, but only in invite
        // mode and only when the adapter holds that item. Type 171 only redraws the rows.
        switch (event.getType()) {
            case 157:
                // only process in invite mode
                if (inviteType != 0) {
                    Object obj = event.getSpare();
                    if (obj instanceof ContactItem) {
                        ContactItem<?> member = (ContactItem<?>) obj;
                        if (adapter != null && adapter.indexOfItem(member) != -1) {
                            member.setSelected(false);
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
            default:
                break;
        }
    }

    /** 27: a group was pushed, the organisation among them: the directory lists its members again. */
    @com.squareup.otto.Subscribe
    public void onUserContactEvent(ResumeMessage event) {
        // Other event types are ignored. For type 27 the list is rebuilt at whichever level this
        // fragment shows.
        if (event.getType() == 27) {
            refreshList();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Reads the invite type before onCreate builds the adapter.
        inviteType = getInviteType();

        // Paired with the unregister in onDetach, so bus events reach this fragment only while it
        // is attached.
        BusHolder.getInstance().register(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        BusHolder.getInstance().unregister(this);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (adapter == null) {
            return;
        }
        // Reads the item through the list's own adapter, so rows that are not ContactItem entries
        // are ignored.
        final Object itemObj = l.getAdapter().getItem(position);
        if (!(itemObj instanceof ContactItem<?>)) {
            return;
        }
        ContactItem<?> item = (ContactItem<?>) itemObj;
        // Depth 5 marks the group nodes made by getFirstNameGroup and getLastNameGroup. Leaf
        // accounts have depth 4.
        if (item.getDepth() == 5) {
            if (isInTab) {
                // move to child level
                Bundle bundle = getArguments();
                // The bundle handed on carries this fragment's arguments, such as invite_type,
                // together with the in-tab flag set to false.
                if (bundle == null) {
                    bundle = new Bundle();
                }
                bundle.putBoolean("arg_bizfragment_is_in_tab", false);
                // The child fragment's refreshList reads this current contact to find the group
                // whose children it lists.
                BinderModel.getInstance().setCurrentContact(item);
                UiUtils.startFragmentInStack(getActivity(), Fragment.instantiate(getActivity(), BizDirectoryFragment.class.getName()), bundle, true);
            } else {
                // The title is pushed only when there is an action bar, but showChildren runs
                // either way.
                if (actionBar != null) {
                    titleStack.push(item.getSection());
                    actionBar.setTitle(item.getSection());
                }
                showChildren(item);
            }
        } else {
            // A leaf tap either toggles the row as an invitee or opens the contact detail screen.
            if (isInviteMode()) {
                // only select the last child node in invite mode
                toggleInvitee(item);
            } else {
                openContactDetail(item);
            }
        }
    }

    private void showChildren(ContactItem<?> parent) {
        // Replaces the adapter contents with the group's children and sorts them. beginUpdate is
        // called first so the adapter can record the change.
        adapter.beginUpdate();
        adapter.clearItems();
        adapter.addItems(parent.getChildren());
        adapter.sortItems();
    }

    private void reloadAdapter() {
        // navigateBack uses this to step the adapter back one level.
        adapter.reload();
    }

    @Override
    public ActionBarConfigurator createActionBarCallback(boolean reuse) {
        // Builds a new action bar callback on every call, whatever reuse is.
        return new DirectoryActionBarCallback(this);
    }

    final boolean isInviteMode() {
        // Any nonzero invite type counts as invite mode.
        return inviteType != 0;
    }

    /**
     * At the top level, a null or empty account list leaves the adapter as it is, and null
     * accounts are skipped. The display name is the email. An invitee matched by that email is
     * replaced with the new selected item, so selections survive a rebuild.
     */
    private void refreshList() {
        // Example: contact P with title "Sales" and company "Acme" ends up under group "Sales",
        // then group "Acme". Contact Q with only company "Acme" goes under a separate top-level
        // group "Acme". Contact R with neither is placed at the top level.
        if (isInTab) {
            AbstractDataStore service = BinderModel.getInstance().getService();
            if (service != null) {
                List<ContactSession> list = service.getAccountList();
                if (list != null && !list.isEmpty()) {
                    // The invitee list for this mode may be null, and then the selection matching
                    // is skipped.
                    ContactList invitees = ContactListFactory.getContactListByType(inviteType);
                    List<ContactItem<ContactSession>> items = new ArrayList<>();
                    for (ContactSession contact : list) {
                        if (contact == null) {
                            continue;
                        }
                        ContactItem<ContactSession> item = new ContactItem<>(contact);
                        // Sets the email as the custom name, so the sort key below is taken from
                        // the email's first character.
                        item.setCustomName(contact.getEmail());
                        item.setDepth(4);
                        item.setSortKey(indexLetter(item.getName()));
                        if (invitees != null) {
                            // Replacing the stored invitee with the new item keeps the invitee
                            // list pointing at the rows that are actually displayed.
                            ContactItem<?> found = invitees.findGuestByEmail(contact.getEmail());
                            if (found != null) {
                                item.setSelected(true);
                                invitees.removeContact(found);
                                invitees.addContact(item);
                            }
                        }
                        // Each new item is added to the list of the group it belongs in, or to the
                        // top-level list if it belongs to no group.
                        addToGroup(contact, item, items);
                    }
                    // The adapter is cleared only after the new tree is complete.
                    adapter.clearItems();
                    adapter.addItems(items);
                    adapter.sortItems();
                }
            }
        } else {
            // At child level, the contents come from the group that the parent fragment stored. A
            // null current contact leaves the adapter as it is.
            ContactItem<?> item = BinderModel.getInstance().getCurrentContact();
            if (item != null) {
                adapter.clearItems();
                adapter.addItems(item.getChildren());
                adapter.sortItems();
            }
        }
    }

    /**
     * site is moved down to each group's children list in turn, so the final add goes to the
     * deepest matching group. A title group is created only for a nonempty title, and a company
     * group only for a nonempty company.
     */
    private void addToGroup(ContactSession contact, ContactItem<ContactSession> item, List<ContactItem<ContactSession>> site) {
        if (!TextUtils.isEmpty(contact.getMemberTitle())) {
            // first level: first name
            site = getFirstNameGroup(contact, site);
            if (!TextUtils.isEmpty(contact.getMemberCompany())) {
                // second level: for last name
                site = getLastNameGroup(contact, site);
            }
        } else if (!TextUtils.isEmpty(contact.getMemberCompany())) {
            // first level: for last name
            site = getLastNameGroup(contact, site);
        }
        site.add(item);
    }

    private List<ContactItem<ContactSession>> getLastNameGroup(ContactSession contact, List<ContactItem<ContactSession>> block) {
        // Groups are reused by exact section text, so all contacts with the same company under the
        // same parent share one node.
        ContactItem<ContactSession> next = findLastNameGroup(contact.getMemberCompany(), block);
        if (next == null) {
            next = new ContactItem<>();
            // New groups get depth 5 so onListItemClick treats them as groups, and they are added
            // to the list they were looked up in.
            next.setDepth(5);
            next.setSection(contact.getMemberCompany());
            next.setSortKey(indexLetter(contact.getMemberCompany()));
            block.add(next);
        }
        return next.getChildren();
    }

    private ContactItem<ContactSession> findLastNameGroup(String lastName, List<ContactItem<ContactSession>> block) {
        // A linear scan over the one list given, checking depth 5 entries only, so a leaf never
        // matches.
        for (ContactItem<ContactSession> node : block) {
            if (node.getDepth() == 5 && node.getSection().equals(lastName)) {
                return node;
            }
        }
        return null;
    }

    private List<ContactItem<ContactSession>> getFirstNameGroup(ContactSession contact, List<ContactItem<ContactSession>> block) {
        // Same method as getLastNameGroup, but keyed by the member title.
        ContactItem<ContactSession> next = findFirstNameGroup(contact.getMemberTitle(), block);
        if (next == null) {
            next = new ContactItem<>();
            next.setDepth(5);
            next.setSection(contact.getMemberTitle());
            next.setSortKey(indexLetter(contact.getMemberTitle()));
            block.add(next);
        }
        return next.getChildren();
    }

    private ContactItem<ContactSession> findFirstNameGroup(String firstName, List<ContactItem<ContactSession>> block) {
        // Matches on exact section text among the depth 5 nodes of this list only.
        for (ContactItem<ContactSession> node : block) {
            if (node.getDepth() == 5 && node.getSection().equals(firstName)) {
                return node;
            }
        }
        return null;
    }

    private void navigateBack() {
        // When the adapter is below its root, back moves up one level in place and shows the
        // previous title. At the root it pops this fragment.
        if (adapter != null && !adapter.isAtRoot()) {
            if (actionBar != null && !titleStack.isEmpty()) {
                titleStack.pop();
                String top = titleStack.peek();
                actionBar.setTitle(top);
            }
            reloadAdapter();
        } else {
            // pop immediately
            UiUtils.popFragment(getActivity());
        }
    }

    private void toggleSelection(ContactItem<?> item) {
        if (adapter != null && item != null) {
            // Flips the flag and redraws. Callers read the new state right after this.
            item.setSelected(!item.isSelected());
            adapter.notifyDataSetChanged();
        }
    }

    private void openContactDetail(ContactItem<?> item) {
        // save the model data
        BinderModel.getInstance().setCurrentContact(item);
        // start activity
        UiUtils.startStackActivity(getActivity(), MXStackActivity.class, ContactDetailFragment.class.getName(), null);
    }

    final int getInviteType() {
        // Read fresh from the arguments on each call, giving 0 (no invite mode) when there are
        // none.
        if (getArguments() != null) {
            return getArguments().getInt("invite_type", 0);
        }
        return 0;
    }

    private void toggleInvitee(ContactItem<?> item) {
        // The toggle runs first, so isSelected below gives the new state: selecting adds the item
        // to the invitee list and deselecting removes it.
        toggleSelection(item);
        ContactList invitees = ContactListFactory.getContactListByType(getInviteType());
        if (invitees != null) {
            // save the selection of invitee list
            if (item.isSelected()) {
                invitees.addContact(item);
            } else {
                invitees.removeContact(item);
            }
        }
    }

    /**
     * Gives the index letter used for sorting. Empty or null gives "#", "apple" gives "A", "7up"
     * gives "#", and a character in the given range is passed to ContactItem.getFirstLetter.
     */
    private String indexLetter(String str) {
        String letter = "#";
        if (TextUtils.isEmpty(str)) {
            return letter;
        } else {
            letter = str.substring(0, 1).toUpperCase();
            if (letter.matches("[A-Z]")) {
                letter = letter.toUpperCase();
            } else if (letter.matches("[\u4e00-\u9fa5]+")) {
                // for recognize chinese characters
                letter = ContactItem.getFirstLetter(letter);
            } else {
                letter = "#";
            }
        }

        return letter;
    }
}
