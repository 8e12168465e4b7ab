/*
 * Shows mentions in a day-grouped expandable list backed by MentionedMeAdapter. onCreate registers
 * on the bus and fills the adapter: from the search session's binder when a board_id argument is
 * set and a session exists, otherwise from the global service's record list. onViewCreated then
 * wires the list, expands every group and keeps groups from collapsing. Long-pressing a child
 * offers Remove, which drops it from the list and flags or removes it at its source. Tapping a
 * child either starts MainActivity for the feed or, with a session binder, finishes the activity
 * and posts a bus Token.
 */
package com.belrazo.binder.search;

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
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.belrazo.binder.BusHolder;
import com.belrazo.binder.board.BinderModel;
import com.belrazo.binder.board.BinderSession;
import com.belrazo.binder.board.FeedItem;
import com.belrazo.binder.fragment.BaseDialogFragment;
import com.belrazo.binder.message.Token;
import com.belrazo.binder.tabs.MainActivity;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.jhk.R;

public class MentionedMeFragment extends BaseDialogFragment implements View.OnClickListener, ExpandableListView.OnChildClickListener {
    /**
     * Created by onCreate before loadBinder runs, whose fallback branch uses it without a null
     * check.
     */
    private MentionedMeAdapter adapter;

    /**
     * Search session or null; whether it is set decides how Remove and opening an item behave.
     */
    private BinderSession binder = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BusHolder.getInstance().register(this);
        if (adapter == null) {
            adapter = new MentionedMeAdapter();
        }
        loadBinder();
    }

    private void loadBinder() {
        // The session is shared through SearchSessionHolder and cleared by goBack.
        SearchSessionHolder controller = SearchSessionHolder.getInstance();
        binder = controller.getSession();

        Bundle args = getArguments();
        if (args != null) {
            String boardId = args.getString("board_id", "");
            // A non-empty board_id loads the session binder's mentions of the user, and otherwise the
            // current board is used. Without arguments nothing is loaded.
            if (!TextUtils.isEmpty(boardId) && binder != null) {
                if (adapter == null) {
                    adapter = new MentionedMeAdapter();
                }
                adapter.addChats(com.belrazo.binder.chat.FeedItem.wrapAll(binder.getPendingMembers()));
            } else {
                adapter.addChats(com.belrazo.binder.chat.FeedItem.wrapAll(BinderModel.getInstance().getService().getRecordList()));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_mentioned_me_list, container, false);
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (adapter == null) {
            adapter = new MentionedMeAdapter();
        }

        getListView().setEmptyView(view.findViewById(R.id.empty));
        getListView().setOnCreateContextMenuListener(contextMenuListener);
        ((ExpandableListView) getListView()).setAdapter(adapter);
        ((ExpandableListView) getListView()).setGroupIndicator(null);
        ((ExpandableListView) getListView()).setOnChildClickListener(this);
        ((ExpandableListView) getListView()).setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                //Disable the expand/collapse behavior.
                return true;
            }

        });
        // Runs after setAdapter so the count reflects the loaded groups; because group clicks are
        // consumed, groups opened here are never toggled by the user.
        expandAllGroups();

        ViewStub stub = (ViewStub) view.findViewById(R.id.stub_actionbar);
        // The stub is replaced by the action bar layout, in which the back button and title are
        // looked up.
        View actionbar = stub.inflate();
        actionbar.findViewById(R.id.btn_left_text).setOnClickListener(this);
        TextView modeTitle = (TextView) actionbar.findViewById(R.id.tv_title);
        modeTitle.setText(R.string.Mentions);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_left_text) {
            goBack();
        }
    }

    private void goBack() {
        // Clears the shared session before leaving, so a later load does not pick up this binder.
        SearchSessionHolder.getInstance().clear();
        getFragmentManager().popBackStack();
    }

    View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener() {

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // The fragment's own items go first, then Remove with group 10 and id 100, the pair
            // onContextItemSelected matches.
            MentionedMeFragment.this.onCreateContextMenu(menu, v, menuInfo);
            menu.add(10, 100, 0, getString(R.string.Remove));
        }

    };

    private void expandAllGroups() {
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            ((ExpandableListView) getListView()).expandGroup(i);
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // This entry is handled here and, like any other, is still passed on to the superclass at
        // the end.
        if (item.getGroupId() == 10 && item.getItemId() == 100) {
            ExpandableListView.ExpandableListContextMenuInfo menuInfo = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
            int groupPos = ExpandableListView.getPackedPositionGroup(menuInfo.packedPosition);
            // The child position is -1 when a group header was long-pressed, which the check below
            // skips.
            int childPos = ExpandableListView.getPackedPositionChild(menuInfo.packedPosition);
            if (adapter != null && childPos >= 0) {
                Object obj = adapter.getChild(groupPos, childPos);
                if (obj instanceof com.belrazo.binder.chat.FeedItem) {
                    com.belrazo.binder.chat.FeedItem chat = (com.belrazo.binder.chat.FeedItem) obj;
                    if (adapter != null) {
                        // removeChat does not notify, hence the explicit call; a day left empty
                        // disappears from the list.
                        adapter.removeChat(chat);
                        adapter.notifyDataSetChanged();
                    }
                    FeedItem feed = chat.getFeed();
                    // With a session binder the feed is flagged there; otherwise the mention is
                    // removed through the global service.
                    if (binder != null) {
                        binder.flagNode(feed);
                    } else {
                        BinderModel.getInstance().getService().removeMention(feed);
                    }
                }
            }
        }

        return super.onContextItemSelected(item);
    }

    private void openSearchedItem(FeedItem item) {
        FragmentActivity parent = getActivity();
        if (binder == null) {
            // CLEAR_TOP reuses a MainActivity already running in this task by closing the
            // activities above it.
            Intent intent = new Intent(parent, MainActivity.class);
            intent.setAction("com.belrazo.action.OPEN_SEARCHED_BINDER");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The extras carry getBoardName as the binder id, getTotalSize as the feed sequence,
            // and tab 0.
            intent.putExtra("searched_binder_id", item.getBoardName());
            intent.putExtra("searched_binder_tab", 0);
            intent.putExtra("searched_feed_sequence", item.getTotalSize());
            super.startActivity(intent);
        } else {
            // In the session case the keyboard is hidden and the hosting activity finished, and
            // the feed is handed off through the bus instead.
            UiUtils.hideSoftKeyboard(parent);
            parent.finish();
            Token token = new Token(228);
            // The Token carries getTotalSize as tag and the page group as extra for whichever bus
            // subscriber handles 228.
            token.tag = item.getTotalSize();
            token.extra = item.getPageGroup();
            BusHolder.getInstance().post(token);
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
            long id) {
        // The cast assumes a child exists at this position; returning false reports the click as
        // not handled.
        com.belrazo.binder.chat.FeedItem chatItem = (com.belrazo.binder.chat.FeedItem) adapter.getChild(groupPosition, childPosition);
        openSearchedItem(chatItem.getFeed());
        return false;
    }
}
