/*
 * Shows the members of the current binder as a row of views in a FlowLayout backed by
 * MemberListAdapter3, plus a UITableView whose adapter each subclass supplies through
 * createMemberAdapter. onCreate binds a BoardController to BinderManager's current binder and
 * passes this fragment, which implements AccountListener, so the listener callbacks
 * (onBoardLoaded, onEntryOpened, onMemberAdded, onMemberRemoved, onMemberUpdated) keep the adapter
 * and the flow layout's children in step. Tapping a member stores it as BinderModel's current
 * board, and the popup menu, its click listener and the profile screen read it back from there.
 * Invite, public-link, meet and access-level actions go through the controller's session or start
 * other stack activities.
 */
package com.belrazo.binder.member;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.BinderViewManager;
import com.belrazo.binder.BusHolder;
import com.belrazo.binder.DisplayConstants;
import com.belrazo.binder.ErrorHelper;
import com.belrazo.binder.activity.BaseActivity;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.board.AccountListener;
import com.belrazo.binder.board.ActionDispatcher;
import com.belrazo.binder.board.BinderManager;
import com.belrazo.binder.board.BinderModel;
import com.belrazo.binder.board.BinderSession;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.BoardItem;
import com.belrazo.binder.board.CommentResource;
import com.belrazo.binder.board.BoardController;
import com.belrazo.binder.board.FeedItem;
import com.belrazo.binder.board.BoardPage;
import com.belrazo.binder.board.PageGroupItem;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.board.BoardState;
import com.belrazo.binder.board.PageNode;
import com.belrazo.binder.board.Member;
import com.belrazo.binder.board.ContactSubmitModel;
import com.belrazo.binder.board.CreateMeetModel;
import com.belrazo.binder.board.GroupDataSource;
import com.belrazo.binder.board.GroupWrapper;
import com.belrazo.binder.board.MeetScheduler;
import com.belrazo.binder.board.MemberEntry;
import com.belrazo.binder.board.NoOpMeetListener;
import com.belrazo.binder.board.PageElement;
import com.belrazo.binder.callback.StatusCallback;
import com.belrazo.binder.callback.StringBundleListener;
import com.belrazo.binder.category.BinderInfoTable;
import com.belrazo.binder.contacts.InviteMembersFragment;
import com.belrazo.binder.contacts.TeamDetailsFragment;
import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.fragment.ActionBarProvider;
import com.belrazo.binder.fragment.PendingTaskFragment;
import com.belrazo.binder.meet.ScheduleMeetFragment;
import com.belrazo.binder.message.Token;
import com.belrazo.binder.share2.BinderShareHelper;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.ImageUtil;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.widget.FlowLayout;
import com.belrazo.binder.widget.uitableview.view.UITableView;
import com.belrazo.binder.widget.ProgressHud;
import com.belrazo.binder.widget.uitableview.model.IndexPath;
import com.belrazo.binder.widget.uitableview.listener.OnCellClickListener;
import com.belrazo.jhk.R;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base fragment listing the members of the current binder.
 */
public abstract class BinderMemberFragment extends PendingTaskFragment implements View.OnClickListener, PopupMenu.OnMenuItemClickListener, ActionBarProvider, AccountListener, OnCellClickListener {
    private static Logger log = LoggerFactory.getLogger(BinderMemberFragment.class);

    protected UITableView listView;
    /**
     * Table adapter built by the subclass in onActivityCreated; onBoardLoaded sets its editable
     * flag from the controller.
     */
    private BinderInfoTable memberAdapter;
    /**
     * Read from the binder_option_src argument in onCreate, defaulting to 0 when the argument is
     * absent.
     */
    protected int binderOption;
    protected BoardState binder;
    /**
     * Backs the member views in groupLayout; child i of groupLayout is always meant to be the view
     * for adapter position i, which addMemberView, refreshGroupViews, refreshMemberView and
     * onMemberRemoved rely on.
     */
    protected MemberListAdapter3 memberListAdapter;
    /**
     * Created in onCreate, then released and set to null in onDestroy, so the methods that guard
     * on it do nothing after destruction.
     */
    protected BoardController boardMemberManager;
    protected FlowLayout groupLayout;

    /**
     * One listener shared by every member view added through addMemberView.
     */
    private View.OnClickListener itemClickListener = new MemberGroupClickListener(this);

    /**
     * Returns null when the fragment has no arguments; onActivityCreated builds the table adapter
     * only when this id is non-empty.
     */
    protected String getBoardId() {
        return this.getArguments() == null ? null : this.getArguments().getString("board_id");
    }

