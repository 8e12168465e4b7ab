/*
 * Adapts a list of board tasks for an Android list and inserts at most one collapsible header
 * above the completed tasks, which are the tasks whose isExpanded flag is set.
 * notifyDataSetChanged drives the data flow: the base class refreshes items, rebuildVisibleList
 * picks the task rows, rebuildCompletedHeader places the header, and only then are views rebound.
 * List positions mix header and task rows, so toDataIndex converts a position into an index in
 * visibleTasks. Ordering comes from TaskComparator, and the three click listener classes read and
 * write this adapter's package-private fields.
 */
package com.belrazo.binder.todo;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.board.BoardItem;
import com.belrazo.binder.board.Member;
import com.belrazo.binder.board.MemberEntry;
import com.belrazo.binder.todo.TodoListFragment.TaskSortType;
import com.belrazo.binder.widget.MXAvatarImageView;
import com.belrazo.jhk.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The three listener interfaces carry clicks from the rows back to the owning screen. Any of them
 * may be null, in which case the click triggers no callback or the count is not reported.
 */
public class TaskListAdapter extends com.belrazo.binder.adapter.BaseListAdapter3<BoardItem> {
    public interface TaskCheckListener {
        void onTaskCheckChanged(BoardItem task, boolean checked);
    }

    public interface TaskStarListener {
        void onTaskStarChanged(BoardItem task, boolean locked);
    }

    public interface CompletedCountListener {
        void onCompletedCountChanged(int count);
    }

    private static Logger logger = LoggerFactory
            .getLogger(TaskListAdapter.class);

    private final Context context;
    private final LayoutInflater inflater;
    /**
     * The rows shown as tasks, rebuilt from items on every notifyDataSetChanged;
     * CompletedHeaderClickListener reports its size when the section expands.
     */
    final List<BoardItem> visibleTasks;
    /**
     * When false, rebuildCompletedHeader adds no header and completedCount stays 0.
     */
    private boolean showCompleted;
    private int listType;
    private boolean editMode;
    private boolean dragMode;

    /**
     * Set by filter while a non-empty query is active; no row is selectable during a search.
     */
    private boolean searching = false;
    private boolean selectionEnabled = false;


    /**
     * Scratch reference to the task being bound in bindView; it holds only the last bound row.
     */
    private com.belrazo.binder.board.BoardItem currentTask = null;
    /**
     * Starts as CUSTOMIZE, so the comparator follows originalItems order until setSortMode or
     * moveTask changes it.
     */
    TaskSortType sortMode = TaskSortType.CUSTOMIZE;

    /**
     * When true, bindView disables both the check box and the star box on every task row.
     */
    private boolean locked = false;

    /**
     * List position of the highlighted row, -1 for none; TaskCheckClickListener resets it when a
     * task is checked.
     */
    int selectedPosition = -1;

    final TaskCheckListener taskCheckListener;
    final TaskStarListener taskStarListener;
    final CompletedCountListener completedCountListener;

    private final View.OnClickListener completedHeaderClickListener = new CompletedHeaderClickListener(
            this);

    /**
     * Number of tasks from the first completed one to the end of items, or 0 when there is no
     * header.
     */
    private int completedCount;
    private int headerCount;
    /**
     * Maps a list position to the header's label pair. It holds at most one entry, and being a
     * TreeMap lets toDataIndex walk the keys in ascending order and stop early.
     */
    private TreeMap<Integer, Pair<String, String>> headerLabels;

    /**
     * Whether completed tasks are listed under the header; CompletedHeaderClickListener toggles
     * it.
     */
    boolean completedExpanded = false;

    /**
     * newView attaches this TaskCheckClickListener to each row's check box, and
     * assigneeClickListener, a TaskStarClickListener, to the star box.
     */
    private final View.OnClickListener starClickListener = new TaskCheckClickListener(
            this);


    private final View.OnClickListener assigneeClickListener = new TaskStarClickListener(
            this);



    /**
     * Scratch Time objects used by TaskComparator for each comparison; only compareTasks and
     * compareByTime write them.
     */
    final Time tempTime1 = new Time();
    final Time tempTime2 = new Time();
    private Comparator<? super BoardItem> sortComparator = new TaskComparator(this);


