/*
 * Shows the pinned feed items of the current search session in a list and lets the user open or
 * unpin them. onCreate takes the session from SearchSessionHolder and, given a board_id argument,
 * fills a PinnedItemAdapter with the session's guests. onViewCreated binds that adapter, wires
 * item clicks and the context menu, and applies a theme chosen by the host activity. The fragment
 * is the adapter's Listener, so both the row indicator and the context menu remove a row and pass
 * its feed to the session. Opening an item finishes the activity and hands the feed on, either
 * through ClipRegistry when there is no session or as a bus Token.
 */
package com.belrazo.binder.search;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.TextView;

import com.belrazo.binder.BusHolder;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.board.BinderSession;
import com.belrazo.binder.board.FeedItem;
import com.belrazo.binder.callback.ClipRegistry;
import com.belrazo.binder.callback.StringBundleCallback;
import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.fragment.ActionBarProvider;
import com.belrazo.binder.fragment.BaseDialogFragment;
import com.belrazo.binder.message.Token;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.jhk.R;

import java.util.List;

public class PinListFragment extends BaseDialogFragment implements
        View.OnClickListener, AdapterView.OnItemClickListener,
        ActionBarProvider, PinnedItemAdapter.Listener {

    /**
     * Created by whichever of loadPins and onViewCreated runs first while it is still null;
     * without a board_id or session it stays empty and the list shows its empty view.
     */
    private PinnedItemAdapter adapter;
    /**
     * Null when SearchSessionHolder has no session; then isFeedMissing is true and openItem
     * reports through ClipRegistry instead of the bus.
     */
    private BinderSession pinManager = null;
    /**
     * Built with this fragment and attached to the list view in onViewCreated.
     */
    View.OnCreateContextMenuListener contextMenuListener = new ContextMenuBuilder(this);

    // Lets the context menu listener fall back to the fragment's default menu handling.
    void callSuperOnCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
    }

    @Override
    public Activity getHostActivity() {
        return super.getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadPins();
    }

    /**
     * pinManager is assigned before the argument check, so isFeedMissing follows the session
     * holder even without arguments. Rows load only for a non-empty board_id and a session.
     */
    private void loadPins() {
        pinManager = SearchSessionHolder.getInstance().getSession();
        Bundle args = getArguments();
        if (args != null) {
            String boardId = args.getString("board_id", "");
            if (!TextUtils.isEmpty(boardId) && pinManager != null) {
                // onCreate runs before onViewCreated, so the adapter is normally first built here.
                if (adapter == null) {
                    adapter = new PinnedItemAdapter(getActivity(), 2,
                            this);
                }
                List<FeedItem> guests = pinManager.getGuests();
                // Change notification is off during addAll; sortAndRefresh then sorts newest first
                // and notifies once.
                adapter.setNotifyOnChange(false);
                // Each board FeedItem from the session is wrapped in a chat FeedItem, the row type
                // the adapter holds.
                adapter.addAll(com.belrazo.binder.chat.FeedItem.wrapAll(guests));
                adapter.sortAndRefresh();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Kept in contentView so onViewCreated can recolor the background for the stack-activity
        // theme.
        contentView = inflater.inflate(R.layout.fragment_pin_list, container,
                false);
        return contentView;
    }

    @Override
    public ActionBarConfigurator createActionBarCallback(boolean portrait) {
        // The same configurer is returned for both orientations.
        return new ActionBarConfigurer(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewGroup emptyView = (ViewGroup) view.findViewById(R.id.empty);
        getListView().setEmptyView(emptyView);
        getListView().setOnItemClickListener(PinListFragment.this);
        getListView().setOnCreateContextMenuListener(contextMenuListener);
        // darkTheme is true only when the host is an MXStackActivity; with no activity attached it
        // is false.
        boolean darkTheme = null == getActivity() ? false
                : (getActivity() instanceof MXStackActivity);
        // Needed when loadPins found no board_id or session, so the list still gets an adapter and
        // shows its empty view.
        if (adapter == null) {
            adapter = new PinnedItemAdapter(getActivity(), 2, this);
        }
        adapter.setDarkTheme(darkTheme);
        getListView().setAdapter(adapter);
        // The dark-theme branch keeps the host's action bar and recolors the divider, the
        // background and the empty view's text; the other branch inflates the fragment's own
        // action bar from the stub and wires its back button.
        if (darkTheme) {
            getListView().setDivider(new ColorDrawable(0xFFCCCCCC));
            getListView().setDividerHeight(1);
            contentView.setBackgroundColor(Color.WHITE);
            int childCount = emptyView.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View v = emptyView.getChildAt(i);
                if (v instanceof TextView) {
                    ((TextView) v).setTextColor(Color.BLACK);
                }
            }
        } else {
            ViewStub stubActionbar = (ViewStub) view
                    .findViewById(R.id.stub_actionbar);
            View customView = stubActionbar.inflate();
            View backTextBtn = customView.findViewById(R.id.btn_left_text);
            backTextBtn.setOnClickListener(PinListFragment.this);

            TextView title = (TextView) customView.findViewById(R.id.tv_title);
            title.setText(R.string.Pinned_Items);
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {
        // The back button clears the shared search session before popping this fragment; see
        // closePanel.
        case R.id.btn_left_text: {
            closePanel();
        }
            break;
        case R.id.btn_right_text: {
            showHelp();
            break;
        }
        default:
            break;
        }
    }

    private void showHelp() {
        UiUtils.finishStackActivity(getActivity());
    }

    private void closePanel() {
        SearchSessionHolder.getInstance().clear();
        getFragmentManager().popBackStack();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // Rows hold chat FeedItems; openItem works on the board FeedItem inside.
        com.belrazo.binder.chat.FeedItem item = (com.belrazo.binder.chat.FeedItem) parent.getAdapter().getItem(position);
        openItem(item.getFeed());
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only the entry with group 10 and id 100 removes a row, and only while a session exists;
        // every selection still reaches the superclass.
        if (item.getGroupId() == 10
                && item.getItemId() == 100) {
            if (pinManager != null) {
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                        .getMenuInfo();
                com.belrazo.binder.chat.FeedItem entry = (com.belrazo.binder.chat.FeedItem) getListView().getItemAtPosition(
                        info.position);
                adapter.remove(entry);
                adapter.notifyDataSetChanged();
                // The removed row's board feed is handed to the session through sizeOfNode, as in
                // onItemRemove.
                pinManager.sizeOfNode(entry.getFeed());
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Called by the adapter when a row's indicator is tapped; it removes the row, redraws the list
     * and passes the feed to the session, like the context menu entry.
     */
    @Override
    public void onItemRemove(com.belrazo.binder.chat.FeedItem feedItem) {
        adapter.remove(feedItem);
        adapter.notifyDataSetChanged();
        pinManager.sizeOfNode(feedItem.getFeed());
    }

    /**
     * True when loadPins found no session; the adapter then titles rows by board, and
     * AttachmentResolver picks the resource entry.
     */
    @Override
    public boolean isFeedMissing() {
        return pinManager == null;
    }

    private void openItem(FeedItem item) {
        // Without a session the feed goes to the ClipRegistry listener, keyed by board name, with
        // target view 0 and the feed's getTotalSize as sequence; the activity finishes even when
        // no listener is set.
        if (pinManager == null) {
            StringBundleCallback clipRegistry = ClipRegistry.getListener();
            if (clipRegistry != null) {
                Bundle args = new Bundle();
                args.putInt("@BELRAZO_BINDER_TARGET_VIEW@", 0);
                args.putLong("@BELRAZO_BINDER_FEED_SEQUENCE@",
                        item.getTotalSize());
                clipRegistry.onResult(item.getBoardName(), args);
            }
            getActivity().finish();
        } else {
            // With a session the activity finishes first, then a Token built with 228 carries the
            // same getTotalSize value in tag and the feed's page group in extra over the bus.
            getActivity().finish();
            Token token = new Token(228);
            token.tag = item.getTotalSize();
            token.extra = item.getPageGroup();
            BusHolder.getInstance().post(token);
        }
    }

}
