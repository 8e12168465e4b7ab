/*
 * Shows the tasks of a set of binders in one searchable list, with an end-side drawer holding a
 * TaskDetailsFragment for the tapped task. The binder list and the selected task are static, so
 * they survive fragment recreation and are shared with LoadTasksTask, which fills the adapter
 * after onViewCreated starts it. Bus events from the binder layer append to or reload the list.
 * The selected task decides which board session getBoardModel opens for the details pane.
 * Forwarding or moving a task stores it as pendingTask and opens a binder picker; token 154 then
 * completes the action.
 */
package com.belrazo.binder.todo;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.BusHolder;
import com.belrazo.binder.activity.DialogStackActivity;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.board.BinderModel;
import com.belrazo.binder.board.BinderSession;
import com.belrazo.binder.board.BoardController;
import com.belrazo.binder.board.BoardItem;
import com.belrazo.binder.board.BoardContents;
import com.belrazo.binder.board.BoardState;
import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.fragment.ActionBarProvider;
import com.belrazo.binder.fragment.BaseDialogFragment;
import com.belrazo.binder.member.SelectBinderForwardFragment;
import com.belrazo.binder.message.PayloadMessage;
import com.belrazo.binder.message.ResumeMessage;
import com.belrazo.binder.message.Token;
import com.belrazo.binder.util.ClipboardUtil;
import com.belrazo.binder.util.FragmentUtil;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.util.ViewRecycler;
import com.belrazo.binder.widget.ProgressHud;
import com.belrazo.jhk.R;

import java.util.ArrayList;
import java.util.List;