    public TaskListAdapter(Context context, boolean showCompleted,
                           int listType, TaskCheckListener taskCheckListener,
                           TaskStarListener taskStarListener,
                           CompletedCountListener completedCountListener) {
        // The base class falls back to the application context when context is null.
        super(context != null ? context : BinderApplicationDelegate.getContext());

        this.context = context;
        editMode = false;
        dragMode = false;
        inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        this.visibleTasks = new ArrayList<>();

        this.showCompleted = showCompleted;
        this.listType = listType;


        this.taskCheckListener = taskCheckListener;
        this.taskStarListener = taskStarListener;
        this.completedCountListener = completedCountListener;

        this.completedCount = 0;
        this.headerCount = 0;
        this.headerLabels = new TreeMap<Integer, Pair<String, String>>();

        // Builds the derived rows right away, so getCount is consistent before the first
        // notifyDataSetChanged.
        rebuildVisibleList();
        rebuildCompletedHeader();
    }

    /**
     * Rebinds the list so the old row loses the selected background and the new row gets it.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    /**
     * Takes effect only at the next bind, because no refresh is triggered here.
     */
    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * Copies items into visibleTasks: all of them when the completed section is expanded,
     * otherwise only non-null tasks whose isExpanded flag is clear.
     */
    public void rebuildVisibleList() {
        visibleTasks.clear();
        if (showCompleted) {
            if (this.completedExpanded) {
                visibleTasks.addAll(this.items);
            } else {
                for (BoardItem task : this.items) {
                    if (task != null && !task.isExpanded())
                        visibleTasks.add(task);
                }
            }
        }
    }

    /**
     * Finds the first completed task in items, puts the header at that index, and counts that task
     * and every task after it as completed, so it needs the comparator to have moved completed
     * tasks to the end. For example, with five items whose first completed one is at index 3,
     * completedCount is 2 and the header key is 3. When the section is collapsed, visibleTasks
     * then holds the three open tasks, so the header is the fourth row.
     */
    public void rebuildCompletedHeader() {
        headerLabels.clear();

        completedCount = 0;
        int start = 0;
        if (this.showCompleted) {
            start = this.items.size();
        }
        // start is 0 when showCompleted is false, so the loop is skipped and no header is made.
        for (int i = 0; i < start; i++) {
            BoardItem c = this.items.get(i);
            if (c.isExpanded()) {
                completedCount = start - i;
                String label = context.getResources()
                        .getQuantityString(
                                R.plurals.label_completed_tasks_heading,
                                completedCount, completedCount);
                // Both halves of the pair hold the same label; bindView reads only the first.
                headerLabels.put(i, new Pair<String, String>(label, label));
                break;
            }
        }
    }

    public int getCompletedCount() {
        return completedCount;
    }

    /**
     * Case-insensitive substring test on the title; a task with an empty or null title never
     * matches.
     */
    @Override
    public boolean matchesQuery(com.belrazo.binder.board.BoardItem task,
                                String query) {
        boolean matches = false;
        String title = task.getTodoTitle();
        if (!TextUtils.isEmpty(title))
            matches |= title.toLowerCase().contains(query.toLowerCase());

        return matches;
    }

    /**
     * Hands the base class the TaskComparator, whose result depends on the current sortMode.
     */
    @Override
    protected Comparator<? super com.belrazo.binder.board.BoardItem> getComparator() {
        return this.sortComparator;
    }

    /**
     * Header rows count as list positions alongside visibleTasks, so a position must go through
     * toDataIndex before it indexes visibleTasks.
     */
    @Override
    public int getCount() {
        return visibleTasks.size() + headerLabels.size();
    }

    /**
     * Returns null for the header position; isSelectable and bindView rely on that.
     */
    public com.belrazo.binder.board.BoardItem getTask(int position) {
        if (headerLabels.containsKey(position)) {
            return null;
        } else {
            return visibleTasks.get(toDataIndex(position));
        }
    }

    @Override
    public BoardItem getItem(int position) {
        return getTask(position);
    }

