package com.belrazo.binder.todo;

import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.otto.Subscribe;
import com.belrazo.binder.BusHolder;
import com.belrazo.binder.FeatureToggles;
import com.belrazo.binder.activity.DialogStackActivity;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.board.BinderSession;
import com.belrazo.binder.board.BoardController;
import com.belrazo.binder.board.BoardItem;
import com.belrazo.binder.board.BoardContents;
import com.belrazo.binder.board.BoardState;
import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.fragment.ActionBarProvider;
import com.belrazo.binder.fragment.BaseFragment;
import com.belrazo.binder.livemeet.MeetManager;
import com.belrazo.binder.member.SelectBinderForwardFragment;
import com.belrazo.binder.message.PayloadMessage;
import com.belrazo.binder.message.Token;
import com.belrazo.binder.util.BinderUtils;
import com.belrazo.binder.util.FragmentUtil;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.jhk.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Todo home page: the task list with a drawer that shows the selected task's details.
 */
public class TodoFragment extends BaseFragment
        implements
        DrawerLayout.DrawerListener,
        View.OnClickListener,
        DialogStackActivity.BackPressHandler,
        ActionBarProvider,
        TodoListFragment.TaskListListener,
        TaskDetailsFragment.TaskDetailsCallback {
    /**
     * Created in onCreate and released in onDestroy; every task operation here is skipped while it
     * is null.
     */
    private BinderSession todoManager = null;
    private TodoListFragment todoList;
    private TaskDetailsFragment todoDetails;
    private DrawerLayout drawerLayout;
    /**
     * The task shown in the drawer. addTask sets it, onDrawerClosed clears it, and
     * onSaveInstanceState saves its owner id.
     */
    private BoardItem selectedTodo;
    /**
     * Task waiting for the user to pick a target board; set by startCopyOrMove and cleared once
     * case 154 applies it.
     */
    private BoardItem pendingTodo;
    /**
     * Static, so each new instance reads the board from the last newInstance call, not from its
     * arguments.
     */
    private static BoardState board;
    private long currentTodoSequence;

    /**
     * Must run before the fragment's onCreate, because onCreate builds the controller from the
     * static board.
     */
    public static TodoFragment newInstance(BoardState board) {
        TodoFragment f = new TodoFragment();
        TodoFragment.board = board;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration lets the two @Subscribe methods receive bus events; onDestroy unregisters
        // to match.
        BusHolder.getInstance().register(this);
        BoardController c = BoardController.create(board, true);
        todoManager = c.getSession();
    }

    @Override
    public void onDestroy() {
        if (todoManager != null) {
            todoManager.release();
            todoManager = null;
        }
        BusHolder.getInstance().unregister(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_task_list, container, false);
        return contentView;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_left_text) {
            UiUtils.finishStackActivity(getActivity());
        }
    }

    @Subscribe
    public void onBoardViewEvent(PayloadMessage msg) {
        // Both handled types act only on the details child. Type 49 clears its reference contents
        // with null, type 54 reloads the shown task, and other types are ignored.
        switch (msg.getType()) {
            case 49:
                if (todoDetails != null) {
                    todoDetails.onReferenceChanged((BoardContents) null);
                }
                break;
            case 54:
                if (todoDetails != null) {
                    todoDetails.refreshTask();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The drawer starts locked closed so it cannot be swiped open. It is opened only through
        // addTask and unlocked in onDrawerOpened.
        drawerLayout = (DrawerLayout) view.findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerListener(this);
        // Locked closed so it cannot be swiped open; addTask opens it in code, and onDrawerOpened
        // unlocks it.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        setupChildFragments(savedInstanceState);

        if (null == savedInstanceState) {
            if (selectedTodo != null) {
                addTask(selectedTodo);
            }
        } else {
            // A value of 0 means no task was selected. For example, a saved owner id of 42 is
            // looked up with getBinderById(42) and reopened in the drawer.
            currentTodoSequence = savedInstanceState.getLong("current_todo_sequence", 0L);
            if (currentTodoSequence != 0L && todoManager != null) {
                selectedTodo = todoManager.getBinderById(currentTodoSequence);
                addTask(selectedTodo);
            }
        }

        // Runs after setupChildFragments, so a recreated details child also gets this fragment as
        // its callback.
        if (todoDetails != null) {
            todoDetails.setCallback(this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (selectedTodo != null) {
            // Saved only while a task is selected; otherwise restore reads the default 0 and opens
            // nothing.
            outState.putLong("current_todo_sequence", selectedTodo.getOwnerId());
        }
    }

    @Override
    public boolean isBackHandled() {
        // An open end drawer is closed and the back press is consumed. Otherwise false lets the
        // activity handle back.
        boolean handled = false;
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.END)) {
            drawerLayout.closeDrawers();
            handled = true;
        }
        return handled;
    }

    @Override
    public ActionBarConfigurator createActionBarCallback(boolean backPage) {
        return new TodoActionBarCallback(this);
    }

    // begin of DrawerListener
    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {

    }

    @Override
    public void onDrawerOpened(View drawerView) {
        // Unlocked while open so the user can swipe the drawer shut.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        // Relocking and clearing the selection means the next recreation restores no task.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        selectedTodo = null;
        if (todoDetails != null) {
            todoDetails.resetTitleView();
        }
    }

    @Override
    public void onDrawerStateChanged(int newState) {

    }
    // end of DrawerListener

    // begin of TaskListListener
    @Override
    public List<BoardItem> getCustomOrder() {
        // With no session, an empty list is returned instead of null.
        return todoManager == null ? new ArrayList<BoardItem>() : todoManager.getPendingBinders();
    }

    @Override
    public boolean isInputEnabled() {
        // Input is disabled until a session exists and reports itself open.
        return todoManager == null ? false : todoManager.isOpen();
    }

    @Override
    public void addTask(BoardItem todo) {
        // The shared path for list clicks, new chat items, restore and onDetailsViewCreated: it
        // records the selection, fills the details and opens the drawer.
        selectedTodo = todo;
        if (todoDetails != null) {
            todoDetails.showTaskDetails(todo);
        }
        if (drawerLayout != null) {
            drawerLayout.openDrawer(GravityCompat.END);
        }
    }

    @Override
    public void postMessage(String message) {
        if (todoManager != null) {
            todoManager.getBinderByName(message);
        }
    }

    @Override
    public void setTaskChecked(BoardItem todo, boolean checked) {
        if (todoManager != null) {
            todoManager.setBinderActive(todo, checked);
        }
    }

    @Override
    public void setTaskCompleted(BoardItem todo, boolean completed) {
        if (todoManager != null) {
            todoManager.setBinderFlag(todo, completed);
        }
    }

    @Override
    public void deleteTask(BoardItem todo) {
        if (todo != null && todoManager != null) {
            todoManager.addBinder(todo);
        }
    }

    @Override
    public void editTask(BoardItem todo) {
        // Editing reuses the board picker flow with copy_to set to true.
        startCopyOrMove(todo, true);
    }

    @Override
    public void setTasks(List<BoardItem> tasks) {
        if (tasks != null && todoManager != null) {
            todoManager.countBinderList(tasks);
        }
    }

    @Override
    public void swapTasks(BoardItem todo1, BoardItem todo2) {
        if (todo1 != null && todoManager != null) {
            todoManager.linkBinder(todo1, todo2);
        }
    }

    @Override
    public List<BoardItem> getTasks() {
        return todoManager == null ? new ArrayList<BoardItem>() : todoManager.getBinders();
    }
    // end of TaskListListener

    // begin of ConversationHost
    @Override
    public boolean isLiveMeetActive() {
        return MeetManager.isMeetStarted();
    }

    @Override
    public void stopLiveMeet() {
        if (MeetManager.isMeetStarted()) {
            MeetManager.endMeet(null);
        }
    }

    @Override
    public void sendText(String text) {
        postMessage(text);
    }

    @Override
    public void onChatItemAdded(BoardItem item) {
        // A newly added item is opened in the details drawer at once.
        addTask(item);
    }

    /**
     * Only the task shown in the details drawer is refreshed.
     */
    @Override
    public void onChatItemUpdated(BoardItem item) {
        // Items are compared by reference, so only the same object as the selection triggers a
        // refresh.
        if (item != null && item == selectedTodo && todoDetails != null) {
            todoDetails.refreshTask();
        }
    }

    /**
     * A removed task that is open in the details drawer closes the drawer.
     */
    @Override
    public void onChatItemRemoved(BoardItem item) {
        if (item != null && item == selectedTodo && drawerLayout != null) {
            drawerLayout.closeDrawers();
        }
    }
    // end of ConversationHost

    // begin of TaskDetailsCallback
    @Override
    public BinderSession getBoardModel() {
        return todoManager;
    }

    @Override
    public void onDetailsViewCreated() {
        // Replays addTask for a selection made before the details view existed, such as one
        // restored from saved state.
        if (selectedTodo != null) {
            addTask(selectedTodo);
        }
    }

    @Override
    public void onTaskDeleted() {
        drawerLayout.closeDrawers();
    }
    // end of TaskDetailsCallback

    public BinderSession getTodoManager() {
        return todoManager;
    }

    // begin of TaskListListener
    public boolean isSearchEnabled() {
        return false;
    }

    public void onTodoClicked(BoardItem todoItem) {
        addTask(todoItem);
    }

    public void onTodoLongClicked(BoardItem todoItem) {

    }

    public void onTodoEditRequested(BoardItem todoItem) {
        editTask(todoItem);
    }

    public void onTaskListEmpty() {

    }

    public void onSearchTextChanged(String text) {

    }
    // end of TaskListListener

    @Subscribe
    public void processEvent(Token token) {
        // Token types are matched by number: 154 applies a pending copy or move, 219 starts one,
        // and other types are ignored.
        switch (token.getType()) {
            case 154:
                Bundle data = token.getBundle();
                if (data != null) {
                    BoardState targetBinder = (BoardState) token.getSpare();
                    String invition_type = data.getString("invite_type");
                    if (invition_type.equals("TODO")) {
                        // A missing flag counts as copy. With copy_to false the task goes through
                        // moveBinder and then addBinder, the same call deleteTask makes, and the
                        // move toast is shown.
                        boolean copy_to = data.getBoolean("copy_to", true);
                        if (pendingTodo != null && todoManager != null) {
                            todoManager.moveBinder(pendingTodo, targetBinder);
                            if (!copy_to) {
                                todoManager.addBinder(pendingTodo);
                            }
                            pendingTodo = null;
                            UiUtils.showLongToast(getActivity(), copy_to ? R.string.Forwarded_successfully : R.string.Move_successfully);
                        }
                    }
                }
                break;

            case 219:
                Bundle bundle = token.getBundle();
                if (bundle != null) {
                    // A missing flag counts as copy; the task travels in the token's spare object.
                    boolean copyTo = bundle.getBoolean("copy_to", true);
                    BoardItem task = (BoardItem) token.getSpare();
                    startCopyOrMove(task, copyTo);
                }
                break;
            default:
                break;
        }
    }

    private void setupChildFragments(Bundle savedInstanceState) {
        if (FeatureToggles.getInstance().isTodoEnabled()) {
            // On recreation the FragmentManager has already restored the child, so it is looked up
            // rather than added a second time.
            if (savedInstanceState == null) {
                todoList = new TodoListFragment();
                Bundle args = new Bundle();
                args.putBoolean("lazy_loading_enabled", false);
                FragmentUtil.addFragmentById(getChildFragmentManager(), todoList, args, R.id.todo_list_container);
            } else {
                todoList = (TodoListFragment) FragmentUtil.findFragmentById(getChildFragmentManager(), R.id.todo_list_container);
            }
            if (todoList != null) {
                // The listener is not part of saved state, so it is set again on every view
                // creation.
                todoList.setListener(this);
            }
        }

        if (savedInstanceState == null) {
            todoDetails = new TaskDetailsFragment();
            FragmentUtil.addFragmentById(getChildFragmentManager(), todoDetails, null, R.id.todo_details);
        } else {
            todoDetails = (TaskDetailsFragment) FragmentUtil.findFragmentById(getChildFragmentManager(), R.id.todo_details);
        }
    }

    /**
     * The bundle's invite_type and copy_to keys are the same ones processEvent's case 154 reads
     * when the pick comes back.
     */
    private void startCopyOrMove(BoardItem task, boolean copy_to) {
        if (task == null || todoManager == null) {
            return;
        }
        pendingTodo = task;
        Bundle bundle = new Bundle();
        bundle.putString("sourceBoardId", todoManager.getLabel());
        bundle.putString("invite_type", "TODO");
        bundle.putBoolean("copy_to", copy_to);
        UiUtils.startStackActivity(getActivity(), MXStackActivity.class, SelectBinderForwardFragment.class.getName(), bundle);
    }

    final String getBoardTitle() {
        return BinderUtils.getBoardTitle(board);
    }
}
