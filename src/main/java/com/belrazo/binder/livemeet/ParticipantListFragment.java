/*
 * Shows meeting participants in a list dialog, with a Mute All footer and action bar buttons for
 * cancel and invite. The adapter is created in onCreate, filled from the meet model in
 * onViewCreated, and then kept current by MeetEventBus roster events. Row menus come from
 * MeetControlFragment.buildContextMenu under group 101, and their actions run in
 * onContextItemSelected only while the fragment is resumed. On tablets each menu item also gets a
 * ParticipantMenuListener that sends clicks back to onContextItemSelected.
 */
package com.belrazo.binder.livemeet;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.activity.BaseActivity;
import com.belrazo.binder.board.BoardEntry;
import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.fragment.ActionBarProvider;
import com.belrazo.binder.fragment.BaseDialogFragment;
import com.belrazo.binder.member.MXInviteActivity;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.util.ViewRecycler;
import com.belrazo.jhk.R;

import java.util.List;

public class ParticipantListFragment extends BaseDialogFragment implements View.OnClickListener, ActionBarProvider {
    /**
     * Created in onCreate, before the view exists, so roster events that arrive before
     * onViewCreated still update it. It is set to null in onDestroy.
     */
    private ParticipantListAdapter adapter;
    private View footerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MeetEventBus.registerEvents(this);