    /**
     * Returns 2 for the header row and 0 for task rows; newView and bindView switch on these
     * values.
     */
    @Override
    public int getItemViewType(int position) {
        if (headerLabels.containsKey(position)) {
            return 2;
        }
        return 0; // return task view
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Subtracts the number of header keys at or before position. With the header at 3, position 5
     * gives 5 - 1 = 4, and position 2 stays 2. The header's own position would yield the index of
     * the row after it, so callers check headerLabels first.
     */
    public int toDataIndex(int position) {
        int iPosition = 0;
        if (headerLabels.size() > 0) {
            for (int k : headerLabels.keySet()) {
                if (k <= position) {
                    iPosition++;
                } else {
                    break;
                }
            }
        }
        return position - iPosition;
    }

    @Override
    protected void bindView(View view, Context context, int i) {
        // Only task rows get the selection highlight; a color of 0 resets a reused view to a
        // transparent background.
        switch (getItemViewType(i)) {
            case 0:
                if (i == selectedPosition) {
                    view.setBackgroundColor(context.getResources().getColor(
                            R.color.list_cell_selected));
                } else {
                    view.setBackgroundColor(0);
                }
        }

        switch (getItemViewType(i)) {
            case 2:
                LabelViewHolder labelHolder = null;
                // A view whose tag is not a LabelViewHolder is left unbound.
                if (view.getTag() instanceof LabelViewHolder) {
                    labelHolder = (LabelViewHolder) view.getTag();
                }
                if (headerLabels.get(i) != null && labelHolder != null) {
                    labelHolder.labelView.setText(headerLabels.get(i).first);
                    // The click handler and expand indicator are wired only when the completed
                    // section is enabled; the indicator mirrors completedExpanded.
                    if (showCompleted) {
                        labelHolder.section
                                .setOnClickListener(completedHeaderClickListener);
                        labelHolder.indicator.setChecked(this.completedExpanded);
                    }
                }
                break;

            case 0:
                TaskViewHolder taskHolder = null;
                if (view.getTag() instanceof TaskViewHolder) {
                    taskHolder = (TaskViewHolder) view.getTag();
                }
                if (taskHolder != null) {
                    currentTask = this.getTask(i);
                    if (currentTask != null) {
                        // The check and star boxes carry the data index in their tags, and the
                        // click listeners read it back to find the task.
                        int dataIndex = toDataIndex(i);
                        taskHolder.checkBox.setTag(Integer.valueOf(dataIndex));
                        taskHolder.starredBox.setTag(Integer.valueOf(dataIndex));

                        boolean isExpanded = currentTask.isExpanded();

                        taskHolder.checkBox.setChecked(isExpanded);

                        // Completed tasks cannot be starred; while the adapter is locked, the star
                        // box is disabled for every task.
                        taskHolder.starredBox.setClickable(!isExpanded);
                        if (this.locked)
                            taskHolder.starredBox.setEnabled(false);
                        else
                            taskHolder.starredBox.setEnabled(!isExpanded);
                        taskHolder.starredBox.setChecked(currentTask.isLocked());

                        taskHolder.checkBox.setEnabled(!this.locked);

                        String title = currentTask.getTodoTitle();

                        if (TextUtils.isEmpty(title)) {
                            taskHolder.titleView.setText(R.string.Unknown);
                        } else {
                            taskHolder.titleView.setText(title);
                        }

                        if (isExpanded) {
                            taskHolder.titleView.setTextColor(BinderApplicationDelegate
                                    .getColorResource(R.color.textview_text_disabled));
                        } else {
                            taskHolder.titleView.setTextColor(BinderApplicationDelegate
                                    .getColorResource(R.color.text_tasklist_title));
                        }

                        if (currentTask.getTodoDueDate() == 0) {
                            taskHolder.subtitleView.setVisibility(View.GONE);
                        } else {
                            taskHolder.subtitleView.setVisibility(View.VISIBLE);
                        }

                        if (currentTask.hasMatchingSource()) {
                            taskHolder.attachmentIcon.setVisibility(View.GONE);
                        } else {
                            taskHolder.attachmentIcon.setVisibility(View.VISIBLE);
                        }

                        // The comment icon shows only for a positive unread count and is disabled
                        // on completed tasks.
                        if (currentTask.countUnread() <= 0) {
                            taskHolder.commentIcon
                                    .setVisibility(View.GONE);
                        } else {
                            taskHolder.commentIcon.setVisibility(View.VISIBLE);
                            taskHolder.commentIcon.setEnabled(!isExpanded);
                        }

                        // getTodoDueDate() is used as the due date in milliseconds; 0 means no due date
                        // and hides the subtitle.
                        long dueDate = currentTask.getTodoDueDate();
                        if (dueDate == 0) {
                            taskHolder.subtitleView.setVisibility(View.GONE);
                        } else {
                            // Setup due date label
                            String label = com.belrazo.binder.util.AndroidUtils
                                    .formatRelativeDate(BinderApplicationDelegate
                                            .getContext(), dueDate);
                            taskHolder.subtitleView.setText(label);

                            // Dates before today turn red, and today's or future dates use the
                            // blue text color; see getDueDateColor.
                            int dueDateColor = getDueDateColor(dueDate);

                            taskHolder.subtitleView.setTextColor(dueDateColor);
                        }

                        // The attachment icon ends up visible when the task has a matching source
                        // and is disabled if the task is completed.
                        if (currentTask.hasMatchingSource()) {
                            taskHolder.attachmentIcon.setVisibility(View.VISIBLE);
                            taskHolder.attachmentIcon.setEnabled(!isExpanded);
                        } else {
                            taskHolder.attachmentIcon.setVisibility(View.GONE);
                        }

                        // Setup Assignee
                        Member assignee = currentTask.getThumbnailResource();
                        // Avatar fallback order: a team assignee gets the default team picture,
                        // and a person gets their avatar path plus a sort letter. Without an
                        // assignee, the alternate contact is tried, and with neither the avatar is
                        // hidden.
                        if (assignee != null) {
                            if (assignee.isTeam()) {
                                taskHolder.assigneeAvatar
                                        .setAvatarPictureResource(R.drawable.default_team_avatar);
                            } else {
                                String path = null;
                                if (assignee.getAvatarUri() != null)
                                    path = assignee.getAvatarUri().getPath();
                                taskHolder.assigneeAvatar
                                        .setAvatarPicture(path,
                                                com.belrazo.binder.contacts.ContactItem
                                                        .getSortLetter(assignee));
                            }

                            taskHolder.assigneeAvatar.setVisibility(View.VISIBLE);
                        } else {
                            MemberEntry contact = currentTask
                                    .getAlternateResource();
                            if (contact != null) {
                                String path = null;
                                if (contact.getPictureUri() != null)
                                    path = contact.getPictureUri().getPath();
                                taskHolder.assigneeAvatar
                                        .setAvatarPicture(path,
                                                com.belrazo.binder.contacts.ContactItem
                                                        .getSortLetter(contact));
                                taskHolder.assigneeAvatar.setVisibility(View.VISIBLE);
                            } else {
                                // Show an empty placeholder
                                taskHolder.assigneeAvatar
                                        .setAvatarPictureResource(0);
                                taskHolder.assigneeAvatar.setVisibility(View.GONE);
                            }
                        }
                        // Completed titles get strike-through by OR-ing the flag in; otherwise the
                        // flag is masked out, which also clears it on a reused view.
                        if (isExpanded)
                            taskHolder.titleView.setPaintFlags(taskHolder.titleView
                                    .getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        else
                            taskHolder.titleView.setPaintFlags(taskHolder.titleView
                                    .getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));

                        // The whole row is disabled for completed tasks.
                        view.setEnabled(!isExpanded);

                    }
                }

                break;
        }
    }

    @Override
    protected View newView(Context context, int i,
                                     ViewGroup viewGroup, int index) {
        View view = null;
        // Header rows are inflated against the parent without attaching to it, while task rows are
        // inflated with no parent.
        switch (getItemViewType(i)) {
            case 2:
                view = inflater.inflate(R.layout.task_label_listitem,
                        viewGroup, false);
                view.setTag(new LabelViewHolder(view));

                break;

            case 0:
                view = inflater.inflate(
                        R.layout.task_listitem,
                        null);
                // Each task row gets its holder and click listeners once, here; bindView only
                // updates tags and state.
                view.setTag(new TaskViewHolder(view,
                        starClickListener,
                        assigneeClickListener));
                com.belrazo.binder.util.ViewRecycler.trackView(this, view);
                break;
        }

        return view;
    }

    /**
     * Must be greater than every value getItemViewType returns (0 and 2), so 3 is the smallest
     * valid count.
     */
    @Override
    public int getViewTypeCount() {
        return 3;
    }

    /**
     * Red only for a date before now that is not today, so a time earlier today stays blue. For
     * example, a due date of yesterday is red and one from this morning is blue.
     */
    private int getDueDateColor(long dueDate) {
        if (!DateUtils.isToday(dueDate) && (dueDate < System.currentTimeMillis()))
            return context.getResources().getColor(R.color.text_overdue_red);
        else
            return context.getResources().getColor(
                    R.color.text_taskdetails_blue_text);
    }

    /**
     * Caches a task row's child views, looked up once per inflated row.
     */
    static class TaskViewHolder {
        public CheckBox checkBox;
        public CheckBox starredBox;
        public TextView titleView;
        public TextView subtitleView;
        public ImageView attachmentIcon;
        public ImageView commentIcon;
        public MXAvatarImageView assigneeAvatar;
        public ImageView dragHandle;
        public RelativeLayout rowLayout;

        /**
         * checkListener goes on the check box and starListener on the star box.
         */
        public TaskViewHolder(View view, View.OnClickListener checkListener,
                              View.OnClickListener starListener) {
            checkBox = (CheckBox) view.findViewById(R.id.task_checkbox);
            starredBox = (CheckBox) view
                    .findViewById(R.id.task_starred_checkbox);
            titleView = (TextView) view
                    .findViewById(R.id.task_title_textview);
            subtitleView = (TextView) view
                    .findViewById(R.id.task_subtitle_textview);
            attachmentIcon = (ImageView) view
                    .findViewById(R.id.task_attachment_imageview);
            commentIcon = (ImageView) view
                    .findViewById(R.id.task_comment_imageview);
            assigneeAvatar = (MXAvatarImageView) view
                    .findViewById(R.id.task_assign_placeholder);

            checkBox.setOnClickListener(checkListener);
            starredBox.setOnClickListener(starListener);

            dragHandle = (ImageView) view
                    .findViewById(R.id.drag_move_imageview);
            rowLayout = (RelativeLayout)view.findViewById(R.id.main_relative_layout);
        }
    }

    /**
     * section is the tap target for toggling the completed tasks, and indicator shows whether they
     * are expanded.
     */
    static class LabelViewHolder {
        public View section;
        public TextView labelView;
        public CheckBox indicator;

        public LabelViewHolder(View view) {
            section = view.findViewById(R.id.task_label_section);
            labelView = (TextView) view.findViewById(R.id.task_label);
            indicator = (CheckBox) view.findViewById(R.id.task_label_indicator);
        }
    }

    /**
     * Order matters: the base class refreshes items first, the visible rows and the header are
     * then derived from that list, and only after both are views rebound. That way getCount and
     * the positions match what is drawn.
     */
    @Override
    public void notifyDataSetChanged() {
        super.refreshItems();
        this.rebuildVisibleList();
        this.rebuildCompletedHeader();
        super.notifyDataSetChanged();
    }

    /**
     * Changes the comparator's mode and refreshes; applySortMode alone changes the mode without a
     * refresh.
     */
    public void setSortMode(TaskSortType type) {
        applySortMode(type);
        notifyDataSetChanged();
    }

    public void applySortMode(TaskSortType type) {
        sortMode = type;
    }

    /**
     * Counts the open-task rows by removing the header and, when the section is expanded, the
     * completed tasks. With 3 open and 2 completed tasks, expanded gives 6 - 2 - 1 = 3 and
     * collapsed gives 4 - 1 = 3.
     */
    public int getActiveCount() {
        if (getCompletedCount() == 0) {
            return getCount();
        }

        if (completedExpanded == true)
            return getCount() - getCompletedCount() - 1;

        return getCount() - 1;
    }

    /**
     * Records whether a search is active before the base class applies the filter; isSelectable
     * reads the flag.
     */
    @Override
    public void filter(String text) {
        if (TextUtils.isEmpty(text))
            searching = false;
        else
            searching = true;

        super.filter(text);
    }

    /**
     * Returns the adapter's own items list itself, so changes made by the caller affect the
     * adapter.
     */
    public List<BoardItem> getTasks() {
        return this.items;
    }

    /**
     * Indexes originalItems, not the list rows, and only below the open-task count; any other
     * position returns null.
     */
    public BoardItem getVisibleTask(int position) {
        return originalItems != null && (-1) < position
                && position < getActiveCount() ? originalItems.get(position) : null;
    }

    public void setSelectionEnabled(boolean enabled) {
        this.selectionEnabled = enabled;
    }


    /**
     * Switches to CUSTOMIZE so the comparator orders tasks by their originalItems index, then
     * moves the task and refreshes. Both indices must be below getActiveCount, so completed tasks
     * cannot be moved; an out-of-range move still changes the sort mode.
     */
    public void moveTask(int from, int to) {
        this.sortMode = TaskSortType.CUSTOMIZE;
        if (this.originalItems.size() > 0 && from >= 0 && from < getActiveCount()
                && to >= 0
                && to < getActiveCount()) {
            com.belrazo.binder.board.BoardItem task = this.originalItems.get(from);
            // Removing first shifts the later tasks, so to is a position in the shortened list:
            // moving 0 to 2 in A, B, C gives B, C, A.
            this.originalItems.remove(task);
            this.originalItems.add(to, task);
            notifyDataSetChanged();
        }
    }

    /**
     * Only open task rows are selectable, and only while selection is enabled and no search is
     * active; a header position yields null and returns false.
     */
    public boolean isSelectable(int position) {
        com.belrazo.binder.board.BoardItem task = this.getTask(position);
        return task != null && selectionEnabled && !task.isExpanded()
                && !searching;
    }
}
