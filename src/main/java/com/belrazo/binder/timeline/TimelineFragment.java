/*
 * Shows the user's boards in a TimelineAdapter list and lets the user filter it through a
 * drop-down panel of CategoryEntry rows, act on a board through a long-press menu, and watch the
 * connection state in a header flipper. onCreate builds the adapter and registers with the event
 * bus and a local network broadcast. onViewCreated wires the views, and onDestroy undoes each
 * registration and drops the adapter. Work arrives as bus events and ResumeMessage updates; work
 * leaves as Token posts, model calls or new stack activities. currentFilter is shared by the
 * filter label, the adapter's filter type and the create button. selectedItem carries the
 * long-pressed board from the menu builder to the menu handler.
 */
package com.belrazo.binder.timeline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.BusHolder;
import com.belrazo.binder.FeatureToggles;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.adapter.BaseListAdapter;
import com.belrazo.binder.conversation.MeetMemberListFragment;
import com.belrazo.binder.fragment.PendingTaskFragment;
import com.belrazo.binder.board.ActionDispatcher;
import com.belrazo.binder.board.AbstractDataStore;
import com.belrazo.binder.board.BinderCache;
import com.belrazo.binder.board.BinderManager;
import com.belrazo.binder.board.BinderModel;
import com.belrazo.binder.board.BinderSession;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.BoardState;
import com.belrazo.binder.board.CategoryEntry;
import com.belrazo.binder.board.CreateBinderModel;
import com.belrazo.binder.board.GroupWrapper;
import com.belrazo.binder.board.InviteModel;
import com.belrazo.binder.callback.ClipRegistry;
import com.belrazo.binder.member.BinderSettingsFragment;
import com.belrazo.binder.message.ResumeMessage;
import com.belrazo.binder.message.StartMessage;
import com.belrazo.binder.message.Token;
import com.belrazo.binder.meet.MeetInfoFragment;
import com.belrazo.binder.search.MXSearchActivity;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.BinderUtils;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.util.ViewRecycler;
import com.belrazo.binder.widget.ProgressHud;
import com.belrazo.jhk.R;
import com.belrazo.logging.LogSender;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * class for show timeline list.
 */
public class TimelineFragment extends PendingTaskFragment implements View.OnClickListener, View.OnLongClickListener, AdapterView.OnItemClickListener, Observer {
    private static String TAG = TimelineFragment.class.getSimpleName();

    /**
     * Fixed sentinel entries for the three built-in filters. FilterAdapter, findSelectedCategory
     * and getCustomFilter recognise them only by reference (==), never by content. Because they
     * are static, the data stored on them by onFilterItemClick outlives a single fragment
     * instance.
     */
    public static final CategoryEntry TIMELINE_FILTER = new CategoryEntry();
    public static final CategoryEntry FAVORITES_FILTER = new CategoryEntry();
    public static final CategoryEntry UNREAD_FILTER = new CategoryEntry();

    ListView timelineList;
    private ImageButton createConversationButton;
    private ImageButton globalSearchButton;
    /**
     * Created in onCreate and set to null in onDestroy. Several methods check it for null so that
     * late events after destruction do nothing.
     */
    TimelineAdapter adapter;
    private TextView filterLabel;
    ViewGroup filterLayout;
    ListView filterList;
    /**
     * The same instance must be passed to unregisterDataSetObserver in onDestroy, so it is kept in
     * a field rather than created inline.
     */
    private DataSetObserver adapterObserver;
    /**
     * The board whose row was last long-pressed, stored by onCreateContextMenu. A MenuItem carries
     * only ids, so handleContextMenuItem reads the board from here.
     */
    private BoardState selectedItem;
    private View headerView;
    private ImageView logoView;
    ViewFlipper networkFlipper;
    /**
     * The handler is bound to the thread that constructs the fragment. setNetworkIndicator queues
     * its delayed ShowContentTask on it.
     */
    Handler handler = new Handler();
    /**
     * Board uid highlighted on tablets. It is saved under "selected_binder_id" and read back in
     * onCreate and onViewCreated, and onItemClick ignores a tap on this board.
     */
    private String selectedBinderId;
    /**
     * Listens for the "belrazo.intent.action.NETWORK_INDICATION" local broadcast from onCreate
     * until onDestroy.
     */
    private BroadcastReceiver networkReceiver = new NetworkIndicationReceiver(this);

