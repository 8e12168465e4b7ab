/*
 * Shows one team's members in a filterable list and lets the user manage the team: invite or
 * remove members, hand over ownership, rename, delete or leave. onCreate takes the team from
 * NoOpMeetListener.currentItem, registers on the event bus and starts a TeamGroup controller whose
 * GroupListener callbacks report back here; onDestroy undoes both. Requests return a code, and
 * 10001 shows a loading indicator that later callbacks or bus events dismiss. The readOnly flag
 * hides the add row and blocks row clicks and member menu items.
 */
package com.belrazo.binder.contacts;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.BusHolder;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.board.AccountManager;
import com.belrazo.binder.board.BinderModel;
import com.belrazo.binder.board.ContactIdsModel;
import com.belrazo.binder.board.GroupListener;
import com.belrazo.binder.board.GroupManagerBase;
import com.belrazo.binder.board.GroupWrapper;
import com.belrazo.binder.board.MemberEntry;
import com.belrazo.binder.board.NoOpMeetListener;
import com.belrazo.binder.board.TeamGroup;
import com.belrazo.binder.board.BoardState;
import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.fragment.ActionBarProvider;
import com.belrazo.binder.fragment.BaseDialogFragment;
import com.belrazo.binder.member.MXInviteActivity;
import com.belrazo.binder.member.MemberDetailFragment;
import com.belrazo.binder.message.ResumeMessage;
import com.belrazo.binder.message.Token;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.MXAlertDialog;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.widget.ActionBarView;
import com.belrazo.binder.widget.ProgressHud;
import com.belrazo.jhk.R;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.NoSuchElementException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TeamDetailsFragment extends BaseDialogFragment implements TextWatcher, View.OnClickListener,
        AdapterView.OnItemClickListener, ActionBarProvider, GroupListener {

    private static final String TAG = TeamDetailsFragment.class.getSimpleName();
    private static Logger LOG = LoggerFactory.getLogger(TeamDetailsFragment.class);
    /**
     * The team shown; it may be null, in which case ActionBarSetup goes back and refreshMembers
     * does nothing.
     */
    GroupWrapper team;
    /**
     * Null until onViewCreated, which is why the text and member callbacks check it first.
     */
    ContactListAdapter memberAdapter;
    /**
     * Set by ActionBarSetup when the bar is configured; setTeamTitle writes to it.
     */
    ActionBarView actionBarView;

    /**
     * Created in onCreate; member changes and leaving go through it, and onDestroy cleans it up.
     */
    GroupManagerBase teamController;
    /**
     * Restored in onCreate and saved under read_only so it survives recreation.
     */
    boolean readOnly;
    View.OnCreateContextMenuListener contextMenuListener;
    /**
     * Team size limit, read once from AccountManager in onCreate. It is used by the add-row check,
     * the invite check and the alert text.
     */
    private long maxMembers;

    public TeamDetailsFragment() {
        // One context-menu listener for the fragment's lifetime; onViewCreated sets it on the
        // list.
        contextMenuListener = new MemberContextMenuListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read from a static field, so the screen shows whichever team was current when it was
        // created.
        team = NoOpMeetListener.currentItem;
        // Registration lets onBelrazoEvwent and onUserContactEvent receive bus events until
        // onDestroy.
        BusHolder.getInstance().register(this);

        teamController = new TeamGroup(
                BinderApplicationDelegate.getSession());
        // This fragment is the GroupListener, so load results and member changes arrive in the
        // callbacks further down.
        teamController.loadGroup(this, team);

        maxMembers = AccountManager.getInstance().getTeamMembersMax();

        // A fresh start reads the flag from the arguments; a restore reads the value saved by
        // onSaveInstanceState, and false is used when it is missing.
        if (null == savedInstanceState) {
            readOnly = readOnlyFromArguments();
        } else {
            readOnly = savedInstanceState.getBoolean("read_only", false);
        }
    }

    private boolean readOnlyFromArguments() {
        Bundle bundle = getArguments();
        // No arguments means the screen is editable.
        return bundle != null ? bundle.getBoolean("read_only", false) : false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("read_only", readOnly);
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onDestroy() {
        // Controller cleanup and bus unregistration mirror the setup in onCreate.
        teamController.cleanup();
        BusHolder.getInstance().unregister(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_team_details, container,
                false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        EditText searchEditText = (EditText) view.findViewById(R.id.search_query);
        searchEditText.addTextChangedListener(this);

        // The adapter must exist before refreshMembers, which fills it directly.
        memberAdapter = new ContactListAdapter(getActivity());
        refreshMembers();
        // The add-member row is a list header, and clicks on it go to onClick. It is added before
        // setAdapter, as older platform versions require. It shifts every member one position
        // down, which getItemAtPosition and parent.getAdapter account for.
        if (!readOnly) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View addTeamMemberView = inflater.inflate(R.layout.row_add_team_member, null);
            addTeamMemberView.setOnClickListener(this);
            getListView().addHeaderView(addTeamMemberView);
        }
        getListView().setAdapter(memberAdapter);
        getListView().setOnItemClickListener(this);
        getListView().setOnCreateContextMenuListener(contextMenuListener);
        // The scroll listener toggles the adapter's scrolling flag and refreshes the rows when
        // scrolling stops.
        getListView().setOnScrollListener(new ListScrollListener(this));
    }

    @Override
    public ActionBarConfigurator createActionBarCallback(boolean animationHint) {
        // A new ActionBarSetup is made on each call; it reads team and readOnly when it configures
        // the bar.
        return new ActionBarSetup(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Read-only screens open no profiles.
        if (readOnly) {
            return;
        }
        AndroidUtils.hideSoftInput(getActivity(), view);
        MemberEntry entry = null;
        if (null == memberAdapter) {
            return;
        }
        // The parent's adapter includes the header, so the raw position is used; the header row
        // gives no MemberEntry and is ignored.
        Object obj = parent.getAdapter().getItem(position);
        if (obj instanceof MemberEntry) {
            entry = (MemberEntry) obj;
        }
        // Only entries other than the user's own open a profile.
        if (entry != null && !entry.isGroupOwner()) {
            openMemberProfile(entry);
        }
    }

    /*
     * Show contact details fragment
     */
    private void openMemberProfile(MemberEntry entry) {
        // The profile screen is reached through BinderModel's current contact, which is set before
        // the stack activity starts with MemberDetailFragment's class name. The contact shows the
        // email as its name and has depth 6.
        ContactItem contactItem = new ContactItem(
                entry);
        contactItem.setCustomName(entry.getEmail());
        contactItem.setDepth(6);
        BinderModel.getInstance().setCurrentContact(contactItem);
        Class<?> clazz = MemberDetailFragment.class;
        UiUtils.startStackActivity(getActivity(), MXStackActivity.class, clazz.getName(), null);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (memberAdapter == null) {
            return;
        }
        // Each keystroke sets the full field text as the filter and reapplies it.
        memberAdapter.setFilter(s.toString());
        memberAdapter.applyFilter();
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void onClick(View view) {
        // Handle ActionButtons
        int id = view.getId();
        if (id == R.id.btn_left_text) {
            goBack();
        } else if (id == R.id.btn_right_text || id == R.id.btn_right_image) {
            showOverflowMenu(view);
        } else if (id == R.id.add_team_member) {
            // At or over the limit the alert shows instead of the invite screen: with a limit of
            // 50, a team of 50 members cannot invite.
            if (team.getMemberCount() >= maxMembers) {
                showMemberLimitAlert();
            } else {
                showInviteMembers();
            }
        }
    }

    private void showInviteMembers() {
        Bundle bundle = new Bundle();
        bundle.putInt("invite_type", 14);
        UiUtils.startStackActivity(getActivity(), MXInviteActivity.class, null, bundle, true);
    }

    private void showOverflowMenu(View view) {
        PopupMenu popupMenu = new PopupMenu(getActivity(), view);
        Menu menu = popupMenu.getMenu();
        addTeamMenuItems(menu);
        // On tablets the popup is right-aligned by reading PopupMenu's private mPopup field and
        // calling its setGravity by reflection. If the field or method is missing or the call
        // fails, the exception is printed and the menu still opens with default placement.
        if (AndroidUtils.isTablet(getActivity())) {
            try {
                Field mFieldPopup = PopupMenu.class.getDeclaredField("mPopup");
                mFieldPopup.setAccessible(true);
                Object mPopupMenuHelper = mFieldPopup.get(popupMenu);
                Method mMethodSetWidth = mPopupMenuHelper.getClass().getDeclaredMethod(
                        "setGravity", new Class[]{int.class});

                mMethodSetWidth.invoke(mPopupMenuHelper, new Object[]{Gravity.RIGHT});
            } catch (NoSuchElementException ex) {
                ex.printStackTrace();
            } catch (IllegalAccessException ex) {
                ex.printStackTrace();
            } catch (NoSuchFieldException ex) {
                ex.printStackTrace();
            } catch (NoSuchMethodException ex) {
                ex.printStackTrace();
            } catch (InvocationTargetException ex) {
                ex.printStackTrace();
            }
        }
        // Item ids are the string resources added by addTeamMenuItems, which OverflowMenuListener
        // matches.
        popupMenu.setOnMenuItemClickListener(new OverflowMenuListener(this));
        popupMenu.show();
    }

    final void confirmLeaveTeam() {
        if (teamController == null || team == null) {
            return;
        }
        // The prompt is the leave text, a colon, the team name and a question mark.
        String msg = getString(R.string.Leave_this_team) + ":" + team.getGroupName() + "?";
        MXAlertDialog.showConfirmDialog(getActivity(), null, msg, R.string.Leave, new LeaveTeamListener(this));
    }

    final void confirmDeleteTeam() {
        int memCount = team.getMemberCount();
        // A team with other members cannot be deleted: more than one member only shows a message,
        // while one or fewer asks for confirmation.
        if (memCount > 1) {
            MXAlertDialog.showMessage(getActivity(),
                    getString(R.string.Team_has_other_members), null);
        } else {
            if (team == null) {
                return;
            }
            String msg = getString(R.string.Delete_this_team) + ":" + team.getGroupName() + "?";
            MXAlertDialog.showConfirmDialog(getActivity(), null, msg, R.string.Delete, new DeleteTeamListener(this));
        }
    }

    final void showChangeNameDialog() {
        Bundle args = new Bundle();
        // The dialog opens prefilled with the current name.
        args.putString("textInput", team.getGroupName());
        // 226 is the token type handled in onBelrazoEvwent, where the entered text comes back under
        // "textInput".
        super.showInputDialog(getString(R.string.Change_team_name), null,
                226, R.string.Done, args);
    }

    /*
     * Overflow Menu
     */
    private void addTeamMenuItems(Menu menu) {
        // The owner gets rename and delete; anyone else gets only leave.
        if (team.isCurrentUserOwner()) {
            menu.add(Menu.NONE, R.string.Change_team_name, 0,
                    R.string.Change_team_name);
            menu.add(Menu.NONE, R.string.Delete_this_team, 0, R.string.Delete_this_team);
        } else {
            menu.add(Menu.NONE, R.string.Leave_this_team, 0, R.string.Leave_this_team);
        }
    }

    final void goBack() {
        // Used both for the back button and when the team entry closes or goes away.
        UiUtils.finishStackActivity(getActivity());
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Group 9 marks the items built by MemberContextMenuListener; other items go straight to
        // the superclass, and its result is returned in every case.
        if (item.getGroupId() == 9) {
            int id = item.getItemId();
            if (id == R.string.Set_As_Team_Owner) {
                onSetOwnerMenuSelected(item);
            } else if (id == R.string.Delete) {
                onDeleteMenuSelected(item);
            }
        }
        return super.onContextItemSelected(item);
    }

    private void onDeleteMenuSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The menu info holds the list position the menu was built for, so it resolves to the same
        // member.
        MemberEntry memEntry = (MemberEntry) getListView().getItemAtPosition(info.position);
        removeTeamMember(memEntry);
    }

    private void removeTeamMember(MemberEntry memEntry) {
        // Owner rows are skipped, matching the menu; with no controller nothing is sent.
        if (memEntry.isGroupOwner() || teamController == null) {
            return;
        }
        int ret = teamController.removeMember(memEntry);
        if (ret == 10001) {
            ProgressHud.showLoading(getActivity());
        }
    }

    private void onSetOwnerMenuSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        MemberEntry memEntry = (MemberEntry) getListView().getItemAtPosition(info.position);
        changeTeamOwner(memEntry);
    }

    private void changeTeamOwner(MemberEntry memEntry) {
        // Picking the current owner again does nothing.
        if (memEntry.isGroupOwner() || teamController == null) {
            return;
        }
        int ret = teamController.changeOwner(memEntry);
        if (ret == 10001) {
            ProgressHud.showLoading(getActivity());
        }
    }

    @com.squareup.otto.Subscribe
    public void onBelrazoEvwent(Token token) {
        switch (token.getType()) {
            case 226:
                // The entered text uses the same textInput key the dialog was opened with; empty
                // input is dropped.
                String title = token.getBundle().getString("textInput");
                if (!TextUtils.isEmpty(title)) {
                    BinderModel.getInstance().addTeamMember(team, title);
                }
                break;
            case 227:
                checkInviteLimit();
                break;
            default:
                break;
        }
    }

    private void checkInviteLimit() {
        if (teamController != null) {
            List<String> ids = ContactIdsModel.getInstance().getContactIds();
            List<String> names = ContactIdsModel.getInstance().getFallbackNames();
            // Selected ids and names count against the limit together with current members. With a
            // limit of 50, 3 ids, 1 name and 47 members give 51, so the alert shows; with 46
            // members the total is 50 and the request goes ahead.
            if (maxMembers < ids.size() + names.size() + team.getMemberCount()) {
                showMemberLimitAlert();
            } else {
                int ret1 = 0;
                // Each list is sent only when it is non-empty; an unsent call leaves its code at
                // 0.
                if (ids != null && !ids.isEmpty()) {
                    ret1 = teamController.addMembers(ids);
                }
                int ret2 = 0;
                if (names != null && !names.isEmpty()) {
                    ret2 = teamController.removeMembers(names);
                }
                // One loading indicator covers both requests.
                if (ret1 == 10001 || ret2 == 10001) {
                    ProgressHud.showLoading(getActivity());
                }
            }
        }
    }

    private void showMemberLimitAlert() {
        MXAlertDialog.showConfirmDialog(getActivity(),
                getString(R.string.belrazo_app_name),
                getString(R.string.This_team_was_already_reached_the_maximum_team_members_you_can_t_invite_more_people_into_this_team_now,
                        maxMembers),
                R.string.OK, null);
    }

    @com.squareup.otto.Subscribe
    public void onUserContactEvent(final ResumeMessage e) {
        switch (e.getType()) {
            case 24:
                // Type 24 for this team dismisses the indicator and leaves the screen.
                if (team.equals(e.getPayload())) {
                    ProgressHud.dismissLocked();
                    goBack();
                }
                break;
            case 25:
                GroupWrapper binder = (GroupWrapper) e.getPayload();
                // Identity, not equals, decides here: only the same GroupWrapper instance updates
                // the title.
                if (binder == team) {
                    setTeamTitle(binder.getGroupName());
                }
                break;
            case 30:
                // Type 30 for this team dismisses the indicator and shows a failure message.
                if (team.equals(e.getPayload())) { // if event of current binder occurs
                    ProgressHud.dismissLocked();
                    MXAlertDialog.showMessage(getActivity(), getString(R.string.Failure), null);
                }
                break;
            default:
                break;
        }
    }

    private void setTeamTitle(String binderName) {
        // An empty name leaves the title as it is.
        if (!TextUtils.isEmpty(binderName)) {
            actionBarView.setTitle(binderName);
        }
    }

    @Override
    public void onEntryLoaded() {

    }

    @Override
    public void onMemberAdded(MemberEntry entry) {
        // Added and updated members dismiss the loading indicator before the list refresh; removal
        // only updates the list.
        ProgressHud.dismissLocked();
        updateAfterMemberAdded(entry);
    }

    @Override
    public void onMemberRemoved(MemberEntry entry) {
        removeMemberItem(entry);
    }

    @Override
    public void onMemberUpdated(MemberEntry entry) {
        ProgressHud.dismissLocked();
        updateAfterMemberRemoved(entry);
    }

    private void refreshMembers() {
        if (team != null) {
            // The list is rebuilt from the team's full member list each time: cleared, filled,
            // sorted, then redrawn.
            memberAdapter.clear();
            memberAdapter.setItems(team.getMembers());
            memberAdapter.sortItems();
            memberAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onMemberSelected(MemberEntry entry) {
        // A selected member rebuilds the whole list from the team before the indicator is
        // dismissed.
        refreshMembers();
        ProgressHud.dismissLocked();
    }

    @Override
    public void onBoardAdded(BoardState board) {

    }

    @Override
    public void onBoardRemoved(BoardState board) {

    }

    @Override
    public void onBoardUpdated(BoardState board) {

    }

    @Override
    public void onGroupSynced() {

    }

    @Override
    public void onRequestFailed(int errCode, String errMsg) {

    }

    @Override
    public void onEntryOpened() {
        // Open, commit, abort and timeout only dismiss the indicator. Rejection and error also
        // show a failure message, and closing the entry leaves the screen.
        ProgressHud.dismissLocked();
    }

    @Override
    public void onRequestRejected(int errCode, String errMsg) {
        ProgressHud.dismissLocked();
        MXAlertDialog.showMessage(getActivity(), getString(R.string.Failure), null);
    }

    @Override
    public void onEntryClosed() {
        ProgressHud.dismissLocked();
        goBack();
    }

    @Override
    public void onRequestError(int errCode, String errMsg) {
        ProgressHud.dismissLocked();
        MXAlertDialog.showMessage(getActivity(), getString(R.string.Failure), null);
    }

    @Override
    public void onGroupCleared() {

    }

    @Override
    public void onRequestAborted(int errCode, String errMsg) {
        // Aborted and timed-out requests are logged with their code and message before the
        // indicator is dismissed.
        Log.d(TAG, "onRemoveTeamGroupMemberFailed code=" + errCode + " message=" + errMsg);
        ProgressHud.dismissLocked();
    }

    @Override
    public void onEntryCommitted() {
        ProgressHud.dismissLocked();
    }

    @Override
    public void onRequestTimeout(int errCode, String errMsg) {
        Log.w(TAG, "onChangeTeamGroupOwnerFailed, code=" + errCode + " message=" + errMsg);
        ProgressHud.dismissLocked();
    }

    private void updateAfterMemberAdded(MemberEntry entry) {
        if (memberAdapter == null) {
            return;
        }
        memberAdapter.setNotifyOnChange(false);
        memberAdapter.add(entry);
        memberAdapter.sortItems();
        memberAdapter.notifyDataSetChanged();
        // With filter text present, the filter is reapplied after sorting so the new entry goes
        // through it; otherwise the list is notified again.
        if (!TextUtils.isEmpty(memberAdapter.getFilterText())) {
            memberAdapter.applyFilter();
        } else {
            memberAdapter.notifyDataSetChanged();
        }
    }

    private void updateAfterMemberRemoved(MemberEntry entry) {
        if (memberAdapter == null) {
            return;
        }
        // Same refresh as after an add, without inserting anything: sort, then refilter or notify.
        memberAdapter.sortItems();
        if (!TextUtils.isEmpty(memberAdapter.getFilterText())) {
            memberAdapter.applyFilter();
        } else {
            memberAdapter.notifyDataSetChanged();
        }
    }

    private void removeMemberItem(MemberEntry entry) {
        if (memberAdapter == null) {
            return;
        }
        // Removal is left to the adapter, with no re-sort or filter pass here.
        memberAdapter.removeItem(entry);
    }

}
