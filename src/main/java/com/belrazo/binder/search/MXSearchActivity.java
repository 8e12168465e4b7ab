/*
 * Searches either inside one board or across all boards. Which one depends on the static board
 * that start stores before launching, with null meaning all boards. onCreate builds a category
 * list (mentions, favorites, then pinned items or to-do) and a tab host whose tabs also follow
 * that mode. The show methods push stacked fragments that reach the per-board searchManager
 * through SearchSessionHolder. When the back stack empties, the category rows are redrawn. A
 * finishing onDestroy clears the static board and cleans up the session.
 */
package com.belrazo.binder.search;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.InvitationDialogActivity;
import com.belrazo.binder.adapter.BaseListAdapter;
import com.belrazo.binder.board.BinderModel;
import com.belrazo.binder.board.BinderSession;
import com.belrazo.binder.board.BoardState;
import com.belrazo.binder.todo.MXMyTaskListActivity;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.BinderUtils;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.widget.ClearableEditText;
import com.belrazo.jhk.R;

public class MXSearchActivity extends InvitationDialogActivity implements FragmentManager.OnBackStackChangedListener{
    /**
     * Static so that start can hand the board to the instance it launches. It stays set until a
     * finishing onDestroy clears it, and every mode check reads it.
     */
    private static BoardState binder;

    private ListView resultListView;
    private TextView cancelView;
    private ClearableEditText keywordView;
    ViewSwitcher resultSwitcher;
    FragmentTabHost tabHost;
    String searchText = "";
    /**
     * Created only for a single-board search, so it stays null when searching all binders.
     */
    private BinderSession searchManager = null;
    SearchAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The orientation stays locked for this activity's lifetime; onDestroy unlocks it.
        AndroidUtils.lockOrientation(true, this);
        setContentView(R.layout.activity_global_search);

        contentView = super.findViewById(R.id.MX_RootView);
        resultListView = (ListView)findViewById(R.id.main_search_result_listview);
        tabHost = (FragmentTabHost)findViewById(R.id.main_search_result_tabhost);

        // A search session is needed only when one board is searched.
        if (binder != null) {
            initSearch();
        }

        // Both calls use views looked up just above, so they must follow those lookups.
        initList();
        initTabs();

        cancelView = (TextView) findViewById(R.id.tv_cancel);
        if (cancelView != null) {
            cancelView.setOnClickListener(new CloseClickListener(this));
        }

        keywordView = (ClearableEditText)findViewById(R.id.msb_keyword);
        keywordView.setOnEventListener(new SearchTextWatcher(this));

        resultSwitcher = (ViewSwitcher)findViewById(R.id.search_result_container);

