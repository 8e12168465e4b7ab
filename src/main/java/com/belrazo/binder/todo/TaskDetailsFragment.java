package com.belrazo.binder.todo;

import com.baoyz.actionsheet.ActionSheet;
import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.BusHolder;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.board.BaseTodoManager;
import com.belrazo.binder.board.BinderModel;
import com.belrazo.binder.board.BinderSession;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.BoardContents;
import com.belrazo.binder.board.BoardItem;
import com.belrazo.binder.board.CommentResource;
import com.belrazo.binder.board.DocumentInfo;
import com.belrazo.binder.board.FeedItem;
import com.belrazo.binder.board.GroupInfo;
import com.belrazo.binder.board.Member;
import com.belrazo.binder.board.MemberEntry;
import com.belrazo.binder.board.PageGroupItem;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.board.TodoListener;
import com.belrazo.binder.contacts.ContactItem;
import com.belrazo.binder.filedialog.SelectFilesFragment;
import com.belrazo.binder.filedialog.SessionState;
import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.fragment.ActionBarProvider;
import com.belrazo.binder.fragment.BaseFragment;
import com.belrazo.binder.member.MemberSelectFragment;
import com.belrazo.binder.message.PayloadMessage;
import com.belrazo.binder.message.StopMessage;
import com.belrazo.binder.message.Token;
import com.belrazo.binder.pageview.BasePageViewActivity;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.BinderUtils;
import com.belrazo.binder.util.MXAlertDialog;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.widget.DateTimePicker;
import com.belrazo.binder.widget.MXAvatarImageView;
import com.belrazo.binder.widget.ProgressHud;
import com.belrazo.jhk.R;
import com.belrazo.proto.BelrazoMessages.BoardTodo;

import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.londatiga.android.ActionItem;

