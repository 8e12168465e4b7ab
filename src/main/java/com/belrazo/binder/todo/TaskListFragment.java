/*
 * Screen that lists task boards with a search box. onCreate registers on the event bus, shows a
 * loading HUD and schedules loadTasks 800 ms later. loadTasks builds a fresh TaskListAdapter2 from
 * the boards with updates and always dismisses the HUD. After that, bus ResumeMessages add, update
 * or remove boards in place, and typing filters the adapter. Tapping a row opens either the
 * assigned-to-me list or one board's task list. The fragment also serves as the adapter's count
 * provider by counting incomplete items across the listed boards.
 */
package com.belrazo.binder.todo;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.belrazo.binder.BusHolder;
import com.belrazo.binder.board.BinderModel;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.BoardItem;
import com.belrazo.binder.board.BoardState;
import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.fragment.ActionBarProvider;
import com.belrazo.binder.fragment.BaseDialogFragment;
import com.belrazo.binder.message.ResumeMessage;
import com.belrazo.binder.message.Token;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.widget.ProgressHud;
import com.belrazo.jhk.R;

import java.util.ArrayList;
import java.util.List;

public class TaskListFragment extends BaseDialogFragment implements TextWatcher, View.OnClickListener,
        ActionBarProvider, TaskListAdapter2.TaskCountProvider {

    private TaskListAdapter2 adapter = null;

    /**
     * Package-visible so ListScrollListener can hide its keyboard. It stays null until
     * onViewCreated.
     */
    EditText searchEdit = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Paired with unregister in onDestroy; without this call, the Subscribe handler below
        // would not receive messages.
        BusHolder.getInstance().register(this);

        // The Handler is bound to the thread running onCreate. The HUD shown next stays up until
        // loadTasks dismisses it.
        new Handler().postDelayed(new ReloadTasksRunnable(this), 800);
        ProgressHud.showLoadingCancelable(getActivity(), false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_main_task_list, container, false);
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        searchEdit = (EditText) view.findViewById(R.id.et_search);
        if (searchEdit != null) {
            searchEdit.addTextChangedListener(this);
        }
        // The base class supplies the list view once the content view exists.
        super.getListView().setOnScrollListener(new ListScrollListener(this));
    }

    @Override
    public void onActivityCreated(Bundle outState) {
        super.onActivityCreated(outState);
    }

    final void loadTasks() {
        // If the fragment is no longer attached, building is skipped but the HUD is still
        // dismissed.
        if (getActivity() != null) {
            // Each call replaces any earlier adapter with a new one that already holds the
            // Assigned to me row. Boards are sorted after they are added, so that row stays on
            // top.
            adapter = new TaskListAdapter2(getActivity(), this);
            List<BoardState> tasks = BinderModel.getInstance().getBoardsWithUpdates();
            if (tasks != null && !tasks.isEmpty()) {
                adapter.addItems(tasks);
                adapter.sort();
            }
            super.setListAdapter(adapter);
        }
        ProgressHud.dismissLocked(); // always dismiss loading
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BusHolder.getInstance().unregister(this);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        // The item is compared by reference with the shared placeholder to choose which screen
        // opens. The data is handed over through static setters before the activity starts.
        BoardState task = (BoardState) l.getAdapter().getItem(position);
        if (task != null) {
            if (task == TaskListAdapter2.assignedToMe) {
                MXMyTaskListActivity.setTasks(collectTasksWithItems());
                UiUtils.startStackActivity(getActivity(), MXMyTaskListActivity.class, null, null, true);
            } else {
                MXTaskListActivity.setTask(task);
                UiUtils.startStackActivity(getActivity(), MXTaskListActivity.class, null, null, true);
            }
        }
    }

    /**
     * Starts at 1 to skip the Assigned to me row at position 0, and keeps boards that have at
     * least one filtered item.
     */
    private List<BoardState> collectTasksWithItems() {
        List<BoardState> tasks = new ArrayList<BoardState>();
        if (adapter != null) {
            for (int i = 1; i < adapter.getCount(); i++) {
                BoardState ts = adapter.getItem(i);
                if (ts != null) {
                    List<BoardItem> items = ts.getFilteredItems();
                    if (items != null && !items.isEmpty()) {
                        tasks.add(ts);
                    }
                }
            }
        }
        return tasks;
    }

    @Override
    public ActionBarConfigurator createActionBarCallback(boolean tablet) {
        return new TaskActionBarConfigurator(this);
    }

    @Override
    public void onClick(View v) {
        // The left action bar button posts a Token on the bus for other components to handle.
        switch (v.getId()) {
            case R.id.btn_left_image: {
                Token token = new Token(168);
                BusHolder.getInstance().post(token);
            }
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Filters on every keystroke. Before the first load, when the adapter is still null,
        // typing has no effect.
        if (adapter != null) {
            adapter.filter(s.toString());
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @com.squareup.otto.Subscribe
    public void onUserContactEvent(ResumeMessage msg) {
        // Message types 0, 1 and 2 add, update or remove the board carried as data. Other types
        // are ignored.
        switch (msg.getType()) {
            case 0: {
                BoardState task = (BoardState) msg.getData();
                if (task != null) {
                    addTask(task);
                }
            }
                break;
            case 1: {
                BoardState task = (BoardState) msg.getData();
                if (task != null) {
                    updateTask(task);
                }
            }
                break;
            case 2: {
                BoardState task = (BoardState) msg.getData();
                if (task != null) {
                    removeTask(task);
                }
            }
                break;
        }
    }

    /**
     * containsTask compares by reference, so a board is only removed when this exact BoardState
     * instance is listed.
     */
    private void removeTask(BoardState task) {
        if (adapter != null && task != null && containsTask(task)) {
            adapter.removeItem(task);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Only boards where the user's role is BOARD_MEMBER and the page view count is non-zero are
     * listed.
     */
    private void addTask(BoardState task) {
        if (adapter != null && task != null
                && task.getMemberRole() == BinderTypes.BoardInvitedState.BOARD_MEMBER
                && task.getPageViews() != 0) {
            adapter.addItem(task);
            adapter.sort();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * A listed board drops out when its page views reach 0; otherwise it is only re-sorted. An
     * unlisted board is added when it meets the same rule as addTask.
     */
    private void updateTask(BoardState task) {
        if (adapter != null && task != null) {
            if (containsTask(task)) {
                if (task.getPageViews() == 0) {
                    adapter.removeItem(task);
                }

                adapter.sort();
                adapter.notifyDataSetChanged();
            } else if (task.getMemberRole() == BinderTypes.BoardInvitedState.BOARD_MEMBER
                    && task.getPageViews() != 0) {
                adapter.addItem(task);
                adapter.sort();
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Linear scan by reference over the adapter's rows, including the placeholder at position 0.
     */
    private boolean containsTask(BoardState task) {
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                BoardState ts = adapter.getItem(i);
                if (ts == task) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public int getAssignedCount() {
        return countPendingItems();
    }

    /**
     * Sums the incomplete filtered items over every board after position 0; for example, two
     * boards with 3 and 1 open items give 4. It is called while binding the Assigned to me row, so
     * it runs again on each redraw.
     */
    private int countPendingItems() {
        int count = 0;
        if (adapter != null) {
            for (int i = 1; i < adapter.getCount(); i++) {
                BoardState ts = adapter.getItem(i);
                if (ts != null) {
                    List<BoardItem> items = ts.getFilteredItems();
                    if (items != null) {
                        for (BoardItem item : items) {
                            if (!item.isCompleted()) {
                                count++;
                            }
                        }
                    }
                }
            }
        }

        return count;
    }

    @Override
    public int getActivityCount() {
        // Always 0, so an activities row would show 0.
        return 0;
    }

}