public class MyTaskListFragment extends BaseDialogFragment
        implements DrawerLayout.DrawerListener, TextWatcher, View.OnClickListener,
        AdapterView.OnItemClickListener, DialogStackActivity.BackPressHandler, ActionBarProvider,
        TaskListAdapter.TaskCheckListener, TaskListAdapter.TaskStarListener,
        TaskListAdapter.CompletedCountListener, TaskDetailsFragment.TaskDetailsCallback {
    /**
     * Null until onViewCreated; the drawer callbacks use it without a check because they only fire
     * once it is set.
     */
    private DrawerLayout drawerLayout = null;
    private TaskDetailsFragment detailsFragment = null;

    /**
     * Package-visible so LoadTasksTask can fill it; null before onViewCreated.
     */
    TaskListAdapter taskAdapter = null;

    @Override
    public void onCompletedCountChanged(int completedCount) {
        // Moves the list to position completedCount; with 3 completed the fourth row is brought
        // into view.
        ListView listView = this.getListView();
        listView.setSelection(completedCount);
    }

    /**
     * Set by newInstance, and replaced by a copy with one more binder in onBinderTasksChanged. It
     * is read on a background thread by LoadTasksTask and later by the binder callbacks. A null
     * value collects no tasks.
     */
    static List<BoardState> binders = null;

    public static MyTaskListFragment newInstance(List<BoardState> boardList) {
        MyTaskListFragment fragment = new MyTaskListFragment();
        // Kept in a static field rather than in arguments, so every instance and LoadTasksTask
        // read the latest list.
        binders = boardList;
        // Resetting the static selection stops a task chosen in an earlier instance from reopening
        // the drawer on restore.
        selectedTask = null;
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy, so events arrive for the fragment's whole life.
        BusHolder.getInstance().register(this);
    }

    @Override
    public boolean isBackHandled() {
        // If drawer layout is open, just close drawer layout.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.END)) {
            drawerLayout.closeDrawers();
            return true;
        }
        // False lets the activity run its normal back handling.
        return false;
    }

    @com.squareup.otto.Subscribe
    public void processEvent(final Token token) {
        switch (token.getType()) {
            // Token 154 completes a forward or move chosen in the binder picker, with the target
            // binder in the spare slot.
            case 154:
                Bundle data = token.getBundle();
                if (data != null) {
                    BoardState targetBinder = (BoardState) token.getSpare();
                    String type = data.getString("invite_type");
                    if (type.equals("TODO")) {
                        // A missing copy_to flag counts as copy, as in the 219 branch.
                        boolean copyTo = data.getBoolean("copy_to", true);
                        if (pendingTask != null && boardModelHolder != null) {
                            BinderSession currentBoard = boardModelHolder.getSession();
                            if (currentBoard != null) {
                                // Hands the pending task and target binder to the session; when
                                // copyTo is false the task is also passed to addBinder, the same
                                // call deleteTask makes.
                                currentBoard.moveBinder(pendingTask, targetBinder);
                                if (!copyTo) {
                                    currentBoard.addBinder(pendingTask);
                                }
                            }
                            // Cleared even when there is no current session, so a later token
                            // cannot act on the same task again.
                            pendingTask = null;
                            int messageId = R.string.Move_successfully;
                            // copyTo true shows the forwarded message and false the moved one.
                            if (copyTo) {
                                messageId = R.string.Forwarded_successfully;
                            }
                            UiUtils.showLongToast(getActivity(), messageId);
                        }
                    }
                }
                break;
            // Token 219 starts a move or copy for the task carried in the spare slot, by opening
            // the binder picker.
            case 219:
                Bundle taskData = token.getBundle();
                if (taskData != null) {
                    boolean copyTo = taskData.getBoolean("copy_to", true);
                    moveOrCopyTask((BoardItem) token.getSpare(), copyTo);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        if (boardModelHolder != null) {
            // Closes the session getBoardModel opened before dropping the controller.
            boardModelHolder.closeSession();
            boardModelHolder = null;
        }
        // Releases the row views the adapter holds.
        ViewRecycler.recycleViews(taskAdapter);
        BusHolder.getInstance().unregister(this);
        super.onDestroy();
    }

    /**
     * Appends the filtered items of each non-null binder in list order, without clearing tasks or
     * dropping duplicates; a null list adds nothing. It runs on LoadTasksTask's background thread
     * and on the main thread from the binder callbacks.
     */
    void collectTasks(List<BoardItem> tasks, List<BoardState> boardList) {
        if (boardList != null) {
            for (BoardState board : boardList) {
                if (board != null) {
                    List<BoardItem> filteredTasks = board.getFilteredItems();
                    if (filteredTasks != null && !filteredTasks.isEmpty()) {
                        tasks.addAll(filteredTasks);
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        // Stored in the base class field as well as returned.
        contentView = inflater.inflate(R.layout.fragment_my_task_list, container, false);
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Stays up until LoadTasksTask's onPostExecute dismisses it.
        ProgressHud.showLoading(getActivity());
        final ListView taskList = getListView();
        taskList.setOnItemClickListener(this);
        EditText et_search = (EditText) view.findViewById(R.id.et_search);
        if (et_search != null) {
            et_search.addTextChangedListener(this);
        }
        // This fragment listens for check, star and completed-count changes. The adapter must
        // exist before the load task below delivers its result.
        taskAdapter = new TaskListAdapter(getActivity(), true, 0, this, this, this);
        setListAdapter(taskAdapter);

        new LoadTasksTask(this).execute();

        // The drawer holding the task details, opened from the end side.
        drawerLayout = (DrawerLayout) view.findViewById(R.id.drawer_layout);
        // This fragment handles the open and close events that switch the lock mode.
        drawerLayout.setDrawerListener(this);
        // Locked closed so it cannot be swiped open; showTaskDetails opens it in code and
        // onDrawerOpened then unlocks it.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        if (savedInstanceState == null) {
            detailsFragment = new TaskDetailsFragment();
            Bundle arguments = new Bundle();
            arguments.putBoolean("isFromMyTask", true);
            // isFromMyTask tells the details fragment it is hosted by this list.
            FragmentUtil.addFragmentById(this.getChildFragmentManager(), detailsFragment, arguments, R.id.todo_details);
        } else {
            detailsFragment = (TaskDetailsFragment) FragmentUtil
                    .findFragmentById(this.getChildFragmentManager(), R.id.todo_details);
            // The static selection outlives the recreated view, so it is shown again in the new
            // drawer.
            if (selectedTask != null) {
                showTaskDetails(selectedTask);
            }

        }
        if (detailsFragment != null) {
            // The callback lets the details pane ask for the board session and report when its
            // view is created or a task is deleted.
            detailsFragment.setCallback(this);
        }
    }

    /**
     * View.OnClickListener *
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_left_text:
                // The left text button finishes the hosting stack activity.
                UiUtils.finishStackActivity(getActivity());
                break;
        }
    }

    @Override
    public ActionBarConfigurator createActionBarCallback(boolean finish) {
        // finish is ignored; the same configurator is returned either way.
        return new MyTaskActionBarConfig(this);
    }

    final String getTitle() {
        // Read by MyTaskActionBarConfig for the action bar title.
        return BinderApplicationDelegate.getString(R.string.Assigned_to_me);
    }

    @Override
    public void onTaskCheckChanged(BoardItem task, boolean completed) {
        if (task != null) {
            // Recorded as the selection before the service call, which also points getBoardModel
            // at this task's session.
            selectedTask = task;
            BinderModel.getInstance().getService().setTaskCompleted(task, completed);
        }
    }

    @Override
    public void onTaskStarChanged(BoardItem task, boolean favorite) {
        if (task != null) {
            selectedTask = task;
            // Stores the star state through the shared service.
            BinderModel.getInstance().getService().updateTask(task, favorite);
        }
    }

    /**
     * AdapterView.OnItemClickListener *
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final BoardItem task = (BoardItem) getListAdapter().getItem(position);
        showTaskDetails(task);
        if (taskAdapter != null) {
            // Marks the row as selected after the details are shown and the drawer is asked to
            // open.
            taskAdapter.setSelectedPosition(position);
        }
    }

    private void showTaskDetails(final BoardItem task) {
        // Set first so that any getBoardModel call made while showing details uses this task.
        selectedTask = task;
        // Show task details view
        if (detailsFragment != null) {
            detailsFragment.showTaskDetails(task);
        }
        if (drawerLayout != null) {
            // Opening in code works even while the drawer is locked closed.
            drawerLayout.openDrawer(Gravity.END);
        }
    }

    /**
     * DrawerLayout.DrawerListener *
     */
    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        // Unlocked while open so the user can swipe it shut.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        // Relocked, and the selection cleared so getBoardModel returns null until another task is
        // chosen.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        selectedTask = null;
        if (detailsFragment != null) {
            // Lets the details pane reset its title once it is hidden.
            detailsFragment.resetTitleView();
        }
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    /**
     * Holds at most one open board session, for selectedTask's key; replaced when the selection
     * moves to another board and closed in onDestroy.
     */
    private BoardController boardModelHolder;

    /**
     * Returns null when nothing is selected. Otherwise it keeps the current controller when its
     * session label equals the task key, or closes it and opens one with forBoardId; for example,
     * a session labelled A and a task keyed B closes A and opens B. A controller whose session is
     * null is kept and asked again.
     */
    @Override
    public BinderSession getBoardModel() {
        BinderSession boardViewModel = null;
        if (selectedTask != null) {
            String newId = selectedTask.getKey();
            if (boardModelHolder != null) {
                boardViewModel = boardModelHolder.getSession();
                if (boardViewModel != null && !TextUtils
                        .equals(boardViewModel.getLabel(), newId)) {
                    boardModelHolder.closeSession();
                    boardModelHolder = null;
                }
            }
            if (boardModelHolder == null) {
                boardModelHolder = BoardController.forBoardId(newId);
            }
            boardViewModel = boardModelHolder.getSession();
        }
        return boardViewModel;
    }

    /**
     * Task waiting for the picker's result; set by forwardTask and moveOrCopyTask, then used and
     * cleared by token 154.
     */
    private BoardItem pendingTask = null;

    @Override
    public void onDetailsViewCreated() {
        // Shows a selection made before the details view existed, as after a restore.
        if (selectedTask != null) {
            showTaskDetails(selectedTask);
        }
    }

    @Override
    public void onTaskDeleted() {
        // Closing fires onDrawerClosed, which clears the selection.
        drawerLayout.closeDrawers();
    }

    /**
     * Reloads the whole list when the given binder is one of the listed ones, compared by
     * reference; other binders are ignored.
     */
    public void onBinderAdded(BoardState binder) {
        if (binders != null && !binders.isEmpty()) {
            for (BoardState b : binders) {
                if (binder == b) {
                    ArrayList<BoardItem> tasks = new ArrayList<>();
                    collectTasks(tasks, binders);
                    if (taskAdapter != null) {
                        taskAdapter.clear();
                        // Replaces rather than appends, so the adapter matches the binders
                        // exactly.
                        taskAdapter.setItems(tasks);
                        taskAdapter.notifyDataSetChanged();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Adds this binder to the listed ones and its tasks to those listed. A null or empty result
     * leaves the current contents unchanged.
     */
    public void onBinderTasksChanged(BoardState binder) {
        if (binder != null) {
            // Only a binder with at least one filtered task changes anything.
            List<BoardItem> tasks = binder.getFilteredItems();
            if (tasks != null && !tasks.isEmpty()) {
                if (taskAdapter != null) {
                    if (binders != null) {
                        // Copies before adding, so the list passed to newInstance is never
                        // modified; with no static list only the adapter grows.
                        binders = new ArrayList<>(binders);
                        binders.add(binder);
                    }
                    // Appends without clearing, unlike the full reload in onBinderAdded and
                    // onBinderChanged.
                    taskAdapter.addItems(tasks);
                    taskAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reloads the tasks of all listed binders when the given binder is one of them.
     *
     * @param binder The target binder.
     */
    public void onBinderChanged(BoardState binder) {
        if (binders != null && !binders.isEmpty()) {
            for (BoardState b : binders) {
                // Matched by reference, like onBinderAdded.
                if (binder == b) {
                    ArrayList<BoardItem> tasks = new ArrayList<>();
                    collectTasks(tasks, binders);
                    if (taskAdapter != null) {
                        taskAdapter.clear();
                        taskAdapter.setItems(tasks);
                        taskAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    // Begin TextWatcher
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (taskAdapter != null) {
            // Each keystroke refilters the adapter with the whole search text.
            taskAdapter.filter(s.toString());
            taskAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
    // End TextWatcher

    @com.squareup.otto.Subscribe
    public void onBoardViewEvent(PayloadMessage event) {
        switch (event.getType()) {
            // Event 49 clears the details pane's reference, and 54 refreshes the task it shows.
            case 49:
                if (detailsFragment != null) {
                    detailsFragment.onReferenceChanged((BoardContents) null);
                }
                break;
            case 54:
                if (detailsFragment != null) {
                    detailsFragment.refreshTask();
                }
                break;
        }
    }

    @com.squareup.otto.Subscribe
    public void onUserContactEvent(ResumeMessage event) {
        // Types 0, 1 and 2 carry a binder routed to the append, added and changed handlers; 16 to
        // 19 only redraw the current rows.
        switch (event.getType()) {
            case 0:
                BoardState binder = (BoardState) event.getPayload();
                if (binder != null) {
                    onBinderTasksChanged(binder);
                }
                break;
            case 1:
                BoardState addedBinder = (BoardState) event.getPayload();
                if (addedBinder != null) {
                    onBinderAdded(addedBinder);
                }
                break;
            case 2:
                BoardState changedBinder = (BoardState) event.getPayload();
                if (changedBinder != null) {
                    onBinderChanged(changedBinder);
                }
                break;
            case 16:
                taskAdapter.notifyDataSetChanged();
                break;
            case 17:
                taskAdapter.notifyDataSetChanged();
                break;
            case 18:
                taskAdapter.notifyDataSetChanged();
                break;
            case 19:
                taskAdapter.notifyDataSetChanged();
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only group 8 entries are acted on; a position past the adapter's end is consumed with no
        // action.
        if (item.getGroupId() == 8) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)
                    item.getMenuInfo();
            if (info.position >= getListAdapter().getCount()) {
                return true;
            }
            final BoardItem task = (BoardItem) getListAdapter().getItem(info.position);
            // The item's order picks the action: 0 delete, 1 copy title, 2 forward.
            switch (item.getOrder()) {
                case 0:
                    deleteTask(task);
                    break;
                case 1:
                    if (task != null) {
                        // Copies the title text, not the task's key.
                        String itemId = task.getTodoTitle();
                        Activity activity = getActivity();
                        // Copies the task's title.
                        ClipboardUtil.copyText(activity, itemId);
                        UiUtils.showCenteredToast(activity, getString(R.string.Copied_Successfully));
                    }
                    break;
                case 2:
                    forwardTask(task);
                    break;
                default:
                    break;
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Acts only through the current session, so it does nothing before getBoardModel has opened
     * one.
     */
    private void deleteTask(BoardItem task) {
        if (task != null && boardModelHolder != null) {
            BinderSession currentBoard = boardModelHolder.getSession();
            if (currentBoard != null) {
                // The task is passed to the session's addBinder.
                currentBoard.addBinder(task);
            }
        }
    }

    /**
     * Stores the task and opens the binder picker with the source board's label; unlike
     * moveOrCopyTask it puts no copy_to flag in the bundle.
     */
    private void forwardTask(BoardItem task) {
        if (task != null && boardModelHolder != null) {
            BinderSession currentBoard = boardModelHolder.getSession();
            if (currentBoard != null) {
                pendingTask = task;
                Bundle b = new Bundle();
                b.putString("sourceBoardId", currentBoard.getLabel());
                b.putString("invite_type", "TODO");
                b.putBoolean("show_current_binder", false);
                UiUtils.startStackActivity(getActivity(), MXStackActivity.class,
                        SelectBinderForwardFragment.class.getName(), b);
            }
        }
    }

    /**
     * Same steps as forwardTask, with the chosen copy flag added to the bundle.
     */
    private void moveOrCopyTask(BoardItem task, boolean copy) {
        if (task != null && boardModelHolder != null) {
            BinderSession currentBoard = boardModelHolder.getSession();
            if (currentBoard != null) {
                pendingTask = task;
                Bundle b = new Bundle();
                b.putString("sourceBoardId", currentBoard.getLabel());
                b.putString("invite_type", "TODO");
                // The copy choice travels with the picker request.
                b.putBoolean("copy_to", copy);
                b.putBoolean("show_current_binder", false);

                UiUtils.startStackActivity(getActivity(), MXStackActivity.class,
                        SelectBinderForwardFragment.class.getName(), b);
            }
        }
    }

    /**
     * Selected Task
     */
    private static BoardItem selectedTask = null;
}
