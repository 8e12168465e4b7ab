/*
 * Dialog fragment that lists a binder's to-dos through a TaskListAdapter fed by a TaskListListener
 * host, and keeps the list in step with event-bus messages. The host is set with setListener. It
 * supplies the tasks, decides whether the input field shows, and receives checks, completion
 * changes, deletes and edits. The adapter is attached when the fragment becomes visible under lazy
 * loading (the default), or else once in onActivityCreated. Bus events reload, add, remove or
 * reorder items, the search field filters them, and a drag-sort list lets rows move only within
 * their own active or completed section.
 */
package com.belrazo.binder.todo;

import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;

import com.squareup.otto.Subscribe;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.belrazo.binder.BusHolder;
import com.belrazo.binder.board.BoardItem;
import com.belrazo.binder.conversation.ConversationHost;
import com.belrazo.binder.fragment.BaseDialogFragment;
import com.belrazo.binder.message.PayloadMessage;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.ClipboardUtil;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.jhk.R;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TodoListFragment extends BaseDialogFragment implements TextWatcher, View.OnClickListener, AdapterView.OnItemClickListener,
        PopupMenu.OnMenuItemClickListener, TaskListAdapter.TaskCheckListener, TaskListAdapter.TaskStarListener, TaskListAdapter.CompletedCountListener {
    private static Logger logger = LoggerFactory.getLogger(TodoListFragment.class);
    EditText searchField = null;
    TaskListAdapter adapter;
    TaskListListener listener;
    /**
     * Starts in custom order; only in this mode does a task-order-changed event rebuild the
     * adapter.
     */
    TaskSortType sortType = TaskSortType.CUSTOMIZE;
    Button sendButton;
    ImageView sortButton;
    private ProgressBar progressBar;
    private DragSortListView.DropListener dropListener = new SortDropListener(this);
    private EditText inputField;
    private View bottomLayout;
    private Handler handler = new Handler();

    /**
     * Called by the adapter when its completed count changes; it selects the given position in the
     * list view so that row is shown.
     */
    @Override
    public void onCompletedCountChanged(int position) {
        getListView().setSelection(position);
    }

    /**
     * Sort modes, each with a number that a sort menu item's order is matched against in
     * onMenuItemClick.
     */
    public enum TaskSortType {
        PRIORITY(0),
        DUE_DATE(1),
        ALPHABETICALLY(2),
        ASSIGNEE(3),
        CUSTOMIZE(4);

        private int value;

        TaskSortType(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Linear search over the values; an unknown number such as 9 falls back to CUSTOMIZE
         * rather than failing.
         */
        public static TaskSortType fromValue(int value) {
            TaskSortType[] modes = values();
            for (TaskSortType mode : modes) {
                if (mode.getValue() == value) {
                    return mode;
                }
            }
            return CUSTOMIZE;
        }
    }

    //interface for the object who need to provide tasks to the class.
    public interface TaskListListener extends ConversationHost {

        //get all the tasks for initialization.
        List<BoardItem> getTasks();

        /**
         * These items are appended after getTasks whenever the adapter is loaded or rebuilt.
         */
        List<BoardItem> getCustomOrder();

        void addTask(BoardItem task);

        void swapTasks(BoardItem task1, BoardItem task2);

        void setTaskChecked(BoardItem task, boolean checked);

        void setTasks(List<BoardItem> task);

        /**
         * Read by updateInputVisibility; false hides the input field and locks the adapter.
         */
        boolean isInputEnabled();

        void deleteTask(BoardItem todoItem);

        void setTaskCompleted(BoardItem task, boolean completed);

        void editTask(BoardItem todoItem);

        void postMessage(String text);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter reports checks, stars and completed-count changes back to this fragment,
        // which implements all three listener interfaces; selection is enabled so item clicks can
        // mark a row.
        adapter = new TaskListAdapter(getActivity(), true, 0, this, this, this);
        adapter.setSelectionEnabled(true);
        // The bus registration lasts from onCreate to onDestroy, so events can arrive while views
        // are not yet made; that is why view fields are checked for null before use.
        BusHolder.getInstance().register(this);
    }

    @Override
    public void onDestroy() {
        BusHolder.getInstance().unregister(this);
        super.onDestroy();
    }

    public void setListener(TaskListListener listener) {
        this.listener = listener;
    }

    private void updateInputVisibility() {
        // A missing host counts as input disabled.
        boolean inputEnabled = listener == null ? false : listener.isInputEnabled();

        if (inputField != null) {
            inputField.setVisibility(inputEnabled ? View.VISIBLE : View.GONE);
        }

        if (adapter != null) {
            // With input off the adapter is locked, and it is redrawn so the lock shows at once.
            adapter.setLocked(!inputEnabled);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Reads lazy_loading_enabled from the arguments; with no arguments or no such key, lazy
     * loading is on.
     */
    private boolean isLazyLoadingEnabled() {
        boolean isLazyLoading = true;
        if (getArguments() != null) {
            isLazyLoading = getArguments().getBoolean("lazy_loading_enabled", true);
        }
        return isLazyLoading;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root is kept in the inherited contentView field; the list's inner views are looked
        // up later in onViewCreated.
        contentView = inflater.inflate(R.layout.fragment_board_task_list, container, false);
        bottomLayout = contentView.findViewById(R.id.layout_bottom);
        return contentView;
    }

    /**
     * Drag controller that refuses drags from the row at the adapter's active count and clamps the
     * floating view to the side of that boundary row where the drag began.
     */
    public class TaskDragController extends DragSortController {
        private int dragPosition;
        private int floatViewHeight = -1;
        DragSortListView listView;

        public TaskDragController(DragSortListView listView) {
            super(listView);
            this.listView = listView;
        }

        @Override
        public int startDragPosition(MotionEvent ev) {
            // The row at index getActiveCount cannot be dragged; for example, with 3 active items
            // position 3 returns -1, which means no drag starts. A touch at or past the list's
            // width also returns -1.
            int position = super.dragHandleHitPosition(ev);
            if (position == adapter.getActiveCount()) return -1;
            int width = listView.getWidth();
            int x = (int) ev.getX();
            return x < width ? position : -1;
        }

        @Override
        public View onCreateFloatView(int position) {
            // Remembered so onDragFloatView knows which side of the boundary the drag began on;
            // rows the adapter marks unselectable get no float view and so cannot be dragged.
            dragPosition = position;
            if (!adapter.isSelectable(position)) return null;
            return super.onCreateFloatView(position);
        }

        // keeps the dragged view on its own side of the active/completed boundary
        @Override
        public void onDragFloatView(View view, Point touch, Point offset) {
            int firstPos = listView.getFirstVisiblePosition();
            int dividerHeight = listView.getDividerHeight();
            if (floatViewHeight == -1) {
                floatViewHeight = view.getHeight();
            }

            // Rows after the boundary are held at or below the boundary row's bottom plus the
            // divider. Example: active count 3 and first visible 1 make the boundary child 2; a
            // bottom of 300 and a divider of 2 give a limit of 302, so a touch at 250 moves to
            // 302.
            if (dragPosition > adapter.getActiveCount()) {
                View v = listView.getChildAt(adapter.getActiveCount() - firstPos);
                // The boundary row is null when it is scrolled off screen, and then the touch is
                // left as it is.
                if (v != null) {
                    int limit = v.getBottom() + dividerHeight;
                    if (touch.y < limit) touch.y = limit;
                }
            } else {
                View v = listView.getChildAt(adapter.getActiveCount() - firstPos);
                if (v != null) {
                    // Rows on the active side are kept wholly above the boundary: its top, minus
                    // the divider and minus the float view's own height.
                    int limit = v.getTop() - dividerHeight - view.getHeight();
                    if (touch.y > limit) touch.y = limit;
                }
            }
        }

        @Override
        public void onDestroyFloatView(View view) {
        }
    }

    /**
     * Drags start from the view with the row's main layout id, sorting is on, and the float view
     * is painted in the selected-cell color.
     */
    public DragSortController createDragController(DragSortListView listView) {
        TaskDragController controller = new TaskDragController(listView);
        controller.setDragHandleId(R.id.main_relative_layout);
        controller.setSortEnabled(true);
        controller.setBackgroundColor(getResources().getColor(R.color.list_cell_selected));
        controller.setDragInitMode(2);
        return controller;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().setEmptyView(view.findViewById(android.R.id.empty));
        getListView().setOnItemClickListener(this);
        ((DragSortListView) getListView()).setDropListener(dropListener);
        // The same controller acts as both float view manager and touch listener, so drag start
        // and the clamping both go through TaskDragController.
        DragSortController controller = createDragController((DragSortListView) getListView());
        ((DragSortListView) getListView()).setFloatViewManager(controller);
        ((DragSortListView) getListView()).setOnTouchListener(controller);
        ((DragSortListView) getListView()).setDragEnabled(true);

        getListView().setOnScrollListener(new ScrollStateListener(this));

        inputField = (EditText) view.findViewById(R.id.et_input);
        inputField.addTextChangedListener(new InputTextWatcher(this));

        searchField = (EditText) view.findViewById(R.id.et_search);
        // The fragment itself watches the search field; each change refilters the adapter in
        // onTextChanged.
        searchField.addTextChangedListener(this);
        progressBar = (ProgressBar) view.findViewById(R.id.pb_binder_loading);

        sortButton = (ImageView) view.findViewById(R.id.iv_sort);
        // The sort button may be missing from the layout, so it is checked; the send button is
        // used without a check.
        if (sortButton != null) {
            sortButton.setOnClickListener(new SortMenuClickListener(this));
        }
        sendButton = (Button) view.findViewById(R.id.btn_send);
        sendButton.setOnClickListener(this);

        // showTasks attaches the adapter only if none is set, so this call and later visibility
        // changes never attach it twice.
        if (getUserVisibleHint()) {
            showTasks();
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // The menu item's order is taken as the sort value, so order 1 picks DUE_DATE and an
        // unmatched order gives CUSTOMIZE; returning false leaves the click unconsumed.
        sortType = TaskSortType.fromValue(menuItem.getOrder());
        setSortType(sortType);
        return false;
    }

    private void setSortType(TaskSortType sortType) {
        this.sortType = sortType;
        if (adapter != null) {
            adapter.setSortMode(sortType);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only under lazy loading does visibility switch the adapter on and off; otherwise it
        // stays attached from onActivityCreated.
        if (isLazyLoadingEnabled()) {
            if (isVisibleToUser) {
                showTasks();
            } else {
                hideTasks();
            }
        }
    }

    private void showTasks() {
        Log.d("To-Do", "onVisible(), begin");
        if (getListAdapter() == null) {
            super.setListAdapter(adapter);
        }
        Log.d("To-Do", "onVisible(), end");
    }

    private void hideTasks() {
        Log.d("To-Do", "onInvisible(), begin");
        // Detaching empties the list view, but the adapter keeps its items, so showing again
        // reattaches the same data.
        super.setListAdapter(null);
        Log.d("To-Do", "onInvisible(), end");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without lazy loading the adapter is attached once here and is never removed by
        // visibility changes.
        if (!isLazyLoadingEnabled())
            setListAdapter(adapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (listener != null) {
            // The clicked task is read through the list's current adapter and passed to the host's
            // addTask, and then its position is marked selected.
            BoardItem task = (BoardItem) getListAdapter().getItem(position);
            listener.addTask(task);
            adapter.setSelectedPosition(position);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only group 7 items are handled. The item's order picks the action: 0 deletes through the
        // host, 1 copies the title and shows a toast, and 2 asks the host to edit.
        if (item.getGroupId() == 7) {
            AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            // A position at or past the adapter's count returns true with no action, so no item is
            // read out of range.
            if (menuInfo.position >= getListAdapter().getCount()) {
                return true;
            }
            BoardItem task = (BoardItem) getListAdapter().getItem(menuInfo.position);
            switch (item.getOrder()) {
                case 0:
                    if (listener != null) {
                        listener.deleteTask(task);
                    }
                    break;

                case 1:
                    if (task != null) {
                        ClipboardUtil.copyText(getActivity(), task.getTodoTitle());
                        UiUtils.showCenteredToast(getActivity(), getString(R.string.Copied_Successfully));
                    }
                    break;

                case 2:
                    if (listener != null) {
                        listener.editTask(task);
                    }
            }
        }
        // Handled items still return the superclass result.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_send) {
            sendMessage();
        }
    }

    private void sendMessage() {
        if (inputField != null) {
            String text = inputField.getText().toString();
            // Empty text does nothing; otherwise the field is cleared and the keyboard hidden
            // before the text is used.
            if (!TextUtils.isEmpty(text)) {
                if (inputField != null) {
                    inputField.setText("");
                }
                AndroidUtils.hideSoftInput(inputField.getContext(), inputField);
                // a to-do of the listener's binder, as TodoFragment.postMessage makes it (the
                // conversation's postMessage is its chat's comment)
                if (listener != null && listener.getBoardModel() != null)
                    listener.getBoardModel().getBinderByName(text);
            }
        }
    }

    @Override
    public void onTaskCheckChanged(BoardItem task, boolean checked) {
        if (listener != null && task != null) {
            listener.setTaskChecked(task, checked);
        }
    }

    @Override
    public void onTaskStarChanged(BoardItem task, boolean completed) {
        // A star change reaches the host as the completed flag.
        if (listener != null && task != null) {
            listener.setTaskCompleted(task, completed);
        }
    }

    @Subscribe
    public void onBoardViewEvent(PayloadMessage event) {
        // Types 6 and 59 only refresh input visibility, 54 hides the progress bar and reloads
        // every item, and 115 to 118 add, update, remove or reorder tasks; any other type is
        // ignored.
        switch (event.getType()) {
            case 6:
                updateInputVisibility();
                break;

            case 54: {
                Log.d("To-Do", "BoardViewEvent.Action_onBoardLoadSuccess");
                if (progressBar != null)
                    progressBar.setVisibility(View.GONE);

                if (listener != null) {
                    // Replaces the items with the host's tasks followed by its custom order list,
                    // with no sort, unlike refreshAdapter.
                    adapter.clear();
                    adapter.addItems(listener.getTasks());
                    adapter.addItems(listener.getCustomOrder());
                    adapter.notifyDataSetChanged();
                }

                updateInputVisibility();
                break;
            }

            case 59:
                updateInputVisibility();
                break;

            // task added
            case 115: {
                BoardItem task = (BoardItem) event.getPayload();
                // Each open session of the binder posts its own copy: only this listener's is
                // listed, and the indexOf check keeps it from being added twice.
                if (task != null && adapter != null && adapter.indexOf(task) == -1 && listener != null
                        && (listener.getTasks().contains(task) || listener.getCustomOrder().contains(task))) {
                    adapter.addItem(task);
                    adapter.notifyDataSetChanged();
                }
                break;
            }

            // task updated
            case 116: {
                BoardItem task = (BoardItem) event.getPayload();
                if (task != null) {
                    // Only a redraw is requested; the adapter's items are left as they are.
                    adapter.notifyDataSetChanged();
                }
                break;
            }

            // task removed
            case 117: {
                BoardItem task = (BoardItem) event.getPayload();
                if (task != null) {
                    adapter.removeItem(task);
                    adapter.notifyDataSetChanged();
                }
                break;
            }

            // task order changed
            case 118: {
                // Only custom order reacts. Host tasks are compared by identity with the visible
                // tasks at the same index, for the first tasks.size() positions only. Example:
                // host A,B,C against visible A,C,B differs at index 1, so refreshAdapter runs.
                if (adapter != null && sortType == TaskSortType.CUSTOMIZE) {
                    List<BoardItem> tasks = listener.getTasks();
                    if (tasks != null) {
                        boolean orderSame = true;
                        for (int i = 0; i < tasks.size(); i++) {
                            BoardItem task = tasks.get(i);
                            BoardItem taskInAdapter = adapter.getVisibleTask(i);
                            if(task != taskInAdapter) {
                                orderSame = false;
                                break;
                            }
                        }
                        if (!orderSame) {
                            refreshAdapter();
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Rebuilds from the host like the load event, but also sorts, so the current sort mode
     * applies; listener must be set, since it is dereferenced.
     */
    private void refreshAdapter() {
        adapter.clear();
        adapter.addItems(listener.getTasks());
        adapter.addItems(listener.getCustomOrder());
        adapter.sort();
        adapter.notifyDataSetChanged();
    }

    /**
     * The adapter's tasks are copied before clear, so they survive whatever clear does to its
     * list, and then added back; no redraw is made here, so that is left to the caller.
     */
    final void resetAdapterItems() {
        List<BoardItem> tasks = new ArrayList<>();
        tasks.addAll(adapter.getTasks());
        adapter.clear();
        adapter.addItems(tasks);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Each change refilters with the whole search text and redraws, so deleting characters
        // widens the filter again.
        if (adapter != null) {
            adapter.filter(s.toString());
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
