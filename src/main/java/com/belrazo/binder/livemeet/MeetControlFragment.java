/*
 * Shows meeting participants as a grid with a speakerphone toggle and lets the user act on them
 * through context menus. onViewCreated fills a ParticipantGridAdapter from the meet model's
 * participant list and registers an observer that recomputes the column count on every data
 * change. Roster events from MeetEventBus then add, update, remove or re-sort entries. Tapping the
 * invite tile opens the invite screen, and tapping any other tile opens its context menu.
 * buildContextMenu picks that menu's items from the entry's join and audio state, and
 * onContextItemSelected turns the chosen item into a meet-model call.
 */
package com.belrazo.binder.livemeet;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ToggleButton;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.DisplayConstants;
import com.belrazo.binder.board.BoardEntry;
import com.belrazo.binder.board.BinderTypes.ParticipantStatus;
import com.belrazo.binder.fragment.PendingTaskFragment;
import com.belrazo.binder.member.MXInviteActivity;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.util.ViewRecycler;
import com.belrazo.jhk.R;

import java.util.List;

public class MeetControlFragment extends PendingTaskFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Created once per fragment instance. It is registered on the adapter in onViewCreated and
     * unregistered in onDestroy, so the column count tracks the adapter's size while the view is
     * live.
     */
    private final DataSetObserver adapterObserver = new MeetListObserver(this);
    /**
     * Package-private so ContextMenuBuilder can read it. It stays null until onViewCreated gets
     * past the meet-model check, which is why the handlers below test it before use.
     */
    GridView gridView;
    private ToggleButton speakerToggle;
    private ParticipantGridAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inf, ViewGroup container, Bundle saved) {
        // Kept in the inherited contentView field as well as returned.
        contentView = inf.inflate(R.layout.fragment_meet_control, container, false);
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // With no meet model there is nothing to show, so the hosting activity is closed and no
        // views, listeners or adapter are set up.
        if (MeetManager.getMeetModel() == null) {
            getActivity().finish();
            return;
        }
        gridView = (GridView) view.findViewById(android.R.id.list);
        speakerToggle = (ToggleButton) view.findViewById(R.id.toggle_speaker);
        // The toggle is synced to the real speakerphone state before its listener is attached, so
        // this setChecked does not call setSpeakerphone.
        speakerToggle.setChecked(AndroidUtils.isSpeakerphoneOn());
        // INVISIBLE rather than GONE keeps the toggle's layout space reserved while audio is not
        // joined.
        if (MeetManager.getMeetModel().isAudioJoined()) {
            speakerToggle.setVisibility(View.VISIBLE);
        } else {
            speakerToggle.setVisibility(View.INVISIBLE);
        }

        CompoundButton.OnCheckedChangeListener checkListener = new SpeakerCheckListener(this);
        speakerToggle.setOnCheckedChangeListener(checkListener);

        // The column width is a design size scaled by screen density, taken from squareSize[0] on
        // tablets and cropSize[0] on phones. For example, a size of 100 at density 2.0 gives a
        // width of 200 pixels.
        float density = UiUtils.getDensity(BinderApplicationDelegate.getContext());
        int width;
        boolean isTablet = AndroidUtils.isTablet(BinderApplicationDelegate.getContext());
        if (isTablet) {
            width = (int) (DisplayConstants.squareSize[0] * density);
        } else {
            width = (int) (DisplayConstants.cropSize[0] * density);
        }
        gridView.setColumnWidth(width);
        gridView.setOnCreateContextMenuListener(new ContextMenuBuilder(this));
        gridView.setOnItemClickListener(this);

        adapter = new ParticipantGridAdapter(BinderApplicationDelegate.getContext());

        // add meeting participants
        List<BoardEntry> users = MeetManager.getMeetModel().getParticipants();
        if (users != null && !users.isEmpty()) {
            for (BoardEntry user : users) {
                // Entries already in the adapter are skipped, so a participant listed twice
                // appears once.
                if (!adapter.containsItem(user)) {
                    adapter.addItem(user);
                }
            }
        }
        // The list is sorted before the observer is registered. updateColumnCount is then called
        // directly, because the observer only reacts to changes made after registration.
        adapter.sort();
        adapter.registerDataSetObserver(adapterObserver);
        gridView.setAdapter(adapter);
        updateColumnCount();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
        if (gridView == null) {
            return;
        }

        Object entry = gridView.getItemAtPosition(pos);
        // This is an identity check against the shared invite placeholder, not an equality check.
        if (entry == ParticipantGridAdapter.inviteItem) {
            startInvite();
        } else {
            // Participant tiles take no direct action; the tap opens the same context menu that a
            // long press would.
            adapterView.showContextMenuForChild(view);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registration runs from onCreate to onDestroy, so events can arrive before onViewCreated
        // builds the adapter. Each roster handler checks adapter for null for that reason.
        MeetEventBus.registerEvents(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // unregister all events
        MeetEventBus.unregisterEvents(this);

        // The adapter's views are recycled before the observer is detached and the reference
        // dropped. After this, event handlers see a null adapter and do nothing.
        ViewRecycler.recycleViews(adapter);

        if (adapter != null) {
            adapter.unregisterDataSetObserver(adapterObserver);
            adapter = null;
        }
    }

    @com.squareup.otto.Subscribe
    public void onRosterEvent(MeetEventBus.PageShareEvent event) {
        // Event types 1025, 1026, 1027 and 1028 map to add, update, remove and a full re-sort; any
        // other type is ignored.
        switch (event.getEventType()) {
            case 1025:
                addParticipant(event.shareTarget);
                break;
            case 1026:
                updateParticipant(event.shareTarget);
                break;
            case 1027:
                removeParticipant(event.shareTarget);
                break;
            case 1028:
                refreshAdapter();
                break;
            default:
                break;
        }
    }

    private void setSpeakerVisibility(int visibility) {
        // On devices without telephony the toggle keeps whatever visibility onViewCreated gave it.
        if (speakerToggle != null && AndroidUtils.hasTelephony()) {
            speakerToggle.setVisibility(visibility);
        }
    }

    @com.squareup.otto.Subscribe
    public void onAudioEvent(MeetEventBus.AudioEvent event) {
        switch (event.getEventType()) {
            // Type 1793 resyncs the toggle with the actual speakerphone state. If this flips the
            // toggle, SpeakerCheckListener writes back the value the speakerphone already has.
            case 1793:
                if (speakerToggle != null) {
                    speakerToggle.setChecked(AndroidUtils.isSpeakerphoneOn());
                }
                break;
            case 1794:
                setSpeakerVisibility(View.VISIBLE);
                break;
            case 1795:
                setSpeakerVisibility(View.INVISIBLE);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only group 100 items, which come from ContextMenuBuilder, are handled here; any other
        // group goes to super. Item ids match buildContextMenu: 0 mute, 1 make presenter, 2 mute
        // all, 3 leave audio, 4 join audio, 5 unmute, 6 invite again.
        if (item.getGroupId() != 100) {
            return super.onContextItemSelected(item);
        }

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case 0:
                muteParticipant(info);
                return true;
            case 1:
                makePresenter(info);
                return true;
            case 2:
                muteAll();
                return true;
            case 3:
                MeetManager.getMeetModel().leaveAudioSession();
                return true;
            case 4:
                MeetManager.getMeetModel().joinAudioSession(true);
                return true;
            case 5:
                unmuteParticipant(info);
                return true;
            case 6: {
                if (gridView != null) {
                    Object entry = gridView.getItemAtPosition(info.position);
                    MeetManager.reinviteAttendee((BoardEntry) entry);
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }

    private void unmuteParticipant(AdapterView.AdapterContextMenuInfo info) {
        if (gridView != null) {
            // Unmute acts on the current user only. buildContextMenu offers item 5 only on the
            // current user's own entry.
            MeetManager.getMeetModel().unmuteMyself();
        }
    }

    private void muteAll() {
        MeetManager.getMeetModel().muteAll();
    }

    private void muteParticipant(AdapterView.AdapterContextMenuInfo info) {
        // The menu's adapter position is resolved back to the grid entry the menu was opened for.
        if (gridView != null) {
            Object entry = gridView.getItemAtPosition(info.position);
            MeetManager.getMeetModel().muteRoster((BoardEntry) entry);
        }
    }

    private void makePresenter(AdapterView.AdapterContextMenuInfo info) {
        if (gridView != null) {
            Object entry = gridView.getItemAtPosition(info.position);
            MeetManager.getMeetModel().changePresenter((BoardEntry) entry);
        }
    }

    @Override
    public void onClick(View v) {
    }

    private void refreshAdapter() {
        if (adapter != null) {
            // Change notification is turned off while sorting, so observers see a single
            // notifyDataSetChanged afterwards.
            adapter.setNotifyOnChange(false);
            adapter.sort();
            adapter.notifyDataSetChanged();
        }
    }

    private void removeParticipant(BoardEntry userTag) {
        if (adapter != null) {
            adapter.remove(userTag);
        }
    }

    private void updateParticipant(BoardEntry entry) {
        if (entry == null) {
            return;
        }

        // For the current user's own entry the grid is only redrawn; that entry is never inserted.
        // Any other entry is added and sorted only if it is missing both from the id lookup by
        // getFileSize and from containsItem. The adapter is notified in every case where it
        // exists.
        if (entry.isCurrentUserOwner()) {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            if (adapter != null) {
                adapter.setNotifyOnChange(false);
                Object user = adapter.getItemById(entry.getFileSize());
                if (user == null && !adapter.containsItem(entry)) {
                    adapter.addItem(entry);
                    adapter.sort();
                }
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void addParticipant(BoardEntry entry) {
        // The current user's own entry never becomes a new tile, and entries already present are
        // not added again.
        if (entry == null || entry.isCurrentUserOwner()) {
            return;
        }

        if (adapter != null && !adapter.containsItem(entry)) {
            adapter.setNotifyOnChange(false);
            adapter.addItem(entry);
            adapter.sort();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Shared with ParticipantListFragment, which passes group 101; the group id decides which
     * fragment's onContextItemSelected handles the items. Nothing is added unless shouldHighlight
     * accepts the entry. Example: the meeting is live, the entry belongs to someone else, is
     * joined and not pinned, is on VoIP and not muted, and the user's own roster is on VoIP. That
     * entry gets Make Presenter, Mute All and Mute.
     */
    static void buildContextMenu(ContextMenu menu, BoardEntry entry, int groupId) {
        if (entry == null) {
            return;
        }

        if (ParticipantGridAdapter.shouldHighlight(entry)) {
            ParticipantStatus joinedState = entry.getJoinState();
            // Invite Again depends only on the entry's join state, so it is offered whether or not
            // the meeting is live or paused.
            if (!entry.isJoined() && joinedState == ParticipantStatus.NO_RESPONSE) {
                menu.add(groupId, 6, 0, R.string.Invite_again);
            }

            // While live or paused, actions are offered only for joined entries; Mute All depends
            // on the current user's own entry having joined audio.
            if (MeetManager.isLive() || MeetManager.isPaused()) {
                if (entry.isJoined()) {
                    // make presenter
                    if (!entry.isPinned()) {
                        menu.add(groupId, 1, 0, R.string.Make_Presenter);
                    }

                    // Mute All depends on the current user's own roster, not on the entry that was
                    // pressed.
                    BoardEntry presenter = MeetManager.getMeetModel().getMyRoster();
                    if (presenter != null && presenter.isVoipJoined()) {
                        menu.add(groupId, 2, 0, R.string.Mute_All);
                    }

                    if (entry.isVoipJoined() && !entry.isVoipMuted()) {
                        // mute
                        menu.add(groupId, 0, 0, R.string.Mute);
                    }
                    // Unmute, Leave Audio and Join Audio appear only on the current user's own
                    // entry. Join Audio is also withheld when that entry is private.
                    if (entry.isCurrentUserOwner()) {
                        if (entry.isVoipJoined()) {
                            if (entry.isVoipMuted()) {
                                // unmute
                                menu.add(groupId, 5, 0, R.string.Unmute);
                            }
                            // leave audio
                            menu.add(groupId, 3, 0, R.string.Leave_Audio);
                        } else {
                            if (!entry.isPrivate()) {
                                // join audio
                                menu.add(groupId, 4, 0, R.string.Join_Audio);
                            }
                        }
                    }
                }
            } else {
                // Outside a live or paused meeting only the current user's own entry gets items.
                // Here Mute and Unmute are exclusive alternatives, unlike the live branch, where
                // Mute is also offered on other entries.
                if (entry.isCurrentUserOwner()) {
                    if (entry.isVoipJoined()) {
                        if (entry.isVoipMuted()) {
                            // unmute
                            menu.add(groupId, 5, 0, R.string.Unmute);
                        } else {
                            // mute
                            menu.add(groupId, 0, 0, R.string.Mute);
                        }
                        // leave audio
                        menu.add(groupId, 3, 0, R.string.Leave_Audio);
                    } else {
                        if (!entry.isPrivate()) {
                            // join audio
                            menu.add(groupId, 4, 0, R.string.Join_Audio);
                        }
                    }
                }
            }
        }
    }

    private void startInvite() {
        Bundle args = new Bundle();
        // Invite type 5 is the same value ParticipantListFragment passes when it opens the invite
        // screen.
        args.putInt("invite_type", 5);
        UiUtils.startStackActivity(getActivity(), MXInviteActivity.class, args);
    }

    final void updateColumnCount() {
        if (gridView != null) {
            // Fewer than two entries gives one column; otherwise tablets get 3 columns and phones
            // 2. For example, 1 entry gives 1 column, and 5 entries on a phone give 2. A null
            // adapter takes the tablet or phone branch.
            if (adapter != null && adapter.getCount() < 2) {
                gridView.setNumColumns(1);
            } else {
                boolean isTablet = AndroidUtils.isTablet(BinderApplicationDelegate.getContext());
                if (isTablet) {
                    gridView.setNumColumns(3);
                } else {
                    gridView.setNumColumns(2);
                }
            }
        }
    }
}
