/*
 * Runs one binder's conversation screen. A RadioGroup of tabs drives a ViewPager of chat, to-do,
 * files and meet pages, a locked end-side drawer shows one task's details, and a header holds
 * back, title, thumbnail, search and more buttons. onCreate passes the feed and target to-do
 * sequences from the arguments to BinderManager. onCreateView takes BinderManager's current binder
 * and opens a session through BoardController. onViewCreated builds the pages and child fragments,
 * and onDestroyView closes the session again. Session events reach onBoardViewEvent, bus tokens
 * reach processEvent and picked media reaches onMessage; these update the title, thumbnail, drawer
 * and the file import queue. boardController and boardViewModel are null outside the onCreateView
 * to onDestroyView span, so most methods check them first.
 */
package com.belrazo.binder.conversation;

import com.baoyz.actionsheet.ActionSheet;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.BinderViewManager;
import com.belrazo.binder.BusHolder;
import com.belrazo.binder.FeatureToggles;
import com.belrazo.binder.activity.DialogStackActivity;
import com.belrazo.binder.activity.MXFileBrowserActivity;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.apps.AddAppFragment;
import com.belrazo.binder.apps.cloud.CloudFileListFragment;
import com.belrazo.binder.apps.cloud.CloudProviderManager;
import com.belrazo.binder.apps.dropbox.DropboxFragment;
import com.belrazo.binder.apps.dropbox.DropboxManager;
import com.belrazo.binder.callback.ClipRegistry;
import com.belrazo.binder.callback.StringBundleListener;
import com.belrazo.binder.ae.DesktopListFragment;
import com.belrazo.binder.ae.DesktopManager;
import com.belrazo.binder.filedialog.FilesFragment;
import com.belrazo.binder.filedialog.SessionState;
import com.belrazo.binder.fragment.AddViewFragment;
import com.belrazo.binder.fragment.LocalFileBrowserFragment;
import com.belrazo.binder.fragment.PendingTaskFragment;
import com.belrazo.binder.media.MediaPickTask;
import com.belrazo.binder.member.BinderSettingsFragment;
import com.belrazo.binder.member.SelectBinderForwardFragment;
import com.belrazo.binder.member.MXInviteActivity;
import com.belrazo.binder.member.SelectBinderFragment;
import com.belrazo.binder.message.PayloadMessage;
import com.belrazo.binder.message.StartMessage;
import com.belrazo.binder.message.Token;
import com.belrazo.binder.board.BaseTodoManager;
import com.belrazo.binder.board.BinderManager;
import com.belrazo.binder.board.BinderSession;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.BoardContents;
import com.belrazo.binder.board.BoardController;
import com.belrazo.binder.board.BoardItem;
import com.belrazo.binder.board.BoardState;
import com.belrazo.binder.board.ContactSubmitModel;
import com.belrazo.binder.board.PageGroupItem;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.board.PageNode;
import com.belrazo.binder.board.WebContentManager;
import com.belrazo.binder.pageview.BasePageViewActivity;
import com.belrazo.binder.search.MXSearchActivity;
import com.belrazo.binder.todo.TaskDetailsFragment;
import com.belrazo.binder.todo.TodoListFragment;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.BinderUtils;
import com.belrazo.binder.util.BitmapUtils;
import com.belrazo.binder.util.CameraUtils;
import com.belrazo.binder.util.FileSizeUtil;
import com.belrazo.binder.util.FragmentUtil;
import com.belrazo.binder.util.MXAlertDialog;
import com.belrazo.binder.util.MediaUtil;
import com.belrazo.binder.util.NameUtil;
import com.belrazo.binder.util.PageSourceHelper;
import com.belrazo.binder.util.PageUtils;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.util.ViewRecycler;
import com.belrazo.binder.webclip.WebClipFragment;
import com.belrazo.binder.webnote.WEditorFragment;
import com.belrazo.binder.widget.ProgressHud;
import com.belrazo.jhk.R;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract base for the conversation screen. It implements the drawer, click, tab, action sheet,
 * back press, add menu, task list, task details and page source callbacks, so child fragments and
 * pickers report straight back to it. The protected hooks onBoardViewEvent, processEvent and
 * onBoardListViewModelEvent receive events but are not called anywhere in this class.
 */
