/*
 * Sets up a meeting from a binder: a grid of checkable binder members, an editable topic, and
 * buttons to start a live meet at once or open the scheduler with the selected contacts. The grid
 * is filled from Otto bus messages for this fragment's board (a load replaces the list, and
 * created or removed members update it) and from the type 8 invitee list whenever
 * BoardChangeObserver sees contact-list event 102. The selectAll flag records the double-tap
 * state, survives recreation through saved state and decides the selection of newly created
 * members; SelectAllObserver rewrites the hint on every adapter change. onCreate registers the
 * model listeners, the adapter observer and the bus, and onDestroy undoes each of these and closes
 * the board.
 */
package com.belrazo.binder.conversation;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.BusHolder;
import com.belrazo.binder.DisplayConstants;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.board.AccountManager;
import com.belrazo.binder.board.BinderManager;
import com.belrazo.binder.board.BinderSession;
import com.belrazo.binder.board.BoardState;
import com.belrazo.binder.board.ContactList;
import com.belrazo.binder.board.CreateMeetModel;
import com.belrazo.binder.board.GroupWrapper;
import com.belrazo.binder.board.Member;
import com.belrazo.binder.board.MeetScheduler;
import com.belrazo.binder.contacts.ContactItem;
import com.belrazo.binder.contacts.ContactListFactory;
import com.belrazo.binder.fragment.PendingTaskFragment;
import com.belrazo.binder.livemeet.MeetManager;
import com.belrazo.binder.member.MXInviteActivity;
import com.belrazo.binder.meet.ScheduleMeetFragment;
import com.belrazo.binder.message.PayloadMessage;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.jhk.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MeetOptionFragment extends PendingTaskFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, EditTopicDialog.TopicListener, Observer {

    private static Logger log = LoggerFactory.getLogger(MeetOptionFragment.class);

    /**
     * Set through newInstance or setBoard; closed and cleared in onDestroy, after which bus
     * messages are ignored.
     */
    private BinderSession board;

    /**
     * Taken from BinderManager in onCreate and handed to MeetScheduler when scheduling.
     */
    private BoardState userBoard;

    private GridView memberGrid;
    /**
     * Package-visible so SelectAllObserver can read it; set to null in onDestroy, and every
     * handler checks for that.
     */
    MeetMemberAdapter memberAdapter;
    private Button scheduleButton;
    private Button startMeetButton;

    private TextView topicView;

    private View topicLine;

    /**
     * Calls reloadInvitees when the create-meet model reports a change to the invitee list.
     */
    private Observer boardObserver = new BoardChangeObserver(this);

    /**
     * Starts as true, so members are preselected until the user clears one.
     */
    private boolean selectAll = true;
    /**
     * Package-visible because SelectAllObserver sets its text.
     */
    TextView doubleTapHint;

    private DataSetObserver dataSetObserver = new SelectAllObserver(this);

    /**
     * Package-visible because GestureTouchListener feeds grid touches into it.
     */
    GestureDetector gestureDetector;

    /**
     * The board is kept in a field through setBoard; nothing is written to the fragment's
     * arguments.
     */
    public static MeetOptionFragment newInstance(BinderSession board) {
        MeetOptionFragment fragment = new MeetOptionFragment();
        fragment.setBoard(board);
        return fragment;
    }

    public void setBoard(BinderSession board) {
        this.board = board;
    }

    public MeetOptionFragment() {
        // Double taps reach DoubleTapListener, which flips selectAll and applies it to the
        // adapter.
        gestureDetector = new GestureDetector(getActivity(), new DoubleTapListener());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        userBoard = BinderManager.getInstance().getUserBoard();
        if (userBoard == null) {
            // A missing user board is only logged; scheduleMeet then passes null to MeetScheduler.
            log.error("MeetOptionFragment", "onCreate(), mUserBoard is null.");
        }

        // The model is initialized before this fragment attaches its listener and observer to it.
        CreateMeetModel.getInstance().initialize();
        CreateMeetModel.getInstance().registerListener(boardObserver);
        CreateMeetModel.getInstance().addObserver(this);

        memberAdapter = new MeetMemberAdapter(BinderApplicationDelegate.getContext());
        // From here on, each adapter change makes SelectAllObserver update the double-tap hint.
        memberAdapter.registerDataSetObserver(dataSetObserver);

        BusHolder.getInstance().register(this);

        // Restores the double-tap state; it defaults to true when the key is absent.
        if (savedInstanceState != null) {
            selectAll = savedInstanceState.getBoolean("select_all", true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BusHolder.getInstance().unregister(this);

        if (board != null) {
            // The session is closed here, so it must not be used again after destruction.
            board.close();
            board = null;
        }

        // Both registrations made in onCreate are removed so the shared model no longer refers to
        // this fragment.
        CreateMeetModel.getInstance().unregisterListener(boardObserver);
        CreateMeetModel.getInstance().deleteObserver(this);

        if (memberAdapter != null) {
            // The observer is removed before the adapter is dropped, and the null adapter makes
            // later bus messages return early.
            memberAdapter.unregisterDataSetObserver(dataSetObserver);
            memberAdapter = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_meet_option, container, false);
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        topicLine = view.findViewById(R.id.line_meet_topic);
        topicLine.setOnClickListener(new TopicClickListener(this));

        memberGrid = (GridView) view.findViewById(android.R.id.list);

        int width = 0;

        float density = UiUtils.getDensity(BinderApplicationDelegate.getContext());
        if (AndroidUtils.isTablet(BinderApplicationDelegate.getContext())) {
            // The column width is the first entry of smallSquareSize times the density, matching
            // the row height the adapter derives from the second entry.
            width = (int) (DisplayConstants.smallSquareSize[0] * density);
        } else {
            width = (int) (DisplayConstants.smallSquareSize[0] * density);
        }
        memberGrid.setColumnWidth(width);
        memberGrid.setAdapter(memberAdapter);
        memberGrid.setOnItemClickListener(this);

        scheduleButton = (Button) view.findViewById(R.id.btn_schedule_meet);
        scheduleButton.setOnClickListener(this);
        startMeetButton = (Button) view.findViewById(R.id.btn_start_meet);
        startMeetButton.setOnClickListener(this);
        // Touches go to the gesture detector first, so a double tap on the grid toggles selection.
        memberGrid.setOnTouchListener(new GestureTouchListener(this));

        topicView = (TextView) view.findViewById(R.id.tv_meet_topic);

        doubleTapHint = (TextView) view.findViewById(R.id.tv_double_tap);

        // The default topic uses the display name, falling back to the email and then the user id
        // when each earlier value is empty.
        String userId = AccountManager.getInstance().getDisplayName();
        if (TextUtils.isEmpty(userId)) {
            userId = AccountManager.getInstance().getEmail();
        }
        if (TextUtils.isEmpty(userId)) {
            userId = AccountManager.getInstance().getUserId();
        }
        // Example: with an empty display name and email, the user id fills the _Meet template.
        topicView.setText(BinderApplicationDelegate.getFormattedString(R.string._Meet, new Object[]{userId}));

        if (savedInstanceState != null) {
            // After recreation the dialog may still be showing, but its listener is not restored,
            // so it is attached again here.
            EditTopicDialog editTopic = (EditTopicDialog) getFragmentManager().findFragmentByTag("editTopic");
            if (editTopic != null) {
                editTopic.setListener(this);
            }
        }
    }

    void showTopicEditor() {
        if (topicView != null) {
            // Any open editor is removed before a new one is shown, so at most one editor exists
            // under the editTopic tag.
            android.support.v4.app.FragmentTransaction ft = this.getFragmentManager().beginTransaction();
            Fragment prev = getFragmentManager().findFragmentByTag("editTopic");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack((String) null);
            // The editor starts from whatever topic is currently displayed.
            EditTopicDialog editTopic = EditTopicDialog.newInstance(topicView.getText().toString());
            editTopic.setListener(this);
            editTopic.show(getFragmentManager(), "editTopic");
        }
    }

    @Override
    public void onTopicSet(String topic) {
        // An empty topic from the editor is ignored and the previous text stays.
        if (topicView != null && !TextUtils.isEmpty(topic)) {
            topicView.setText(topic);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Saved so onCreate can restore the double-tap state.
        savedInstanceState.putBoolean("select_all", selectAll);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (R.id.btn_left_text == id) {
            finishActivity();
        } else if (R.id.btn_start_meet == id) {
            startMeet();
        } else if (R.id.btn_schedule_meet == id) {
            scheduleMeet();
        }
    }

    private void scheduleMeet() {
        // The shared scheduler is reset before the user board and this screen's contacts are
        // loaded into it, so nothing from an earlier schedule carries over.
        MeetScheduler.getInstance().init();
        MeetScheduler.getInstance().reset();
        MeetScheduler.getInstance().setSchedule(userBoard);

        List<ContactItem<?>> contactItems = null;
        if (memberAdapter != null) {
            contactItems = memberAdapter.getSelectedItems();

            boolean exceedLimit = AccountManager.getInstance().checkAttendeeLimit(
                    contactItems.size());
            // When checkAttendeeLimit returns true for the selected count, nothing is scheduled
            // and the screen stays open.
            if (exceedLimit) {
                return;
            }

            MeetScheduler.getInstance().addContacts(contactItems);
        }

        Bundle args = new Bundle();
        args.putInt("schedule_type", 1);
        args.putBoolean("generate_meet_feed",
                memberAdapter == null ? false : memberAdapter.isAllSelected());
        args.putBoolean("invitation_feature_enabled", false);
        args.putString("input_topic",
                topicView != null ? topicView.getText().toString() : null);
        // The scheduler screen is started before this stack activity is finished.
        UiUtils.startStackActivity(getActivity(), MXStackActivity.class, ScheduleMeetFragment.class, args);
        UiUtils.finishStackActivity(getActivity());
    }

    @com.squareup.otto.Subscribe
    public void onBoardViewEvent(final PayloadMessage message) {
        // Only messages for this fragment's binder are handled.
        if (isRemoving() || board == null || !(message.getBoard() instanceof BoardState)
                || !((BoardState) message.getBoard()).isSameBoard(board.getBoardState())) {
            return;
        }

        // Message types 5, 7, 6, 54 and 59 are handled; any other type is ignored.
        switch (message.getType()) {
            case 5: {
                if (memberAdapter == null) {
                    break;
                }

                Object obj = message.getValue();

                if (!(obj instanceof Member)) {
                    break;
                }

                log.debug("MeetOptionFragment", "Action_boardUserCreated");

                Member user = (Member) obj;

                // Guests never enter the grid through this path.
                if (user.isGuest()) {
                    break;
                }

                // Notifying is switched off before adding, and a single explicit notify follows
                // the sort.
                memberAdapter.setNotifyOnChange(false);

                ContactItem<Member> item = new ContactItem<Member>(user);

                // A new member takes the current double-tap state, so after the user clears
                // everything new arrivals are unselected.
                item.setSelected(selectAll);

                // Example: if the member is already listed, indexOf finds an equal item and
                // nothing is added, sorted or notified.
                if (memberAdapter.indexOf(item) == -1) {
                    memberAdapter.add(item);
                    memberAdapter.sort();
                    memberAdapter.notifyDataSetChanged();
                }

                break;
            }

            case 7: {
                if (memberAdapter == null) {
                    break;
                }

                // Removal matches the wrapped object by identity, and the explicit notify is
                // needed because removeByObject does not notify.
                memberAdapter.removeByObject(message.getValue());
                memberAdapter.notifyDataSetChanged();

                break;
            }

            case 6: {
                if (memberAdapter == null) {
                    break;
                }

                // Only a redraw; the list content is unchanged.
                memberAdapter.notifyDataSetChanged();
                break;
            }
            case 54: {
                Log.d("MeetOptionFragment", "Action_onBoardLoadSuccess");

                if (board == null || memberAdapter == null) {
                    break;
                }

                memberAdapter.setNotifyOnChange(false);

                List<Member> members = board.getSummaries();

                if (members != null) {
                    // clear() re-adds the invite entry, so the rebuilt list holds that entry plus
                    // the non-guest summaries without duplicates.
                    memberAdapter.clear();

                    for (Member user : members) {
                        if (user.isGuest()) {
                            continue;
                        }

                        ContactItem<Member> item = new ContactItem<Member>(user);

                        if (memberAdapter.indexOf(item) == -1) {
                            memberAdapter.add(item);
                        }
                    }

                    memberAdapter.sort();
                }
                // Every item is selected after a load, whatever the selectAll flag holds; the flag
                // is not changed here.
                memberAdapter.selectAll();
                memberAdapter.notifyDataSetChanged();

                // The schedule and start buttons are made visible here, after a successful load.
                if (scheduleButton != null) {
                    scheduleButton.setVisibility(View.VISIBLE);
                }
                if (startMeetButton != null) {
                    startMeetButton.setVisibility(View.VISIBLE);
                }

                break;
            }
            case 59: {
                // A failed load is only logged.
                Log.d("MeetOptionFragment", "Action_onBoardLoadFailed");

                break;
            }
        }
    }

    private void startMeet() {
        // Nothing happens while another meet is in progress.
        if (MeetManager.isMeetInProgress(true)) {
            return;
        }

        List<String> invitePhones = new ArrayList<String>();
        List<String> inviteEmails = new ArrayList<String>();
        List<String> inviteIds = new ArrayList<String>();
        if (memberAdapter != null) {
            List<ContactItem<?>> contactItems = memberAdapter.getSelectedItems();
            if (contactItems != null && !contactItems.isEmpty()) {
                for (int i = 0; i < contactItems.size(); i++) {
                    ContactItem<?> contactItem = contactItems.get(i);
                    // A null selected item ends startMeet without starting a call, although
                    // getSelectedItems already skips nulls.
                    if (contactItem == null) {
                        return;
                    } else if (contactItem.isGuest()) {
                        // A guest adds its user id and then also goes through the address and
                        // email step below.
                        inviteIds.add(((Member) contactItem.getContact()).getUserId());
                    }

                    if (contactItem.isBinder()) {
                        // Binder items add their group id in place of any address or email.
                        inviteIds.add(((GroupWrapper) contactItem.getContact()).getGroupId());
                    } else {
                        // The address, which is invited by email, takes priority over email, and
                        // at most one of them is recorded per contact.
                        String phone = contactItem.getInviteAddress();
                        String email = contactItem.getEmail();

                        if (!TextUtils.isEmpty(phone)) {
                            invitePhones.add(phone);
                        } else if (!TextUtils.isEmpty(email)) {
                            inviteEmails.add(email);
                        }
                    }
                }
            }
        }

        String topic = topicView != null ? topicView.getText().toString() : null;

        // The limit is checked against every selected item, including those that added nothing to
        // the three lists.
        boolean exceedLimit = AccountManager.getInstance().checkAttendeeLimit
                (memberAdapter.getSelectedItems().size());
        if (exceedLimit) {
            return;
        }
        else {
            // The board label is passed only when every contact is selected and the board is still
            // open; otherwise the label is null.
            MeetManager.startCall(topic, invitePhones, inviteEmails, inviteIds,
                    (memberAdapter != null && memberAdapter.isAllSelected() && board != null) ?
                            board.getLabel() : null,
                    new LiveMeetStartCallback(this));
        }
    }

    private void refreshSelectAll() {
        if (memberAdapter != null) {
            // Applies the flag to every item; selectAll notifies only when there are items, while
            // deselectAll always notifies.
            if (selectAll) {
                memberAdapter.selectAll();
            } else {
                memberAdapter.deselectAll();
            }
        }
    }

    /**
     * Event handler when the contact in the contact list is clicked.
     *
     * @param parent the AdapterView.
     * @param view the current view.
     * @param position the position of the item.
     * @param id the current id.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getAdapter().getItem(position);
        // The invite entry opens the invite screen rather than toggling, and guests are left as
        // they are because bindView keeps them selected.
        if (item == MeetMemberAdapter.inviteItem) {
            inviteMembers();
        } else if (item instanceof ContactItem<?>) {
            ContactItem<?> contactItem = (ContactItem<?>) item;
            Object obj = contactItem.getContact();
            if (obj instanceof Member && ((Member) obj).isGuest()) {
                return;
            }
            toggleMember(contactItem);
        }
    }

    /**
     * Invite members.
     */
    private void inviteMembers() {
        Bundle b = new Bundle();
        // Invite type 8 is the same list type that reloadInvitees reads back from
        // ContactListFactory.
        b.putInt("invite_type", 8);
        UiUtils.startStackActivity(getActivity(), MXInviteActivity.class, b);
    }

    /**
     * Toggle the selection of the contact item.
     *
     * @param contactItem the contact item.
     */
    private void toggleMember(ContactItem<?> contactItem) {
        if (memberAdapter == null || contactItem == null) {
            return;
        }

        // Example: unchecking one of three clears selectAll; checking it again sets selectAll only
        // if isAllSelected now reports true.
        contactItem.setSelected(!contactItem.isSelected());
        if (!contactItem.isSelected()) {
            selectAll = false;
        } else {
            if (memberAdapter.isAllSelected()) {
                selectAll = true;
            }
        }
        memberAdapter.notifyDataSetChanged();
    }

    final void reloadInvitees() {
        if (memberAdapter == null) {
            return;
        }

        // Invitees come from the type 8 contact list; a missing list leaves the grid unchanged.
        ContactList invitees = ContactListFactory.getContactListByType(8);
        if (invitees == null) {
            return;
        }

        List contactItems = invitees.getContacts();
        if (contactItems != null) {
            for (ContactItem<?> item : (List<ContactItem<?>>) contactItems) {
                // Clones are added, marked selected, so setting the flag here does not touch the
                // list's own items; contacts already in the grid are skipped.
                ContactItem<?> cloneItem = (ContactItem<?>) item.clone();
                cloneItem.setSelected(true);
                if (memberAdapter.indexOf(cloneItem) == -1) {
                    memberAdapter.add(cloneItem);
                }
            }
        }

        memberAdapter.sort();
        memberAdapter.notifyDataSetChanged();
    }

    @Override
    public void update(Observable observable, Object data) {
    }

    final void finishActivity() {
        UiUtils.finishStackActivity(getActivity());
    }

    public class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Flips the flag and applies it at once; returning false leaves the tap unconsumed.
            selectAll = !selectAll;
            refreshSelectAll();
            return false;
        }
    }
}