    /**
     * Called from onActivityCreated with the controller created in onCreate, and only when a board
     * id argument is present.
     */
    protected abstract BinderInfoTable createMemberAdapter(BoardController boardcontroller);

    /**
     * Passed as invite_type to the invite and profile screens this fragment opens.
     */
    protected abstract int getInviteType();

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this.getArguments() != null) {
            binderOption = this.getArguments().getInt("binder_option_src", 0);
        }
        // The binder comes from BinderManager's current binder, not from the board_id argument,
        // and the controller's session is initialised before any view exists.
        binder = BinderManager.getInstance().getCurrentBinder();
        boardMemberManager = BoardController.create(binder, false, false, this);
        boardMemberManager.initSession();
        // Created here so callbacks arriving before onActivityCreated find an adapter;
        // onActivityCreated may replace it.
        memberListAdapter = new MemberListAdapter3(BinderApplicationDelegate.getContext());
    }

    protected void closeActivity() {
        UiUtils.finishStackActivity(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in the inherited contentView field as well as returned.
        contentView = inflater.inflate(R.layout.fragment_binder_options, container, false);
        return contentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Released before nulling so the controller stops reporting to this fragment's callbacks.
        if (boardMemberManager != null) {
            boardMemberManager.release();
            boardMemberManager = null;
        }

        // Resets the shared share helper that onActivityResult feeds with items.
        BinderShareHelper.getInstance().reset();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String binderId = getBoardId();
        if (!TextUtils.isEmpty(binderId)) {
            // The loading indicator stays up until onBoardLoaded or onLoadFailed hides it. The
            // fresh MemberListAdapter3 replaces the one from onCreate, so views built in
            // onViewCreated came from the old adapter until the next rebuild.
            ProgressHud.showLoading(this.getActivity());
            memberListAdapter = new MemberListAdapter3(BinderApplicationDelegate.getContext());
            memberAdapter = createMemberAdapter(boardMemberManager);
            listView.setAdapter(memberAdapter);
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // groupLayout must be assigned before rebuildGroupViews, which returns early while it is
        // null.
        groupLayout = (FlowLayout) view.findViewById(R.id.member_group);
        rebuildGroupViews();
        listView = (UITableView) view.findViewById(R.id.tableView);
        // Cell clicks reach onCellClick, which is empty in this class.
        listView.setOnCellClickListener(this);

        // Registered here and unregistered in onDestroyView, so the bus holds the fragment only
        // while its view exists.
        BusHolder.getInstance().register(this);
    }


    /**
     * Rebuilds groupLayout from scratch: removes every child, then adds one view per adapter
     * position in order, so child index equals adapter position. With three members and the invite
     * placeholder, positions 0 to 3 become children 0 to 3.
     */
    private void rebuildGroupViews() {
        if (memberListAdapter == null || groupLayout == null) {
            return;
        }

        // Clear old views
        groupLayout.removeAllViews();
        int count = memberListAdapter.getCount();

        for (int i = 0; i < count; i++) {
            addMemberView(i);
        }
    }

    /**
     * Rebinds each existing child in place by passing it to getView as the convert view; the
     * returned view is ignored and no children are added or removed, so positions without a child
     * are skipped.
     */
    private void refreshGroupViews() {
        if (memberListAdapter == null || groupLayout == null) {
            return;
        }

        int count = memberListAdapter.getCount();

        for (int i = 0; i < count; i++) {
            View child = groupLayout.getChildAt(i);
            if (child != null)
                memberListAdapter.getView(i, child, groupLayout);
        }
    }

    /**
     * Rebinds at most one child: the first whose adapter item is the same Member instance as
     * boardMember (reference comparison, not equals). Items whose id is 0 are never matched.
     */
    private void refreshMemberView(Member boardMember) {
        if (memberListAdapter == null || groupLayout == null) {
            return;
        }

        int count = memberListAdapter.getCount();

        for (int i = 0; i < count; i++) {
            View child = groupLayout.getChildAt(i);
            if (child != null) {
                Member m2 = memberListAdapter.getItem(i);
                if (m2.getId() != 0) {
                    if (boardMember == m2) {
                        memberListAdapter.getView(i, child, groupLayout);
                        return; //We found the view.
                    }
                }
            }
        }
    }

    /**
     * Inflates the view for one adapter position and inserts it at that same index, so it must run
     * right after the adapter gained that item while earlier positions already have children.
     * Positions outside 0 to count-1, including -1 from getPosition, are ignored.
     */
    private void addMemberView(int position) {
        if (memberListAdapter == null) {
            return;
        }
        int count = memberListAdapter.getCount();
        if (position < 0 || position >= count) {
            return;
        }

        View child = memberListAdapter.getView(position, null, groupLayout);
        child.setOnClickListener(itemClickListener);
        groupLayout.addView(child, position);
    }


    @Override
    public void onDestroyView() {
        BusHolder.getInstance().unregister(this);
        super.onDestroyView();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only request code 100, the code processEvent uses when it opens the public-link
        // invite screen, and only successful results that carry data.
        if (data == null || requestCode != 100 || resultCode != Activity.RESULT_OK) {
            return;
        }

        ArrayList<String> items = data.getStringArrayListExtra("data");
        int type = data.getIntExtra("email_public_link_type", 0);
        // 231 is the email_public_link_type value processEvent puts into the launch arguments; the
        // data list is then handed to BinderShareHelper.
        if (type == 231) {
            BinderShareHelper.getInstance().shareItems(items);
        }
    }


    /*
     * (non-Javadoc)
     *
     * @see com.belrazo.binder.fragment.ActionBarProvider#createActionBarCallback(boolean)
     */
    @Override
    public ActionBarConfigurator createActionBarCallback(boolean topLevel) {
        // A new configurator on each call; it reads this fragment's binder at the time the bar is
        // configured.
        return new MemberActionBarCallback(this);
    }

    /**
     * Reached through MemberGroupClickListener. The view's tag must be a MemberViewHolder; a
     * missing tag or a holder without a member is ignored. The invite placeholder opens the invite
     * screen; any other member becomes BinderModel's current board, then editable members get the
     * popup menu and the rest go straight to the profile.
     */
    protected void onMemberItemClick(View view) {
        if (groupLayout == null) {
            return;
        }

        MemberListAdapter3.MemberViewHolder tag = (MemberListAdapter3.MemberViewHolder) view.getTag();
        if (tag == null) {
            return;
        }
        // Compared by reference against the placeholder instance that reloadMembers adds to the
        // adapter.
        if (tag.member == MemberListAdapter3.INVITE_PLACEHOLDER) {
            openInviteScreen();
            return;
        }
        if (memberListAdapter == null) {
            return;
        }
        Member user = tag.member;
        if (user == null) {
            return;
        }
        // update current board
        BinderModel.getInstance().setCurrentBoard(user);
        if (boardMemberManager.canEditMember(user)) {
            showMemberMenu(view);
        } else {
            showProfileOrInvite();
        }
    }

    /**
     * Fills the popup for BinderModel's current board member and adds nothing unless the
     * controller can edit that member. Item ids are the string resource ids, which
     * MemberMenuClickListener matches. A team gets Team Profile only when hasTeamMember finds a
     * matching entry; a single member always gets Profile.
     */
    private void populateMemberMenu(Menu menu) {
        Member currentBoardUser = BinderModel.getInstance().getCurrentBoard();
        if (currentBoardUser != null && menu != null && boardMemberManager != null && boardMemberManager.canEditMember(currentBoardUser)) {
            //Add profile item
            if (!currentBoardUser.isTeam() || hasTeamMember(currentBoardUser)) {
                menu.add(0, R.string.Profile, 0, currentBoardUser.isTeam() ? R.string.Team_Profile : R.string.Profile);
            }

            // Add Reinvite item if necessary
            boolean isPending = boardMemberManager.isPending();
            if (isPending) {
                menu.add(0, R.string.Reinvite, 0, R.string.Reinvite);
            } else {
                // Add Make as Viewer/Editor item
                switch (currentBoardUser.getAccessType()) {
                    case BOARD_READ_WRITE: {
                        menu.add(0, R.string.Make_as_Viewer, 0, R.string.Make_as_Viewer);
                        break;
                    }
                    case BOARD_READ: {
                        menu.add(0, R.string.Make_as_Editor, 0, R.string.Make_as_Editor);
                        break;
                    }
                    default:
                        break;
                }
            }

            if (isPending) {
                menu.add(0, R.string.Remove, 0, R.string.Remove);
            }
        }
    }


    /**
     * True only for a team whose group is non-null and has at least one entry whose matchesSearch
     * returns true; false for non-team members and for teams with no such entry.
     */
    private boolean hasTeamMember(Member me) {
        if (me.isTeam()) {
            GroupWrapper group = me.getTeam();
            if (group != null) {
                for (MemberEntry member : group.getMembers()) {
                    if (member.matchesSearch())
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads the member from BinderModel's current board, which onMemberItemClick sets first. A
     * team's group is stored in the static NoOpMeetListener.currentItem before a read-only
     * TeamDetailsFragment opens; a single member opens InviteeProfileFragment with this fragment's
     * invite type.
     */
    void showProfileOrInvite() {
        BinderViewManager.getInstance().getCallback();
        Member currentBoardUser = BinderModel.getInstance().getCurrentBoard();
        if (currentBoardUser.isTeam()) {
            NoOpMeetListener.currentItem = currentBoardUser.getTeam();
            Bundle args = new Bundle();
            args.putBoolean("read_only", true);
            UiUtils.startStackActivity(this.getActivity(), MXStackActivity.class, TeamDetailsFragment.class.getName(), args);
        } else {
            Bundle args = new Bundle();
            args.putInt("invite_type", getInviteType());
            UiUtils.startStackActivity(this.getActivity(), MXStackActivity.class, InviteeProfileFragment.class.getName(), args);
        }
    }

    /**
     * The popup is anchored on the tapped view, and its clicks go to MemberMenuClickListener, not
     * to this fragment's own onMenuItemClick.
     */
    private void showMemberMenu(View view) {
        PopupMenu popup = new PopupMenu(this.getActivity(), view);
        populateMemberMenu(popup.getMenu());
        popup.setOnMenuItemClickListener(new MemberMenuClickListener(this));
        popup.show();
    }

    /**
     * Does nothing without a controller, when ErrorHelper.isEnabled is false, or without a
     * session. The session becomes ContactSubmitModel's listener before either path. When
     * BinderViewManager supplies a StringBundleListener it receives the session label and no
     * screen opens; otherwise the invite activity starts with this fragment's invite type.
     */
    protected void openInviteScreen() {
        if (boardMemberManager == null || !ErrorHelper.isEnabled(getActivity())) {
            return;
        }

        BinderSession session = boardMemberManager.getSession();
        if (session != null) {
            ContactSubmitModel.getInstance().setListener(session);

            StringBundleListener adapter = BinderViewManager.getInstance().getAdapter();
            if (adapter != null) {
                adapter.onResult(session.getLabel(), null);
            } else {
                Bundle args = new Bundle();
                args.putInt("invite_type", getInviteType());
                UiUtils.startStackActivity(this.getActivity(), MXInviteActivity.class, args);
            }
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Only the right text button is handled; the soft keyboard is hidden before the action
        // runs.
        if (id == R.id.btn_right_text) {
            AndroidUtils.hideSoftInput(BinderApplicationDelegate.getContext(), view);
            onActionRightClick();
        }
    }

    /**
     * Dispatches bus tokens by type; types not listed are ignored. For 132 and 133 the session
     * sort order changes only while it is BOARD_OWNER: 133 sets BOARD_READ_WRITE and 132 sets
     * BOARD_READ. 152 removes BinderModel's current board member.
     */
    protected void processEvent(Token event) {
        int code = event.getType();
        switch (code) {
            case 132:
            case 133: {
                if (boardMemberManager != null) {
                    BinderSession session = boardMemberManager.getSession();
                    if (session != null && session.getSortOrder() == BinderTypes.AccessLevel.BOARD_OWNER) {
                        BinderTypes.AccessLevel level = BinderTypes.AccessLevel.BOARD_READ;
                        session.setSortOrder(133 == code ? BinderTypes.AccessLevel.BOARD_READ_WRITE : level);
                    }
                }
                break;
            }

            case 152: {
                removeMember(BinderModel.getInstance().getCurrentBoard());
                break;
            }

            // Opens the invite activity for result with request code 100, invite type 9, the
            // token's spare value as public_link and 231 as email_public_link_type, the two values
            // onActivityResult checks.
            case 231: {
                Bundle args = new Bundle();
                args.putInt("invite_type", 9);
                // The spare value is cast to String, so a token of this type must carry a String
                // or null.
                args.putString("public_link", (String) event.getSpare());
                args.putInt("email_public_link_type", code);
                UiUtils.startFragmentForResult(getActivity(), this, 100, MXInviteActivity.class, null, args);
                break;
            }
        }
    }


    /**
     * Scales the image to thumbnailSize[0] by thumbnailSize[1] and uploads the scaled image as the
     * binder's cover.
     * onCoverChanged receives the original path, not the scaled one. Nothing happens if the path
     * is empty, the manager is null, or scaling returns an empty path.
     */
    void onBinderCoverChanged(String path) {
        if (!TextUtils.isEmpty(path) && boardMemberManager != null) {
            String newFilePath = ImageUtil.scaleAndSaveImage(path, DisplayConstants.thumbnailSize[0], DisplayConstants.thumbnailSize[1]);
            log.debug("MXBinderMemberListFragment", "onBinderCoverChanged(), new path: " + newFilePath);
            if (!TextUtils.isEmpty(newFilePath)) {
                GroupDataSource dataSource = ActionDispatcher.getInstance().getDataSource();
                // onCoverChanged below still runs when there is no data source and nothing is
                // uploaded.
                if (dataSource != null) {
                    dataSource.uploadBoardCover(binder, newFilePath);
                }
                //set binder cover photo
                onCoverChanged(path);
            }
        }
    }

    /**
     * Subclasses could override this method to set the cover based on
     * cover path.
     *
     * @param coverPath the path to the new cover
     */
    protected void onCoverChanged(String coverPath) {

    }

    /**
     * Subclasses override this to change what onActionRightClick does when members can be managed.
     */
    protected boolean canInvite() {
        return true;
    }

    /**
     * Closes the activity when members can't be managed, and also when they can and canInvite
     * returns true; with management allowed and canInvite false, nothing happens.
     */
    protected void onActionRightClick() {
        if (!canManageMembers()) {
            // close this activity
            closeActivity();
        } else if (canInvite()) {
            // go back to previous screen
            closeActivity();
        }
    }

    /**
     * Refills the adapter from the controller's participants, adds the invite placeholder when the
     * controller can write and it is absent, then refreshes and rebuilds groupLayout. Without a
     * controller the adapter stays cleared and groupLayout keeps its recycled children.
     */
    private void reloadMembers() {
        if (memberListAdapter == null) {
            return;
        }

        memberListAdapter.clear();
        // Recycle existing avatar views if any
        AndroidUtils.recycleView(groupLayout);
        if (boardMemberManager != null) {
            List<Member> members = boardMemberManager.getParticipants();
            memberListAdapter.setMembers(members);
            // getPosition returns -1 when the placeholder is absent, so it is not added a second
            // time by repeated reloads.
            if (memberListAdapter.getPosition(MemberListAdapter3.INVITE_PLACEHOLDER) == -1) {
                if (boardMemberManager.canWrite()) {
                    memberListAdapter.addMember(MemberListAdapter3.INVITE_PLACEHOLDER);
                }
            }
            memberListAdapter.refresh();
            rebuildGroupViews();
        }
    }

    /**
     * Does nothing without a controller or when ErrorHelper.isEnabled is false. CreateMeetModel is
     * released and then given the controller's binder before InviteMembersFragment opens with
     * invite type 3, which happens only when the host activity is a BaseActivity.
     */
    protected void startMeetNow() {
        if (boardMemberManager == null || !ErrorHelper.isEnabled(getActivity())) {
            return;
        }

        CreateMeetModel.getInstance();
        CreateMeetModel.release();
        CreateMeetModel.getInstance().setBinder(boardMemberManager.getBinder());

        if (getActivity() instanceof BaseActivity) {
            Bundle args = new Bundle();
            args.putInt("invite_type", 3);
            ((BaseActivity) getActivity()).startFragment(this, InviteMembersFragment.class.getName(), args);
        }
    }

    /**
     * Passes the member with BOARD_READ_WRITE to the session's addSummarySorted and returns its
     * result, or 10001 when there is no controller or session.
     */
    int getReadWritePermissionResult(Member member) {
        int result = 10001;
        if (boardMemberManager != null) {
            BinderSession session = boardMemberManager.getSession();
            if (session != null) {
                result = session.addSummarySorted(member, BinderTypes.AccessLevel.BOARD_READ_WRITE);

            }
        }
        return result;
    }

    /**
     * Same path with BOARD_READ; still 10001 when there is no controller or session.
     */
    int getReadPermissionResult(Member member) {
        int result = 10001;
        if (boardMemberManager != null) {
            BinderSession session = boardMemberManager.getSession();
            if (session != null) {
                result = session.addSummarySorted(member, BinderTypes.AccessLevel.BOARD_READ);

            }
        }
        return result;
    }


    /**
     * Returns 10001 without a controller. With one, the member goes to the session's addSummary
     * when a session exists, and 10000 is returned whether or not there was a session.
     */
    int removeMember(Member member) {
        int result;
        if (boardMemberManager == null) {
            result = 10001;
        } else {
            BinderSession session = boardMemberManager.getSession();
            if (session != null) {
                session.addSummary(member);
            }
            result = 10000;
        }
        return result;
    }

    /**
     * Listener callbacks with empty bodies, here and further down, ignore their events.
     */
    @Override
    public void onEntryClosed() {
    }

    @Override
    public void onPageItemCreated(PageItem page) {
    }

    @Override
    public void onPageItemUpdated(PageItem page) {
    }

    @Override
    public void onPageItemDeleted(PageItem page) {
    }

    @Override
    public void onPageItemGrouped(PageItem page, PageGroupItem element) {
    }

    @Override
    public void onEntryUnpinned() {
        log.debug("MXBinderMemberListFragment", "boardPageOrderUpdated");
    }

    /**
     * Ignored once the fragment is detached or finishing. When addMember accepts the member, its
     * view is inserted at its adapter position and then every existing child is rebound; when
     * addMember returns false the views are left unchanged.
     */
    @Override
    public void onMemberAdded(Member member) {
        log.debug("MXBinderMemberListFragment", "boardUserCreated()");
        if (super.isDetachedOrFinishing()) {
            return;
        }

        if (memberListAdapter != null) {
            if (memberListAdapter.addMember(member)) {
                // Inserting at getPosition keeps child index equal to adapter position, which
                // onMemberRemoved depends on.
                addMemberView(memberListAdapter.getPosition(member));
                memberListAdapter.refresh();
                refreshGroupViews();
            }
        }
    }

    @Override
    public void onMemberRemoved(Member member) {
        log.debug("MXBinderMemberListFragment", "boardUserDeleted()");
        if (super.isDetachedOrFinishing()) {
            return;
        }

        if (memberListAdapter != null) {
            // The index must be read before removeMember, because it names the groupLayout child
            // to drop; a member not in the adapter (index -1) or one removeMember rejects leaves
            // the views unchanged.
            int index = memberListAdapter.getPosition(member);
            if (index != -1) {
                if (memberListAdapter.removeMember(member)) {
                    groupLayout.removeViewAt(index);
                }
            }
        }
    }

    /**
     * Refreshes the adapter, then rebinds only the child holding this exact Member instance.
     */
    @Override
    public void onMemberUpdated(Member member) {
        log.debug("MXBinderMemberListFragment", "boardUserUpdated()");
        if (super.isDetachedOrFinishing()) {
            return;
        }

        if (memberListAdapter != null) {
            memberListAdapter.refresh();
            refreshMemberView(member);
        }
    }

    @Override
    public void onEntryCommitted() {
    }

    @Override
    public void onDeleteFailed(int code, String message) {
    }

    @Override
    public void onEntryReset() {
    }

    @Override
    public void onLeaveFailed(int code, String message) {
    }

    @Override
    public void onEntryHidden() {
    }

    @Override
    public void onCommitFailed(int code, String message) {
    }


    /**
     * When BinderViewManager supplies a StatusCallback it receives the url and sender. Otherwise
     * an empty url shows a not-ready message and a non-empty one opens BinderShareHelper's copy
     * options.
     */
    @Override
    public void onPropertiesChanged(String url, String msg, String sender) {
        StatusCallback callback = BinderViewManager.getInstance().getProvider();
        if (callback != null) {
            callback.onMessageReceived(url, sender);
        } else {
            if (TextUtils.isEmpty(url)) {
                super.showMessage(0, getString(R.string.Public_share_link_is_not_ready_yet_please_try_later));
                return;
            }
            BinderShareHelper.getInstance().showCopyOptions(url);
        }
    }


    /**
     * Forwarded only when a StatusCallback exists; otherwise the failure is dropped.
     */
    @Override
    public void onResetFailed(int type, String msg) {
        StatusCallback callback = BinderViewManager.getInstance().getProvider();
        if (callback != null) {
            callback.onCodeReceived(type, msg);
        }
    }


    /**
     * The member list is rebuilt from the controller each time the entry opens.
     */
    @Override
    public void onEntryOpened() {
        log.debug("MXBinderMemberListFragment", "onBoardViewEvent(), Action_onBoardMemberRequestSuccess");
        reloadMembers();

    }

    @Override
    public void onOpenFailed(int code, String message) {
    }

    @Override
    public void onBoardContentsLoaded(List<FeedItem> resources, List<PageItem> pages, List<BoardItem> folders, BoardState state, String requestId) {
    }

    @Override
    public void onSearchError(int code, String message, BoardState state, String requestId) {
    }

    @Override
    public void onTransferProgress(long bytes, long total, Object tag) {
    }

    @Override
    public void onDataCreated(Object tag) {
    }

    @Override
    public void onConversionDone(Object tag) {
    }

    @Override
    public void onTransferCompleted(long bytes, long total, Object tag) {
    }

    @Override
    public void onDataDeleted(Object tag) {
    }

    @Override
    public void onConvertFailed(Object tag) {
    }

    @Override
    public void onCommentCreated(CommentResource comment) {
    }

    @Override
    public void onCommentUpdated(CommentResource comment) {
    }

    @Override
    public void onCommentDeleted(CommentResource comment) {
    }

    @Override
    public void onFeedCreated(FeedItem resource) {
    }

    @Override
    public void onFeedUpdated(FeedItem resource) {
    }

    @Override
    public void onFeedDeleted(FeedItem resource) {
    }

    @Override
    public void onFeedProgress(FeedItem resource, double progress) {
    }

    @Override
    public void onFeedLoaded(FeedItem resource) {
    }

    @Override
    public void onFeedSaved(FeedItem resource) {
    }

    @Override
    public void onFeedTransferProgress(FeedItem resource, long bytes, long total) {
    }

    @Override
    public void onCommentResult(String requestId, String result, CommentResource comment) {
    }

    @Override
    public void onCommentFailed(int code, String message, CommentResource comment) {
    }

    @Override
    public void onFeedResult(String requestId, String result, String extra, FeedItem resource) {
    }

    @Override
    public void onFeedFailed(int code, String message, FeedItem resource) {
    }

    @Override
    public void onPageEvent(String requestId, String result, String extra, FeedItem resource) {
    }

    @Override
    public void onFeedSaveFailed(int code, String message, FeedItem resource) {
    }

    @Override
    public void onBoardPageResult(String requestId, String result, String extra, BoardPage attachment) {
    }

    @Override
    public void onBoardPageFailed(int code, String message, BoardPage attachment) {
    }

    @Override
    public void onEntryLocked() {
    }

    @Override
    public void onInviteFailed(int code, String message) {
    }

    @Override
    public void onMemberChanged(Member member) {
    }

    @Override
    public void onPagesReordered() {
    }

    @Override
    public void onPageItemUploadProgress(PageItem page, long bytes, long total) {
    }

    @Override
    public void onPageItemProgress(PageItem page, long bytes, long total) {
    }

    @Override
    public void onPageUploaded(PageItem page) {
    }

    /**
     * Hides the loading indicator, picks display mode 0 for a shared binder and 1 otherwise,
     * reloads members, then makes the table adapter editable when the controller can write and
     * reloads the table. memberAdapter and listView must already be set by onActivityCreated and
     * onViewCreated; with no binder or member adapter only the indicator is hidden.
     */
    @Override
    public void onBoardLoaded(boolean reloaded) {
        log.debug("MXBinderMemberListFragment", "onBoardLoadSuccess");
        ProgressHud.hide();
        if (binder != null && memberListAdapter != null) {
            if (binder.isShared()) {
                memberListAdapter.setDisplayMode(0);
            } else {
                memberListAdapter.setDisplayMode(1);
            }
            reloadMembers();
            memberAdapter.setEditable(boardMemberManager.canWrite());
            listView.reloadData();
        }
    }

    /**
     * Only hides the indicator shown in onActivityCreated; the member list stays as it was.
     */
    @Override
    public void onLoadFailed(int code, String message) {
        ProgressHud.hide();
    }

    @Override
    public void onResourceCopied() {
    }

    @Override
    public void onFeedCount(FeedItem resource, int converted, int total) {
    }

    @Override
    public void onResourceCopyError(int code, String message) {
    }

    @Override
    public void onUrlReceived(String requestId) {
    }

    @Override
    public void onPageItemFailed(int code, String message, PageItem page) {
    }

    @Override
    public void onPageItemResult(String requestId, PageItem page) {
    }

    @Override
    public void onEntryUnlocked() {
    }

    @Override
    public void onBoardError(int code, String message) {
    }

    @Override
    public void onTagRemoved(String path) {
    }

    @Override
    public void onBoardPageProgress(BoardPage attachment, long bytes, long total) {
    }

    @Override
    public void onBoardPageCreated(BoardPage attachment) {
    }

    @Override
    public void onCommentUploaded(CommentResource comment) {
    }

    @Override
    public void onBoardItemCreated(BoardItem folder) {
    }

    @Override
    public void onBoardItemUpdated(BoardItem folder) {
    }

    @Override
    public void onBoardItemDeleted(BoardItem folder) {
    }

    @Override
    public void onEntryLoaded() {
    }

    @Override
    public void onShowFailed(int code, String message) {
    }

    @Override
    public void onBoardSaved() {
    }

    @Override
    public void onEntrySynced() {
    }

    @Override
    public void onPinFailed(int code, String message) {
    }

    @Override
    public void onTagAdded(String requestId) {
    }

    @Override
    public void onUnpinFailed(int code, String message) {
    }

    @Override
    public void onDataSaved(Object tag) {
    }

    @Override
    public void onDataCleared(Object tag) {
    }

    @Override
    public void onTransferCanceled(long bytes, long total, Object tag) {
    }

    @Override
    public void onNameChanged(String path) {
    }

    @Override
    public void onLockFailed(int code, String message) {
    }

    @Override
    public void onPageCreated(PageNode todo) {
    }

    @Override
    public void onPageUpdated(PageNode todo) {
    }

    @Override
    public void onPageDeleted(PageNode todo) {
    }

    @Override
    public void onUnlockFailed(int code, String message) {
    }

    @Override
    public void onFolderDeleted(PageNode todo) {
    }

    @Override
    public void onFolderUpdateError(PageNode todo, int code, String message) {
    }

    @Override
    public void onFolderUpdated(PageNode todo) {
    }

    @Override
    public void onFolderDeleteError(PageNode todo, String assignee, int position) {
    }

    @Override
    public void onFolderCreated(PageNode todo) {
    }

    @Override
    public void onPageGroupCreated(PageGroupItem element) {
    }

    @Override
    public void onFileUpdateError(PageGroupItem element, String message, int code) {
    }

    @Override
    public void onPageGroupUpdated(PageGroupItem element) {
    }

    @Override
    public void onPageGroupDeleted(PageGroupItem element) {
    }

    @Override
    public void onPageGroupLoaded(PageGroupItem element) {
    }

    @Override
    public void onPageCopied(PageNode todo) {
    }

    @Override
    public void onViewLinkReady(String requestId, String result) {
    }

    @Override
    public void onUnloadFailed(int code, String message) {
    }

    @Override
    public void onEntryUpToDate() {
    }

    @Override
    public void onSyncFailed(int code, String message) {
    }

    @Override
    public void onBoardChanged(BoardState state) {
    }

    @Override
    public void onFileMoveError(BoardState state, String message, int code) {
    }

    @Override
    public void onEntryOutOfDate() {
    }

    @Override
    public void onRenameFailed(int code, String message) {
    }

    /**
     * Handles this fragment's own meet menu items, separate from the member popup; returns true
     * only for meet now and schedule meet.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean handled = false;
        if (item.getItemId() == R.id.menu_meet_now) {
            startMeetNow();
            handled = true;
        } else if (item.getItemId() == R.id.menu_schedule_meet) {
            if (boardMemberManager != null) {
                // save binder state for schedule
                MeetScheduler.getInstance().setSchedule(boardMemberManager.getBinder());
            }

            Bundle args = new Bundle();
            args.putInt("schedule_type", 1);
            // schedule
            ((BaseActivity) getActivity()).startFragment(this, ScheduleMeetFragment.class.getName(), args);
            handled = true;
        }

        return handled;
    }

    /**
     * True only when the session's sort order is BOARD_READ_WRITE or BOARD_OWNER; false without a
     * controller or session.
     */
    protected boolean canManageMembers() {
        boolean canManage = false;
        if (boardMemberManager != null) {
            BinderSession session = boardMemberManager.getSession();
            if (session != null && (session.getSortOrder() == BinderTypes.AccessLevel.BOARD_READ_WRITE || session
                    .getSortOrder() == BinderTypes.AccessLevel.BOARD_OWNER))
                canManage = true;
        }
        return canManage;
    }

    /**
     * Table cell clicks are ignored; member taps arrive through the group views instead.
     */
    @Override
    public void onCellClick(View view, IndexPath cell) {

    }
}
