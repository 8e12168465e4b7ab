/*
 * Shows the boards of one category as a grid, as one page of the category pager, created through
 * newInstance. The category key and page index travel in the fragment arguments and are saved
 * again with instance state; the entry itself is looked up from the dispatcher in onCreate. Once
 * the view exists, a LoadBoardsTask is created and started 800 ms later by DelayedLoadRunnable,
 * and it fills the BinderGridAdapter from a background thread. While attached, the fragment is
 * registered on the event bus and keeps the grid in step with board created, updated and removed
 * events, editing changes and position events. Approve and reject clicks from the grid come back
 * through BinderActionListener.
 */
package com.belrazo.binder.category;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.BusHolder;
import com.belrazo.binder.DisplayConstants;
import com.belrazo.binder.board.ActionDispatcher;
import com.belrazo.binder.board.BoardState;
import com.belrazo.binder.board.CategoryEntry;
import com.belrazo.binder.board.GroupDataSource;
import com.belrazo.binder.callback.ClipRegistry;
import com.belrazo.binder.fragment.PendingTaskFragment;
import com.belrazo.binder.message.StartMessage;
import com.belrazo.binder.message.Token;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.util.ViewRecycler;
import com.belrazo.binder.widget.BounceGridView;
import com.belrazo.jhk.R;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BinderCategoryFragment extends PendingTaskFragment implements
        AdapterView.OnItemLongClickListener,
        BinderGridAdapter.BinderActionListener {

    private static final String TAG = BinderCategoryFragment.class.getSimpleName();

    private static Logger LOG = LoggerFactory.getLogger(BinderCategoryFragment.class);

    /**
     * Resolved once in onCreate and read by LoadBoardsTask and the board event handlers; null when
     * the key did not resolve.
     */
    CategoryEntry category;
    /**
     * Written by LoadBoardsTask on its background thread and only used in log lines here.
     */
    String categoryName;

    private BounceGridView gridView;

    ProgressBar loadingView;

    BinderGridAdapter adapter = null;
    /**
     * Set in onViewCreated and cleared in onDestroy; while it is set, a rebuilt view does not
     * start a second load.
     */
    AsyncTask<Void, Void, List<ItemStateHolder>> loadTask;

    public BinderCategoryFragment() {
    }

    // Creating with initial arguments in static factory.
    public static Fragment newInstance(String category, int position) {
        Fragment f = new BinderCategoryFragment();

        Bundle args = new Bundle();
        // These keys are read back by getCategorySequence and getCategoryIndex and must match the
        // ones written in onSaveInstanceState.
        args.putString("categorySequence", category);
        args.putInt("categoryIndex", position);

        f.setArguments(args);

        return f;
    }

    /**
     * Returns -1 when there are no arguments; since a listed category is never at -1,
     * getItemPosition then reports the page as moved.
     */
    public int getCategoryIndex() {

        Bundle args = getArguments();
        if (args != null) {
            return args.getInt("categoryIndex", -1);
        } else {
            return -1;
        }
    }

    /**
     * Falls back to the string "-1" when the arguments or the key are missing.
     */
    private String getCategorySequence() {

        return getArguments() == null ? "-1" : getArguments().getString(
                "categorySequence", "-1");
    }

    /**
     * Looks the entry up again on every call, so callers see the dispatcher's current entry for
     * this key; returns null while the fragment is being removed.
     */
    public CategoryEntry getCategory() {

        CategoryEntry category;

        if (super.isRemoving()) {
            LOG.warn(TAG, "getCategory(), detached");
            category = null;
        } else {
            category = ActionDispatcher.getInstance().getCategory(getCategorySequence());
        }

        return category;

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the same keys as newInstance, so a restored fragment can resolve its category
        // again.
        if (outState != null) {
            outState.putString("categorySequence",
                    getCategorySequence());

            outState.putInt("categoryIndex", getCategoryIndex());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LOG.debug(TAG, "onCreate()");

        // A null category is only logged; onBoardUpdated returns early for it and the load task
        // yields an empty list.
        category = getCategory();
        if (category == null) {
            LOG.error(String.format("%s: Category ID: %s, mCategory is null", TAG, getCategorySequence()));
        }

        // Created before any view; onDestroy recycles its views and clears it, after which the
        // event handlers leave it alone.
        adapter = new BinderGridAdapter(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        LOG.info("onCreateView()");

        View v = inflater.inflate(R.layout.fragment_binder_grid, container,
                false);

        contentView = v;
        gridView = (BounceGridView) v.findViewById(R.id.gridview);
        loadingView = (ProgressBar) v.findViewById(R.id.pb_binder_loading);
        // The scroll listener toggles the adapter's scrolling flag, so covers are not loaded
        // during flings.
        gridView.setOnScrollListener(new CategoryScrollListener(this));
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        int columnWidth;
        // Column width is the first item-size constant scaled by screen density; for example, 100
        // at density 2.0 gives 200 pixels.
        float f = UiUtils.getDensity(BinderApplicationDelegate
                .getContext());

        float[] itemSize;
        if (AndroidUtils.isTablet(BinderApplicationDelegate.getContext())) {
            itemSize = DisplayConstants.photoSizeLarge;
            columnWidth = (int) (f * itemSize[0]);
        } else {
            itemSize = DisplayConstants.photoSizeSmall;
            columnWidth = (int) (f * itemSize[0]);
        }

        gridView.setAdapter(adapter);

        // Begin view event handling and delegation.
        gridView.setColumnWidth(columnWidth);
        gridView.setOnItemClickListener(new CategoryItemClickListener(this));
        gridView.setRecyclerListener(new CategoryRecycleListener(this));
        gridView.setOnItemLongClickListener(this);
        // End view event handling and delegation.

        if (loadTask == null) {
            if (loadingView != null) {
                loadingView.setVisibility(View.VISIBLE);
            }
            loadTask = new LoadBoardsTask(this);
            // Posted on the current thread's looper; the runnable skips execution if onDestroy has
            // cleared loadTask by then.
            new Handler().postDelayed(new DelayedLoadRunnable(this), 800L);
        }
    }

    @Override
    public void onPause() {
        LOG.debug(TAG, "onPause()");

        super.onPause();
    }

    @Override
    public void onResume() {
        LOG.debug(TAG, "onResume() - category: " + categoryName);

        super.onResume();
    }

    @Override
    public void onDestroy() {

        LOG.debug(TAG, "onDestroy() - category: " + categoryName);

        // Once the adapter is cleared, later bus handlers and the load result leave the grid
        // untouched.
        if (adapter != null) {
            ViewRecycler.recycleViews(adapter);
            adapter = null;
        }

        if (loadTask != null) {
            // Cancels a running or pending load with interruption, and clearing the field stops
            // the delayed runnable from executing it.
            loadTask.cancel(true);
            loadTask = null;
        }

        super.onDestroy();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Registration lasts from attach to detach, so bus events reach this fragment only while
        // it is attached.
        BusHolder.getInstance().register(this);
    }

    @Override
    public void onDetach() {

        BusHolder.getInstance().unregister(this);

        super.onDetach();
    }

    private void onEditingChanged(boolean isEditing) {
        refreshAdapter();
    }

    private void refreshAdapter() {

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * A new board in this category goes before the current last item, or is appended when there is
     * exactly one item, and then the list is re-sorted newest first. For example, with three items
     * pos is 2 and the board goes before the third; with none, pos is clamped to 0.
     */
    private void onBoardCreated(BoardState binder) {
        if (adapter == null) {

            LOG.debug(TAG, "userBoardCreated, it is conversation! name=" + binder.getBoardName());
            return;

        }

        boolean binderChanged = false;

        if (ActionDispatcher.getInstance().isBoardInCategory(binder, category)) {
            int pos = adapter.getCount() - 1;
            if (pos == 0) {
                adapter.add(new ItemStateHolder(binder));
            } else {
                if (pos < 0) {
                    pos = 0;
                }

                adapter.insert(new ItemStateHolder(binder), pos);
            }

            binderChanged = true;
        }

        if (binderChanged) {
            adapter.refresh();

            refreshAdapter();
        }
    }

    /**
     * Boards still in this category are added or refreshed; boards that left it are dropped if
     * this grid holds them.
     */
    private void onBoardUpdated(BoardState binder) {

        if (binder == null || category == null || adapter == null) {
            return;
        }

        if (ActionDispatcher.getInstance().isBoardInCategory(binder, category)) {
            adapter.addOrUpdateBoard(binder);
        } else {
            boolean containing = adapter.containsBoard(binder);

            // Move binder from old category to new category.
            if (containing) {
                adapter.removeBoard(binder);
            }
        }
    }

    /**
     * The message appears only when this grid held the board and the board is marked dirty.
     */
    private void onBoardRemoved(BoardState board) {
        if (adapter != null && adapter.removeBoard(board)) {
            if (board.isDirty()) {
                String message = getString(R.string.Binder_is_removed_from_Business_Library, board.getBoardName());
                super.showMessage(message);
            }
        }
    }

    /**
     * Returns null for positions outside the adapter; the adapter must be non-null when this is
     * called.
     */
    private BoardState getBoard(int position) {
        BoardState b = null;
        if (position >= 0 && position < adapter.getCount()) {
            ItemStateHolder holder = adapter.getItem(position);
            b = holder.getBinder();
        }
        return b;
    }

    /**
     * Accepts the board through the dispatcher when a data source exists, then reports its uid to
     * any registered clip listener with target view 0.
     */
    @Override
    public void onApprove(int position) {
        BoardState b = getBoard(position);
        if (b != null) {
            final GroupDataSource dataSource = ActionDispatcher.getInstance().getDataSource();
            if (dataSource != null) {
                ActionDispatcher.getInstance().accept(b.getBoardUid());
            }

            if (ClipRegistry.getListener() != null) {
                Bundle extras = new Bundle();
                extras.putInt("@BELRAZO_BINDER_TARGET_VIEW@", 0);
                ClipRegistry.getListener().onResult(b.getBoardUid(), extras);
            }
        }
    }

    /**
     * Declining goes straight to the data source, and no clip listener is told.
     */
    @Override
    public void onReject(int position) {
        BoardState b = getBoard(position);
        if (b != null) {
            final GroupDataSource dataSource = ActionDispatcher.getInstance().getDataSource();
            if (dataSource != null) {
                dataSource.declineBoard(b);
            }
        }
    }

    /**
     * Bus entry for Token events: type 113 goes to onPositionEvent, type 127 reads an isEditing
     * flag that only triggers a redraw, and other types are ignored.
     */
    @com.squareup.otto.Subscribe
    public void processEvent(Token token) {
        switch (token.getType()) {
            case 113: {
                onPositionEvent(token);
                break;
            }

            case 127: {
                boolean isEditing = token.getBundle().getBoolean("isEditing");
                onEditingChanged(isEditing);
                break;
            }

            default:
                break;
        }

    }

    /**
     * Types 2 and 7 redraw the grid; types 4, 5 and 6 carry a BoardState that is passed to
     * onBoardCreated, onBoardUpdated and onBoardRemoved; other types are ignored.
     */
    @com.squareup.otto.Subscribe
    public void onBoardListViewEvent(StartMessage event) {

        switch (event.getType()) {
            case 2:
            case 7: {
                LOG.debug(TAG, "onBoardRequestSuccess()");
                refreshAdapter();
                break;
            }

            case 4: {
                onBoardCreated((BoardState) event.getData());
                break;
            }

            case 5: {
                onBoardUpdated((BoardState) event.getData());
                break;
            }

            case 6: {
                onBoardRemoved((BoardState) event.getData());
                break;
            }

            default:
                break;
        }
    }

    /**
     * Accepts the board at the bundle's position, where -1 or a missing key means none; unlike
     * onApprove, no clip listener is notified.
     */
    private void onPositionEvent(Token token) {

        Bundle args = token.getBundle();
        if (args == null) {
            return;
        }

        int position = args.getInt("position", -1);

        if (position != -1) {

            BoardState b = getBoard(position);
            GroupDataSource dataSource = ActionDispatcher.getInstance().getDataSource();
            if (b != null && dataSource != null) {
                ActionDispatcher.getInstance().accept(b.getBoardUid());
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        // Returning true consumes every long press, so no item click follows it, and nothing else
        // happens.
        return true;
    }

    // Dispatches a pending event to its handler.
    @Override
    protected void onPendingItem(Object message) {

        // Routes a queued message through the same handlers as a live bus event, chosen by its
        // runtime type; messages of other types are dropped.
        if (message instanceof Token) {
            processEvent((Token) message);
        }

        if (message instanceof StartMessage) {
            onBoardListViewEvent((StartMessage) message);
        }
    }

}