public abstract class AbsConversationFragment extends PendingTaskFragment implements
        DrawerLayout.DrawerListener, View.OnClickListener, RadioGroup.OnCheckedChangeListener, ActionSheet.ActionSheetListener,
        DialogStackActivity.BackPressHandler, AddViewFragment.AddViewListener, TodoListFragment.TaskListListener, TaskDetailsFragment.TaskDetailsCallback, PageSourceHelper.MessageCallback {

    public static final String TAG = AbsConversationFragment.class.getSimpleName();
    static Logger LOG = LoggerFactory.getLogger(AbsConversationFragment.class);

    /**
     * Rounded thumbnail owned by this fragment. loadThumbnail recycles it before building a new
     * one, and onDestroyView clears the view and then recycles it.
     */
    private Bitmap thumbnailBitmap;
    /**
     * Sequence of the to-do that was open in the drawer before a restore. Event 54 looks it up
     * again once the session reports and then resets it to 0, so it is used once.
     */
    private long todoSequence;
    /**
     * Set by event 60 when the session has no cover path yet. Event 53 clears it and loads the
     * thumbnail at that point.
     */
    private boolean thumbnailPending;
    /**
     * Tablet expand/collapse state toggled by the back button. It is saved under "isExpanded" and
     * read back in onCreateView.
     */
    private boolean thumbnailExpanded;
    private ImageView thumbnailView;

    /**
     * Checked button id maps to a view index in onCheckedChanged: chat 0, to-do 1, files 2, meet
     * 4.
     */
    RadioGroup tabGroup;
    private RadioButton todoButton;
    private RadioButton meetButton;
    private ImageButton backButton;
    private ImageButton moreButton;
    private TextView titleView;

    /**
     * Created per binder in initBoardViewModel, and boardViewModel is its session. onDestroyView
     * closes the session and sets both fields back to null.
     */
    BoardController boardController;
    BinderSession boardViewModel;

    private TodoListFragment todoListFragment;
    private TaskDetailsFragment todoDetailsFragment;
    private FilesFragment filesFragment;
    private ConversationFragment chatFragment;
    private MeetOptionFragment meetFragment;
    private View meetContainer;

    /**
     * The offscreen limit of 3 lets all four possible pages stay alive next to the current one.
     */
    private ViewPager pager;
    ViewListPagerAdapter pagerAdapter;

    /**
     * Counts reloads after failed loads of this binder in event 59. Nothing in this class resets
     * it, so one fragment instance retries at most four times.
     */
    private int retryCount = 0;
    /**
     * Index of the current tab. Back presses and activity results are routed to the chat child at
     * 0 and the files child at 2.
     */
    private int viewIndex = 0;

    private DrawerLayout drawerLayout;
    /**
     * The to-do shown in the drawer. addTask sets it, and onDrawerClosed clears it.
     */
    private BoardItem selectedTodo;
    /**
     * To-do waiting for a target binder chosen in the forward picker opened by editTask. Token 154
     * consumes it and sets it back to null.
     */
    private BoardItem pendingTodo = null;

    private ThumbnailToggleListener thumbnailListener;
    /**
     * Upload queue of (file path, random UUID) pairs. importing stops a nested queueImports call
     * from draining the queue a second time.
     */
    private LinkedList<Pair<String, String>> pendingImports;
    private boolean importing;

    private String binderId;
    private BoardState binder;

    /**
     * UUID of a whiteboard just created from the add menu. Event 48 opens that page once it
     * reports and then clears this value.
     */
    private String selectedId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LOG.debug(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // Fragment arguments survive re-creation, so each sequence is removed after use to stop a
        // recreated fragment from acting on it again. A missing key reads as 0.
        if (getArguments() != null) {
            long feedSequence = getArguments().getLong("@BELRAZO_BINDER_FEED_SEQUENCE@");
            BinderManager.getInstance().setFeedSequence(feedSequence);
            getArguments().remove("@BELRAZO_BINDER_FEED_SEQUENCE@");
            long todoSequence = getArguments().getLong("@BELRAZO_BINDER_TARGET_TODO_SEQUENCE@");
            BinderManager.getInstance().setTargetTodoSequence(todoSequence);
            getArguments().remove("@BELRAZO_BINDER_TARGET_TODO_SEQUENCE@");
        }

        LOG.debug(TAG, "onCreateView DONE");
    }

    @Override
    public boolean isBackHandled() {
        boolean result = false;
        // Closing an open drawer counts as handled. The current tab's child is still asked,
        // because its onBackPressed() is evaluated before "|| result" and so always runs.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.END)) {
            drawerLayout.closeDrawers();
            result = true;
        }

        if (viewIndex == 0) {
            if (chatFragment != null) {
                result = chatFragment.onBackPressed() || result;
            }
        } else if (viewIndex == 2) {
            if (filesFragment != null) {
                result = filesFragment.onBackPressed() || result;

            }
        }

        return result;
    }

    public boolean onMoreRequested() {
        showBinderMenu();
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // On tablets the delegate's user account is set to this binder's id while the screen is
        // started, and onStop sets it back to null.
        if (AndroidUtils.isTablet(getActivity()) && binder != null) {
            BinderApplicationDelegate.getInstance().setUserAccount(binder.getId());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (AndroidUtils.isTablet(getActivity())) {
            BinderApplicationDelegate.getInstance().setUserAccount(null);
        }
    }

    public void setSelectedId(String selectedId) {
        this.selectedId = selectedId;
    }

    /**
     * A null page is never selected. TextUtils.equals compares the stored UUID with the page's
     * UUID, so a null selectedId never matches a page that has a UUID.
     */
    public boolean isSelectedPage(PageItem pageItem) {
        if (pageItem == null) {
            return false;
        }

        return TextUtils.equals(selectedId, pageItem.getUuid());
    }

    /**
     * Opens the session for the current binder. The refresh runnable is posted 500 ms later on the
     * Handler of the calling thread, which here is the main thread during onCreateView.
     */
    private void initBoardViewModel() {
        boardController = BoardController.forBinder(binder);
        boardViewModel = boardController.getSession();

        new Handler().postDelayed(new ConversationRefreshRunnable(this), 500L);
    }

    /**
     * Compares through BoardState.isSameBoard. A null on either side gives false.
     */
    boolean isSameBinder(BoardState b) {
        if (binder == null || b == null) {
            return false;
        }

        return b.isSameBoard(binder);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        LOG.error("TimeToOpenFirstBinder", "AbsConversationFragment onActivityCreated()");

        getFragmentManager().beginTransaction();

        // The FragmentManager restores a description dialog shown by sendText after re-creation
        // without its receiver. It is given the new session here, which onCreateView has already
        // created by this point.
        Fragment dialog = getFragmentManager().findFragmentByTag("descriptionEditor");
        if (dialog instanceof EditDescriptionDialog) {
            ((EditDescriptionDialog) dialog).setDescriptionReceiver(boardViewModel);
        }
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        // The drawer is unlocked only while it is open, and it is locked closed again when it
        // closes. It therefore can't be swiped open and opens only through addTask.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        // Forgets the task and clears the details view, so a later onDetailsViewCreated or restore
        // does not reopen it.
        selectedTodo = null;
        // Clean todo details view
        if (todoDetailsFragment != null) {
            todoDetailsFragment.resetTitleView();
        }
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stores the tab, the open to-do's sequence and the thumbnail expansion. onCreateView and
        // onViewCreated read these back.
        outState.putInt("viewIndex", viewIndex);
        if (selectedTodo != null) {
            // The todo's sequence is stored here and looked up again with getBinderById on restore.
            outState.putLong("@ABSCONVERSATIONFRAGMENT_TODO@", selectedTodo.getSequence());
        }

        outState.putBoolean("isExpanded", thumbnailExpanded);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOG.debug(TAG, "onCreateView");
        contentView = inflater.inflate(R.layout.fragment_conversation, container, false);

        binderId = getBinderIdFromArgs();
        // A fresh start takes the target view from the arguments (0 when absent). A restore uses
        // the saved tab and expansion instead.
        if (savedInstanceState == null) {
            viewIndex = getTargetView();
        } else {
            this.thumbnailExpanded = savedInstanceState.getBoolean("isExpanded");
            viewIndex = savedInstanceState.getInt("viewIndex", 0);
        }

        // The binder comes from BinderManager's current binder, not from binderId, and the session
        // is opened for it before the view is returned.
        binder = BinderManager.getInstance().getCurrentBinder();
        initBoardViewModel();

        return contentView;
    }

    public TaskDetailsFragment getTodoDetailsFragment() {
        return todoDetailsFragment;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        drawerLayout = (DrawerLayout) view.findViewById(R.id.drawer_layout);
        // Starts locked closed, which matches the lock that onDrawerClosed puts back.
        drawerLayout.setDrawerListener(this);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        moreButton = (ImageButton) view.findViewById(R.id.btn_binder_more);
        moreButton.setOnClickListener(this);
        // Hidden until refreshMeetVisibility, called at the end of this method and on events 53
        // and 54, shows it once isMoreVisible allows.
        moreButton.setVisibility(View.GONE);

        backButton = (ImageButton) view.findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);

        ImageButton searchButton = (ImageButton) view.findViewById(R.id.btn_search);
        searchButton.setOnClickListener(this);

        thumbnailView = (ImageView) view.findViewById(R.id.iv_binder_thumbnail);

        titleView = (TextView) view.findViewById(R.id.tv_title);
        titleView.setOnClickListener(this);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setHorizontallyScrolling(true);
        titleView.setLines(1);
        if (AndroidUtils.isTablet(getActivity())) {
            titleView.setGravity(Gravity.CENTER);
        }

        tabGroup = (RadioGroup) view.findViewById(R.id.radio_group);
        tabGroup.setOnCheckedChangeListener(this);

        todoButton = (RadioButton) view.findViewById(R.id.btn_todo);
        todoButton.setVisibility(FeatureToggles.getInstance().isTodoEnabled() ? View.VISIBLE : View.GONE);

        meetButton = (RadioButton) view.findViewById(R.id.btn_meet);
        // boardViewModel was set in onCreateView, so isMeetEnabled already reflects the session
        // and the toggle here.
        meetButton.setVisibility(isMeetEnabled() ? View.VISIBLE : View.GONE);

        pager = (ViewPager) view.findViewById(R.id.pager);
        pager.setOffscreenPageLimit(3);
        meetContainer = view.findViewById(R.id.meet_container);

        // Pager pages in order: chat, to-do if enabled, files, meet if enabled. With every feature
        // on their positions are 0, 1, 2 and 3.
        List<View> views = new ArrayList<>();
        views.add(view.findViewById(R.id.chat_container));
        if (FeatureToggles.getInstance().isTodoEnabled()) {
            views.add(view.findViewById(R.id.todo_list_container));
        }
        views.add(view.findViewById(R.id.files_container));
        if (isMeetEnabled()) {
            views.add(meetContainer);
        }
        pagerAdapter = new ViewListPagerAdapter(views);
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(new ConversationPageChangeListener(this));

        // Child fragments must exist before the saved to-do is reopened, so that addTask has a
        // details fragment to fill.
        initChildFragments(savedInstanceState);
        if (savedInstanceState == null) {
            if (selectedTodo != null) {
                addTask(selectedTodo);
            }
        } else {
            todoSequence = savedInstanceState.getLong("@ABSCONVERSATIONFRAGMENT_TODO@", 0L);
            if (todoSequence != 0L) {
                selectedTodo = boardViewModel.getBinderById(todoSequence);
                addTask(selectedTodo);
            }
        }
        if (todoDetailsFragment != null) {
            todoDetailsFragment.setCallback(this);
        }

        // The tab is checked after the children exist, so onCheckedChanged can move the pager and
        // set each child's visibility hint.
        if (viewIndex == 2) {
            tabGroup.check(R.id.btn_files);
        } else if (viewIndex == 0) {
            tabGroup.check(R.id.btn_chat);
        } else if (viewIndex == 1) {
            tabGroup.check(R.id.btn_todo);
        }

        // Drops the meet page and button when meet is off, and shows the more button if the board
        // has loaded.
        refreshMeetVisibility();

        updateThumbnailIcon();

        LOG.debug(TAG, "onCreateViewCreated Done");
    }

    /**
     * On a fresh start, each child is created and added to its container. On a restore, or when
     * the view is rebuilt while this instance survives, the FragmentManager already holds the
     * children, so they are found by container id. Their delegate, listener or session is set
     * again because those references are not saved with them. The task details fragment is added
     * with no arguments.
     */
    private void initChildFragments(Bundle savedInstanceState) {
        // Checking chatFragment == null keeps a rebuilt view of a surviving instance from adding a
        // second chat fragment.
        if (savedInstanceState == null && chatFragment == null) {
            chatFragment = new ConversationFragment();
            chatFragment.setDelegate(this);
            LOG.error("TimeToOpenFirstBinder", "initChildFragments()");
            FragmentUtil.addFragmentById(getChildFragmentManager(), chatFragment, getArguments(), R.id.chat_container);
        } else {
            chatFragment = (ConversationFragment) FragmentUtil.findFragmentById(getChildFragmentManager(), R.id.chat_container);
            chatFragment.setDelegate(this);
        }

        if (savedInstanceState == null && filesFragment == null) {
            filesFragment = FilesFragment.newInstance(boardViewModel);
            FragmentUtil.addFragmentById(getChildFragmentManager(), filesFragment, getArguments(), R.id.files_container);
        } else {
            filesFragment = (FilesFragment) FragmentUtil.findFragmentById(getChildFragmentManager(), R.id.files_container);
            if (filesFragment != null) {
                filesFragment.setBoardViewModel(boardViewModel);
            }
        }

        if (FeatureToggles.getInstance().isTodoEnabled()) {
            if (savedInstanceState == null && todoListFragment == null) {
                todoListFragment = new TodoListFragment();
                todoListFragment.setListener(this);
                FragmentUtil.addFragmentById(getChildFragmentManager(), todoListFragment, getArguments(), R.id.todo_list_container);
            } else {
                todoListFragment = (TodoListFragment) FragmentUtil.findFragmentById(getChildFragmentManager(), R.id.todo_list_container);
                todoListFragment.setListener(this);
            }
        }

        if (isMeetEnabled()) {
            if (savedInstanceState == null && meetFragment == null) {
                meetFragment = MeetOptionFragment.newInstance(boardViewModel);
                FragmentUtil.addFragmentById(getChildFragmentManager(), meetFragment, getArguments(), R.id.meet_container);
            } else {
                meetFragment = (MeetOptionFragment) FragmentUtil.findFragmentById(getChildFragmentManager(), R.id.meet_container);
                if (meetFragment != null) {
                    meetFragment.setBoard(boardViewModel);
                }
            }
        }

        if (savedInstanceState == null && FragmentUtil.findFragmentById(getChildFragmentManager(), R.id.todo_details) == null) {
            todoDetailsFragment = new TaskDetailsFragment();
            FragmentUtil.addFragmentById(getChildFragmentManager(), todoDetailsFragment, null, R.id.todo_details);
        } else {
            todoDetailsFragment = (TaskDetailsFragment) FragmentUtil.findFragmentById(getChildFragmentManager(), R.id.todo_details);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (boardController != null) {
            // Refresh data.
            if (boardViewModel != null && getActivity().isFinishing()) {
                boardViewModel.refresh();
            }

            boardController.closeSession();
            boardController = null;
            boardViewModel = null;
        }

        // The view is cleared before the bitmap is recycled, so it never draws a recycled bitmap.
        ViewRecycler.clearImage(thumbnailView);
        ViewRecycler.recycleBitmap(thumbnailBitmap);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Maps the checked tab to a view index. The meet tab uses index 4.
        if (checkedId == R.id.btn_chat) {
            setCurrentView(0);
        } else if (checkedId == R.id.btn_files) {
            setCurrentView(2);
        } else if (checkedId == R.id.btn_todo) {
            setCurrentView(1);
        } else if (checkedId == R.id.btn_meet) {
            setCurrentView(4);
        }
    }

    @Override
    public void onClick(final View v) {
        int id = v.getId();
        final View.OnClickListener listener = ClipRegistry.getClickListener();
        if (R.id.btn_back == id) {
            // On phones, or when neither the ClipRegistry listener nor a thumbnail listener is
            // present, back hides the keyboard and finishes the activity. Otherwise it notifies
            // the registry listener with a throwaway View and toggles the thumbnail panel.
            if (AndroidUtils.isPhone(getActivity()) || (listener == null && thumbnailListener == null)) {
                AndroidUtils.hideSoftInput(v.getContext(), v);
                getActivity().finish();
            } else {
                if (listener != null) {
                    listener.onClick(new View(getActivity()));
                }

                // The icon shows the next action. After collapsing it shows expand, and after
                // expanding it shows collapse.
                if (thumbnailExpanded) {
                    if (thumbnailListener != null) {
                        thumbnailListener.onCollapse();
                    }
                    setBackIcon(R.drawable.pages_thumb_expand);
                    thumbnailExpanded = false;
                } else {
                    if (thumbnailListener != null) {
                        thumbnailListener.onExpand();
                    }
                    setBackIcon(R.drawable.pages_thumb_collapse);
                    thumbnailExpanded = true;
                }
            }
        } else if (R.id.btn_binder_more == id) {
            showBinderMenu();
        } else if (R.id.btn_meet == id) {
            handleMeetClick(v);
        } else if (R.id.btn_search == id) {
            if (binder != null) {
                MXSearchActivity.start(getActivity(), binder);
            }
        } else if (R.id.tv_title == id && !AndroidUtils.isTablet(getActivity())) {
            AndroidUtils.hideSoftInput(v.getContext(), v);
            getActivity().finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        LOG.debug(TAG, "onResume");
        // a binder screen closed over this one cleared the current binder (MXConversationActivity.onPause)
        BinderManager.getInstance().setCurrentBinder(binder);
        // A drawer that is open on resume has its references refreshed, since they may have
        // changed while the screen was away.
        if (drawerLayout.isDrawerOpen(Gravity.RIGHT) && todoDetailsFragment != null) {
            todoDetailsFragment.refreshReferences();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void handleMeetClick(View v) {
    }

    /**
     * Common way to show a task: it is remembered in selectedTodo, shown in the details fragment
     * if present, and the drawer is opened. Event 54, onDetailsViewCreated, updateWithArgs and
     * tokens 229 all come through here.
     */
    @Override
    public void addTask(final BoardItem item) {
        selectedTodo = item;
        if (todoDetailsFragment != null) {
            todoDetailsFragment.showTaskDetails(item);
        }

        if (drawerLayout != null) {
            drawerLayout.openDrawer(Gravity.END);
        }
    }

    @Override
    public void setTaskChecked(BoardItem item, boolean checked) {
        // Only boardController is checked before boardViewModel is used; onDestroyView sets both
        // to null together.
        if (boardController != null) {
            boardViewModel.setBinderActive(item, checked);
        }
    }

    @Override
    public void setTaskCompleted(BoardItem item, boolean completed) {
        if (boardViewModel != null) {
            boardViewModel.setBinderFlag(item, completed);
        }
    }

    @Override
    public void deleteTask(BoardItem item) {
        // Null item or no session does nothing. Otherwise the item is passed to the session's
        // addBinder.
        if (item == null || boardViewModel == null) {
            return;
        }
        boardViewModel.addBinder(item);
    }

    @Override
    public void editTask(BoardItem item) {
        // Opens the forward picker with copy_to set to true.
        editTask(item, true);
    }

    @Override
    public void setTasks(List<BoardItem> pendingOrder) {
        // Nothing happens without a session. The new order list is passed to the session whole.
        if (pendingOrder == null || boardViewModel == null) {
            return;
        }
        boardViewModel.countBinderList(pendingOrder);
    }

    @Override
    public void swapTasks(BoardItem task1, BoardItem task2) {
        if (task1 == null || boardViewModel == null) {
            return;
        }
        boardViewModel.linkBinder(task1, task2);
    }

    /**
     * The chosen entry's args are merged into this fragment's arguments, so REQUEST_FROM is still
     * there when the picked media later reaches getRequestFrom. A later selection overwrites it.
     */
    @Override
    public void onSelected(int menuId, View v, Bundle args) {
        if (super.getArguments() == null) {
            super.setArguments(new Bundle());
        }

        super.getArguments().putAll(args);

        if (7 == menuId) {
            // Entry 7 records the pending binder, plus the folder when the request came from FILES
            // (null for CHAT), in SessionState, and then opens the binder picker with files shown.
            SessionState.getInstance().setPendingBinder(BinderManager.getInstance().getCurrentBinder());
            String requestFrom = args.getString("REQUEST_FROM");
            if ("CHAT".equals(requestFrom)) {
                SessionState.getInstance().setPendingFolder((PageNode) null);
            } else if ("FILES".equals(requestFrom)) {
                SessionState.getInstance().setPendingFolder(BinderManager.getInstance().getCurrentFolder());
            }
            openMemberFiles();
        } else if (14 == menuId) {
            takePhoto();
        } else if (15 == menuId) {
            takeVideo();
        } else if (12 == menuId) {
            pickPhotos(true);
        } else if (13 == menuId) {
            pickVideos();
        } else if (1 == menuId) {
            String requestFrom = args.getString("REQUEST_FROM");
            // Entry 1 builds the name from the localized "Whiteboard" text, "_" and a suffix. CHAT
            // puts the whiteboard at the binder's top and FILES in the current folder; any other
            // REQUEST_FROM creates nothing.
            String whiteboardName = BinderApplicationDelegate.getString(R.string.Whiteboard) + "_" + NameUtil.getSuffix(getActivity());
            PageGroupItem newPage = null;
            if ("CHAT".equals(requestFrom)) {
                newPage = PageUtils.createWhiteboard(boardViewModel, null, whiteboardName);
            } else if ("FILES".equals(requestFrom)) {
                newPage = PageUtils.createWhiteboard(boardViewModel, BinderManager.getInstance().getCurrentFolder(), whiteboardName);
            }

            if (newPage != null) {
                // Storing the new page's UUID lets event 48 open this whiteboard for annotation
                // when it arrives.
                setSelectedId(newPage.getUuid());
            }
        } else if (0 == menuId) {
            String requestFrom = args.getString("REQUEST_FROM");
            if ("CHAT".equals(requestFrom)) {
                // Entry 0 launches the web note editor with request code 100, which
                // onActivityResult turns into a record.
                WEditorFragment.launchCreate(getActivity(), this, 100, null);
            } else if ("FILES".equals(requestFrom)) {
                WEditorFragment.launchCreate(getActivity(), this, 100, BinderManager.getInstance().getCurrentFolder());
            }
        } else if (6 == menuId) {
            // Entry 6 gives DesktopManager this binder as its session before the list screen
            // opens.
            DesktopManager.setSession(binder);
            UiUtils.startStackActivity(getActivity(), MXFileBrowserActivity.class, DesktopListFragment.class.getName(), null);
        } else if (2 == menuId) {
            Bundle bundle = new Bundle();
            bundle.putString("REQUEST_FROM", args.getString("REQUEST_FROM"));
            // Entry 2 tags the request with this fragment's hashCode, so token 166 is accepted
            // only by the fragment that opened the file browser.
            bundle.putInt("REQUESTER", hashCode());
            UiUtils.startStackActivity(getActivity(), MXStackActivity.class, LocalFileBrowserFragment.class.getName(), bundle);
        } else if (5 == menuId) {
            String requestFrom = args.getString("REQUEST_FROM");
            if ("CHAT".equals(requestFrom)) {
                WebClipFragment.open(boardViewModel, null);
            } else if ("FILES".equals(requestFrom)) {
                WebClipFragment.open(boardViewModel, BinderManager.getInstance().getCurrentFolder());
            }
        } else if (11 == menuId) {
            // Entry 11 calls a click listener registered with BinderViewManager in place of the
            // built-in add-app screen when one is present.
            View.OnClickListener clickListener = BinderViewManager.getInstance().getClickListener();
            if (clickListener != null) {
                clickListener.onClick(new View(getActivity()));
            } else {
                UiUtils.startStackActivity(getActivity(), MXStackActivity.class, AddAppFragment.class.getName(), null);
            }
        } else if (8 == menuId) {
            Bundle bundle = new Bundle();
            bundle.putString("downloads", BinderApplicationDelegate.getBinderDataPath());
            bundle.putString("REQUEST_FROM", args.getString("REQUEST_FROM"));
            bundle.putBoolean("flattened", false);

            // Entry 8 points the cloud provider manager at this provider before either screen
            // opens. A logged-in user gets the file list, and anyone else gets the provider's own
            // fragment.
            CloudProviderManager.getInstance().setProvider(DropboxManager.getInstance());
            if (DropboxManager.getInstance().isLoggedIn()) {
                UiUtils.startStackActivity(getActivity(), MXFileBrowserActivity.class, CloudFileListFragment.class.getName(), bundle);
            } else {
                UiUtils.startStackActivity(getActivity(), MXFileBrowserActivity.class, DropboxFragment.class.getName(), bundle);
            }
        }
    }

    @Override
    public BinderSession getBoardModel() {
        return boardViewModel;
    }

    @Override
    public boolean isLiveMeetActive() {
        // Reports whether the board has loaded. There is no session before onCreateView or after
        // onDestroyView, and then it gives false.
        return boardController == null ? false : boardController.isBoardLoaded();
    }

    @Override
    public void stopLiveMeet() {
        if (boardViewModel == null) {
            return;
        }

        // A StringBundleListener from BinderViewManager receives the session label. Without one,
        // the invite screen opens with invite_type 10 for a dirty session and 4 otherwise.
        ContactSubmitModel.getInstance().setListener(boardViewModel);
        final StringBundleListener listener = BinderViewManager.getInstance().getAdapter();
        if (listener != null) {
            listener.onResult(boardViewModel.getLabel(), null);
        } else {
            if (boardViewModel.isDirty() && boardViewModel.getSize() == 2) {
            }
            final Bundle bundle = new Bundle();
            bundle.putInt("invite_type", boardViewModel.isDirty() ? 10 : 4);
            UiUtils.startStackActivity(getActivity(), MXInviteActivity.class, bundle);
        }
    }

    @Override
    public void sendText(String text) {
        // Any earlier "descriptionEditor" dialog is removed first, so at most one is shown. The
        // transaction goes on the back stack, so back dismisses it.
        android.support.v4.app.FragmentTransaction tran = getFragmentManager().beginTransaction();
        Fragment old = getFragmentManager().findFragmentByTag("descriptionEditor");
        if (old != null) {
            tran.remove(old);
        }
        tran.addToBackStack((String) null);
        EditDescriptionDialog dialog = EditDescriptionDialog.newInstance(text);
        dialog.setDescriptionReceiver(boardViewModel);
        dialog.show(tran, "descriptionEditor");
    }

    @Override
    public void onChatItemAdded(BoardItem item) {
        addTask(item);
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

    @Override
    public void onChatItemUpdated(BoardItem item) {
        // Opens the activities screen for the item's to-do. A missing session, or no manager
        // returned by fetchTask, is only logged.
        if (boardViewModel == null) {
            LOG.warn(TAG, "openTodoActivities(), boardViewModel is null");
            return;
        }
        BaseTodoManager boardTodo = boardViewModel.fetchTask(item, todoDetailsFragment);
        if (boardTodo == null) {
            LOG.warn(TAG, "openTodoActivities(), todoViewModel is null");
            return;
        }
        TaskDetailsFragment.openActivities(getActivity(), boardTodo, boardViewModel, false);
    }

    private void openMemberFiles() {
        // Without a binder nothing opens. The picker hides binder creation and the current binder.
        // Token 149 accepts its result only when sourceBoardId matches this binder.
        if (binder != null) {
            final Bundle bundle = new Bundle();
            bundle.putString("sourceBoardId", binder.getId());
            bundle.putBoolean("show_files", true);
            bundle.putBoolean("show_create_binder", false);
            bundle.putBoolean("show_current_binder", false);

            UiUtils.startStackActivity(getActivity(), MXStackActivity.class, SelectBinderFragment.class.getName(), bundle);
        }
    }

    private void takePhoto() {
        LOG.debug(TAG, "takePhoto()");
        // Orientation stays locked while the camera is out. onPhotoTaken unlocks it again.
        AndroidUtils.lockOrientation(true, getActivity());
        CameraUtils.takePhoto(this, 3);
    }

    private void takeVideo() {
        LOG.debug(TAG, "takeVideo()");
        // Paired with the unlock at the start of onVideoTaken.
        AndroidUtils.lockOrientation(true, getActivity());
        CameraUtils.recordVideo(getActivity(), this, 6);
    }

    private void pickPhotos(boolean enableMulti) {
        LOG.debug(TAG, "pickPhotos()");
        // The single-pick branch uses request code 2, but the only caller in this class passes
        // true.
        if (enableMulti) {
            MediaUtil.pickImageMulti(getActivity(), this, 7);
        } else {
            MediaUtil.pickImage(this, 2);
        }
    }

    private void pickVideos() {
        MediaUtil.pickVideo(this, 5);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled. PageSourceHelper sees the result first, then code 100 makes a
        // web note, then the result goes to the child of the current tab.
        if (Activity.RESULT_OK == resultCode) {
            PageSourceHelper.onActivityResult(getActivity(), this, requestCode, resultCode, data);

            switch (requestCode) {
                case 100:
                    Uri uri = data.getData();
                    if (uri != null && boardViewModel != null) {
                        // The returned URI's path is used as a local file path. Its base name
                        // becomes the record's title, for example /x/Note 1.html gives "Note 1".
                        File tempFile = new File(uri.getPath());
                        String action = data.getAction();
                        // Only the CREATE_WEB_NOTE action creates a record. WebContentManager's
                        // listener is used for that one record and then reset.
                        if ("com.belrazo.action.CREATE_WEB_NOTE".equals(action)) {
                            boardViewModel.createRecordAt(tempFile.getAbsolutePath(),
                                    org.apache.commons.io.FilenameUtils.getBaseName(tempFile.getName()), 0, 0, null, WebContentManager.getInstance().getListener());
                            WebContentManager.getInstance().reset();
                        }
                    }
                    break;
                default:
                    break;
            }

            if (viewIndex == 0) {
                if (chatFragment != null) {
                    chatFragment.onActivityResult(requestCode, resultCode, data);
                }
            } else if (viewIndex == 2) {
                if (filesFragment != null) {
                    filesFragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    /**
     * Applies a new intent to a screen that is already open. It switches the tab (0 when the key
     * is absent), jumps the chat to a positive feed sequence, opens a positive target to-do if the
     * session has it, and lets the chat handle a share intent.
     */
    public void updateWithArgs(Bundle extras) {
        if (extras == null) {
            LOG.error(TAG, "updateWithArgs extras is null");
        } else {
            setCurrentView(extras.getInt("@BELRAZO_BINDER_TARGET_VIEW@"));

            long feedSequence = extras.getLong("@BELRAZO_BINDER_FEED_SEQUENCE@");
            if (feedSequence > 0L) {
                // Token 228 is the type that processEvent answers by checking the chat tab. The
                // feed sequence and the controller's binder travel in tag and extra.
                Token navToFeed = new Token(228);
                navToFeed.tag = feedSequence;
                navToFeed.extra = boardController.getBinder();
                BusHolder.getInstance().post(navToFeed);
            }

            long todoSequence = extras.getLong("@BELRAZO_BINDER_TARGET_TODO_SEQUENCE@");
            if (todoSequence > 0L && getBoardModel() != null) {
                selectedTodo = getBoardModel().getBinderById(todoSequence);
                if (selectedTodo != null) {
                    addTask(selectedTodo);
                }
            }

            if (chatFragment != null) {
                chatFragment.handleShareIntent();
            }
        }
    }

    private void setCurrentView(int viewIndex) {
        // The pager is moved only when its page differs, which avoids a redundant page change.
        if (pager != null && pager.getCurrentItem() != viewIndex) {
            pager.setCurrentItem(viewIndex);
        }

        this.viewIndex = viewIndex;

        // The visibility hint is true only for the child of the chosen tab. The meet child is
        // never given one.
        if (chatFragment != null) {
            chatFragment.setUserVisibleHint(viewIndex == 0);
        }

        if (filesFragment != null) {
            filesFragment.setUserVisibleHint(viewIndex == 2);
        }

        if (todoListFragment != null) {
            todoListFragment.setUserVisibleHint(viewIndex == 1);
        }
    }

    @Override
    public void postMessage(String text) {
        // Nothing is posted unless ensureWritable approves for this activity, and only while a
        // session exists.
        if (boardController != null && boardController.ensureWritable(getActivity())) {
            if (boardViewModel != null) {
                boardViewModel.createEntry(null, text, 0L, null);
            }
        }
    }

    public BinderSession getBoardModelForTodo() {
        return boardViewModel;
    }

    @Override
    public void onDetailsViewCreated() {
        // Replays a task chosen before the details view existed, so the drawer shows it once that
        // view is ready.
        if (selectedTodo != null) {
            addTask(selectedTodo);
        }
    }

    @Override
    public void onTaskDeleted() {
        drawerLayout.closeDrawers();
    }

    @Override
    public List<BoardItem> getTasks() {
        if (boardViewModel == null) {
            // Without a session, callers get a new empty list instead of null.
            return new ArrayList<>();
        }

        return boardViewModel.getBinders();
    }

    @Override
    public List<BoardItem> getCustomOrder() {
        if (boardViewModel == null) {
            return new ArrayList<>();
        }

        return boardViewModel.getPendingBinders();
    }

    @Override
    public boolean isInputEnabled() {
        return boardViewModel == null ? false : boardViewModel.isOpen();
    }

    @Override
    public void onMessage(Message msg) {
        dispatchMessage(msg);
    }

    /**
     * Handles session events by type number: each case refreshes the parts of the screen it
     * affects. Several cases check isRemoving before dismissing the progress HUD, which shows that
     * the screen is being torn down.
     */
    protected void onBoardViewEvent(PayloadMessage msg) {
        int action = msg.getType();
        switch (action) {
            case 6:
                updateTitle();
                break;
            case 8:
            case 9:
            case 50:
            case 61:
                if (chatFragment != null) {
                    chatFragment.reloadFeeds();
                }
                break;
            // Closes the "Copying" HUD that token 121 showed. Type 14 logs the error code and
            // shows the failed toast, and 13 shows the success toast.
            case 13:
            case 14:
                if (!super.isRemoving()) {
                    ProgressHud.dismissLocked();
                }
                if (action == 14) {
                    LOG.error(TAG, String.format("Action_onBoardPageCopyRequestFailed, errorCode = %d, message = %s",
                            Integer.valueOf(msg.getErrorCode()), msg.getMessage()));
                    UiUtils.showToast(BinderApplicationDelegate.getContext(), R.string.Failed_to_copy);
                    break;
                }
                UiUtils.showToast(BinderApplicationDelegate.getContext(), R.string.Copied_Successfully);
                break;
            case 48: {
                PageItem binderPage = (PageItem) msg.getPayload();
                // A board page is looked up by name only when the payload is a PageGroupItem and a
                // session exists. Any other payload never opens the editor.
                PageItem boardPage = binderPage instanceof PageGroupItem && boardViewModel != null
                        ? boardViewModel.getHandleByName(binderPage.getName()) : null;
                // Open a freshly created whiteboard for annotation.
                if (isSelectedPage(binderPage) && boardPage != null
                        && binderPage.getPageType() == BinderTypes.PageType.PAGE_TYPE_WHITEBOARD) {
                    BasePageViewActivity.openPageViewWithAnnotation(getActivity(), binder, binderPage, false);
                }
                // The selection is cleared once its own page reports, so only the first matching
                // page event opens the editor.
                if (isSelectedPage(binderPage)) {
                    setSelectedId(null);
                }
                break;
            }
            case 49:
                if (todoDetailsFragment != null) {
                    // Event 49 gives the details fragment a null reference, so the open task drops
                    // its current one.
                    todoDetailsFragment.onReferenceChanged((BoardContents) null);
                }
                break;
            case 53:
                updateTitle();
                // Picks up a thumbnail that event 60 deferred for lack of a cover path.
                if (thumbnailPending) {
                    thumbnailPending = false;
                    if (boardViewModel != null) {
                        loadThumbnail(boardViewModel.getThumbnailUrl());
                    }
                }
                refreshMeetVisibility();
                break;
            case 54:
                if (todoDetailsFragment != null) {
                    todoDetailsFragment.refreshTask();
                }
                if (chatFragment != null) {
                    chatFragment.reloadFeeds();
                }
                if (boardViewModel != null) {
                    updateTitle();
                    if (binder != null) {
                        loadThumbnail(binder.getThumbnailUrl());
                    }

                    // The target to-do that onCreate copied from the arguments is opened once. The
                    // sequence is set back to 0 in BinderManager, so later events of this type
                    // skip it.
                    if (BinderManager.getInstance().getTargetTodoSequence() != 0L) {
                        selectedTodo = boardViewModel.getBinderById(BinderManager.getInstance().getTargetTodoSequence());
                        BinderManager.getInstance().setTargetTodoSequence(0L);

                        if (selectedTodo != null) {
                            addTask(selectedTodo);
                        }
                    }

                    if (todoSequence != 0L) {
                        selectedTodo = boardViewModel.getBinderById(todoSequence);
                        todoSequence = 0L;
                        addTask(selectedTodo);
                    }

                    // Files shared into the app go to the binder picked for them, as imported files.
                    if (binder != null && binder.isSameBoard(BinderManager.getInstance().getPickedBinder())) {
                        List<String> shared = new ArrayList<String>();
                        for (Uri uri : BinderManager.getInstance().takePendingShares()) {
                            String path = "file".equals(uri.getScheme()) ? uri.getPath() : MediaUtil.getFilePathFromUri(getActivity(), uri);
                            shared.add(path != null ? path : copyShared(uri));
                        }
                        if (!shared.isEmpty()) {
                            queueImports(shared, null);
                        }
                    }

                    refreshMeetVisibility();
                }
                break;
            case 57:
            case 58:
                if (!super.isRemoving()) {
                    ProgressHud.dismissLocked();
                }
                if (action == 57) {
                    LOG.error(TAG, String.format("Action_onBoardPageMoveRequestFailed, errorCode = %d, message = %s",
                            Integer.valueOf(msg.getErrorCode()), msg.getMessage()));
                    UiUtils.showToast(BinderApplicationDelegate.getContext(), R.string.Failed_to_move);
                    break;
                }
                UiUtils.showToast(BinderApplicationDelegate.getContext(), R.string.Move_successfully);
                break;
            case 59:
                // Reacts only to a failure of this binder's own BoardState, compared by reference.
                if (msg.getBoard() == this.binder) {
                    if (msg.getErrorCode() != 404 && msg.getErrorCode() != 403) {
                        // 404 and 403 finish the activity. Other codes reload; retryCount goes 0,
                        // 1, 2, 3 through the check, so there are four retries, and after that
                        // nothing happens.
                        if (retryCount++ <= 3) {
                            LOG.warn(TAG, "Action_onBoardLoadFailed retry mRetryTimesIncaseFailed=" + retryCount);
                            boardController.updateListener(true, true, null);
                        }
                        break;
                    }
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                }
                break;
            case 60:
                if (boardViewModel != null) {
                    String version = boardViewModel.getThumbnailUrl();
                    // No local cover file (none yet, or still downloading) means the thumbnail cannot
                    // be built yet. It is marked pending, and case 53 loads it later (the default
                    // cover when there is still none).
                    thumbnailPending = TextUtils.isEmpty(version);
                    if (!thumbnailPending) {
                        loadThumbnail(version);
                    }
                }
                break;
            case 107:
            case 108:
                LOG.debug(TAG, "onBoardViewEvent(), onConvertUpload callback");
                // Types 107 and 108 both dismiss the progress HUD, without the isRemoving check.
                ProgressHud.dismissLocked();
                break;
            default:
                break;
        }
    }

    /**
     * Hides the meet button, and drops the meet page from the adapter and the pager, when meet is
     * disabled. A null meetButton means onViewCreated has not run, and so neither the pager nor
     * its adapter exist yet. Removing a page that is already gone leaves the list unchanged.
     */
    private void refreshMeetVisibility() {
        if (!super.isRemoving()) {
            if (meetButton != null) {
                boolean visible = isMeetEnabled();
                meetButton.setVisibility(visible ? View.VISIBLE : View.GONE);
                if (!visible) {
                    pagerAdapter.removeView(meetContainer);
                    pager.removeView(meetContainer);
                }
            }

            if (moreButton != null) {
                moreButton.setVisibility(isMoreVisible() ? View.VISIBLE : View.GONE);
            }
        }
    }

    protected void processEvent(Token token) {
        switch (token.getType()) {
            case 121:
                // The HUD is shown only for tokens attached to this fragment's own session. Events
                // 13/14 and 57/58 close it.
                if (!super.isRemoving() && token.getAttached() == boardViewModel) {
                    ProgressHud.showMessage(getActivity(), BinderApplicationDelegate.getString(R.string.Copying));
                }
                break;
            case 122:
                if (!super.isRemoving() && token.getAttached() == boardViewModel) {
                    ProgressHud.showMessage(getActivity(), BinderApplicationDelegate.getString(R.string.Moving));
                }
                break;
            case 149: {
                // The import HUD is shown before the source check, so it appears even when the
                // token belongs to another binder.
                ProgressHud.showMessage(getActivity(), BinderApplicationDelegate.getString(R.string.Import));
                Bundle args11 = token.getBundle();
                if (args11 != null) {
                    String sourceBoardId = args11.getString("sourceBoardId");
                    if (binder != null && TextUtils.equals(binder.getId(), sourceBoardId)) {
                        // The import runs in a separate session. sendRequest loads this binder
                        // with a ProgressTaskCallback, and addMixed then adds the token's item
                        // lists to it.
                        BinderSession session = BinderApplicationDelegate.getSession().newBinderSession();
                        session.sendRequest(new ProgressTaskCallback(this, session), binder);
                        session.addMixed((List) token.getAttached(), (List) token.data, (BoardState) token.tag, null, false);
                    }
                }
                break;
            }
            case 154: {
                Bundle bundle = token.getBundle();
                if (bundle != null) {
                    BoardState targetBoard = (BoardState) token.getSpare();
                    // A to-do forward chosen in the picker that editTask opened. copy_to defaults
                    // to true, and it selects the toast text.
                    if ("TODO".equals(bundle.getString("invite_type"))) {
                        boolean copy = bundle.getBoolean("copy_to", true);
                        if (pendingTodo != null && boardViewModel != null) {
                            boardViewModel.moveBinder(pendingTodo, targetBoard);
                            // A move removes the todo from this binder after copying it.
                            if (!copy) {
                                boardViewModel.addBinder(pendingTodo);
                            }
                            // Cleared after use, so a repeated token does not move the same to-do
                            // again.
                            pendingTodo = null;
                            UiUtils.showToast(getActivity(),
                                    copy ? R.string.Forwarded_successfully : R.string.Move_successfully);
                        }
                    } else if (boardViewModel != null && binder != null && TextUtils.equals(binder.getId(), bundle.getString("sourceBoardId"))) {
                        // a message's Copy to (ConversationFragment.copyToBinder): its text goes to the picked binder;
                        // a file's, its file, copied as the Files tab copies; a to-do's, the to-do, as its details' Copy to
                        com.belrazo.binder.board.FeedItem feed = boardViewModel.getNodeById(bundle.getLong("feed_sequence"));
                        if (feed != null && feed.getTodo() != null) {
                            boardViewModel.moveBinder(feed.getTodo(), targetBoard);
                            UiUtils.showToast(getActivity(), R.string.Forwarded_successfully);
                        } else if (feed != null && feed.getComment() != null) {
                            // the picked binder is loaded first: a request waits in the queue of a loaded binder
                            BinderSession target = BinderApplicationDelegate.getSession().newBinderSession();
                            target.sendRequest(new ForwardTextCallback(target, feed.getComment().getText()), targetBoard);
                            UiUtils.showToast(getActivity(), R.string.Forwarded_successfully);
                        } else if (feed != null && boardViewModel.findRecordByHandle(feed.getPage()) != null) {
                            boardViewModel.addRecords(java.util.Arrays.asList(boardViewModel.findRecordByHandle(feed.getPage())), null, targetBoard);
                        }
                    }
                }
                break;
            }
            case 161:
                showLeaveDialog();
                break;
            case 166:
                // Local's files go to the screen that opened it alone (onSelected puts its REQUESTER in)
                if (token.getBundle().getInt("REQUESTER", hashCode()) != hashCode()) {
                    break;
                }
                // from the chat's "+" the files go to the binder's top, as its other entries put theirs
                if ("CHAT".equals(token.getBundle().getString("REQUEST_FROM"))) {
                    queueImports((List<String>) token.getSpare(), null);
                } else if ("FILES".equals(token.getBundle().getString("REQUEST_FROM"))) {
                    queueImports((List<String>) token.getSpare(), BinderManager.getInstance().getCurrentFolder());
                }
                break;
            case 185:
                showEndChatDialog();
                break;
            case 219: {
                Bundle bundle3 = token.getBundle();
                if (bundle3 != null) {
                    // copy_to defaults to true. It is passed on to the next forward picker as its
                    // flag.
                    boolean delete = bundle3.getBoolean("copy_to", true);
                    editTask((BoardItem) token.getSpare(), delete);
                }
                break;
            }
            case 228:
                tabGroup.check(R.id.btn_chat);
                break;
            case 229: {
                // token.tag must hold a Long to unbox, and the to-do is opened only if the session
                // finds it.
                long sequence = (Long) token.tag;
                BoardItem todoActivity = getBoardModel().getBinderById(sequence);
                if (todoActivity != null) {
                    addTask(todoActivity);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Handles binder list events: types 2 and 3 dismiss the HUD, and type 5 renames the title when
     * the changed board is this binder.
     */
    protected void onBoardListViewModelEvent(StartMessage msg) {
        switch (msg.getType()) {
            case 2:
                ProgressHud.dismissLocked();
                break;
            case 3:
                ProgressHud.dismissLocked();
                break;
            case 5:
                BoardState changedBoard = (BoardState) msg.getPayload();
                if (binder != null && binder.isSameBoard(changedBoard)) {
                    updateTitle();
                }
                break;
            default:
                break;
        }
    }

    protected int getCurrentPageIndex() {
        // Returns -1 before onViewCreated has built the pager.
        return pager == null ? -1 : pager.getCurrentItem();
    }

    /**
     * Builds the rounded header thumbnail from a local cover path, or from the default cover when
     * the path is empty or there is no binder. The old bitmap is recycled first. A decode failure
     * is caught and leaves thumbnailBitmap null, and the view is then cleared.
     */
    void loadThumbnail(String version) {
        if (thumbnailBitmap != null && !thumbnailBitmap.isRecycled()) {
            thumbnailBitmap.recycle();
            thumbnailBitmap = null;
        }

        boolean loadDefault = true;
        // A 5 dp corner radius converted to pixels for this screen's density.
        int radius = UiUtils.dpToPx(BinderApplicationDelegate.getContext(), 5.0F);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes at one eighth of the width and height, so an 800x600 cover becomes 100x75 (1/64
        // of the pixels).
        options.inSampleSize = 8;
        if (binder != null) {
            // The version string is the cover's local file path. An empty value, or no binder at
            // all, selects the default cover.
            loadDefault = TextUtils.isEmpty(version);
            if (!loadDefault) {
                String filePath = version;
                String md5 = AndroidUtils.computeFileHash(filePath).toString();
                // A file with this hash falls back to the default thumbnail.
                if ("d1da0534461a548b9de94fb220baefd5".equals(md5)) {
                    loadDefault = true;
                } else {
                    try {
                        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
                        thumbnailBitmap = BitmapUtils.createRoundedBitmap(getActivity(), bitmap, radius);
                        // Only the rounded copy is kept; the full decode is recycled right away.
                        ViewRecycler.recycleBitmap(bitmap);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        if (loadDefault) {
            // A branding cover path from FeatureToggles takes priority. When it is empty, the
            // bundled drawable is used.
            String binderCover = FeatureToggles.getInstance().getDefaultBrandingCoverPath();
            try {
                Bitmap bitmap;
                if (TextUtils.isEmpty(binderCover)) {
                    int resId = R.drawable.home_default_thumb_image;
                    bitmap = BitmapFactory.decodeResource(getResources(), resId, options);
                } else {
                    String filePath = binderCover;
                    bitmap = BitmapFactory.decodeFile(filePath, options);
                }
                // decodeFile returns null when the file can't be decoded, and then no thumbnail is
                // built.
                if (bitmap != null) {
                    final Context cntx = BinderApplicationDelegate.getContext();
                    thumbnailBitmap = BitmapUtils.createRoundedBitmap(cntx, bitmap, radius);
                    ViewRecycler.recycleBitmap(bitmap);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (thumbnailView != null) {
            thumbnailView.setImageBitmap(thumbnailBitmap);
        }
    }

    private void dispatchMessage(Message msg) {
        // Only message 2 is handled. arg1 selects the kind: 4 picked video, 5 recorded video, 1
        // camera photo, 2 picked photos.
        switch (msg.what) {
            case 2:
                if (msg.getData() != null) {
                    if (msg.arg1 == 4) {
                        onVideosPicked((MediaPickTask.VideoItem) msg.obj);
                    } else if (msg.arg1 == 5) {
                        onVideoTaken((MediaPickTask.VideoItem) msg.obj);
                    } else if (msg.arg1 == 1) {
                        onPhotoTaken((MediaPickTask.PhotoItem) msg.obj);
                    } else if (msg.arg1 == 2) {
                        onPhotosPicked((List<MediaPickTask.PhotoItem>) msg.obj);
                    }
                }
                break;
            default:
                break;
        }
    }

    private void onVideosPicked(MediaPickTask.VideoItem video) {
        if (video != null) {
            LOG.debug(TAG, "onPickVideos() - succeed");
            // REQUEST_FROM from the merged arguments picks the place: FILES uses the current
            // folder, and anything else the binder's top.
            PageNode folder = "FILES".equals(getRequestFrom()) ? BinderManager.getInstance().getCurrentFolder() : null;
            PageUtils.createVideo(video, getBoardModel(), folder);
        }
    }

    private void onVideoTaken(MediaPickTask.VideoItem video) {
        // Undoes the orientation lock set in takeVideo, even when no video came back.
        AndroidUtils.lockOrientation(false, getActivity());
        if (video != null) {
            LOG.debug(TAG, "onTakeVideo() succeed");

            PageNode folder = "FILES".equals(getRequestFrom()) ? BinderManager.getInstance().getCurrentFolder() : null;
            PageUtils.createVideo(video, getBoardModel(), folder);
        }
    }

    private void onPhotoTaken(MediaPickTask.PhotoItem photo) {
        // Undoes the orientation lock set in takePhoto, even when no photo came back.
        AndroidUtils.lockOrientation(false, getActivity());
        if (photo != null) {
            LOG.debug(TAG, "onTakePhoto() succeed");

            PageNode folder = "FILES".equals(getRequestFrom()) ? BinderManager.getInstance().getCurrentFolder() : null;
            PageUtils.createImage(photo, getBoardModel(), folder);
        }
    }

    private void onPhotosPicked(List<MediaPickTask.PhotoItem> pics) {
        LOG.debug(TAG, "onPickPhotos()");

        if (pics == null) {
            LOG.error(TAG, "Invalid parameters pics=" + pics);
            return;
        }

        PageNode folder = null;
        if ("FILES".equals(getRequestFrom())) {
            folder = BinderManager.getInstance().getCurrentFolder();
        }

        // Exactly one photo becomes a single image. Any other count, including an empty list, goes
        // to the grouped path.
        if (pics.size() == 1) {
            PageUtils.createImage(pics.get(0), getBoardModel(), folder);
        } else {
            PageUtils.createImageWithGroup(pics, getBoardModel(), folder);
        }
    }

    private String getRequestFrom() {
        // Returns the REQUEST_FROM that onSelected merged into the arguments, or null when the
        // arguments or the key are absent.
        return super.getArguments() == null ? null : super.getArguments().getString("REQUEST_FROM");
    }

    private void updateTitle() {
        if (titleView != null && boardViewModel != null) {
            String name = BinderUtils.getChatDisplayName(boardViewModel);
            // An empty display name leaves the previous title in place.
            if (!TextUtils.isEmpty(name)) {
                titleView.setText(name);
            }
        }
    }

    private void showLeaveDialog() {
        if (binder == null) {
            return;
        }

        int messageResId = R.string.Do_you_want_to_leave;
        int buttonTextId = R.string.Leave;
        // Owners are asked to delete permanently, and everyone else to leave. The binder's name is
        // formatted into the message.
        if (binder.isOwner()) {
            messageResId = R.string.Do_you_want_to_delete_permanently;
            buttonTextId = R.string.Delete;
        }

        String message = getString(messageResId, new Object[]{binder.getName()});
        MXAlertDialog.showConfirmDialog(getActivity(), null, message, buttonTextId, new ExitOnConfirmListener(this));
    }

    private void showEndChatDialog() {
        if (binder == null) {
            return;
        }

        String message = null;
        int buttonTextId = R.string.Leave;
        // Owners get the wording for ending the chat and deleting its history, and others the
        // wording for leaving. The listener acts on dismissal.
        if (binder.isOwner()) {
            message = BinderApplicationDelegate.getString(R.string.This_chat_will_be_ended_and_the_history_will_be_permanently_deleted_for_all_members_Do_you_want_to_continue);
            buttonTextId = R.string.Delete;
        } else {
            message = BinderApplicationDelegate.getString(R.string.Do_you_want_to_leave_chat);
            buttonTextId = R.string.Leave;
        }

        MXAlertDialog.showConfirmDialog(getActivity(), null, message, buttonTextId, new ExitOnDismissListener(this));
    }

    /**
     * A shared content uri with no file path (another app's FileProvider): its bytes copied to a
     * cache file of its display name, or null when it can't be read.
     */
    private String copyShared(Uri uri) {
        // The last path segment is the fallback name when the provider has no display name.
        String name = uri.getLastPathSegment();
        android.database.Cursor c = getActivity().getContentResolver().query(uri, new String[]{android.provider.OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (c != null) {
            if (c.moveToFirst() && !TextUtils.isEmpty(c.getString(0))) {
                name = c.getString(0);
            }
            c.close();
        }
        // Each copy gets its own random cache directory, so equal names never collide. getName()
        // strips any directory part from the display name.
        File target = new File(new File(getActivity().getCacheDir(), UUID.randomUUID().toString()), new File(name).getName());
        // The stream is closed by try-with-resources. Commons IO creates the parent directory. Any
        // failure is logged and gives null.
        try (java.io.InputStream in = getActivity().getContentResolver().openInputStream(uri)) {
            org.apache.commons.io.FileUtils.copyInputStreamToFile(in, target);
            return target.getPath();
        } catch (Exception e) {
            LOG.error(TAG, "copyShared " + uri, e);
            return null;
        }
    }

    private boolean queueImports(List<String> files, PageNode folder) {
        if (pendingImports == null) {
            pendingImports = new LinkedList<>();
        }

        Pair<String, String> task;
        for (int i = 0; i < files.size(); i++) {
            // Each file is paired with a fresh UUID, which uploadImport sends with the page
            // request.
            task = new Pair<String, String>(files.get(i), UUID.randomUUID().toString());
            pendingImports.offer(task);
        }
        // Warns about long imports when the files' total size is over FileSizeUtil's limit. The
        // uploads still go ahead.
        if (FileSizeUtil.isTotalOverLimit(files)) {
            MXAlertDialog.showMessage(getActivity(), getString(R.string.Importing_is_in_progress_Large_files_or_slow_network_connection_may_cause_longer_time_to_complete_this_operation), null);
        }
        // The importing flag makes a nested call only enqueue its files, and the outer loop then
        // drains them. The method returns true in every case.
        if (!importing) {
            importing = true;
            while (!pendingImports.isEmpty()) {
                task = pendingImports.poll();
                if (task != null) {
                    uploadImport(task, folder);
                }
            }
            importing = false;
        }

        return true;
    }

    private void uploadImport(Pair<String, String> task, PageNode folder) {
        if (boardViewModel != null && task != null) {
            // Uploads to BinderManager's current binder, which onResume sets. Nothing is sent
            // without a session or a current binder.
            BoardState binder = BinderManager.getInstance().getCurrentBinder();
            if (binder != null) {
                getBoardModel().sendPageRequest(task.first, binder, null, task.second, folder);
            }
        }
    }

    private String getBinderIdFromArgs() {
        return getArguments() == null ? null : getArguments().getString("@BELRAZO_BINDER_TARGET_BINDER_ID@");
    }

    private int getTargetView() {
        // Defaults to 0, the chat tab, when there are no arguments or no key.
        return getArguments() != null ? getArguments().getInt("@BELRAZO_BINDER_TARGET_VIEW@", 0) : 0;
    }

    public void onForwardTask(BoardItem item) {
        editTask(item);
    }

    @Override
    public void onDismiss(ActionSheet d, boolean isChecked) {

    }

    @Override
    public void onOtherButtonClick(ActionSheet d, int which) {
        // Sheet position 0 stops the live meet and 1 opens the binder menu; other positions do
        // nothing.
        handleMenuAction(which);
    }

    private void handleMenuAction(int position) {
        if (position == 1) {
            showBinderMenu();
        } else if (position == 0) {
            stopLiveMeet();
        }
    }

    private void showBinderMenu() {
        if (binder != null) {
            Bundle bundle = new Bundle();
            bundle.putString("board_id", binder.getId());

            // Meet binders open their member list, and all others open binder settings, both keyed
            // by board_id.
            if (binder.isMeet()) {
                UiUtils.startStackActivity(getActivity(), MXStackActivity.class, MeetMemberListFragment.class.getName(), bundle);
            } else {
                UiUtils.startStackActivity(getActivity(), MXStackActivity.class, BinderSettingsFragment.class.getName(), bundle);
            }
        }
    }

    private void editTask(BoardItem item, boolean delete) {
        if (item == null || boardViewModel == null) {
            return;
        }
        // Remembered so that token 154 can act on it once a target binder is picked.
        pendingTodo = item;

        Bundle b = new Bundle();
        b.putString("sourceBoardId", boardViewModel.getLabel());
        b.putString("invite_type", "TODO");
        b.putBoolean("copy_to", delete);
        b.putBoolean("show_current_binder", false);//hide current binder
        UiUtils.startStackActivity(getActivity(), MXStackActivity.class, SelectBinderForwardFragment.class.getName(), b);
    }

    private boolean isMeetEnabled() {
        // False until a session exists, whatever the toggle says.
        return boardViewModel == null ? false : FeatureToggles.getInstance().isMeetFromBinderEnabled();
    }

    private boolean isMoreVisible() {
        // Needs a session, a controller and a loaded board before the options toggle counts.
        return boardViewModel == null || boardController == null || !boardController.isBoardLoaded()
                ? false : FeatureToggles.getInstance().isBinderOptionsEnabled();
    }
 
    /**
     * Receives the tablet back button's expand and collapse actions from onClick.
     */
    public interface ThumbnailToggleListener {
        void onExpand();
        void onCollapse();
    }

    public void setThumbnailListener(ThumbnailToggleListener listener) {
        this.thumbnailListener = listener;
    }

    private void setBackIcon(int iconId) {
        // Ignored before the view exists, or for a non-positive id.
        if (backButton != null && iconId > 0) {
            backButton.setImageResource(iconId);
        }
    }

    public void setThumbnailExpanded(boolean expanded) {
        thumbnailExpanded = expanded;

        updateThumbnailIcon();
    }

    private void updateThumbnailIcon() {
        // Only tablets change the icon. Inside MXConversationActivity it always shows collapse,
        // and elsewhere it follows thumbnailExpanded.
        if (AndroidUtils.isTablet(getActivity())) {
            if (getActivity() instanceof MXConversationActivity) {
                setBackIcon(R.drawable.pages_thumb_collapse);
            } else {
                if (thumbnailExpanded) {
                    setBackIcon(R.drawable.pages_thumb_collapse);
                } else {
                    setBackIcon(R.drawable.pages_thumb_expand);
                }
            }
        }
    }

    public int getCurrentItem() {
        return getCurrentPageIndex();
    }

    /**
     * Pages are views that already sit in the inflated layout. instantiateItem returns them
     * without adding them to the container, and destroyItem leaves them alone, so the views never
     * leave the pager.
     */
    class ViewListPagerAdapter extends android.support.v4.view.PagerAdapter {

        private List<View> views;

        public ViewListPagerAdapter(List<View> views) {
            this.views = views;
        }

        public void removeView(View view) {
            if (views != null && !views.isEmpty() && view != null) {
                // The page list is the one built in onViewCreated. Removing a view changes the
                // page count, and the pager is told through notifyDataSetChanged.
                views.remove(view);
                notifyDataSetChanged();
            }
        }

        public View getView(int pos) {
            // Gives null when the list is null or empty. A position out of range throws.
            return views != null && !views.isEmpty() ? views.get(pos) : null;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return  views.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        }

        @Override
        public int getCount() {
            return  views.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

}
