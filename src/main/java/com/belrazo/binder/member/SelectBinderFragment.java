/*
 * Lists the user's writable binders and opens a selection screen for the one tapped. reloadBinders
 * fills the list 500 ms after the activity is created and again after a new binder is created.
 * BinderListAdapter renders each row, while SearchTextListener and ListScrollListener adjust
 * filtering and image loading. A tapped binder is stored, together with a new binder session, in
 * one of three selection singletons chosen by argument flags, and the matching folder, page or
 * file fragment is pushed. Closing through the right button or bus message types 13 and 14 resets
 * FileSelectionManager and SessionState before finishing the stacked activity.
 */
package com.belrazo.binder.member;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.BusHolder;
import com.belrazo.binder.board.BinderModel;
import com.belrazo.binder.board.BinderSession;
import com.belrazo.binder.board.BoardState;
import com.belrazo.binder.board.GroupDataSource;
import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.fragment.ActionBarProvider;
import com.belrazo.binder.fragment.BaseDialogFragment;
import com.belrazo.binder.filedialog.FileSelectionManager;
import com.belrazo.binder.filedialog.SelectFilesFragment;
import com.belrazo.binder.filedialog.SelectFolderFragment;
import com.belrazo.binder.filedialog.SelectPageFragment;
import com.belrazo.binder.filedialog.SelectionHolder;
import com.belrazo.binder.filedialog.SessionState;
import com.belrazo.binder.message.PayloadMessage;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.MXAlertDialog;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.util.ViewRecycler;
import com.belrazo.binder.widget.ClearableEditText;
import com.belrazo.binder.widget.ProgressHud;
import com.belrazo.jhk.R;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelectBinderFragment extends BaseDialogFragment implements View.OnClickListener,
        View.OnFocusChangeListener, ActionBarProvider {

    /**
     * LOG and TAG are also used by BoardCreateCallback for its failure message.
     */
    static Logger LOG = LoggerFactory.getLogger(SelectBinderFragment.class);
    static final String TAG = SelectBinderFragment.class.getSimpleName();

    /**
     * Created in onCreate and set to null in onDestroy; reloadBinders and the listener classes
     * check for null before using it.
     */
    protected MemberListAdapter adapter;

    protected LinearLayout customContainer;

    /**
     * Package-visible so that SearchTextListener can hide the keyboard from it.
     */
    ClearableEditText searchView;
    private ProgressBar loadingProgress;

    private boolean filterEnabled;
    /**
     * Read from the sourceBoardId argument in onCreate and passed to getWritableBoards; null when
     * there are no arguments.
     */
    private String sourceBoardId;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be set before onCreate, because the source board id is read only here.
        sourceBoardId = getSourceBoardId();
        adapter = new BinderListAdapter(this, getActivity());
        super.setListAdapter(adapter);

        BusHolder.getInstance().register(this);
    }

    protected boolean isFilterable() {
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BusHolder.getInstance().unregister(this);

        // Recycles the row views registered by BinderListAdapter.newView, then drops the adapter
        // so that later callbacks find null.
        ViewRecycler.recycleViews(adapter);
        adapter = null;
    }

    @com.squareup.otto.Subscribe
    public void onBoardViewEvent(PayloadMessage message) {
        switch (message.getType()) {
            case 13:
            case 14:
                clearSelectionAndClose();
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_select_binder, container, false);
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView label = (TextView) view.findViewById(R.id.label_topic);
        // Both this class and SelectBinderForwardFragment return true, so the label reads
        // Other_Binders for them.
        if (isOtherBindersMode()) {
            label.setText(R.string.Other_Binders);
        } else {
            label.setText(R.string.All_Binders);
        }

        searchView  = (ClearableEditText) view.findViewById(R.id.et_search);
        searchView.setOnEventListener(new SearchTextListener(this));
        searchView.setOnFocusChangeListener(this);

        customContainer = (LinearLayout) view.findViewById(R.id.custom);

        getListView().setOnScrollListener(new ListScrollListener(this));

        loadingProgress = (ProgressBar) view.findViewById(R.id.progress_load);
        // The spinner stays visible until the delayed reload hides it.
        loadingProgress.setVisibility(View.VISIBLE);

        View row1 = view.findViewById(R.id.row_create_binder);
        row1.setOnClickListener(this);

        View row2 = view.findViewById(R.id.row_current_binder);
        row2.setOnClickListener(this);

        // isCreateRowShown returns false, so the create row is hidden in every case. The whole
        // container goes when the current-binder row is also turned off; otherwise only row1 goes.
        if (!isCreateRowShown() && !isCurrentBinderShown()) {
            customContainer.setVisibility(View.GONE);

        } else if (!isCreateRowShown()) {
            row1.setVisibility(View.GONE);

        } else if (!isCurrentBinderShown()){
            row2.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first load is delayed by 500 ms. The Handler is bound to the calling thread's
        // looper, so the reload runs on the main thread.
        new Handler().postDelayed(new ReloadTask(this), 500);
    }

    protected boolean isOtherBindersMode() {
        return true;
    }

    protected void reloadBinders() {
        // A fragment that is being removed is not refreshed. This covers both the delayed
        // ReloadTask and the reload that follows board creation.
        if (isRemoving()) {
            return;
        }

        // The spinner is hidden even when the adapter is already gone.
        if (loadingProgress != null) {
            loadingProgress.setVisibility(View.GONE);
        }

        List<BoardState> boards  = BinderModel.getInstance()
                .getWritableBoards(filterEnabled, isOtherBindersMode(), sourceBoardId);
        if (adapter != null) {
            // Change notification is switched off before the bulk changes, and the list is told of
            // them once, after sorting.
            adapter.setNotifyOnChange(false);
            adapter.clear();
            adapter.addAll(boards);
            adapter.sortMembers();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (position > getListAdapter().getCount()) {
            return;
        }
        // The keyboard is hidden before a new fragment is pushed over the list.
        AndroidUtils.hideSoftInput(getActivity(), getView());

        BoardState board = (BoardState) getListAdapter().getItem(position);
        if (board != null) {
            openBinder(board);
        }
    }

    protected void openBinder(BoardState board) {
        // Each open creates a new binder session, which is stored together with the board in the
        // chosen selection singleton.
        final BinderSession session = BinderApplicationDelegate.getSession().newBinderSession();
        Bundle bundle = new Bundle();
        Bundle args = getArguments();
        // The child fragment gets a copy of this fragment's arguments, so the flags carry over.
        if (args != null) {
            bundle.putAll(args);
        }

        // The flags are checked in order: folders, pages, files. With no arguments only the file
        // branch runs, because isShowFiles then defaults to true. With arguments that set none of
        // the three flags, nothing is opened.
        if (isOnlyShowFolders()) {
            FileSelectionManager.getInstance().setTargetFolder(board);
            FileSelectionManager.getInstance().setSourceProvider(session);

            final SelectFolderFragment fragment = new SelectFolderFragment();
            UiUtils.startFragmentInStack(getActivity(), fragment, bundle, true);
        } else if (isShowPages()) {
            SelectionHolder.getInstance().setBinder(board);
            SelectionHolder.getInstance().setRepository(session);

            final SelectPageFragment fragment = new SelectPageFragment();
            UiUtils.startFragmentInStack(getActivity(), fragment, bundle, true);
        } else if (isShowFiles()) {
            SessionState.getInstance().setCurrentBinder(board);
            SessionState.getInstance().setCurrentSession(session);

            final SelectFilesFragment fragment = new SelectFilesFragment();
            UiUtils.startFragmentInStack(getActivity(), fragment, bundle, true);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The right button resets the selection and closes; the two rows open the previous target
        // or the create dialog.
        if (id == R.id.btn_right_text) {
            clearSelectionAndClose();

        } else if (id == R.id.row_current_binder) {
            openCurrentBinder(v);

        } else if (id == R.id.row_create_binder) {
            showCreateBinderDialog(v);
        }
    }

    private boolean isCreateRowShown() {
        return false;
    }

    protected boolean isCurrentBinderShown() {
        if (getArguments() != null) {
            // True when there are no arguments or the show_current_binder key is absent.
            return getArguments().getBoolean("show_current_binder", true);
        }
        return true;
    }

    private void showCreateBinderDialog(View v) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialoglayout = inflater.inflate(R.layout.dialog_with_edit, null);
        final EditText input = (EditText) dialoglayout.findViewById(R.id.editText);

        // Pre-fills the name with the _s_Copy string formatted with the repository name and
        // selects all of it, so typing replaces the suggestion.
        String title = getString(R.string._s_Copy,
                new Object[] { FileSelectionManager.getInstance().getRepositoryName() });
        input.setText(title);
        input.setSelection(0, title.length());

        MXAlertDialog.showCustomViewDialog(getActivity(),
                getString(R.string.Binder_Name), dialoglayout, R.string.Done,
                new CreateBinderDialogListener(this, input));
    }

    void createBinder(String title) {
        // An empty or null title creates nothing and shows no HUD.
        if (TextUtils.isEmpty(title)) {
            return;
        }

        ProgressHud.showLoading(getActivity());
        GroupDataSource binderManager = BinderApplicationDelegate.getSession().getBoardFactory();
        // The listener is set before createBoard, so the result callback, which also dismisses the
        // HUD and closes the factory, is ready when the request starts.
        binderManager.setListener(new BoardCreateCallback(this, binderManager));
        binderManager.createBoard(title);
    }

    /**
     * Overridable hook called by BoardCreateCallback after a successful create; by default it
     * opens the new board the same way as a tapped row.
     */
    protected void openCreatedBinder(BoardState board) {
        openBinder(board);
    }

    private void openCurrentBinder(View v) {
        // Uses the target stored earlier in FileSelectionManager; with none, the tap does nothing.
        BoardState target = FileSelectionManager.getInstance().getPreviousTarget();
        if (target != null) {
            openBinder(target);
        }
    }

    private String getSourceBoardId() {
        return getArguments() == null ? null : getArguments().getString("sourceBoardId");
    }

    private void clearSelectionAndClose() {
        FileSelectionManager.getInstance().reset();
        SessionState.getInstance().reset();

        UiUtils.finishStackActivity(getActivity());
    }

    @Override
    public ActionBarConfigurator createActionBarCallback(boolean primary) {
        return new SelectBinderActionBarConfig(this);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // When the search field loses focus, the soft keyboard is hidden.
        if (!hasFocus) {
            AndroidUtils.hideSoftInput(getActivity(), v);
        }
    }

    private boolean isOnlyShowFolders() {
        if (getArguments() == null) {
            return false;
        }

        return getArguments().getBoolean("only_show_folders");
    }

    private boolean isShowPages() {
        if (getArguments() == null) {
            return false;
        }

        return getArguments().getBoolean("show_pages", false);
    }

    /**
     * The three flags default differently. only_show_folders and show_pages are false without
     * arguments. show_files is true without arguments, but false when arguments exist and lack the
     * key.
     */
    private boolean isShowFiles() {
        if (getArguments() == null) {
            return true;
        }

        return getArguments().getBoolean("show_files", false);
    }

}