        // The listener is removed again in onDestroy.
        getSupportFragmentManager().addOnBackStackChangedListener(this);
    }

    @Override
    public void onBackStackChanged() {
        // When the last stacked fragment is popped, the rows are redrawn. bindView reads every
        // count afresh, so changes made inside a fragment appear in the category titles.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0 &&  adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void initSearch() {
        // Events for this board's session go to a SearchEventListener bound to this activity.
        searchManager = BinderApplicationDelegate.getSession().newBinderSession();
        searchManager.handleRequestFor(new SearchEventListener(this), binder);
    }

    final void hideKeyboard() {
        InputMethodManager inputMgr = (InputMethodManager)getSystemService (Context.INPUT_METHOD_SERVICE);
        inputMgr.hideSoftInputFromWindow(keywordView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * The order of adds fixes the row order: mentions, favorites, then the pinned items row only
     * inside one binder (PinListFragment lists a binder's pins) and the to-do row only when
     * searching all binders.
     */
    private void initList() {
        adapter = new SearchAdapter(this);
        SearchCategory category = new SearchCategory(SearchAdapter.MENTIONED_ME, R.drawable.mentioned_me);
        adapter.add(category);

        category = new SearchCategory(SearchAdapter.FAVORITE_ITEMS, R.drawable.favorites_items);
        adapter.add(category);

        // The pinned row and the to-do row have opposite conditions, so exactly one of them is
        // added and the list always has three rows.
        if (!isAllBinders()) {
            category = new SearchCategory(SearchAdapter.PINNED_ITEMS, R.drawable.search_pin_button);
            adapter.add(category);
        }

        if (isAllBinders()) {
            category = new SearchCategory(SearchAdapter.TO_DO_LIST, R.drawable.search_todo_item);
            adapter.add(category);
        }

        resultListView.setAdapter(adapter);
        resultListView.setOnItemClickListener(new SearchItemClickListener(this));
    }

    final void openMyTasks() {
        // The task list receives the non-empty boards through a static setter before it is
        // started.
        MXMyTaskListActivity.setTasks(BinderUtils.getNonEmptyBoards());

        UiUtils.startStackActivity(this, MXMyTaskListActivity.class, null, null, true);
    }

    final void showBinderFragment() {
        Bundle bundle = new Bundle();
        // board_id is set only for a single-board search. FavoritesFragment falls back to the
        // service favorites when it is absent.
        if (!isAllBinders()) {
            bundle.putString("board_id", binder.getBoardUid());
        }

        // The session must be in the holder before the fragment is instantiated, because
        // FavoritesFragment reads it in onCreate. It is null in all-binders search.
        SearchSessionHolder.getInstance().setSession(searchManager);
        PinListFragment fragment = (PinListFragment)Fragment.instantiate(this, PinListFragment.class.getName(), bundle);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The fragment is added on top of stack_container and recorded on the back stack, so Back
        // pops it and onBackStackChanged refreshes the counts.
        transaction.add(R.id.stack_container, fragment, null);
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    final void showFavoritesFragment() {
        Bundle bundle = new Bundle();
        if (!isAllBinders()) {
            bundle.putString("board_id", binder.getBoardUid());
        }

        SearchSessionHolder.getInstance().setSession(searchManager);
        FavoritesFragment fragment = (FavoritesFragment)Fragment.instantiate(this, FavoritesFragment.class.getName(), bundle);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.stack_container, fragment, null);
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    final void showListFragment() {
        Bundle bundle = new Bundle();
        if (!isAllBinders()) {
            bundle.putString("board_id", binder.getBoardUid());
        }

        SearchSessionHolder.getInstance().setSession(searchManager);
        MentionedMeFragment fragment = (MentionedMeFragment)Fragment.instantiate(this, MentionedMeFragment.class.getName(), bundle);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.stack_container, fragment, null);
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private void initTabs() {
        tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

        Bundle bundle = new Bundle();
        // The tabs get 1 when searching all binders and 0 for a single board.
        bundle.putInt("global_search_from", isAllBinders() ? 1 : 0);
        if (isAllBinders()) {
            bundle.putString("search_result_tab", "Binders");
            tabHost.addTab(tabHost.newTabSpec("Binders").setIndicator(createTabIndicator(0, R.string.Binders)), ContactSearchFragment.class, bundle);

            bundle.putString("search_result_tab", "Contacts");
            tabHost.addTab(tabHost.newTabSpec("Contacts").setIndicator(createTabIndicator(0, R.string.Contacts)), BinderSearchFragment.class, bundle);
        } else {
            bundle.putString("search_result_tab", "Messages");
            tabHost.addTab(tabHost.newTabSpec("Messages").setIndicator(createTabIndicator(0, R.string.Messages)), FeedSearchFragment.class, bundle);

            bundle.putString("search_result_tab", "Pages");
            tabHost.addTab(tabHost.newTabSpec("Pages").setIndicator(createTabIndicator(0, R.string.Pages)), PageSearchFragment.class, bundle);

            bundle.putString("search_result_tab", "Todo");
            tabHost.addTab(tabHost.newTabSpec("Todo").setIndicator(createTabIndicator(0, R.string.To_Do_)), TodoSearchFragment.class, bundle);
        }
    }

    /**
     * Every caller passes iconId 0, which sets no top drawable, so each indicator shows only its
     * white title on the segment background.
     */
    private View createTabIndicator(int iconId, int titleId) {
        TextView tabView = (TextView)this.getLayoutInflater().inflate(R.layout.segment_indicator, null);
        tabView.setTextColor(Color.WHITE);
        tabView.setText(titleId);
        tabView.setCompoundDrawablesWithIntrinsicBounds(0, iconId, 0, 0);
        tabView.setBackgroundResource(R.drawable.selector_segment_search);
        return tabView;
    }

    /**
     * A null static board means the search covers all binders.
     */
    private boolean isAllBinders() {
        return binder == null;
    }

    @Override
    public void onDestroy() {
        AndroidUtils.lockOrientation(false, this);

        // Only a finishing activity resets the static board and cleans up the session; an instance
        // that is recreated keeps both.
        if (isFinishing()) {
            binder = null;
            if (searchManager != null) {
                searchManager.cleanup();
            }
        }

        getSupportFragmentManager().removeOnBackStackChangedListener(this);
        super.onDestroy();
    }

    /**
     * The board must be stored before the activity starts, because onCreate reads the static
     * field. The intent extra carries the SearchType ordinal matching the mode.
     */
    public static void start(Context context, BoardState binder) {
        MXSearchActivity.binder = binder;

        Intent intent = new Intent();

        Bundle b = new Bundle();
        if (MXSearchActivity.binder == null) {
            intent.putExtra("global_search_from", BinderSearchBaseFragment.SearchType.ALL_BINDERS.ordinal());
        } else {
            intent.putExtra("global_search_from", BinderSearchBaseFragment.SearchType.BINDER.ordinal());
        }
        intent.setClass(context, MXSearchActivity.class);
        context.startActivity(intent);
    }

    /**
     * Returns the board stored by start, or null in all-binders search.
     */
    public static BoardState onRegisterSucceeded() {
        return binder;
    }

    class SearchAdapter extends BaseListAdapter<SearchCategory> {
        /**
         * Row types. getItemId returns the type, so a row's id equals its category constant.
         */
        public static final int MENTIONED_ME   = 0;
        public static final int FAVORITE_ITEMS = 1;
        public static final int PINNED_ITEMS   = 2;
        public static final int TO_DO_LIST     = 3;

        public SearchAdapter(Context context) {
            super(context);
        }

        @Override
        protected View newView(Context context, int position, ViewGroup parent, int layout) {
            // Each new row stores a ViewHolder in its tag, which bindView reads back to avoid
            // repeated lookups.
            View view = LayoutInflater.from(context).inflate(R.layout.layout_search_main_list_item, null);
            ViewHolder holder = new ViewHolder();
            holder.icon = (ImageView)view.findViewById(R.id.avatar);
            holder.title = (TextView)view.findViewById(R.id.tv_title);
            holder.subtitle = (TextView)view.findViewById(R.id.tv_subtitle);
            view.setTag(holder);
            return view;
        }

        @Override
        protected void bindView(View view, Context context, int position) {
            final SearchCategory item = super.getItem(position);
            final ViewHolder holder = (ViewHolder)view.getTag();

            // Counts are fetched on every bind, so they reflect the current state whenever the
            // list redraws.
            holder.icon.setImageResource(item.getIconRes());

            int count ;
            switch (item.getType()) {
                case MENTIONED_ME:
                    // Across all binders the mention count is the model's unread board count. For
                    // one board it is the session's pending count; in that mode onCreate has
                    // created searchManager.
                    if (binder == null) {
                        count = BinderModel.getInstance().getUnreadBoardCount();
                    } else {
                        count = searchManager.getPendingCount();
                    }

                    // A positive count is appended to the label: 3 mentions gives the Mentions
                    // text followed by "(3)".
                    if (count > 0) {
                        holder.title.setText(String.format("%s(%d)", getString(R.string.Mentions), count));
                    } else {
                        holder.title.setText(R.string.Mentions);
                    }

                    break;
                case FAVORITE_ITEMS:
                    if (binder == null) {
                        count = BinderModel.getInstance().getPendingCount();
                    } else {
                        // With no session the favorites count falls back to 0 and the plain label
                        // shows.
                        if (searchManager != null) {
                            count = searchManager.getUnreadCount();
                        } else {
                            count = 0;
                        }
                    }
                    if (count > 0) {
                        holder.title.setText(BinderApplicationDelegate.getFormattedString(R.string.Favorited_Itemsx, count));
                    } else {
                        holder.title.setText(R.string.Favorited_Items);
                    }

                    break;
                case PINNED_ITEMS:
                    // The pinned count is the session's size, or 0 with no session.
                    count = 0;
                    if (searchManager != null) {
                        count = searchManager.getSize();
                    }
                    if (count > 0) {
                        holder.title.setText(String.format("%s(%d)", getString(R.string.Pinned_Items), count));
                    } else {
                        holder.title.setText(R.string.Pinned_Items);
                    }
                    break;
                case TO_DO_LIST:
                    // The to-do count comes from BinderUtils.countAttachments and is labelled the
                    // same way as mentions.
                    count = BinderUtils.countAttachments();
                    if (count > 0) {
                        holder.title.setText(String.format("%s(%d)", getString(R.string.My_To_Do), count));
                    } else {
                        holder.title.setText(R.string.My_To_Do);
                    }

                    break;
            }
        }

        @Override
        public long getItemId(int position) {
            SearchCategory item = super.getItem(position);
            return item.getType();
        }
    }

    /**
     * Caches the row's icon and text views.
     */
    static class ViewHolder {
        ImageView icon;
        TextView title;
        TextView subtitle;
    }

    /**
     * Pairs a row type with the drawable shown as its icon.
     */
    private class SearchCategory {
        private int type;
        private int iconRes;

        public SearchCategory(int type, int res) {
            this.type = type;
            this.iconRes = res;
        }

        public int getType() {
            return this.type;
        }

        public int getIconRes() {
            return this.iconRes;
        }

    }
}
