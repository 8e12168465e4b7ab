/*
 * Lists teams from BinderModel, loading them first with LoadTeamsTask when the model is not yet
 * active. Without an invite type, tapping a team opens its details. With one, taps toggle
 * selection and are mirrored into that type's invitee list. Bus events keep the list in step as
 * teams are created, updated or removed. After a team is created, the ids held in ContactIdsModel
 * are sent through a TeamGroup request whose result InviteCallback handles. A header row at the
 * top starts team creation.
 */
package com.belrazo.binder.contacts;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.BusHolder;
import com.belrazo.binder.ErrorCodes;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.board.BinderModel;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.ContactIdsModel;
import com.belrazo.binder.board.ContactList;
import com.belrazo.binder.board.CreateBinderModel;
import com.belrazo.binder.board.GroupManagerBase;
import com.belrazo.binder.board.GroupWrapper;
import com.belrazo.binder.board.NoOpMeetListener;
import com.belrazo.binder.board.TeamGroup;
import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.fragment.ActionBarProvider;
import com.belrazo.binder.fragment.BaseDialogFragment;
import com.belrazo.binder.member.InviteController;
import com.belrazo.binder.message.ResumeMessage;
import com.belrazo.binder.message.Token;
import com.belrazo.binder.timeline.CreateTeamFragment;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.util.ViewRecycler;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.widget.ClearableEditText;
import com.belrazo.binder.widget.ProgressHud;
import com.belrazo.jhk.R;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TeamListFragment extends BaseDialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener, TeamListAdapter.OnMemberClickListener, ActionBarProvider {

    private static Logger log = LoggerFactory.getLogger(TeamListFragment.class);

    /**
     * Set to null in onDestroy, so every later use checks it first.
     */
    TeamListAdapter adapter;
    //contacts type for invite
    int inviteType;
    /**
     * Holds the pending invite request. InviteCallback clears it when the request finishes, and
     * onDestroy cleans it up if it is still set.
     */
    GroupManagerBase inviteTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Selections are cleared only on a fresh start, so a recreated fragment keeps them.
        if (savedInstanceState == null) {
            inviteType = getInviteType();
            BinderModel.getInstance().clearSelections(); // reset the selection
        } else {
            inviteType = savedInstanceState.getInt("invite_type");
        }
        adapter = new TeamListAdapter(getActivity());
        adapter.setMemberClickListener(this);
        adapter.setShowCheckbox(isInviteMode());
        // Starts the team load here, before the view exists. LoadTeamsTask calls refreshList when
        // the load finishes.
        loadContacts();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved so a recreated fragment keeps its invite mode without reading the arguments again.
        outState.putInt("invite_type", inviteType);
        super.onSaveInstanceState(outState);
    }

    private int getInviteType() {
        if (getArguments() != null) {
            return getArguments().getInt("invite_type", 0);
        }
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_team_list, container, false);
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View header = getActivity().getLayoutInflater().inflate(R.layout.row_add_team, null);
        header.setOnClickListener(this);
        // The header is added before setAdapter, which older ListView versions require, and it
        // moves each adapter row down one list position.
        getListView().addHeaderView(header);
        getListView().setAdapter(adapter);
        getListView().setOnItemClickListener(this);
        // When the teams are not loaded yet, LoadTeamsTask fills the list later instead.
        if (BinderModel.getInstance().isActive()) {
            refreshList();
        }
        ClearableEditText editor = (ClearableEditText) view.findViewById(R.id.search_query);
        editor.setOnEventListener(new TeamSearchListener(this));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Runs before onCreate, so getInviteType here reads the arguments of the fragment
        // instance.
        inviteType = getInviteType();

        BusHolder.getInstance().register(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        BusHolder.getInstance().unregister(this);
    }

    @Override
    public void onDestroy() {
        if (adapter != null) {
            // Recycles the row views and drops the adapter. Bus handlers and callbacks that arrive
            // later skip their adapter work.
            ViewRecycler.recycleViews(adapter);
            adapter = null;
        }

        if (inviteTask != null) {
            inviteTask.cleanup();
        }
        super.onDestroy();
    }

    private void loadContacts() {
        // Only one load is started when the model is not active. Otherwise the view fills the list
        // straight from the model.
        if (!BinderModel.getInstance().isActive()) {
            ProgressHud.showLoading(getActivity());
            new LoadTeamsTask(this).execute();
        }
    }

    final void refreshList() {
        // create a team list
        if (adapter != null) {
            // Change notifications are switched off while the adapter is cleared and refilled, and
            // a single notify is sent at the end.
            adapter.setNotifyOnChange(false);
            List<ContactItem<?>> teamList = BinderModel.getInstance().getTeamList();
            if (teamList == null) {
                return;
            }

            adapter.clear();

            // In invite mode, the team matching CreateBinderModel's owner is marked as selected
            // again.
            if (isInviteMode()) {
                for (ContactItem contactItem : teamList) {
                    restoreSelection(contactItem);
                }
            }
            // Invite types 3, 5, 7 and 8 show a filtered list (see filterOrgTeams). Every other
            // type shows all teams.
            if (inviteType == 3 || inviteType == 5
                    || inviteType == 7
                    || inviteType == 8) {
                List<ContactItem<?>> teams = filterOrgTeams(teamList);
                adapter.addAll(teams);
            } else {
                adapter.addAll(teamList);
            }
            adapter.sortItems();
            adapter.notifyDataSetChanged();
        }
    }

    private List<ContactItem<?>> filterOrgTeams(List<ContactItem<?>> teamList) {
        // Keeps binder items whose group type is not the organisation type. Example: team A
        // (binder, team), group B (binder, organisation) and item C (not a binder) give the list
        // [A].
        List<ContactItem<?>> result = new ArrayList<>();

        for (ContactItem<?> contactItem : teamList) {
            if (contactItem.isBinder()) {
                GroupWrapper lst = (GroupWrapper) contactItem.getContact();
                BinderTypes.GroupType type = lst.getGroupType();
                if (type != BinderTypes.GroupType.GROUP_TYPE_ORG) {
                    result.add(contactItem);
                }
            }
        }
        return result;
    }

    //handle the click event of the add team row and the left and right action bar buttons
    @Override
    public void onClick(View v) {
        final int id = v.getId();
        // One listener handles the header row and both action bar buttons, told apart by view id.
        if (id == R.id.add_team) {
            CreateTeamFragment.start((Context) getActivity());
        } else if (id == R.id.btn_left_text) {
            UiUtils.popFragment(getActivity());
        } else if (id == R.id.btn_right_text) {
            InviteController.getInstance().handleAction(getActivity(), getInviteType(), getArguments());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Hides the keyboard before any tap is handled.
        AndroidUtils.hideSoftInput(getActivity(), view);

        if (adapter != null) {
            // Reads the item through the list's own adapter, so a position is matched to its item
            // with the header counted. A header tap gives no ContactItem and returns here.
            final Object itemObj = parent.getAdapter().getItem(position);
            if (!(itemObj instanceof ContactItem<?>)) {
                return;
            }
            ContactItem<?> item = (ContactItem<?>) itemObj;
            if (isInviteMode()) {
                onMemberClicked(item);
            } else {
                onTeamClicked((GroupWrapper) item.getContact());
            }
        }
    }

    // part1: click on a team item
    private void onTeamClicked(GroupWrapper item) {
        if (item == null) {
            log.error("clickOnItem(), item is null");
            return;
        }
        BinderTypes.GroupType type = item.getGroupType();
        // Team groups open the detail screen, which reads the group from
        // NoOpMeetListener.currentItem. Organisation groups are only logged.
        if (type == BinderTypes.GroupType.GROUP_TYPE_TEAM) {
            log.info("clickOnItem(), click on a team");
            NoOpMeetListener.currentItem = item;
            UiUtils.startStackActivity(getActivity(), MXStackActivity.class, TeamDetailsFragment.class.getName(), null);
        } else if (type == BinderTypes.GroupType.GROUP_TYPE_ORG) {
            log.info("clickOnItem(), click on a org");
        }
    }

    // part 2: click on a member item
    private void onMemberClicked(ContactItem<?> item) {
        // The toggle runs first, so isSelected below gives the new state, which decides whether
        // the item is added to or removed from the invitee list.
        toggleSelection(item);
        ContactList invitees = ContactListFactory.getContactListByType(inviteType);
        if (invitees != null) {
            // save the selection of invitee list
            if (item.isSelected()) {
                invitees.addContact(item);
            } else {
                invitees.removeContact(item);
            }
        }
    }

    private void toggleSelection(ContactItem<?> item) {
        if (adapter != null && item != null) {
            // Flips the flag and redraws the rows.
            item.setSelected(!item.isSelected());
            adapter.notifyDataSetChanged();
        }
    }

    final boolean isInviteMode() {
        return inviteType != 0;
    }

    @com.squareup.otto.Subscribe
    public void onUserContactEvent(ResumeMessage event) {
        // Type 22 sends the invite for the group in the payload, and 23 and 28 show failure
        // toasts. Type 24 removes the payload team, 25 and 27 resort the list, 26 inserts a new
        // team and 29 only hides the HUD.
        switch (event.getType()) {
            case 22:
                ProgressHud.dismissLocked();
                GroupWrapper item = (GroupWrapper) event.getPayload();
                inviteMembers(item);
                break;
            case 23:
                ProgressHud.dismissLocked();
                UiUtils.showToast(getActivity(), getString(R.string.Created_team_failed));
                break;
            case 24:
                GroupWrapper groupWrapper1 = (GroupWrapper) event.getPayload();
                onTeamAdded(groupWrapper1);
                break;
            case 25:
            case 27:
                GroupWrapper groupWrapper = (GroupWrapper) event.getPayload();
                onTeamUpdated(groupWrapper);
                break;
            case 26:
                GroupWrapper groupWrapper2 = (GroupWrapper) event.getPayload();
                onTeamCreated(groupWrapper2);
                break;
            case 28:
                UiUtils.showToast(getActivity(), getString(R.string.Update_team_failed));
                break;
            case 29:
                ProgressHud.dismissLocked();
                break;
            default:
                break;
        }
    }

    private void onTeamUpdated(GroupWrapper team) {
        // Resorting keeps the list in order. With a filter active, applyFilter recomputes the
        // visible rows, and otherwise a redraw is enough.
        if (team != null && adapter != null) {
            adapter.sortItems();
            if (!TextUtils.isEmpty(adapter.getFilterText())) {
                adapter.applyFilter();
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void onTeamAdded(GroupWrapper team) {
        if (adapter != null) {
            // Removes the payload team from the adapter, if the adapter still exists.
            adapter.removeTeam(team);
        }
    }

    private void onTeamCreated(GroupWrapper team) {
        if (adapter != null) {
            // Notifications are off while the team is added, sorted and filtered, then a single
            // notify is sent.
            adapter.setNotifyOnChange(false);
            ContactItem<GroupWrapper> item = new ContactItem<>(team);
            adapter.addItem(item);
            adapter.sortItems();
            if (!TextUtils.isEmpty(adapter.getFilterText())) {
                adapter.applyFilter();
            }

            adapter.notifyDataSetChanged();

            // Scrolls to index ret + 1 when the adapter has that many rows, and to ret otherwise.
            // Example: with 3 rows, ret 0 scrolls to 1 and ret 2 scrolls to 2.
            int ret = adapter.indexOfTeam(team);
            if (ret != -1) {
                if (ret + 1 < adapter.getCount()) {
                    getListView().smoothScrollToPosition(ret + 1);
                } else {
                    getListView().smoothScrollToPosition(ret);
                }
            }
        }
    }

    @com.squareup.otto.Subscribe
    public void processEvent(Token event) {
        // Type 157 clears the selection mark on an item from this list, only in invite mode and
        // only when the adapter holds it. Type 225 shows the progress message, then checks the
        // online status at once.
        switch (event.getType()) {
            case 157:
                // only process in invite mode
                if (inviteType != 0) {
                    Object obj = event.getSpare();
                    if (obj instanceof ContactItem) {
                        ContactItem<?> member = (ContactItem<?>) obj;
                        if (adapter != null && adapter.indexOf(member) != -1) {
                            member.setSelected(false);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            // The progress message is hidden again at once, with a failure toast, when ErrorCodes
            // counts the online status as a failure.
            case 225:
                ProgressHud.showMessage(getActivity(), null);
                if (ErrorCodes.isFailure(BinderModel.getInstance().getOnlineStatus((Object) null))) {
                    ProgressHud.dismissLocked();
                    UiUtils.showToast(getActivity(), getString(R.string.Created_team_failed));
                }

                break;
            default:
                break;
        }
    }

    private void inviteMembers(GroupWrapper item) {
        // If no list is sent, ret and ret2 stay 0, so the result is not treated as pending.
        int ret = 0;

        final List<String> contactIds = ContactIdsModel.getInstance().getContactIds();
        final List<String> fallbackNames = ContactIdsModel.getInstance().getFallbackNames();
        // Goes on when either list has entries. Example: two contact ids and no fallback names
        // call only addMembers.
        if (!(contactIds == null || contactIds.isEmpty()) || !(fallbackNames == null || fallbackNames.isEmpty())) {
            inviteTask = new TeamGroup(BinderApplicationDelegate.getSession());
            // The callback is registered before members are sent, so InviteCallback receives the
            // request's result.
            inviteTask.loadGroup(new InviteCallback(this), item);

            if (inviteTask != null) {
                if (contactIds != null && !contactIds.isEmpty()) {
                    ret = inviteTask.addMembers(contactIds);

                    Log.d("TeamListFragment", "invitePoeople ret=" + ret);
                }

                int ret2 = 0;
                if (fallbackNames != null && !fallbackNames.isEmpty()) {
                    // Fallback names go through removeMembers on the same request, and its result
                    // is checked together with the addMembers result.
                    ret2 = inviteTask.removeMembers(fallbackNames);
                }

                // 10001: the request is still pending
                if (ret == 10001 || ret2 == 10001) {
                    // If either call returns pending, the request is kept with the HUD showing
                    // until InviteCallback clears both. Any other result drops it at once.
                    ProgressHud.showLoading(getActivity());
                } else {
                    inviteTask = null;
                }
            }
        }
    }

    private void restoreSelection(ContactItem<?> contactItem) {
        GroupWrapper owner = CreateBinderModel.getInstance().getOwner();
        if (owner != null) {
            // Assumes each team item holds a GroupWrapper. A match is selected through
            // onMemberClicked, which also adds it to the invitee list.
            if (owner.getGroupId().equals(((GroupWrapper) contactItem.getContact()).getGroupId())) {
                onMemberClicked(contactItem);
            }
        }
    }

    @Override
    public ActionBarConfigurator createActionBarCallback(boolean reuse) {
        // Builds a new handler on every call, whatever reuse is.
        return new TeamListActionBarHandler(this);
    }

    @Override
    public void onMemberClick(int pos) {
        if (adapter != null) {
            // The position goes straight to this adapter, not to the list, so no header shift
            // applies. Handling otherwise matches onItemClick.
            Object obj = adapter.getItem(pos);
            if (!(obj instanceof ContactItem)) {
                return;
            }

            ContactItem<?> item = (ContactItem<?>) obj;
            if (isInviteMode()) {
                onMemberClicked(item);
            } else {
                onTeamClicked((GroupWrapper) item.getContact());
            }
        }
    }

}