    /**
     * Starts on the Timeline sentinel. It changes only through onFilterItemClick and setFilter,
     * and onClick reads it to decide what a new board is created under.
     */
    private CategoryEntry currentFilter = TimelineFragment.TIMELINE_FILTER;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // Subscribes processEvent and onBoardListViewEvent, the @Subscribe methods. The matching
        // unregister in onDestroy is needed or the bus keeps this fragment reachable.
        BusHolder.getInstance().register(this);
        adapter = new TimelineAdapter(getActivity());
        adapterObserver = new AdapterDataObserver(this);
        adapter.registerDataSetObserver(adapterObserver);
        // Registered through the application context with LocalBroadcastManager, so onDestroy must
        // unregister through the same manager and context.
        LocalBroadcastManager.getInstance(BinderApplicationDelegate.getContext()).registerReceiver(networkReceiver, new IntentFilter("belrazo.intent.action.NETWORK_INDICATION"));
        if (savedInstanceState != null) {
            // Restores the tablet selection. onViewCreated reads the same key again when it
            // receives a bundle.
            selectedBinderId = savedInstanceState.getString("selected_binder_id");
        }
        Log.d(TAG, "onCreate done");
    }

    /**
     * Sets the filter label's left and right drawables from the adapter state. Traced cases: an
     * empty list with filter 0 clears the label and shows only the gray left drawable. A non-empty
     * list with filter 0 clears the label and adds the spinner on the right. A non-empty list with
     * filter 1 drops the left drawable, keeps the spinner and leaves the label text alone.
     */
    final void updateFilterIcon() {
        // A resource id of 0 means no drawable to setCompoundDrawablesWithIntrinsicBounds, so
        // iconId 0 leaves the right side empty.
        int iconId = 0, compoundId = R.drawable.belrazo_top_gray;
        int filter = adapter.getFilterType();
        if (adapter == null || adapter.isEmpty()) {
            if (filter == 0) {
                filterLabel.setText("");
            }
        } else {
            iconId = R.drawable.abc_spinner_ab_default_holo_light;
            if (filter == 0) {
                filterLabel.setText("");
            } else {
                compoundId = 0;
            }
        }

        // The argument order is left, top, right, bottom; top and bottom are always empty here.
        filterLabel.setCompoundDrawablesWithIntrinsicBounds(compoundId, 0, iconId, 0);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BusHolder.getInstance().unregister(this);
        if (adapter != null) {
            adapter.unregisterDataSetObserver(adapterObserver);
            // Recycles the adapter's views before the reference is dropped. After this, the null
            // checks on adapter make onListUpdateEvent and getSelectedItem return without work.
            ViewRecycler.recycleViews(adapter);
            adapter = null;
        }
        LocalBroadcastManager.getInstance(BinderApplicationDelegate.getContext()).unregisterReceiver(networkReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout is kept in the contentView field as well as returned.
        contentView = inflater.inflate(R.layout.fragment_timeline_list, container, false);
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ImageButton navButton = (ImageButton) view.findViewById(R.id.nav_slide_button);
        navButton.setOnClickListener(this);

        headerView = view.findViewById(R.id.header_view);
        logoView = (ImageView) view.findViewById(R.id.iv_logo);
        networkFlipper = (ViewFlipper) view.findViewById(R.id.flipper_network);
        // Starts on child 2, the same child setNetworkIndicator(false) shows. onResume then picks
        // the real state.
        networkFlipper.setDisplayedChild(2);

        createConversationButton = (ImageButton) view.findViewById(R.id.create_conversation_button);

        createConversationButton.setOnClickListener(this);
        createConversationButton.setOnLongClickListener(this);
        // 8 is the value of View.GONE. The button stays hidden until setNetworkIndicator(false)
        // shows it, and then only when the new-binder feature toggle is on.
        createConversationButton.setVisibility(8);

        globalSearchButton = (ImageButton) view.findViewById(R.id.global_search_button);
        globalSearchButton.setOnClickListener(this);

        filterLabel = (TextView) view.findViewById(R.id.binder_filter);
        filterLabel.setOnClickListener(this);
        // Restores the label text for filter types 1 and 2 after the view is recreated while the
        // adapter keeps its filter. Other types are labelled later by onResume from
        // currentFilter's stored data.
        if (adapter != null) {
            switch (adapter.getFilterType()) {
                case 1:
                    filterLabel.setText(R.string.Favorites);
                    break;
                case 2:
                    filterLabel.setText(R.string.Unread);
                    break;
            }
        }
        filterList = (ListView) view.findViewById(R.id.filter_list);
        filterList.setOnItemClickListener(new ListItemClickListener(this));
        filterLayout = (ViewGroup) view.findViewById(R.id.filter_layout);
        filterLayout.setOnClickListener(new EmptyStateClickListener(this));

        timelineList = (ListView) view.findViewById(android.R.id.list);
        View emptyView = view.findViewById(R.id.empty);
        timelineList.setEmptyView(emptyView);
        timelineList.setOnCreateContextMenuListener(this);
        timelineList.setRecyclerListener(new ScrapListener(this));
        timelineList.setSelector(R.drawable.time_line_list_selector);
        timelineList.setOnItemClickListener(this);
        timelineList.setOnScrollListener(new ScrollStateListener(this));
        // The adapter is attached only after every listener and the empty view are in place.
        timelineList.setAdapter(adapter);

        // Must run after filterLabel is assigned above, because it writes to that label.
        updateFilterIcon();
        // select previous binder
        if (AndroidUtils.isTablet(getActivity())) {
            if (savedInstanceState != null) {
                selectedBinderId = savedInstanceState.getString("selected_binder_id");
            }
            if (selectedBinderId != null) {
                // Setting the id alone does not redraw rows. notifyDataSetChanged makes the list
                // rebind so the highlight appears.
                adapter.setSelectedId(selectedBinderId);
                adapter.notifyDataSetChanged();
            }
        }
        // Publishes the initial unread count. Later counts are posted when processEvent receives
        // token type 210.
        postUnreadCount();
    }

    /**
     * Applies the filter row tapped in the drop-down and closes the panel. The branch follows
     * FilterAdapter.getItemViewType. Example: tapping an expanded category named "Sales" gives
     * type 4, so setFilter stores it, the label and the entry's data become "Sales", and the
     * adapter switches to filter type 3. The Timeline branch sets no label here; updateFilterIcon
     * clears it because the filter type is 0.
     */
    void onFilterItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (filterLayout != null) {
            filterLayout.setVisibility(View.GONE);
        }
        CategoryEntry entry = (CategoryEntry) parent.getItemAtPosition(position);
        // Assigned before the switch so that each setData call below writes the display name onto
        // the chosen entry. For the three sentinels that name is stored on the shared static
        // object.
        currentFilter = entry;
        Adapter adapter = parent.getAdapter();
        switch (adapter.getItemViewType(position)) {
            case 0:
                currentFilter.setData((Object) getString(R.string.Timeline));
                this.adapter.setFilterType(0);
                break;
            case 1:
                filterLabel.setText(R.string.Favorites);
                currentFilter.setData((Object) getString(R.string.Favorites));
                this.adapter.setFilterType(1);
                break;
            case 2:
                filterLabel.setText(R.string.Unread);
                currentFilter.setData((Object) getString(R.string.Unread));
                this.adapter.setFilterType(2);
                break;
            case 3:
            case 4:
            case 6:
                setFilter(entry);
                filterLabel.setText(entry.getCategoryName());
                currentFilter.setData((Object) entry.getCategoryName());
                this.adapter.setFilterType(3);
                break;
            case 5:
                setFilter(entry);
                filterLabel.setText(R.string.Default_Category);
                currentFilter.setData((Object) getString(R.string.Default_Category));
                this.adapter.setFilterType(3);
                break;
        }
        // Drops the FilterAdapter; onBinderFilterClick builds a fresh one, with fresh counts, each
        // time the panel opens.
        filterList.setAdapter(null);
        updateFilterIcon();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int pos = info.position;
        if (timelineList != null) {
            ListAdapter adapter = timelineList.getAdapter();
            if (adapter != null) {
                // Kept in a field because handleContextMenuItem only receives the MenuItem.
                selectedItem = (BoardState) adapter.getItem(pos);
                if (selectedItem != null && !selectedItem.isMeet() && selectedItem.getMemberState() != BinderTypes.BoardInvitedState.BOARD_INVITED) {
                    menu.setHeaderTitle(BinderUtils.getBoardTitle(selectedItem));
                    if (selectedItem != null && selectedItem.getPendingCount() > 0) {
                        menu.add(0, 3, 0, R.string.Mark_As_Read);
                    }
                    // isEnabledFlag serves as the favourite state here, in the Favorite action and
                    // in FilterAdapter's favourite count.
                    int resId = selectedItem != null && selectedItem.isEnabledFlag() ? R.string.Unfavorite : R.string.Favorite;
                    menu.add(0, 5, 0, resId);
                    resId = selectedItem != null && selectedItem.isMuted() ? R.string.notification_on : R.string.notification_off;
                    menu.add(0, 6, 0, resId);
                    menu.add(0, 4, 0, R.string.Settings);
                    // Owners get Delete (id 0) and everyone else Leave (id 1). Both are handled by
                    // the same branch of handleContextMenuItem.
                    if (selectedItem.isOwner()) {
                        menu.add(0, 0, 0, R.string.Delete);
                    } else {
                        menu.add(0, 1, 0, R.string.Leave);
                    }
                } else {
                    super.onCreateContextMenu(menu, view, menuInfo);
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only tablets keep a highlighted board, so phones save nothing and a null id is never
        // written.
        if (AndroidUtils.isTablet(getActivity()) && selectedBinderId != null) {
            outState.putString("selected_binder_id", selectedBinderId);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items of other groups are skipped. The return value always comes from super, whatever
        // this handler did.
        if (item.getGroupId() == 0) {
            handleContextMenuItem(item);
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Runs the action chosen from the long-press menu on selectedItem. Each action needs a
     * non-null board, and every action other than Delete and Leave also needs the board to be
     * writable.
     */
    private void handleContextMenuItem(MenuItem item) {
        switch (item.getItemId()) {
            case 0: // Delete
            case 1: // Leave
                if (selectedItem != null) {
                    if (selectedItem.isConversation()) {
                        // This method does not delete or leave the board itself. It posts a token
                        // carrying the board on the bus, with conversations and other boards using
                        // different token types.
                        Token token = new Token(200);
                        token.setSpare(selectedItem);
                        BusHolder.getInstance().post(token);
                    } else {
                        Token token = new Token(199);
                        token.setSpare(selectedItem);
                        BusHolder.getInstance().post(token);
                    }
                }
                break;
            case 2: // Add to Do item
                if (selectedItem != null && !selectedItem.isReadOnly()) {
                    String binderId = selectedItem.getBoardUid();
                    Bundle bundle = new Bundle();
                    bundle.putString("board_id", binderId);
                    // The request code 193 and the "board_id" key match what processEvent reads
                    // back in its case 193.
                    super.showInputDialog(BinderApplicationDelegate.getString(R.string.Add_a_To_Do_item), null, 193, R.string.Done, bundle);
                }
                break;
            case 3: // Mark As Read
                if (selectedItem != null && !selectedItem.isReadOnly()) {
                    BinderModel.getInstance().getService().markAsRead(selectedItem);
                }
                break;
            case 4: // Settings
                if (selectedItem != null && !selectedItem.isReadOnly()) {
                    Bundle bundle = new Bundle();
                    bundle.putString("board_id", selectedItem.getBoardUid());
                    bundle.putInt("binder_option_src", 1);
                    // The board is made current before the new stack activity is started.
                    BinderManager.getInstance().setCurrentBoard(selectedItem);
                    if (selectedItem.isConversation()) {
                        // Conversations open the member list and other boards open the binder
                        // settings. Both screens receive "board_id" and binder_option_src 1.
                        UiUtils.startStackActivity(getActivity(), MXStackActivity.class, MeetMemberListFragment.class.getName(), bundle);
                    } else {
                        UiUtils.startStackActivity(getActivity(), MXStackActivity.class, BinderSettingsFragment.class.getName(), bundle);
                    }
                }
                break;
            case 5: // Favorite
                if (selectedItem != null && !selectedItem.isReadOnly()) {
                    BinderModel model = BinderModel.getInstance();
                    AbstractDataStore service = model.getService();
                    if (service == null) {
                        Log.e(TAG, "TIMELINE_MENU_ID_FAVORITE, model is null");
                    }
                    // Passes the negated favourite flag, so each use toggles it.
                    service.saveEntry(selectedItem, !selectedItem.isEnabledFlag());

                }
                break;
            case 6: // Mute
                if (selectedItem != null && !selectedItem.isReadOnly()) {
                    BinderModel model = BinderModel.getInstance();
                    AbstractDataStore service = model.getService();
                    if (service == null) {
                        Log.e(TAG, "TIMELINE_MENU_ID_MUTE, model is null");
                    }
                    // Passes the negated mute flag, so each use toggles notifications.
                    service.removeEntry(selectedItem, !selectedItem.isMuted());
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A disconnected session shows the updating indicator on every resume, a connected one the
        // idle state with its buttons.
        setNetworkIndicator(!BinderApplicationDelegate.getSession().isConnected());
        // Shows the name stored on the entry by onFilterItemClick. The updateFilterIcon call that
        // follows clears it again when the adapter's filter type is 0.
        if (currentFilter != null) {
            String name = (String) currentFilter.getData();
            if (name != null) {
                filterLabel.setText(name);
            }
        }
        updateFilterIcon();
        Log.d(TAG, "onResume");
    }

    /**
     * True only while an adapter exists and its filter type is not 0. onListUpdateEvent uses it to
     * decide whether to call refresh after an add or insert.
     */
    private boolean hasItems() {
        if (adapter != null) {
            int filter = adapter.getFilterType();
            if (filter != 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Applies a board-list change to the adapter and does nothing once the adapter is gone. Types
     * 0 and 1 add or insert and refresh when a filter is active. Type 15 inserts without refresh.
     * Type 2 removes and type 3 replaces. Types 7 and 8 report invite results, but only when the
     * source is "invite_contacts".
     */
    public void onListUpdateEvent(ResumeMessage message) {
        if (adapter != null) {
            switch (message.getType()) {
                case 0:
                    BoardState jsonBinder = (BoardState) message.getData();
                    adapter.addItem(jsonBinder);
                    if (hasItems()) {
                        adapter.refresh();
                    }
                    break;
                case 1:
                    BoardState board = (BoardState) message.getData();
                    adapter.insertItem(board);
                    if (hasItems()) {
                        adapter.refresh();
                    }
                    break;

                case 15:
                    BoardState boardChange = (BoardState) message.getData();
                    adapter.insertItem(boardChange);
                    break;

                case 2:
                    BoardState boardDelete = (BoardState) message.getData();
                    adapter.removeItem(boardDelete);
                    break;

                case 3:
                    BoardState boardUpdate = (BoardState) message.getData();
                    adapter.replaceItem(boardUpdate);
                    break;

                case 7:
                    String source = message.getSource();
                    if ("invite_contacts".equals(source)) {
                        InviteModel model = InviteModel.getInstance();
                        // Success path: the failures are reset, then the progress HUD shown by
                        // processEvent is dismissed and a toast shown once all invites report
                        // success.
                        model.resetFailures();
                        if (model.isAllSucceeded()) {
                            ProgressHud.dismissLocked();
                            UiUtils.showToast(BinderApplicationDelegate.getContext(), R.string.Send_successfully);
                        }
                    }
                    break;

                case 8:
                    source = message.getSource();
                    if ("invite_contacts".equals(source)) {
                        InviteModel model = InviteModel.getInstance();
                        // Failure path: each failure is counted, and the HUD is dismissed once the
                        // contact list is empty.
                        model.increaseFailure();
                        if (model.isContactListEmpty()) {
                            ProgressHud.dismissLocked();
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Posts token 145 with the adapter's unread count boxed as an Integer. It reads the adapter,
     * so callers must run it while the adapter exists.
     */
    final void postUnreadCount() {
        int count = adapter.getUnreadCount();
        Token token = new Token(145);
        token.setSpare(Integer.valueOf(count));
        BusHolder.getInstance().post(token);
    }

    /**
     * Highlights and scrolls to a board by id on tablets only. An unknown id changes nothing, even
     * though its position is looked up before the null check. The selection is posted to the list
     * so it runs on the UI thread after pending layout work.
     */
    public void selectBinder(String id) {
        if (AndroidUtils.isTablet(getActivity())) {
            if (adapter != null) {
                BoardState board = adapter.findItemById(id);
                int position = adapter.getItemPosition(board);
                if (board != null) {
                    timelineList.post(new SetSelectionTask(this, position));
                    selectedBinderId = id;
                    adapter.setSelectedId(selectedBinderId);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        BoardState boardState = (BoardState) parent.getAdapter().getItem(position);
        if (boardState != null) {
            if (AndroidUtils.isTablet(getActivity()) && TextUtils.equals(boardState.getBoardUid(), selectedBinderId)) {
                return;
            }
            if (!boardState.isMeet() && boardState.getMemberState() == BinderTypes.BoardInvitedState.BOARD_MEMBER) {
                Log.w(TAG, "onItemClick open chat");
                if (ClipRegistry.getListener() != null) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("@BELRAZO_BINDER_TARGET_VIEW@", 0);
                    ClipRegistry.getListener().onResult(boardState.getBoardUid(), bundle);
                }
            } else if (boardState.isMeet()) {
                MeetInfoFragment.setMeet(boardState);
                UiUtils.startStackActivity(getActivity(), MXStackActivity.class, MeetInfoFragment.class.getName(), null);
            }
        }
    }

    @com.squareup.otto.Subscribe
    public void processEvent(Token event) {
        switch (event.getType()) {
            case 147:
                ProgressHud.showLoading(getActivity());
                InviteModel.getInstance().sendInvitesByName();
                break;
            case 193:
                String input;
                Bundle bundle = event.getBundle();
                if (bundle != null) {
                    String id = bundle.getString("board_id");
                    input = event.getBundle().getString("textInput");
                    // Both the board id and the typed text must be non-empty, otherwise nothing is
                    // sent.
                    if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(input)) {
                        // The target board is passed first, then the name lookup with the input,
                        // and send is called last.
                        BinderSession session = new BinderCache(BinderApplicationDelegate.getSession());
                        BinderModel model = BinderModel.getInstance();
                        BoardState binder = model.getBoard(id);
                        session.handleRequestFor(null, binder);

                        session.getBinderByName(input);
                        session.send();
                    }
                }
                break;
            case 210:
                postUnreadCount();
                break;
            case 211:
                ProgressHud.showLoading(getActivity());
                InviteModel.getInstance().inviteAllContacts();
                break;
        }

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.nav_slide_button) {
            Token token = new Token(168);
            BusHolder.getInstance().post(token);
        } else if (id == R.id.create_conversation_button) {
            // Example: a built-in filter yields null for both values. An expanded entry yields its
            // matching team and no settings. An entry that is neither selected nor expanded yields
            // no team and the entry itself as settings.
            GroupWrapper team = findSelectedCategory();
            CreateBinderModel.getInstance().setOwner(team);
            CategoryEntry settings = getCustomFilter();
            CreateBinderModel.getInstance().setSettings(settings);
            UiUtils.startStackActivity(getActivity(), MXStackActivity.class, AddTypeFragment.class.getName(), null);
        } else if (id == R.id.binder_filter) {
            onBinderFilterClick(v);
        } else if (id == R.id.global_search_button) {
            MXSearchActivity.start(getActivity(), null);
        }
    }

    /**
     * Returns the team whose group id equals the expanded entry's sort key. It returns null for
     * the three sentinels, for entries that are not expanded, and when no team matches.
     */
    private GroupWrapper findSelectedCategory() {
        if (currentFilter == TimelineFragment.TIMELINE_FILTER || currentFilter == TimelineFragment.FAVORITES_FILTER || currentFilter == TimelineFragment.UNREAD_FILTER) {
            return null;
        }
        if (currentFilter.isExpanded()) {
            String id = currentFilter.getSortKey();
            BinderModel model = BinderModel.getInstance();
            for (GroupWrapper group : model.getTeams()) {
                if (group.getGroupId().equals(id)) {
                    return group;
                }
            }
        }
        return null;
    }

    /**
     * Returns currentFilter only when it is a custom entry that is neither expanded nor selected.
     * Otherwise it returns null.
     */
    private CategoryEntry getCustomFilter() {
        if (currentFilter == TimelineFragment.TIMELINE_FILTER || currentFilter == TimelineFragment.FAVORITES_FILTER || currentFilter == TimelineFragment.UNREAD_FILTER) {
            return null;
        }
        if (currentFilter.isExpanded() || currentFilter.isSelected()) {
            return null;
        }
        return currentFilter;
    }

    /**
     * Toggles the filter panel. Each opening builds a new FilterAdapter with the three sentinels,
     * then the dispatcher's visible filters, and marks currentFilter as selected.
     */
    private void onBinderFilterClick(View anchor) {
        if (adapter == null) {
            Log.e(TAG, "binderFilterPressed(), adapter is null");
            return;
        }
        if (filterLayout != null) {
            if (filterLayout.getVisibility() == View.GONE) {
                FilterAdapter adapter = new FilterAdapter(getActivity());
                adapter.setSelectedFilter(currentFilter);
                adapter.addAll(ActionDispatcher.getInstance().getFilters());
                filterList.setAdapter(adapter);
                filterLayout.setVisibility(View.VISIBLE);
            } else {
                filterLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void update(Observable observable, Object data) {
    }

    /**
     * Changes the active filter and hands the same entry to the adapter as its listener.
     */
    private void setFilter(CategoryEntry filter) {
        currentFilter = filter;
        adapter.setListener(filter);
    }

    /**
     * Shows the updating state (child 0) or the idle state (child 2) and hides or shows the header
     * buttons to match. handler.removeMessages(0) also matches runnables queued with postDelayed,
     * since they carry what 0. So a pending ShowContentTask is cancelled before a new one is
     * queued, and also when the state turns idle.
     */
    void setNetworkIndicator(boolean isUpdating) {
        if (networkFlipper != null) {
            if (isUpdating) {
                if (createConversationButton != null) {
                    createConversationButton.setVisibility(8);
                }
                if (globalSearchButton != null) {
                    globalSearchButton.setVisibility(View.GONE);
                }
                networkFlipper.setDisplayedChild(0);
                handler.removeMessages(0);
                // ShowContentTask runs after 15000 ms, 15 seconds, unless another call to this
                // method removes it first.
                handler.postDelayed(new ShowContentTask(this), 15000);
            } else {
                networkFlipper.setDisplayedChild(2);
                handler.removeMessages(0);
                if (createConversationButton != null) {
                    // 0 is View.VISIBLE and 8 is View.GONE, so the create button shows only when
                    // the new-binder feature toggle is on.
                    createConversationButton.setVisibility(FeatureToggles.getInstance().isNewBinderEnabled() ? 0 : 8);
                }
                if (globalSearchButton != null) {
                    globalSearchButton.setVisibility(0);
                }
            }
        }
    }

    /**
     * Drop-down rows: the three sentinel filters, then the non-hidden category entries from the
     * dispatcher. The three counts are taken once at construction, so they reflect the boards at
     * the moment the panel opens.
     */
    class FilterAdapter extends BaseListAdapter<CategoryEntry> {

        private CategoryEntry selectedFilter;
        private int totalCount = 0;
        private int favoriteCount = 0;
        private int unreadCount = 0;
        /**
         * Used by addAll to sort the whole list after the categories are added.
         */
        private Comparator<CategoryEntry> filterComparator = new ItemViewTypeComparator(this);

        public FilterAdapter(Context context) {
            super(context);

            super.add(TimelineFragment.TIMELINE_FILTER);
            super.add(TimelineFragment.FAVORITES_FILTER);
            super.add(TimelineFragment.UNREAD_FILTER);
            countItems();
        }

        /**
         * Walks every board once. Example: 5 boards, 2 with isEnabledFlag set and 3 with pending
         * items, give total 5, favourites 2 and unread 3. A null board list leaves all three
         * counts at 0.
         */
        private void countItems() {
            BinderModel model = BinderModel.getInstance();
            List<BoardState> boards = model.getAllBoards();
            if (boards != null) {
                Iterator iterable = boards.iterator();

                while (iterable.hasNext()) {
                    BoardState item = (BoardState) iterable.next();

                    if (item.isEnabledFlag()) {
                        favoriteCount++;
                    }

                    if (item.getPendingCount() > 0) {
                        unreadCount++;
                    }
                }

                totalCount = boards.size();
            }
        }

        @Override
        public void addAll(Collection<? extends CategoryEntry> c) {
            // Hidden entries are dropped before they are added, then the full list, sentinels
            // included, is sorted.
            super.addAll(filterVisible(c));
            sort(filterComparator);
        }

        private List<CategoryEntry> filterVisible(Collection<? extends CategoryEntry> c) {
            List<CategoryEntry> entries = new ArrayList<CategoryEntry>();
            for (CategoryEntry entry : c) {
                if (!entry.isHidden()) {
                    entries.add(entry);
                }
            }

            return entries;
        }

        @Override
        public int getViewTypeCount() {
            // Must match the seven values, 0 to 6, that getItemViewType returns.
            return 7;
        }

        @Override
        public int getItemViewType(int position) {
            // Checks run in order: sentinel identity gives 0, 1 or 2; then isSelected gives 3,
            // isExpanded gives 4, the name "Undefined category" gives 5, and any other entry gives
            // 6. An entry that is both selected and expanded therefore gets 3. onFilterItemClick
            // and bindView both rely on this mapping.
            return getItem(position) == TimelineFragment.TIMELINE_FILTER ? 0 : (getItem(position) == TimelineFragment.FAVORITES_FILTER ? 1 : (getItem(position) == TimelineFragment.UNREAD_FILTER ? 2 : getItem(position).isSelected() ? 3 : (getItem(position).isExpanded() ? 4 : (getItem(position).getCategoryName().equals("Undefined category") ? 5 : 6))));
        }

        @Override
        protected void bindView(View view, Context context, int position) {
            CategoryEntry entry = super.getItem(position);
            if (entry != null) {
                ViewHolder holder = (ViewHolder) view.getTag();
                // Views may be recycled, so visibility is set to visible on every bind.
                view.setVisibility(View.VISIBLE);
                switch (getItemViewType(position)) {

                    case 0:
                        holder.icon.setImageResource(isSelected(entry) ? R.drawable.filter_binder_selected : R.drawable.filter_binder);
                        holder.name.setText(R.string.Timeline);
                        holder.name.setTextColor(isSelected(entry) ? BinderApplicationDelegate.getColorResource(R.color.belrazo_blue) : BinderApplicationDelegate.getColorResource(R.color.belrazo_darkgray));
                        holder.count.setText(String.valueOf(totalCount));
                        holder.count.setTextColor(isSelected(entry) ? BinderApplicationDelegate.getColorResource(R.color.belrazo_blue) : BinderApplicationDelegate.getColorResource(R.color.belrazo_darkgray));
                        break;

                    case 1:
                        holder.icon.setImageResource(isSelected(entry) ? R.drawable.filter_favorites_selected : R.drawable.filter_favorites);
                        holder.name.setTextColor(isSelected(entry) ? BinderApplicationDelegate.getColorResource(R.color.belrazo_blue) : BinderApplicationDelegate.getColorResource(R.color.belrazo_darkgray));
                        holder.name.setText(R.string.Favorites);
                        holder.count.setTextColor(isSelected(entry) ? BinderApplicationDelegate.getColorResource(R.color.belrazo_blue) : BinderApplicationDelegate.getColorResource(R.color.belrazo_darkgray));
                        holder.count.setText(String.valueOf(favoriteCount));
                        break;

                    case 2:
                        holder.icon.setImageResource(isSelected(entry) ? R.drawable.filter_unread_selected : R.drawable.filter_unread);
                        holder.name.setTextColor(isSelected(entry) ? BinderApplicationDelegate.getColorResource(R.color.belrazo_blue) : BinderApplicationDelegate.getColorResource(R.color.belrazo_darkgray));
                        holder.name.setText(R.string.Unread);
                        holder.count.setText(String.valueOf(unreadCount));
                        holder.count.setTextColor(isSelected(entry) ? BinderApplicationDelegate.getColorResource(R.color.belrazo_blue) : BinderApplicationDelegate.getColorResource(R.color.belrazo_darkgray));
                        break;

                    case 3:
                        holder.icon.setImageResource(isSelected(entry) ? R.drawable.filter_team_selected : R.drawable.filter_team);
                        holder.name.setText(entry.getCategoryName() + "(" + TimelineFragment.this.getString(R.string.Business) + ")");
                        holder.name.setTextColor(isSelected(entry) ? BinderApplicationDelegate.getColorResource(R.color.belrazo_blue) : BinderApplicationDelegate.getColorResource(R.color.belrazo_darkgray));
                        holder.count.setText(String.valueOf(ActionDispatcher.getInstance().getCounter().getCount(entry)));
                        holder.count.setTextColor(isSelected(entry) ? BinderApplicationDelegate.getColorResource(R.color.belrazo_blue) : BinderApplicationDelegate.getColorResource(R.color.belrazo_darkgray));
                        break;

                    case 4:
                        holder.icon.setImageResource(isSelected(entry) ? R.drawable.filter_team_selected : R.drawable.filter_team);
                        holder.name.setTextColor(isSelected(entry) ? BinderApplicationDelegate.getColorResource(R.color.belrazo_blue) : BinderApplicationDelegate.getColorResource(R.color.belrazo_darkgray));
                        holder.name.setText(entry.getCategoryName());
                        holder.count.setText(String.valueOf(ActionDispatcher.getInstance().getCounter().getCount(entry)));
                        holder.count.setTextColor(isSelected(entry) ? BinderApplicationDelegate.getColorResource(R.color.belrazo_blue) : BinderApplicationDelegate.getColorResource(R.color.belrazo_darkgray));
                        break;

                    case 5:
                        holder.icon.setImageResource(isSelected(entry) ? R.drawable.filter_category_selected : R.drawable.filter_category);
                        holder.name.setTextColor(isSelected(entry) ? BinderApplicationDelegate.getColorResource(R.color.belrazo_blue) : BinderApplicationDelegate.getColorResource(R.color.belrazo_darkgray));
                        holder.name.setText(R.string.Default_Category);
                        holder.count.setText(String.valueOf(ActionDispatcher.getInstance().getCounter().getCount(entry)));
                        holder.count.setTextColor(isSelected(entry) ? BinderApplicationDelegate.getColorResource(R.color.belrazo_blue) : BinderApplicationDelegate.getColorResource(R.color.belrazo_darkgray));
                        break;

                    case 6:
                        holder.icon.setImageResource(isSelected(entry) ? R.drawable.filter_category_selected : R.drawable.filter_category);
                        holder.name.setTextColor(isSelected(entry) ? BinderApplicationDelegate.getColorResource(R.color.belrazo_blue) : BinderApplicationDelegate.getColorResource(R.color.belrazo_darkgray));
                        holder.name.setText(entry.getCategoryName());
                        holder.count.setText(String.valueOf(ActionDispatcher.getInstance().getCounter().getCount(entry)));
                        holder.count.setTextColor(isSelected(entry) ? BinderApplicationDelegate.getColorResource(R.color.belrazo_blue) : BinderApplicationDelegate.getColorResource(R.color.belrazo_darkgray));
                        break;
                }
            }
        }

        private boolean isSelected(CategoryEntry entry) {
            // Compares by reference, like the sentinel checks in getItemViewType.
            return selectedFilter == entry;
        }

        @Override
        protected View newView(Context context, int index, ViewGroup parent, int getItemViewType) {
            ViewHolder holder = new ViewHolder();
            View view = LayoutInflater.from(context).inflate(R.layout.timeline_filter_item, null);
            holder.icon = (ImageView) view.findViewById(R.id.filter_icon);
            holder.name = (TextView) view.findViewById(R.id.filter_name);
            holder.count = (TextView) view.findViewById(R.id.filter_num);
            if (view != null) {
                view.setTag(holder);
            }
            return view;
        }

        public void setSelectedFilter(CategoryEntry selectedFilter) {
            this.selectedFilter = selectedFilter;
        }
    }

    /**
     * Caches the three child views of a filter row so bindView avoids repeated findViewById calls.
     */
    public static class ViewHolder {
        public ImageView icon;
        public TextView name;
        public TextView count;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public boolean onLongClick(View v) {
        int id = v.getId();
        if (id == R.id.create_conversation_button) {
            long time = System.currentTimeMillis();
            SimpleDateFormat format = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss.SSS");
            StringBuffer subject = new StringBuffer(16).append("Binderly Production Logs At: ").append(format.format(Long.valueOf(time)));
            StringBuffer body = new StringBuffer(100)
                    .append(String.format("Product Name: [%s]\n", BinderApplicationDelegate.getString(R.string.belrazo_app_name)))
                    .append(String.format("Product Version: [%s]\n", "2.10.1"))
                    .append(String.format("Product Build Number: [%s]\n", Integer.valueOf(150929)))
                    .append(String.format("Device: [%s]\n", Build.MODEL))
                    .append(String.format("OS Version: [%s]\n", Build.VERSION.RELEASE));
            LogSender.sendLogs(getActivity(), subject.toString(), body.toString());
            return true;
        }
        return false;
    }

    @com.squareup.otto.Subscribe
    public void onBoardListViewEvent(StartMessage message) {
        switch (message.getType()) {
            case 14:
                CategoryEntry deleted = (CategoryEntry) message.getData();
                if (deleted == currentFilter) {
                    currentFilter = deleted;
                    currentFilter.setData((Object) getString(R.string.Timeline));
                    this.adapter.setFilterType(0);
                    updateFilterIcon();
                }
                break;
        }
    }

    /**
     * Returns the adapter's first non-member board, or null when there is none or the adapter is
     * gone. The lookup is made twice, once for the check and once for the result.
     */
    public BoardState getSelectedItem() {
        return adapter != null && adapter.getFirstNonMemberItem() != null ? adapter.getFirstNonMemberItem() : null;
    }

}
