/*
 * Lists favorited feed items through a PinnedItemAdapter in favorites mode. The rows come from the
 * members of the binder session stored in SearchSessionHolder when a board id is given, and
 * otherwise from the service's favorites. The fragment registers on the event bus in onCreate,
 * unregisters in onDestroy, and reloads the list when a type 9 ResumeMessage arrives. A row
 * removed through the context menu or the adapter's listener leaves the adapter first, then is
 * dropped from the session or from the service favorites. Tapping a row either starts MainActivity
 * or finishes the host activity and posts a Token, depending on whether a session is present.
 */
package com.belrazo.binder.search;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import com.belrazo.binder.BusHolder;
import com.belrazo.binder.board.BinderModel;
import com.belrazo.binder.board.BinderSession;
import com.belrazo.binder.board.FeedItem;
import com.belrazo.binder.fragment.BaseDialogFragment;
import com.belrazo.binder.message.ResumeMessage;
import com.belrazo.binder.message.Token;
import com.belrazo.binder.tabs.MainActivity;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.jhk.R;

import java.util.List;

public class FavoritesFragment extends BaseDialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener,
        PinnedItemAdapter.Listener {

    private PinnedItemAdapter adapter;

    View.OnCreateContextMenuListener contextMenuListener = new SearchContextMenuListener(this);
    private BinderSession binder = null;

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
        BusHolder.getInstance().register(this);

        // onCreate builds the adapter before loadItems runs. The else branch of loadItems uses the
        // adapter with no null check and depends on this.
        if (adapter == null) {
            adapter = new PinnedItemAdapter(getActivity(), 1/*favorites*/,this);
        }
        loadItems();
    }

    @Override
    public void onDestroy() {
        BusHolder.getInstance().unregister(this);
        super.onDestroy();
    }

    /**
     * The user's favorites changed (ResumeMessage 9, once the server has them): the list shows
     * them as they are now, also when it was loaded before a change reached the server. The
     * binder is the one it was loaded for.
     */
    @com.squareup.otto.Subscribe
    public void onFavoritesChanged(ResumeMessage msg) {
        if (msg.getType() == 9 && adapter != null && getArguments() != null) {
            adapter.setNotifyOnChange(false);
            // Clearing first keeps a reload from duplicating rows, since loadItems only appends.
            adapter.clear();
            adapter.addAll(com.belrazo.binder.chat.FeedItem.wrapAll(binder != null ? binder.getMembers()
                    : BinderModel.getInstance().getService().getFavorites()));
            adapter.sortAndRefresh();
        }
    }

    private void loadItems() {
        // The session is whatever MXSearchActivity stored before creating this fragment. It is
        // null in all-binders search, where the activity creates no session.
        binder = SearchSessionHolder.getInstance().getSession();

        Bundle bundle = this.getArguments();
        // Without arguments nothing is loaded and the list stays empty.
        if (bundle != null) {
            final String bid = bundle.getString("board_id", "");
            // A board id together with a session lists that binder's members; a missing id or
            // session falls back to the service favorites.
            if (!TextUtils.isEmpty(bid) && binder != null) {
                if (adapter == null) {
                    adapter = new PinnedItemAdapter(getActivity(), 1/*favorites*/, this);
                }
                List<FeedItem> pins = binder.getMembers();
                adapter.setNotifyOnChange(false);
                adapter.addAll(com.belrazo.binder.chat.FeedItem.wrapAll(pins));
                adapter.sortAndRefresh();
            } else {
                adapter.setNotifyOnChange(false);
                adapter.addAll(com.belrazo.binder.chat.FeedItem.wrapAll(BinderModel.getInstance().getService().getFavorites()));
                adapter.sortAndRefresh();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_favorite_list, container, false);
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The empty view shows while the adapter holds no rows.
        getListView().setEmptyView(view.findViewById(R.id.empty));
        getListView().setAdapter(adapter);
        getListView().setOnCreateContextMenuListener(contextMenuListener);
        getListView().setOnItemClickListener(this);

        // The action bar is inflated from a ViewStub, which can be inflated only once.
        View actionbar = ((ViewStub)view.findViewById(R.id.stub_actionbar)).inflate();
        actionbar.findViewById(R.id.btn_left_text).setOnClickListener(this);
        TextView tv_title = (TextView)actionbar.findViewById(R.id.tv_title);
        tv_title.setText(R.string.Favorited_Items);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_left_text:
                closeSearch();
            default:
                break;
        }
    }

    private void closeSearch() {
        // MXSearchActivity stores a session again before each fragment it opens, so clearing here
        // drops the shared reference when this list closes.
        SearchSessionHolder.getInstance().clear();
        getFragmentManager().popBackStack();
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Only menu group 10 with item 100 removes the long-pressed row. Every item still reaches
        // the superclass, whose result is returned.
        if (menuItem.getGroupId() == 10 && menuItem.getItemId() == 100) {
            AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)menuItem.getMenuInfo();
            com.belrazo.binder.chat.FeedItem item = (com.belrazo.binder.chat.FeedItem)getListView().getItemAtPosition(menuInfo.position);
            adapter.remove(item);
            // Notification was turned off while loading, so the change is announced explicitly.
            adapter.notifyDataSetChanged();

            // With a session the item goes to the session's countNodes; without one it is removed
            // from the service favorites.
            if (binder != null) {
                binder.countNodes(item.getFeed());
            } else {
                BinderModel.getInstance().getService().removeFavorite(item.getFeed());
            }
        }

        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onItemRemove(com.belrazo.binder.chat.FeedItem item) {
        adapter.remove(item);
        adapter.notifyDataSetChanged();

        if (binder != null) {
            binder.countNodes(item.getFeed());
        } else {
            BinderModel.getInstance().getService().removeFavorite(item.getFeed());
        }
    }

    @Override
    public boolean isFeedMissing() {
        // Tells the adapter whether the list runs without a binder session.
        return binder == null ? true : false;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        Adapter adapter = adapterView.getAdapter();
        // Rows hold wrapper items; getFeed yields the underlying board feed item that gets opened.
        com.belrazo.binder.chat.FeedItem feed = (com.belrazo.binder.chat.FeedItem)adapter.getItem(i);
        openSearchedItem(feed.getFeed());
    }

    private void openSearchedItem(FeedItem item) {
        FragmentActivity activity = this.getActivity();
        if (binder == null) {
            // Without a session, MainActivity is brought up with CLEAR_TOP. The extras are the
            // item's board name as binder id, tab 0, and its total size as feed sequence.
            final Intent intent = new Intent(activity, MainActivity.class);
            intent.setAction("com.belrazo.action.OPEN_SEARCHED_BINDER");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("searched_binder_id", item.getBoardName());
            intent.putExtra("searched_binder_tab", 0);
            intent.putExtra("searched_feed_sequence", item.getTotalSize());
            super.startActivity(intent);
        } else {
            // With a session, the keyboard is hidden and the host activity finished. Token 228 is
            // then posted to bus subscribers, carrying the total size as tag and the page group as
            // extra.
            UiUtils.hideSoftKeyboard(activity);
            activity.finish();
            Token token = new Token(228);
            token.tag = item.getTotalSize();
            token.extra = item.getPageGroup();
            BusHolder.getInstance().post(token);
        }
    }
}