public class TaskDetailsFragment extends BaseFragment implements View.OnClickListener,
        TextView.OnEditorActionListener, ActionSheet.ActionSheetListener, ActionBarProvider, TodoListener,
        TaskAttachmentAdapter.AttachmentCallback {
    private static final String TAG = TaskDetailsFragment.class.getSimpleName();
    /**
     * Host that supplies the BinderSession and hears about view creation and task deletion;
     * showTaskDetails fetches a model only while it is set.
     */
    private TaskDetailsCallback callback;

    private ListView detailsList;
    private View headerView;
    private View footerView;
    private View addCommentView;

    /* title and header views */
    private TextView titleText;
    private EditText titleEdit;
    private MXAvatarImageView assigneeAvatar;
    private TextView assigneeText;
    private TextView reminderText;

    /* other views */
    private CheckBox completedCheckBox;
    private CheckBox favoriteCheckBox;
    private TextView dueDateText;
    /**
     * Created once and kept across view recreation; it holds the filtered attachments shown
     * between the header and the footer.
     */
    private TaskAttachmentAdapter adapter;
    private TextView deleteTopicText;
    private TextView createdByText;
    private View deleteItemView;
    private TextView copyOrMoveText;
    private TextView noteText;

    /* these below views is for the last comment */
    private MXAvatarImageView senderAvatar;
    private TextView senderNameText;
    private TextView activityDescText;
    private TextView createDateText;
    private TextView activitiesCountText;

     /* the task can be operated */
    private BoardItem task;
    /**
     * Chooses where completion and favorite changes go: true sends them to the service from
     * BinderModel, false to boardModel. It is read from the arguments on a fresh start and from
     * saved state after recreation.
     */
    private boolean fromMyTask = false;

    /* date picker */
    protected DateTimePicker dateDialog;

    /**
     * Model of the shown task; null until showTaskDetails or refreshTask fetches it, and cleared
     * by releaseTodoModel. While it is null, isTodoReadOnly reports true.
     */
    BaseTodoManager todoModel;
    /**
     * Session taken from the callback in showTaskDetails; its isOpen value drives
     * updateEnabledState.
     */
    BinderSession boardModel;

    /**
     * Update enabled state of UIs
     */
    private void updateEnabledState() {
        // A missing session counts as closed, so the controls below stay disabled until
        // showTaskDetails has set boardModel.
        boolean enabled = true;
        if (boardModel == null) {
            enabled = false;
        } else {
            enabled = boardModel.isOpen();
        }

        if (titleText != null) {
            titleText.setEnabled(enabled);
        }

        if (titleEdit != null) {
            titleEdit.setEnabled(enabled);
        }

        if (assigneeAvatar != null) {
            assigneeAvatar.setEnabled(enabled);
        }

        if (assigneeText != null) {
            assigneeText.setEnabled(enabled);
        }

        if (reminderText != null) {
            reminderText.setEnabled(enabled);
        }

        if (completedCheckBox != null) {
            completedCheckBox.setEnabled(enabled);
        }

        if (favoriteCheckBox != null) {
            favoriteCheckBox.setEnabled(enabled);
        }

        if (dueDateText != null) {
            dueDateText.setEnabled(enabled);
        }

        // The adapter gets the inverse flag and is redrawn so its rows pick up the read-only
        // state.
        if (adapter != null) {
            adapter.setReadOnly(!enabled);
            adapter.notifyDataSetChanged();
        }

        if (deleteItemView != null) {
            deleteItemView.setEnabled(enabled);
        }

        if (deleteTopicText != null) {
            deleteTopicText.setEnabled(enabled);
        }

        if (createdByText != null) {
            createdByText.setEnabled(enabled);
        }

        // When the session is closed, the add-comment entry is hidden rather than disabled.
        if (addCommentView != null) {
            addCommentView.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // After recreation the saved flag is used; on a fresh start the argument is read.
        if (savedInstanceState != null) {
            fromMyTask = savedInstanceState.getBoolean("isFromMyTask", false);
        } else {
            fromMyTask = readFromMyTaskArg();
        }
        // The fragment stays registered until onDestroy, so processEvent and processBoardViewEvent
        // also receive events while the view is gone.
        BusHolder.getInstance().register(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("isFromMyTask", fromMyTask);
        super.onSaveInstanceState(outState);
    }

    /**
     * Missing arguments and a missing key both give false.
     */
    private boolean readFromMyTaskArg() {
        Bundle args = getArguments();
        return args != null ? args.getBoolean("isFromMyTask", false) : false;
    }

    /**
     * Implemented by the host; showTaskDetails calls getBoardModel each time it shows a task with
     * a callback set.
     */
    public interface TaskDetailsCallback {
        public void onDetailsViewCreated();

        public void onTaskDeleted();

        public BinderSession getBoardModel();
    }

    public void setCallback(TaskDetailsCallback cb) {
        this.callback = cb;
    }

    @Override
    public void onPause() {
        // we need to dismiss the date dialog.
        if (dateDialog != null && dateDialog.isShowing()) {
            dateDialog.dismiss();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        BusHolder.getInstance().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-applied on resume so the controls match the session's current open state.
        updateEnabledState();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_task_details, container, false);
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);
        detailsList = (ListView) view.findViewById(R.id.details_content);
        // Long-press menus built by DetailsContextMenuListener are handled in
        // onContextItemSelected.
        detailsList.setOnCreateContextMenuListener(new DetailsContextMenuListener(this));
        /* the list view header */
        headerView = LayoutInflater.from(getActivity()).inflate(R.layout.task_detailview_header, null);
        assigneeText = (TextView) headerView.findViewById(R.id.tv_set_assignee);
        assigneeAvatar = (MXAvatarImageView) headerView.findViewById(R.id.riv_assignee_avatar);
        assigneeAvatar.setBorder(1, -2236963);
        assigneeText.setOnClickListener(this);
        dueDateText = (TextView) headerView.findViewById(R.id.tv_task_due_date);
        dueDateText.setOnClickListener(this);
        reminderText = (TextView) headerView.findViewById(R.id.tv_reminder_me);
        reminderText.setOnClickListener(this);
        // The header takes list position 0, which onContextItemSelected subtracts to reach adapter
        // positions.
        detailsList.addHeaderView(headerView);

        /* the last comment block which will popup the all comments */
        addCommentView = view.findViewById(R.id.tv_add_comment);
        addCommentView.setOnClickListener(this);
        view.findViewById(R.id.last_comment_container).setOnClickListener(this);

        titleText = (TextView) view.findViewById(R.id.title_text);
        titleText.setOnClickListener(this);
        titleEdit = (EditText) view.findViewById(R.id.title_edit);
        titleEdit.setOnEditorActionListener(this);

        // This runs before the last-comment views are looked up, so populateTodoInfo's null checks
        // skip them here; bindTask fills them later.
        populateTodoInfo();

        footerView = LayoutInflater.from(getActivity()).inflate(R.layout.task_detailview_footer, null);
        detailsList.addFooterView(footerView);
        createdByText = (TextView) footerView.findViewById(R.id.tv_delete_description);
        deleteTopicText = (TextView) footerView.findViewById(R.id.tv_delete_topic);
        deleteItemView = footerView.findViewById(R.id.delete_item);
        deleteItemView.setOnClickListener(this);
        noteText = ((TextView) footerView.findViewById(R.id.tv_task_note));
        noteText.setOnClickListener(this);
        copyOrMoveText = (TextView) footerView.findViewById(R.id.tv_task_copy_or_move);
        copyOrMoveText.setOnClickListener(this);

        completedCheckBox = (CheckBox) view.findViewById(R.id.chk_task_completed);
        favoriteCheckBox = (CheckBox) view.findViewById(R.id.chk_task_favorite);
        favoriteCheckBox.setOnClickListener(this);
        completedCheckBox.setOnClickListener(this);

        if (callback != null) {
            callback.onDetailsViewCreated();
        }

        senderAvatar = (MXAvatarImageView) view.findViewById(R.id.iv_sender_avatar);
        senderNameText = (TextView) view.findViewById(R.id.tv_sender_name);
        activityDescText = (TextView) view.findViewById(R.id.tv_activity_description);
        createDateText = (TextView) view.findViewById(R.id.tv_create_date);
        activitiesCountText = (TextView) view.findViewById(R.id.tv_activities_number);

        // Only the first view creation builds the adapter; later ones attach the same adapter to
        // the new ListView.
        if (adapter == null) {
            adapter = new TaskAttachmentAdapter(this);
        }

        if (detailsList != null) {
            detailsList.setAdapter(adapter);
        }
    }

    /**
     * Every view is null-checked because this also runs from onViewCreated before some views are
     * assigned. An empty description string leaves the previous text in place.
     */
    private void populateTodoInfo() {
        if (todoModel != null) {
            // Without an activities list the count text keeps its previous value.
            final List<FeedItem> activities = todoModel.getActivities();
            if (activities != null && activitiesCountText != null) {
                int count = activities.size();
                activitiesCountText.setText(BinderApplicationDelegate.getPluralString(
                        R.plurals.activities, count, new Object[] { Integer.valueOf(count) }));
            }

            // The latest activity is the one with the largest sequence number; its sender, text
            // and relative time fill the last-comment block.
            FeedItem latest = findLatestActivity(activities);
            if (latest != null) {
                URI uri = latest.getAvatarUri();
                String path = null;
                if (uri != null) {
                    path = uri.getPath();
                }
                if (senderAvatar != null) {
                    senderAvatar.setAvatarPicture(path, ContactItem.getSortLetter(latest.getMember()));
                }

                String sender = BinderUtils.getFeedItemName(latest);
                if (senderNameText != null) {
                    senderNameText.setText(sender);
                }
                // Comment activities show the comment text, and other types show the action text
                // built by BinderUtils.
                if (latest.getType() == BinderTypes.FeedType.FEED_TODO_COMMENT) {
                    CommentResource cr = latest.getComment();
                    if (cr != null) {
                        String desc = cr.getText();
                        if (!TextUtils.isEmpty(desc) && activityDescText != null) {
                            activityDescText.setText(desc);
                        }
                    }
                } else {
                    String activity = BinderUtils.getFeedActionText(latest);
                    if (!TextUtils.isEmpty(activity) && activityDescText != null) {
                        activityDescText.setText(activity);
                    }
                }
                if (createDateText != null) {
                    createDateText.setText(AndroidUtils.formatRelativeDate(BinderApplicationDelegate
                            .getContext(), latest.getTimestamp()));
                }
            }
        }
    }

    /**
     * Picks the item with the highest sequence number. Ties keep the earlier item, and items at 0
     * or below are never chosen, so an empty list or a list of only such items gives null.
     * Example: sequences 3, 7, 7 pick the first 7.
     */
    private FeedItem findLatestActivity(List<FeedItem> activities) {
        FeedItem latest = null;
        long sv = 0;
        for (FeedItem f : activities) {
            long s = f.getSequenceNumber();
            if (s > sv) {
                sv = s;
                latest = f;
            }
        }

        return latest;
    }

    @Override
    public ActionBarConfigurator createActionBarCallback(boolean showFromTop) {
        // Each call builds a new configurator that holds this fragment.
        return new DetailsActionBarConfig(this);
    }

    /**
     * Does nothing while read-only. The picker starts at the current due date, or at the current
     * time when the due date is 0; Save goes to ConfirmStartDateListener and Remove to
     * ClearStartDateListener.
     */
    public void showDueDatePicker() {
        if (!this.isTodoReadOnly()) {
            // Closing the title editor first saves any typed title before the dialog takes focus.
            resetTitleView();
            Date date = new Date();
            if (todoModel.getDueDate() != 0)
                date.setTime(todoModel.getDueDate());
            GregorianCalendar calendar = new GregorianCalendar();
            calendar.setTime(date);
            // The new picker replaces dateDialog so that onPause dismisses the one on screen.
            dateDialog = new DateTimePicker(getActivity(), calendar);
            dateDialog.setTitle(R.string.Set_due_date);
            dateDialog.setPositiveButton(R.string.Save, new ConfirmStartDateListener(this));
            dateDialog.setNegativeButton(R.string.Remove, new ClearStartDateListener(this));
            dateDialog.show();
        }
    }

    /**
     * Does nothing while read-only. The picker starts at the reminder's time, or at the current
     * time when there is no reminder or its time is 0, and the confirm listener also receives the
     * calendar.
     */
    public void showReminderPicker() {
        if (!this.isTodoReadOnly()) {
            resetTitleView();
            Date date = new Date();
            // check reminder
            if (todoModel.getReminder() != null && todoModel.getReminder().getTime() != 0) {
                date.setTime(todoModel.getReminder().getTime());
            }
            GregorianCalendar calendar = new GregorianCalendar();
            calendar.setTime(date);
            dateDialog = new DateTimePicker(getActivity(), calendar);
            dateDialog.setTitle(R.string.Remind_me);
            dateDialog.setPositiveButton(R.string.Save, new ConfirmDueDateListener(this, calendar));
            dateDialog.setNegativeButton(R.string.Remove, new ClearDueDateListener(this));
            dateDialog.show();
        }
    }

    /**
     * Only group 2 is acted on. super's result is returned in every case, including after a
     * handled item.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() == 2) {
            switch (item.getItemId()) {
                // delete attachment
                case 0: {
                    // The menu position counts the header, so position 1 maps to adapter item 0;
                    // the range check rejects the header (-1) and the footer (equal to the count).
                    int dataPosition = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position - 1; // minus
                                                                                                               // header
                    Log.d(TAG, "onContextItemSelected try to delete dataPostion=" + dataPosition);
                    if (dataPosition >= 0 && dataPosition < adapter.getCount()) {
                        BoardContents ref = (BoardContents) adapter.getItem(dataPosition);
                        if (todoModel != null) {
                            todoModel.removeReference(ref);
                        }
                    }
                    break;
                }
                // remove assignee
                case 1: {
                    if (todoModel != null) {
                        // Passes a null member to the model, the same call processEvent makes when
                        // token 189 carries nothing.
                        todoModel.removeReminder((Member) null);
                    }
                    break;
                }
                default:
                    break;
            }
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Each click first closes the title editor through resetTitleView, which saves a changed
     * title, and only then dispatches on the view id.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        resetTitleView();

        if (R.id.btn_right_text == id) {
            openPicker();
        } else if (R.id.tv_add_comment == id || R.id.last_comment_container == id) {
            // Both the add-comment entry and the last-comment block open the activities screen,
            // and only add-comment asks for the keyboard.
            openActivities(getActivity(), this.todoModel, this.boardModel, id == R.id.tv_add_comment);
        } else if (R.id.tv_set_assignee == id) {
            if (!isTodoReadOnly()) {
                // The member picker gets the session through a static setter, not through the
                // bundle, which is null.
                MemberSelectFragment.setBoardModel(boardModel);
                Bundle data = null;
                UiUtils.startStackActivity(getActivity(), MXStackActivity.class,
                                MemberSelectFragment.class.getName(), data);
            }
        } else if (R.id.chk_task_completed == id) {
            // CheckBox toggles before its click listener runs, so isChecked is already the new
            // value.
            setCompleted(completedCheckBox.isChecked());
        } else if (R.id.chk_task_favorite == id) {
            if (!this.isTodoReadOnly()) {
                // With fromMyTask the service updates the task; otherwise the session sets the
                // flag, if there is one.
                if (fromMyTask) {
                    BinderModel.getInstance().getService()
                            .updateTask(task, favoriteCheckBox.isChecked());
                } else {
                    if (boardModel != null) {
                        boardModel.setBinderFlag(task, favoriteCheckBox.isChecked());
                    }
                }
            }
        } else if (R.id.delete_item == id) {
            // TaskDeleteListener does the deletion, and only after the user confirms.
            MXAlertDialog.showConfirmDialog(
                    BinderApplicationDelegate.getContext(),
                    null,
                    BinderApplicationDelegate
                            .getString(R.string.Do_you_want_to_delete_the_to_do_item),
                    R.string.Delete, new TaskDeleteListener(this));
        } else if (R.id.tv_reminder_me == id) {
            showReminderPicker();
        } else if (R.id.tv_task_due_date == id) {
            showDueDatePicker();
        } else if (R.id.title_text == id) {
            startTitleEdit();
        } else if (R.id.tv_task_note == id) {
            // jump to task comment edit activity.
            TaskCommentEditFragment.comment = todoModel;
            // The note editor gets the model through a static field, and a closed or missing
            // session opens it without write privilege.
            boolean isBoardOpen = boardModel != null ? boardModel.isOpen() : false;
            Bundle data = new Bundle();
            data.putBoolean("@ReadWritePrivilege@", isBoardOpen);
            UiUtils.startStackActivity(getActivity(), MXStackActivity.class,
                            TaskCommentEditFragment.class.getName(), data);
        } else if (R.id.tv_task_copy_or_move == id) {
            // Copy or move menu
            showCopyOrMoveMenu(v);
        }
    }

    /**
     * Open task activities
     * 
     * @param context
     * @param todoViewModel
     * @param boardViewModel
     * @param showKeyboard
     */
    public static void openActivities(Context context, BaseTodoManager todoViewModel,
            BinderSession boardViewModel, boolean showKeyboard) {
        // Both models are required because the comments screen receives them through static
        // setters before it starts; only the keyboard and privilege flags travel in the bundle.
        if (todoViewModel == null || boardViewModel == null) {
            Log.e(TAG, "openActivities(), todoViewModel or boardViewModel is null");
            return;
        }
        TaskCommentsFragment.setTaskModel(todoViewModel);
        TaskCommentsFragment.setBoardViewModel(boardViewModel);
        Bundle data = new Bundle();
        data.putBoolean("openKeyboard", showKeyboard);
        boolean isOpen = boardViewModel.isOpen();
        data.putBoolean("@ReadWritePrivilege@", isOpen);
        UiUtils.startStackActivity(context, MXStackActivity.class,
                TaskCommentsFragment.class.getName(), data);
    }

    /**
     * Copy (id 0) is always offered, and Move (id 1) only while the session is open. Tablets get a
     * PopupMenu anchored to the tapped view; other devices get an action sheet whose button index
     * reaches sendCopyOrMoveRequest.
     */
    private void showCopyOrMoveMenu(View view) {
        ArrayList<ActionItem> menu = new ArrayList<ActionItem>();
        menu.add(new ActionItem(0, R.string.Copy_to));
        boolean isOpen = boardModel == null ? false : boardModel.isOpen();
        if (isOpen) {
            menu.add(new ActionItem(1, R.string.Move_to));
        }

        if (AndroidUtils.isTablet(BinderApplicationDelegate.getContext())) {
            final PopupMenu popup = new PopupMenu(getActivity(), view);
            for (int i = 0; i < menu.size(); i++) {
                ActionItem item = menu.get(i);
                // Menu item ids are the action ids, so the clicked item's id is 0 for copy and 1
                // for move.
                popup.getMenu().add(0, item.getActionId(), 0, item.getTitleResId());
            }
            popup.setOnMenuItemClickListener(new TaskMenuItemClickListener(this));
            popup.show();
        } else {
            ActionSheet.Builder sheet = ActionSheet.createBuilder(getActivity(), getFragmentManager());
            sheet.setCancelButtonTitle(BinderApplicationDelegate.getString(R.string.Cancel));
            sheet.setCancelableOnTouchOutside(true);
            sheet.setListener(this);
            sheet.setActionItems(menu);
            sheet.show();
        }
    }

    /**
     * Acts on token type 189 only, and only once a model exists. A null spare clears through
     * removeReminder(null); a Member contact goes to removeReminder, a MemberEntry to createTodo,
     * and other contact types are ignored.
     */
    @com.squareup.otto.Subscribe
    public void processEvent(Token e) {
        int eventCode = e.getType();
        if (todoModel == null) {
            return;
        }
        switch (eventCode) {
            case 189: {
                if (e.getSpare() == null) {// clear it.
                    todoModel.removeReminder((Member) null);
                    break;
                }

                ContactItem item = (ContactItem) e.getSpare();
                if (item.getContact() instanceof Member) {
                    todoModel.removeReminder((Member) item.getContact());
                } else if (item.getContact() instanceof MemberEntry) {
                    todoModel.createTodo((MemberEntry) item.getContact());
                }
                break;
            }
        }
    }

    /**
     * Type 6 re-evaluates the enabled state, and other payload types are ignored.
     */
    @com.squareup.otto.Subscribe
    public void processBoardViewEvent(PayloadMessage msg) {
        switch (msg.getType()) {
            case 6: {
                updateEnabledState();
                break;
            }
        }
    }

    /**
     * Finishes this fragment through UiUtils; the btn_right_text click reaches it.
     */
    private void openPicker() {
        UiUtils.finishFragment(getActivity(), this);
    }

    /**
     * With both a task and a callback, the old model is released, the session is taken from the
     * callback and a model is fetched; the HUD is dismissed and the task bound only when the fetch
     * returns a model at once. A null task only clears the stored task and leaves the old model in
     * place.
     */
    public void showTaskDetails(BoardItem task) {
        Log.d(TAG, "showTaskDetails");
        if (task != null && callback != null) {
            // Releasing happens before this.task is replaced, so closeBinder closes the old task.
            releaseTodoModel();
        }
        this.task = task;
        if (task != null && callback != null) {
            ProgressHud.showLoading(getActivity());
            boardModel = callback.getBoardModel();
            if (todoModel == null) {
                if (this.task != null) {
                    todoModel = boardModel.fetchTask(this.task, this);
                }
            }
            if (this.todoModel != null) {
                ProgressHud.dismissLocked();
                this.bindTask(todoModel);
            }
        }
    }

    /**
     * Dismisses the HUD, releases the current model and fetches a new one for the same task from
     * the existing session, then binds it; a null result binds nothing.
     */
    public void refreshTask() {
        ProgressHud.dismissLocked();
        releaseTodoModel();
        if (todoModel == null) {
            if (task != null) {
                todoModel = boardModel.fetchTask(task, this);
            }
        }
        this.bindTask(todoModel);
    }

    /**
     * Binds the task this model was fetched for; a null model binds nothing.
     */
    private void bindTask(BaseTodoManager model) {
        if (model != null) {
            bindTask(this.task);
        }
    }

    private void bindTask(BoardItem task) {
        if (task != null) {
            String title = task.getTitle();
            if (titleText != null) {
                // An empty title keeps the old text in titleText, while titleEdit shows the
                // Unknown string.
                if (!TextUtils.isEmpty(title))
                    titleText.setText(title);
                // Strike-through is set or cleared with bit operations so the view's other paint
                // flags are kept.
                if (task.isCompleted()) {
                    titleText.setPaintFlags(titleText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    titleText.setPaintFlags(titleText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                }
            }

            if (titleEdit != null) {
                if (TextUtils.isEmpty(title))
                    titleEdit.setText(R.string.Unknown);
                else
                    titleEdit.setText(title);
            }

            populateTodoInfo();

            bindCreatedBy(task);
            bindDueDate(task);
            bindReminder(todoModel.getReminder());
            bindNote(task);
            Member assignee = task.getAssignee();
            // The text is hidden while the avatar is rebuilt and shown again after each branch.
            assigneeText.setVisibility(View.GONE);
            // A resolved member comes first, with a team drawable for teams; otherwise the raw
            // entry is used, and with neither the text shows the Assign to prompt and the avatar
            // is hidden.
            if (assignee != null) {
                assigneeAvatar.setVisibility(View.GONE);
                if (assignee.isTeam()) {
                    assigneeAvatar.setAvatarPictureResource(R.drawable.default_team_avatar);
                } else {
                    String avatarPath =
                            assignee.getAvatarUri() != null ? assignee.getAvatarUri().getPath() : null;
                    assigneeAvatar.setAvatarPicture(avatarPath, ContactItem.getSortLetter(assignee));
                }
                assigneeText.setText(assignee.getName());
                assigneeAvatar.setVisibility(View.VISIBLE);
            } else {
                MemberEntry entry = task.getAssigneeEntry();
                if (entry != null) {
                    String avatarPath = entry.getAvatarUri() != null ? entry.getAvatarUri().getPath() : null;
                    assigneeAvatar.setVisibility(View.GONE);
                    assigneeAvatar.setAvatarPicture(avatarPath, ContactItem.getSortLetter(entry));
                    assigneeText.setText(entry.getName());
                    assigneeAvatar.setVisibility(View.VISIBLE);
                } else {
                    assigneeText.setText(R.string.Assign_to);
                    assigneeAvatar.setAvatarPictureResource(0);
                    assigneeAvatar.setVisibility(View.GONE);
                }
            }
            assigneeText.setVisibility(View.VISIBLE);
            // Assignee, favorite and the dates are locked once the task is completed.
            assigneeText.setEnabled(!todoModel.isCompleted());

            completedCheckBox.setChecked(task.isCompleted());
            Log.d(TAG, "task.isCompleted()=" + task.isCompleted());
            favoriteCheckBox.setChecked(task.isFavorite());
            favoriteCheckBox.setEnabled(!task.isCompleted());
            List<BoardContents> attachments = todoModel.getReferences();
            // Filtering removes entries in place from the list the model returned, before the
            // adapter receives it.
            filterReferences(attachments);
            adapter.setAttachments(attachments);

            updateEnabledState();
        }
    }

    /**
     * Removes in place null entries and references the session cannot resolve. A reference with
     * attachment ids stays only if fetchRecordsByIds returns records; otherwise it stays if the
     * first pages handle resolves to a page or the first pagegroups id to a group. Without a
     * session the list is untouched, and the list must support Iterator.remove.
     */
    private void filterReferences(List<BoardContents> attachments) {
        if (boardModel == null) {
            Log.w(TAG, "filterReferences(), mSdkBoardModel is null");
            return;
        }
        if (attachments == null || attachments.isEmpty()) {
            return;
        }
        for (Iterator<BoardContents> iter = attachments.iterator(); iter.hasNext();) {
            BoardContents ref = iter.next();
            if (ref == null) {
                iter.remove();
                continue;
            }
            List<Long> pageGroupIds = ref.getAttachmentIds();
            if (pageGroupIds != null && !pageGroupIds.isEmpty()) {
                List<PageGroupItem> pageGroups = boardModel.fetchRecordsByIds(pageGroupIds);
                if (pageGroups == null || pageGroups.isEmpty()) {
                    iter.remove();
                }
                // Once ids are present the pages map is not consulted, whether or not the
                // reference was removed.
                continue;
            }

            // page
            Map<String, List> pageMap = ref.getBoardItems();
            PageItem pageItem = null;
            PageGroupItem pageGroupItem = null;
            if (pageMap != null) {
                List pages = pageMap.get("pages");
                if (pages != null && !pages.isEmpty()) {
                    Object pageId = pages.get(0);
                    pageItem = boardModel.resolveHandle(pageId);
                }
                List pageGroups = pageMap.get("pagegroups");
                if (pageGroups != null && !pageGroups.isEmpty()) {
                    Object pageGroupId = pageGroups.get(0);
                    pageGroupItem = boardModel.findRecord(pageGroupId);
                }
            }
            if (pageItem == null && pageGroupItem == null) {
                iter.remove();
            }
        }
    }

    private void bindNote(BoardItem task) {
        if (task != null) {
            String note = task.getNote();
            if (noteText != null) {
                noteText.setText(note);
            }
        }
    }

    /**
     * Shows the creator's name with the abbreviated creation time; with no creator the text keeps
     * its earlier value but is still made visible.
     */
    private void bindCreatedBy(BoardItem task) {
        String date =
                AndroidUtils.formatDateTimeAbbrev(BinderApplicationDelegate.getContext(),
                        task.getCreatedTime(), false);
        if (task.getCreator() != null) {
            createdByText.setText(BinderApplicationDelegate.getFormattedString(
                    R.string.Created_by, new Object[] {
                        BinderUtils.getContactName((GroupInfo) task.getCreator()) })
                    + " " + date);
        }
        createdByText.setVisibility(View.VISIBLE);
    }

    /**
     * A due date of 0 means none and shows the Set due date prompt; any other value shows a
     * relative date. The view is locked once the task is completed.
     */
    private void bindDueDate(BoardItem task) {
        if (dueDateText != null) {
            if (task.getDueDate() != 0) {
                String date =
                        AndroidUtils.formatRelativeDate(BinderApplicationDelegate.getContext(),
                                task.getDueDate());
                dueDateText.setText(date);
            } else {
                dueDateText.setText(R.string.Set_due_date);
            }
            dueDateText.setVisibility(View.GONE);
            dueDateText.setVisibility(View.VISIBLE);
            dueDateText.setEnabled(!task.isCompleted());
        }
    }

    private void bindReminder(DocumentInfo reminder) {
        if (reminderText != null) {
            long time = reminder != null ? reminder.getTime() : 0;
            if (time != 0) {
                String date =
                        AndroidUtils.formatRelativeDate(BinderApplicationDelegate.getContext(),
                                reminder.getTime());
                reminderText.setText(date);
            } else {
                reminderText.setText(R.string.Remind_me);
            }
            reminderText.setVisibility(View.GONE);
            reminderText.setVisibility(View.VISIBLE);
            reminderText.setEnabled(!todoModel.isCompleted());
        }
    }

    /**
     * Needs both a model and a session. It closes the current task on the session and drops the
     * model so the next show or refresh fetches anew, and the task field is kept.
     */
    private void releaseTodoModel() {
        Log.d(TAG, "releaseTodoModel(), begin");
        if (todoModel != null && boardModel != null) {
            boardModel.closeBinder(task);
            todoModel = null;
            Log.d(TAG, "releaseTodoModel(), end");
        }
    }

    /**
     * Callback of TaskAttachmentAdapter
     * 
     * @param view
     */
    @Override
    public void onAddClick(View view) {
        /* check if the attachment can be added */
        if (task == null) {
            return;
        }
        // Completed tasks accept no new attachments.
        if (task.isCompleted()) {
            return;
        }
        SessionState.getInstance().setCurrentSession(boardModel);
        SessionState.getInstance().setCallbacks(todoModel);

        // Pass action type to fetching fragment.
        Bundle args = new Bundle();
        args.putString("REQUEST_FROM", "TODO");
        UiUtils.startStackActivity(getActivity(), MXStackActivity.class, SelectFilesFragment.class.getName(), args);
    }

    @Override
    public BinderSession getFileManager() {
        return boardModel;
    }

    /**
     * The adapter's lock follows the fragment's read-only rule: no model, or a completed task.
     */
    @Override
    public boolean isLocked() {
        return isTodoReadOnly();
    }

    /**
     * Opens the page viewer with the session's board state; page must be non-null because its id
     * is logged first.
     */
    @Override
    public void onFileClick(PageItem page) {
        Log.d(TAG, "onItemClicked page=" + page.getId());
        BasePageViewActivity.openPageView(getActivity(), boardModel.getBoardState(), page);
    }

    /**
     * Leaves title edit mode only when titleText is hidden, which means the editor is showing.
     * onClick and both pickers call it first, so a pending edit is saved before anything else.
     */
    public void resetTitleView() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (titleText != null && titleText.getVisibility() == View.GONE) {
            if (titleEdit != null) {
                titleEdit.setVisibility(View.GONE);
                // The editor is hidden here before saving, because saveTitle hides it only when
                // the title changed.
                saveTitle(titleEdit);
            }
            titleText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Ignored while read-only. It swaps titleText for the editor, puts the cursor at the end of
     * the text and opens the soft keyboard.
     */
    public void startTitleEdit() {
        if (isTodoReadOnly()) {
            return;
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (titleText != null) {
            titleText.setVisibility(View.GONE);
        }
        if (titleEdit != null) {
            titleEdit.setVisibility(View.VISIBLE);
            titleEdit.requestFocus();
            titleEdit.setSelection(titleEdit.getText().length());
            UiUtils.showSoftKeyboard(getActivity().getBaseContext(), titleEdit);
        }
    }

    /**
     * No model counts as read-only, so the controls it gates do nothing until a model is fetched.
     */
    final boolean isTodoReadOnly() {
        if (todoModel == null)
            return true;
        return todoModel.isCompleted();
    }

    /**
     * Routed like the favorite flag: to the service when fromMyTask is set, otherwise to the
     * session if present.
     */
    public void setCompleted(boolean bool) {
        if (fromMyTask) {
            BinderModel.getInstance().getService().setTaskCompleted(task, bool);
        } else {
            if (boardModel != null) {
                boardModel.setBinderActive(task, bool);
            }
        }

    }

    /**
     * A session state change closes the title editor and saves any changed title.
     */
    public void onStateChanged(boolean open) {
        resetTitleView();
    }

    /**
     * Only the done action saves; returning false leaves the event unconsumed, so the default
     * handling still runs.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (UiUtils.isImeActionDone(actionId, event)) {
            saveTitle(titleEdit);
        }
        return false;
    }

    private void saveTitle(EditText titleEdit) {
        if (titleEdit != null) {
            String title = titleEdit.getText().toString();
            if (!TextUtils.equals(todoModel.getTitle(), title)) {
                todoModel.deleteComment(title);
                titleEdit.setVisibility(View.GONE);
                titleText.setVisibility(View.VISIBLE);
                UiUtils.hideSoftKeyboard(titleEdit.getContext(), titleEdit);
            }
        }
    }

    /**
     * Failures are only logged, and the views keep their last bound state.
     */
    @Override
    public void onTodoRequestFailed(int errorCode, String errorMsg) {
        Log.d(TAG, "onTodoRequestFailed code=" + errorCode);
    }

    /**
     * Shows a start date the model has just accepted: the details are bound again from that
     * model, if it is still the one this screen shows.
     */
    /**
     * Shows the dates again once the todo record is the one the owner's model holds.
     */
    static void applyDueDate(TaskDetailsFragment owner, BoardTodo todo) {
        // The record is matched by identity with the model's current item, so a result for a model
        // that has since been replaced is dropped.
        if (todo != null && owner.todoModel != null && todo == owner.todoModel.getTodoItem()) {
            owner.onTodoUpdated();
        }
    }

    static void applyStartDate(TaskDetailsFragment owner, BaseTodoManager model) {
        if (model != null && model == owner.todoModel) {
            owner.onTodoUpdated();
        }
    }

    /**
     * Skipped while the fragment is being removed, so a late update does not touch views that are
     * going away.
     */
    @Override
    public void onTodoUpdated() {
        Log.d(TAG, "todoUpdated ");
        if (isRemoving()) {
            return;
        }
        this.bindTask(this.todoModel);
    }

    @Override
    public void onTodoDeleted() {
        Log.d("MXTaskDetailsFragment", "todoDeleted");
        if (this.callback != null) {
            callback.onTaskDeleted();
        }
    }

    /**
     * Adds the reference as it is, without the filterReferences check that bindTask and
     * refreshReferences apply.
     */
    @Override
    public void onReferenceAdded(BoardContents ref) {
        if (this.adapter != null) {
            this.adapter.addAttachment(ref);
        }
    }

    @Override
    public void onReferenceRemoved(BoardContents ref) {
        if (this.adapter != null) {
            this.adapter.removeAttachment(ref);
        }
    }

    @Override
    public void onReferenceUpdated(BoardContents ref) {
    }

    @Override
    public void onReferenceChanged(BoardContents ref) {
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onReferenceProgress(BoardContents ref, float progress) {
    }

    @Override
    public void onReferenceMoved(BoardContents ref) {
    }


    @Override
    public void onActivityAdded(FeedItem feed) {
    }

    @Override
    public void onActivityRemoved(FeedItem feed) {
    }

    @Override
    public void onActivityChanged(FeedItem feed) {
    }

    /**
     * Comment changes rebind the whole task so the last-comment block and the count refresh, then
     * post a StopMessage with 1 for added, 2 for removed and 3 for changed.
     */
    @Override
    public void onCommentAdded(CommentResource comment) {
        this.bindTask(this.todoModel);
        StopMessage message = new StopMessage(1);
        BusHolder.getInstance().post(message);
    }

    @Override
    public void onCommentRemoved(CommentResource comment) {
        this.bindTask(this.todoModel);
        StopMessage message = new StopMessage(2);
        BusHolder.getInstance().post(message);
    }

    @Override
    public void onCommentChanged(CommentResource comment) {
        this.bindTask(this.todoModel);
        StopMessage message = new StopMessage(3);
        BusHolder.getInstance().post(message);
    }

    /**
     * Only the reminder text is redrawn, from the reminder passed in.
     */
    @Override
    public void onReminderAdded(DocumentInfo reminder) {
        bindReminder(reminder);
    }

    /**
     * Passing null makes the reminder text show the Remind me prompt.
     */
    @Override
    public void onReminderRemoved(DocumentInfo reminder) {
        bindReminder(null);
    }

    @Override
    public void onReminderChanged(DocumentInfo reminder) {
        bindReminder(reminder);
    }

    @Override
    public void onDismiss(ActionSheet sheet, boolean isCancel) {

    }

    /**
     * The sheet's button index is the position in the menu list: 0 for copy, 1 for move.
     */
    @Override
    public void onOtherButtonClick(ActionSheet sheet, int index) {
        sendCopyOrMoveRequest(index);
    }

    /**
     * Posts token 219 carrying the task and a copy_to flag that is true only for index 0, so any
     * other index means move. Example: tapping Move on a phone gives index 1 and copy_to false.
     */
    void sendCopyOrMoveRequest(int index) {
        Token token = new Token(219);
        token.setSpare(task);
        Bundle data = new Bundle();
        data.putBoolean("copy_to", index == 0);
        token.setBundle(data);
        BusHolder.getInstance().post(token);
    }

    /**
     * Reloads attachments from the model with the same filtering as bindTask, without rebinding
     * the rest. It does nothing without both a model and an adapter.
     */
    public void refreshReferences() {
        if (todoModel != null && adapter != null) {
            List<BoardContents> attachments = todoModel.getReferences();
            filterReferences(attachments);
            adapter.setAttachments(attachments);
        }
    }
}