        adapter = new ParticipantListAdapter(getActivity());
    }

    @Override
    public void onDestroy() {
        // unregister all events
        MeetEventBus.unregisterEvents(this);

        // The adapter is recycled and dropped before super.onDestroy. Any handler that runs later
        // sees null and does nothing.
        ViewRecycler.recycleViews(adapter);
        adapter = null;

        super.onDestroy();
    }

    @Override
    public void onListItemClick(ListView listView, View v, int position, long id) {
        // Every row tap opens that row's context menu; this list has no invite row.
        listView.showContextMenuForChild(v);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_participant_list, container, false);
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // With no meet model the activity is closed before any list, button or footer setup
        // happens.
        if (MeetManager.getMeetModel() == null) {
            getActivity().finish();
            return;
        }
        List<BoardEntry> users = MeetManager.getMeetModel().getParticipants();
        if (users != null && !users.isEmpty()) {
            // All participants are added in one addAll call and then sorted once.
            adapter.addAll(users);
            adapter.sort();
        }
        super.setListAdapter(adapter);
        // The fragment is itself the list's context-menu listener; see onCreateContextMenu below.
        super.getListView().setOnCreateContextMenuListener(this);

        Button muteAll = (Button) view.findViewById(R.id.btn_mute_all);
        muteAll.setOnClickListener(this);

        footerView = view.findViewById(R.id.footer);
        updateFooterVisibility();
    }

    @com.squareup.otto.Subscribe
    public void onRosterEvent(MeetEventBus.PageShareEvent event) {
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
                refreshParticipants();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Object entry = super.getListView().getItemAtPosition(info.position);
        if (entry != null) {
            MeetControlFragment.buildContextMenu(menu, (BoardEntry) entry, 101);
            // On tablets every item also gets a click listener. That listener passes the click
            // straight to onContextItemSelected, so the same switch handles both paths.
            if (AndroidUtils.isTablet(BinderApplicationDelegate.getContext())) {
                int size = menu.size();
                ParticipantMenuListener menuListener = new ParticipantMenuListener(this);
                for (int i = 0; i < size; ++i) {
                    MenuItem item = menu.getItem(i);
                    item.setOnMenuItemClickListener(menuListener);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only group 101 items, built in onCreateContextMenu, are handled here. The item ids have
        // the same meanings as in MeetControlFragment.
        if (item.getGroupId() != 101) {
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
                // The list view is used only while the fragment is resumed; the other entry-based
                // actions apply the same guard.
                if (super.isResumed()) {
                    Object entry = super.getListView().getItemAtPosition(info.position);
                    MeetManager.reinviteAttendee((BoardEntry) entry);
                }

                break;
            }
            default:
                break;
        }

        return super.onContextItemSelected(item);
    }

    private void muteParticipant(AdapterView.AdapterContextMenuInfo info) {
        if (super.isResumed()) {
            Object entry = super.getListView().getItemAtPosition(info.position);
            MeetManager.getMeetModel().muteRoster((BoardEntry) entry);
        }
    }

    private void unmuteParticipant(AdapterView.AdapterContextMenuInfo info) {
        if (super.isResumed()) {
            MeetManager.getMeetModel().unmuteMyself();
        }
    }

    private void makePresenter(AdapterView.AdapterContextMenuInfo info) {
        if (super.isResumed()) {
            Object entry = super.getListView().getItemAtPosition(info.position);
            MeetManager.getMeetModel().changePresenter((BoardEntry) entry);
        }
    }

    @Override
    public void onClick(View view) {
        // btn_left_text and btn_right_image are the Cancel and add-contact buttons set up by
        // ActionBarConfig. btn_mute_all is the footer button.
        int id = view.getId();
        if (id == R.id.btn_left_text) {
            openContacts();
        } else if (R.id.btn_right_image == id) {
            inviteParticipants();
        } else if (R.id.btn_mute_all == id) {
            muteAll();
        }
    }

    @Override
    public ActionBarConfigurator createActionBarCallback(boolean checkEditMode) {
        return new ActionBarConfig(this);
    }

    private void refreshParticipants() {
        if (adapter != null) {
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

    /**
     * A change to the current user's own entry also re-evaluates the footer. Unlike the grid, the
     * own entry is inserted here if it is missing.
     */
    private void updateParticipant(BoardEntry entry) {
        if (entry == null) {
            return;
        }

        if (entry.isCurrentUserOwner()) {
            // we should update the footer view or not based on user's changes
            updateFooterVisibility();
        }

        if (adapter != null) {
            adapter.setNotifyOnChange(false);
            // Entries are looked up by the id from getFileSize. Only entries not found are added
            // and sorted, and the list is notified in every case.
            Object user = adapter.getItemById(entry.getFileSize());
            if (user == null) {
                adapter.addItem(entry);
                adapter.sort();
            }
            adapter.notifyDataSetChanged();
        }
    }

    private void updateFooterVisibility() {
        if (shouldShowFooter()) {
            if (footerView != null) {
                footerView.setVisibility(View.VISIBLE);
            }
        } else {
            if (footerView != null) {
                footerView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The footer shows when the user's own roster is locked or pinned, and also has notifications
     * enabled or is private. For example, pinned and private shows it, while locked with neither
     * flag hides it. A null roster hides it.
     */
    private boolean shouldShowFooter() {
        BoardEntry presenter = MeetManager.getMeetModel().getMyRoster();

        if (presenter != null) {
            boolean shouldShowFooter = presenter.isLocked() || presenter.isPinned();
            if (shouldShowFooter) {
                shouldShowFooter = presenter.isNotificationEnabled() || presenter.isPrivate();

                return shouldShowFooter;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Entries are added without a containment check, and the current user's own entry is included.
     */
    private void addParticipant(BoardEntry entry) {
        if (entry == null) {
            return;
        }

        if (adapter != null) {
            adapter.setNotifyOnChange(false);
            adapter.addItem(entry);
            adapter.sort();
            adapter.notifyDataSetChanged();
        }
    }

    private void openContacts() {
        // Cancel closes the stacked activity that hosts this list.
        UiUtils.finishStackActivity(getActivity());
    }

    private void inviteParticipants() {
        Bundle args = new Bundle();
        args.putInt("invite_type", 5);
        BaseActivity.launchStackActivity(getActivity(), MXInviteActivity.class, args);
    }

    private void muteAll() {
        MeetManager.getMeetModel().muteAll();
    }
}
