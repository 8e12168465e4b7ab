/*
 * Shows one binder session's folders and files in a RecyclerView, as a list or a grid, and runs
 * move, copy, share, delete, group, rotate, rename and to-do actions on them. loadFolder reads the
 * folders and files of currentFolder from boardViewModel into filesAdapter. Bus events reaching
 * processEvent and onBoardViewEvent then patch single rows or reload the folder. mainFlipper shows
 * the file list as child 0 and a multi-page grid for one file as child 1, and isShowingPages
 * decides whether a selection action works on pages or on files. Change events that arrive while
 * selecting, or for another folder, set pendingRefresh so exitSelectionMode reloads later, and
 * setBoardViewModel must run before onCreate hands the session to the adapter.
 */
package com.belrazo.binder.filedialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.ViewFlipper;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.BinderSdk;
import com.belrazo.binder.BusHolder;
import com.belrazo.binder.ErrorHelper;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.board.BaseTodoManager;
import com.belrazo.binder.board.BinderManager;
import com.belrazo.binder.board.BinderSession;
import com.belrazo.binder.board.BoardState;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.BoardItem;
import com.belrazo.binder.board.BoardPage;
import com.belrazo.binder.board.PageGroupItem;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.board.PageNode;
import com.belrazo.binder.board.TodoListener;
import com.belrazo.binder.board.FeedItem;
import com.belrazo.binder.fragment.AddViewFragment;
import com.belrazo.binder.fragment.BaseFragment;
import com.belrazo.binder.member.MXInviteActivity;
import com.belrazo.binder.member.SelectBinderFragment;
import com.belrazo.binder.message.PayloadMessage;
import com.belrazo.binder.message.Token;
import com.belrazo.binder.pageview.BasePageViewActivity;
import com.belrazo.binder.preference.AppPreferences;
import com.belrazo.binder.sdk.PublicLinkListener;
import com.belrazo.binder.share2.FilesShareHelper;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.BinderUtils;
import com.belrazo.binder.util.DownloadUtils;
import com.belrazo.binder.util.FragmentUtil;
import com.belrazo.binder.util.MXAlertDialog;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.widget.DividerItemDecoration;
import com.belrazo.binder.widget.MultiPagesContainer;
import com.belrazo.binder.widget.ProgressHud;
import com.belrazo.jhk.R;
import com.belrazo.proto.BelrazoMessages;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The fragment is itself the listener for its popup menu, button clicks, the option dialog's item
 * clicks, file-cell and page-grid events, and the divider filter, so each callback below
 * dispatches on ids or positions rather than through separate listener objects.
 */
public class FilesFragment extends BaseFragment implements PopupMenu.OnMenuItemClickListener, View.OnClickListener,
        AdapterView.OnItemClickListener, FileListAdapter3.ItemListener,
        PageGridAdapter.OnPageClickListener, DividerItemDecoration.DividerFilter {
    private static Logger LOG = LoggerFactory.getLogger(FilesFragment.class);

    private View emptyView;
    private LinearLayoutManager listLayoutManager;
    private View backToParentView;
    private Button folderNameButton;
    private ImageButton viewModeButton;
    private ImageButton actionMenuButton;
    private Button cancelButton;
    private ImageButton deleteButton;
    private ImageButton moveButton;
    private ImageButton shareButton;
    private ImageButton groupButton;
    private ImageButton rotateButton;

    /**
     * Set by newInstance or setBoardViewModel and may be null; hasEditPermission then reports no
     * edit rights and loadFolder does nothing.
     */
    BinderSession boardViewModel;
    GridLayoutManager gridLayoutManager;
    private RecyclerView recyclerView;
    private ProgressBar loadingBar;
    private DividerItemDecoration itemDecoration;
    /**
     * Created in onCreate and kept across view re-creation; onDestroyView empties its rows but
     * keeps the adapter itself.
     */
    FileListAdapter3 filesAdapter;
    private RecyclerView.AdapterDataObserver dataObserver;

    private AddViewFragment addPageFragment;
    private ViewFlipper mainFlipper;
    private ViewFlipper secondaryFlipper;
    private MultiPagesContainer multiPagesContainer;
    private View addPageContainer;

    private ProgressDialog downloadDialog;
    /**
     * Events 112 to 114 act only when their payload is this same object, compared by reference.
     */
    private BoardPage fileBeingDownloaded;

    private Animation slideInAnimation;
    private Animation slideOutAnimation;
    private Animation fadeInAnimation;
    private Animation fadeOutAnimation;

    /**
     * 0 is the list layout and 1 the grid; it is saved under "view_mode" in the instance state,
     * and the switch methods store it under "file_view_mode" in AppPreferences.
     */
    private int viewMode;

    /**
     * The folder being listed, where null means the binder's root. It changes only through
     * setCurrentFolder, which also passes it to BinderManager.
     */
    PageNode currentFolder;
    /**
     * True from onItemClick ids 2 or 3 until exitSelectionMode. While it is set, the
     * in-current-folder checks answer false, so folder and file change events are deferred instead
     * of altering the selected rows.
     */
    private boolean selecting;
    /**
     * Set when a change event cannot be applied to the rows on screen. exitSelectionMode reloads
     * currentFolder once and clears it; outside selection mode it stays set until the next
     * exitSelectionMode.
     */
    private boolean pendingRefresh = false;

    /**
     * The session is held only in a field, not in the arguments bundle, so a fragment the system
     * re-creates starts with a null session unless setBoardViewModel is called again.
     */
    public static FilesFragment newInstance(BinderSession viewModel) {
        FilesFragment dialog = new FilesFragment();
        dialog.setBoardViewModel(viewModel);
        return dialog;
    }

    /**
     * Must be called before onCreate, since onCreate passes the session to
     * filesAdapter.setDataSource.
     */
    public void setBoardViewModel(BinderSession model) {
        this.boardViewModel = model;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The registration lasts until onDestroy, so events keep arriving while the view is
        // destroyed and only the fragment lives on; the handlers therefore check views for null.
        BusHolder.getInstance().register(this);

        filesAdapter = new FileListAdapter3(this, this);
        dataObserver = new DataObserver(this);
        // The observer is removed again in onDestroy, before the bus registration is dropped.
        filesAdapter.registerAdapterDataObserver(dataObserver);
        filesAdapter.setDataSource(boardViewModel);
        // The decoration is attached only in list mode by switchToListView, and through the filter
        // set here it asks shouldDraw whether each row gets a divider.
        itemDecoration = new DividerItemDecoration(getActivity(), null);
        itemDecoration.setFilter(this);
    }

    /**
     * A binder screen closed over this one left no folder current, so the folder open here is
     * current again (AbsConversationFragment.onResume has made this binder current).
     */
    @Override
    public void onResume() {
        super.onResume();
        // currentFolder is null while the root is listed, and that null is passed on unchanged.
        BinderManager.getInstance().setCurrentNode(currentFolder);
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        // The adapter is attached only while the fragment is visible. This hint may arrive before
        // onViewCreated; both helpers then find recyclerView null and do nothing, and event 54
        // attaches the adapter later if the hint is already true.
        super.setUserVisibleHint(visible);

        if (visible) {
            onBecameVisible();
        } else {
            onBecameInvisible();
        }
    }

    private void onBecameVisible() {
        LOG.debug("MXFilesFragment", "onVisible(), begin");

        // Attaching only when no adapter is set keeps a repeated visible hint from scrolling the
        // list back to its end.
        if (recyclerView != null && recyclerView.getAdapter() == null) {
            LOG.debug("MXFilesFragment", "setAdapter()");
            recyclerView.setAdapter(filesAdapter);

            scrollToEnd();
        }

        LOG.debug("MXFilesFragment", "onVisible(), end");
    }

    private void onBecameInvisible() {
        LOG.debug("MXFilesFragment", "onInvisible(), begin");

        if (recyclerView != null) {
            LOG.debug("MXFilesFragment", "setAdapter(null)");
            // Detaching keeps filesAdapter and its rows intact; onBecameVisible attaches the same
            // adapter again.
            recyclerView.setAdapter(null);
        }

        LOG.debug("MXFilesFragment", "onInvisible(), end");
    }

    @Override
    public boolean shouldDraw(final RecyclerView recyclerView, final int position,
                                 final long itemId) {
        // Dividers go only under plain rows. Section and header rows get none, and a position with
        // no item, or a missing adapter, also gives false.
        boolean shouldDraw = false;
        if (filesAdapter != null) {
            ListItem item = filesAdapter.getItemAt(position);
            if (item != null) {
                shouldDraw = !(item.isSection() || item.isHeader());
            }
        }

        return shouldDraw;
    }

    @Override
    public void onFileCellClick(final View view, final int position, final long id) {
        // Header rows are folders, whose item openFolder casts to PageNode; every other row is
        // treated as a file.
        if (filesAdapter != null) {
            ListItem item = filesAdapter.getItemAt(position);
            if (item != null) {
                if (item.isHeader()) {
                    openFolder(item);
                } else {
                    openFileItem(item);
                }
            }
        }
    }

    @Override
    public void onItemCheck(final View view, final int position, final long id,
                            final boolean isChecked) {
        // Each check change, here and in onPageSelectionChanged, recomputes the selection buttons
        // from the adapter's current selection rather than from the flag passed in.
        updateButtonStates();
    }

    @Override
    public void onItemLongClick(final View view, final int position, final long id) {
        if (filesAdapter != null) {
            // getItemAt may give null, which showFileOptionsDialog ignores.
            showFileOptionsDialog(filesAdapter.getItemAt(position));
        }
    }

    @Override
    public void onPageSelectionChanged(final PageItem item, final boolean selected) {
        updateButtonStates();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                                final Bundle savedInstanceState) {
        // Stored in BaseFragment's contentView field.
        contentView = inflater.inflate(R.layout.fragment_files, container, false);
        return contentView;
    }

    /**
     * viewId 0 shows the file list and 1 the page grid of one file. Example: switchMainView(1)
     * slides the grid in from the bottom and the list out at the top and hides the view-mode
     * button. switchMainView(0) reverses the slides, shows the button again and ends any selection
     * still active.
     */
    private void switchMainView(final int viewId) {
        boolean forward = (viewId == 0);
        if (mainFlipper != null) {
            mainFlipper.setInAnimation(getActivity(), forward ? R.anim.abc_slide_in_top
                    : R.anim.abc_slide_in_bottom);
            mainFlipper.setOutAnimation(getActivity(), forward ? R.anim.abc_slide_out_bottom
                    : R.anim.abc_slide_out_top);
            mainFlipper.setDisplayedChild(viewId);
        }

        if (viewModeButton != null) {
            viewModeButton.setVisibility(viewId == 1 ? View.GONE : View.VISIBLE);
        }

        if (forward && selecting) {
            exitSelectionMode();
        }
    }

    /**
     * Child 1 of secondaryFlipper is shown when selection starts, and child 0 when selection ends
     * or the add panel is reset. The button states are refreshed first, so the bar appears with
     * the right buttons enabled.
     */
    private void switchSecondaryView(final int viewId) {
        updateButtonStates();

        if (secondaryFlipper != null) {
            secondaryFlipper.setInAnimation(getActivity(), R.anim.abc_fade_in);
            secondaryFlipper.setOutAnimation(getActivity(), R.anim.abc_fade_out);
            secondaryFlipper.setDisplayedChild(viewId);
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the layout mode survives re-creation; the folder, the selection and an open page
        // grid are not saved here.
        outState.putInt("view_mode", viewMode);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Loaded once per view; setCurrentFolder plays the slide pair on the back button and the
        // fade pair on the folder-name button.
        slideInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slidein_from_left);
        slideOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slideout_to_left);
        fadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.abc_fade_in);
        fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.abc_fade_out);

        emptyView = view.findViewById(android.R.id.empty);

        multiPagesContainer = (MultiPagesContainer) view.findViewById(R.id.multi_pages_container);
        ((ImageButton) view.findViewById(R.id.btn_close_multi_pages)).setOnClickListener(this);
        mainFlipper = (ViewFlipper) view.findViewById(R.id.flipper01);
        // Runs before viewModeButton and the selection buttons are looked up, so the null checks
        // in switchMainView and updateButtonStates skip them on this first pass.
        switchMainView(0);
        secondaryFlipper = (ViewFlipper) view.findViewById(R.id.flipper02);
        switchSecondaryView(0);

        addPageContainer = view.findViewById(R.id.add_page_container);
        // Hidden until showAddMenu; resetActionMenu hides it again.
        addPageContainer.setVisibility(View.GONE);

        viewModeButton = (ImageButton) view.findViewById(R.id.btn_view_mode);
        viewModeButton.setOnClickListener(this);
        actionMenuButton = (ImageButton) view.findViewById(R.id.btn_file_action_menu);
        // The tag records the button's mode for onClick: 1 opens the option dialog, and 0 means
        // the add panel is open and the next tap closes it.
        actionMenuButton.setTag(1);
        actionMenuButton.setOnClickListener(this);

        backToParentView = view.findViewById(R.id.btn_back_to_parent);
        backToParentView.setOnClickListener(this);

        folderNameButton = (Button) view.findViewById(R.id.btn_folder_name);
        folderNameButton.setOnClickListener(this);

        loadingBar = (ProgressBar) view.findViewById(R.id.pb_binder_loading);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        // On first creation the stored preference decides, with 1 (grid) as the default; after
        // re-creation the saved state wins.
        if (savedInstanceState == null) {
            viewMode = AppPreferences.getInt("file_view_mode", 1);
        } else {
            viewMode = savedInstanceState.getInt("view_mode", 1);
        }
        // Either switch method also writes the mode back to AppPreferences, so this first layout
        // pass saves again the value just read.
        if (viewMode == 1) {
            switchToGridView();
        } else {
            switchToListView();
        }

        if (savedInstanceState != null) {
            // After re-creation the fragment manager restores an open option dialog, and this
            // fragment is set again as its item listener.
            FileOptionDialog dialog = (FileOptionDialog)FragmentUtil.findFragmentByTag(super.getFragmentManager(), "file_option_dialog");
            if (dialog != null) {
                dialog.setOnItemClickListener(this);
            }
        }

        // The add-page child fragment is created only once. The parent fragment must implement
        // AddViewFragment.AddViewListener, or the cast throws ClassCastException. The REQUEST_FROM
        // value "FILES" passed here is the one processEvent checks for token 160.
        if (savedInstanceState == null && addPageFragment == null) {
            Bundle args = new Bundle();
            args.putString("REQUEST_FROM", "FILES");
            addPageFragment = AddViewFragment.newInstance((AddViewFragment.AddViewListener) getParentFragment());
            FragmentUtil.addFragmentById(getChildFragmentManager(), addPageFragment, args, R.id.add_page_container);
        } else {
            // After re-creation the existing child is found by its container id, and only its
            // listener is set again.
            addPageFragment = (AddViewFragment) FragmentUtil.findFragmentById(getChildFragmentManager(),
                    R.id.add_page_container);
            if (addPageFragment != null) {
                addPageFragment.setListener((AddViewFragment.AddViewListener) getParentFragment());
            }
        }

        cancelButton = (Button) view.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(this);
        deleteButton = (ImageButton) view.findViewById(R.id.btn_file_delete);
        deleteButton.setOnClickListener(this);
        moveButton = (ImageButton) view.findViewById(R.id.btn_file_move);
        moveButton.setOnClickListener(this);
        groupButton = (ImageButton) view.findViewById(R.id.btn_file_group);
        groupButton.setOnClickListener(this);
        shareButton = (ImageButton) view.findViewById(R.id.btn_file_share);
        shareButton.setOnClickListener(this);
        rotateButton = (ImageButton) view.findViewById(R.id.btn_file_rotate);
        rotateButton.setOnClickListener(this);
    }

    /**
     * In the page grid, any selected page enables delete, move and rotate, and two or more pages
     * enable grouping. In the file list, grouping and rotating both need canMergeFiles. Share,
     * delete and rotate also need edit permission; move does not. Example: one selected page with
     * edit rights enables move, share, delete and rotate but not group. Two files where one lacks
     * a preview enable move, share and delete only.
     */
    private void updateButtonStates() {
        boolean enableDelete = false;
        boolean enableGroup = false;
        boolean enableRotate = false;

        if (isShowingPages()) {
            if (multiPagesContainer != null) {
                RecyclerView recyclerView = multiPagesContainer.getRecyclerView();
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter instanceof PageGridAdapter) {
                        List<PageItem> pages = ((PageGridAdapter) adapter).getSelectedPages();
                        if (pages != null) {
                            enableDelete = !pages.isEmpty();
                            enableRotate = enableDelete;
                            enableGroup = (pages.size() > 1);
                        }
                    }
                }
            }
        } else {
            if (filesAdapter != null) {
                List<PageGroupItem> files = filesAdapter.getSelectedFiles();
                if (files != null) {
                    enableDelete = !files.isEmpty();
                    enableGroup = canMergeFiles(files);
                    enableRotate = enableGroup;
                }
            }
        }

        if (moveButton != null) {
            moveButton.setEnabled(enableDelete);
        }
        if (groupButton != null) {
            groupButton.setEnabled(enableGroup);
        }
        if (shareButton != null) {
            shareButton.setEnabled(hasEditPermission() && enableDelete);
        }
        if (deleteButton != null) {
            deleteButton.setEnabled(hasEditPermission() && enableDelete);
        }
        if (rotateButton != null) {
            rotateButton.setEnabled(hasEditPermission() && enableDelete && enableRotate);
        }
    }

    /**
     * True only for two or more files that all have a preview. Example: three files with previews
     * give true; a single file, or any file without a preview, gives false.
     */
    private boolean canMergeFiles(final List<PageGroupItem> files) {
        if (files == null || files.isEmpty()) {
            return false;
        }

        if (files.size() < 2) {
            return false;
        }

        for (PageGroupItem file : files) {
            if (!file.hasPreview()) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Builds an id-to-string map whose keys are the action ids handleFileAction switches on.
     * Folders (header rows) never get move, copy, to-do or rotate. Without edit rights a file gets
     * only Copy to, plus Download when it has a file version and downloads are enabled.
     */
    private void showFileOptionsDialog(final ListItem item) {
        if (item != null && boardViewModel != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    getActivity(), AlertDialog.THEME_HOLO_LIGHT);
            builder.setTitle(item.getTitle(true));

            SparseIntArray actions = new SparseIntArray();
            boolean canEdit = hasEditPermission();

            if (!item.isHeader()) {
                if (canEdit) {
                    actions.put(0, R.string.Move_to);
                }
                actions.put(1, R.string.Copy_to);
            }

            if (canEdit) {
                actions.put(2, R.string.Share);

                // Save to Album appears only when the pages collected for the item include
                // something FilesShareHelper reports as sharable.
                List<PageItem> pages = FilesShareHelper.collectPages(item, boardViewModel);
                if (FilesShareHelper.hasSharablePages(pages)) {
                  actions.put(8, R.string.Save_to_Album);
                }

                if (!item.isHeader()) {
                    actions.put(3, R.string.Add_a_To_Do);
                    actions.put(4, R.string.Rotate);
                }
                actions.put(5, item.isHeader() ? R.string.Rename_Folder : R.string.Rename_File);
                actions.put(6, item.isHeader() ? R.string.Delete_Folder : R.string.Delete_File);
            }

            if (item.getFileVersion() != null && UiUtils.isDownloadsEnabled(getActivity())) {
                actions.put(7, R.string.Download);
            }
            ArrayAdapter<String> adapter = AndroidUtils.createStringAdapter(getActivity(), actions);
            // The chosen row comes back through ItemSelectListener, which holds the adapter and
            // the item; Cancel goes to DismissListener.
            builder.setAdapter(adapter, new ItemSelectListener(this, adapter, item));
            builder.setNegativeButton(R.string.Cancel, new DismissListener(this));
            builder.show();
        }
    }

    /**
     * Ids 0 and 1 cast the item to PageGroupItem, which matches showFileOptionsDialog offering
     * them only for non-header rows.
     */
    void handleFileAction(final ListItem item, final int action) {
        switch (action) {
            case 0:
                if (item != null) {
                    List<PageGroupItem> list = new ArrayList<>();
                    list.add((PageGroupItem) item.getItem());

                    moveFiles(list);
                }
                break;
            case 1:
                if (item != null) {
                    List<PageGroupItem> list = new ArrayList<>();
                    list.add((PageGroupItem) item.getItem());

                    // Copy hands the single file to the FileSelectionManager singleton before the
                    // picker starts, because the picker arguments carry no file list.
                    FileSelectionManager.getInstance().setSelectedFiles(list);

                    startFolderPicker("action_copy");
                }
                break;
            case 2:
                shareFile(item);
                break;
            case 3:
                addFileToDo(item);
                break;
            case 4:
                rotateFile(item);
                break;
            case 5:
                renameFile(item);
                break;
            case 6:
                confirmDeleteFile(item);
                break;
            case 7:
                if (item != null) {
                    BoardPage file = item.getFileVersion();
                    // Downloads the item's current file version.
                    DownloadUtils.downloadAttachment(getActivity(), file);
                }
                break;
            case 8:
                saveFileToAlbum(item);
                break;
            default:
                break;
        }
    }

    /**
     * The list from listHandlesFor is filtered in place through its iterator. Example: a file
     * whose pages are image, audio and image passes the two image pages to addHandlesAt with 90L.
     * If every page is audio, web or URL, nothing is sent.
     */
    private void rotateFile(final ListItem item) {
        if (item != null && boardViewModel != null && item.getItem() instanceof PageGroupItem) {
            PageGroupItem file = (PageGroupItem) item.getItem();
            List<PageItem> pages = boardViewModel.listHandlesFor(file);
            if (pages != null) {
                Iterator<PageItem> it = pages.iterator();
                while (it.hasNext()) {
                    PageItem page = it.next();
                    if (!canRotatePage(page)) {
                        it.remove();
                    }
                }

                if (!pages.isEmpty()) {
                    boardViewModel.addHandlesAt(pages, 90L);
                }
            }
        }
    }

    /**
     * Asks for a to-do name, with the keyboard shown as the dialog opens. Done goes through
     * RenameDispatchListener with the item, and Cancel goes to HideKeyboardListener.
     */
    private void addFileToDo(final ListItem item) {
        if (item != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.Add_a_To_Do_item);
            View contentView = getActivity().getLayoutInflater().inflate(R.layout.dialog_with_edit,
                    null);
            EditText namingEditor = (EditText) contentView.findViewById(R.id.editText);
            builder.setView(contentView);
            builder.setPositiveButton(R.string.Done,
                    new RenameDispatchListener(this, namingEditor, item));
            builder.setNegativeButton(android.R.string.cancel,
                    new HideKeyboardListener(this, namingEditor));
            Dialog dlg = builder.create();
            Window wnd = dlg.getWindow();
            wnd.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            dlg.show();
        }
    }

    /**
     * The typed name is looked up as a binder through getBinderByName. An empty name, an unknown
     * binder or a missing to-do manager ends silently with no toast. The file is added as a
     * one-element list.
     */
    void addFileToToDo(final PageGroupItem page, final String todoName) {
        if (boardViewModel != null && page != null && !TextUtils.isEmpty(todoName)) {
            BoardItem binder = boardViewModel.getBinderByName(todoName);
            if (binder != null) {
                BaseTodoManager todoManager = boardViewModel.fetchTask(binder, (TodoListener) null);
                if (todoManager != null) {
                    todoManager.addGroups(Arrays.asList(page));
                    UiUtils.showLongToast(getActivity(), R.string.New_To_Do_added);
                }
            }
        }
    }

    /**
     * Same lookup as addFileToToDo, but adds a single page through addPages.
     */
    void addPageToToDo(final PageItem page, final String todoName) {
        if (boardViewModel != null && page != null && !TextUtils.isEmpty(todoName)) {
            BoardItem binder = boardViewModel.getBinderByName(todoName);
            if (binder != null) {
                BaseTodoManager todoManager = boardViewModel.fetchTask(binder, (TodoListener) null);
                if (todoManager != null) {
                    todoManager.addPages(Arrays.asList(page));
                    UiUtils.showLongToast(getActivity(), R.string.New_To_Do_added);
                }
            }
        }
    }

    /**
     * Only ids 2, 5 and 6 (share, rename, delete) are handled here; any other id is ignored.
     */
    void handleFileActionFromDialog(final ListItem item, final int id) {
        switch (id) {
            case 2:
                shareFile(item);
                break;
            case 5:
                renameFile(item);
                break;
            case 6:
                confirmDeleteFile(item);
                break;
            default:
                break;
        }
    }

    /**
     * The helper is reset even for a null item, so no earlier share state stays behind. With a
     * session, a loading HUD is shown and a folder is counted or a file recorded. Event handlers
     * such as 137 and 138 dismiss the HUD later.
     */
    private void shareFile(final ListItem item) {
        FilesShareHelper.getInstance().reset();

        if (item != null) {

            FilesShareHelper.getInstance().setActivity(getActivity());
            FilesShareHelper.getInstance().setSelectedItem(item);
            FilesShareHelper.getInstance().setRepository(boardViewModel);

            if (boardViewModel != null) {
                ProgressHud.showLoading(getActivity());
                if (item.isHeader()) {
                    boardViewModel.countContexts((PageNode) item.getItem());
                } else {
                    boardViewModel.addRecord((PageGroupItem) item.getItem());
                }
            }
        }
    }

    /**
     * Unlike shareFile, this does no null or session check and starts the share at once.
     */
    private void saveFileToAlbum(final ListItem item) {
        FilesShareHelper.getInstance().reset();

        FilesShareHelper.getInstance().setActivity(getActivity());
        FilesShareHelper.getInstance().setSelectedItem(item);
        FilesShareHelper.getInstance().setRepository(boardViewModel);

        FilesShareHelper.getInstance().share();
    }

    @Override
    public void openPageView(final PageItem page) {
        if (page != null) {
            BasePageViewActivity.openPageView(getActivity(), BinderManager.getInstance().getCurrentBoard(),
                    page);
        }
    }

    @Override
    public void onClick(final View v) {
        int id = v.getId();
        if (id == R.id.btn_view_mode) {
            toggleViewMode();
        } else if (id == R.id.btn_file_action_menu) {
            // The tag is set before this listener is installed in onViewCreated, and afterwards it
            // is set only to 0 or 1, so the cast never meets null.
            int tag = (Integer) v.getTag();
            if (tag == 1) {
                showOptionDialog(v);
            } else if (tag == 0) {
                resetActionMenu();
            }
        } else if (id == R.id.btn_cancel) {
            exitSelectionMode();
        } else if (id == R.id.btn_file_delete) {
            deleteSelected();
        } else if (id == R.id.btn_back_to_parent) {
            navigateToParent();
        } else if (id == R.id.btn_file_move) {
            showMoveMenu(v);
        } else if (id == R.id.btn_close_multi_pages) {
            switchMainView(0);
        } else if (id == R.id.btn_file_share) {
            shareSelected();
        } else if (id == R.id.btn_folder_name) {
            navigateToParent();
        } else if (id == R.id.btn_file_group) {
            mergeSelected();
        } else if (id == R.id.btn_file_rotate) {
          rotateSelected();
        }
    }

    /**
     * Selection mode ends as soon as the rotate request is issued, whatever the outcome.
     */
    private void rotateSelected() {
      if (isShowingPages()) {
        rotatePages();

      } else {
        rotateFiles();
      }

      exitSelectionMode();
    }

    private void rotatePages() {
      if (boardViewModel == null) {
        LOG.error("MXFilesFragment", "rotatePages(), mBoardViewModel is null");
      } else {
        // Reached only while the page grid is shown. Pages that cannot rotate are removed from the
        // selected list in place before the single addHandlesAt call.
        List<PageItem> pages = getSelectedPages();
        if (pages != null && !pages.isEmpty()) {
          Iterator<PageItem> it = pages.iterator();
          while (it.hasNext()) {
            PageItem page = it.next();
            if (!canRotatePage(page)) {
              it.remove();
            }
          }

          if (!pages.isEmpty()) {
            boardViewModel.addHandlesAt(pages, 90L);
          }

        } else {
          LOG.error("MXFilesFragment", "rotatePages(), no selected pages");
        }
      }
    }

    /**
     * Collects the rotatable pages of every selected file into one list, so the session gets a
     * single call. Example: files with three and two pages, one of them audio, send four pages.
     * Null files and files without pages are skipped.
     */
    private void rotateFiles() {
      if (boardViewModel == null) {
        LOG.error("MXFilesFragment", "rotateFiles(), mBoardViewModel is null");
      } else {
        List<PageGroupItem> files = getSelectedFiles();
        if (files != null && !files.isEmpty()) {
          List<PageItem> pages = new ArrayList<>();
          for (PageGroupItem file : files) {
            if (file == null) {
              continue;
            }

            List<PageItem> filePages = boardViewModel.listHandlesFor(file);
            if (filePages == null || filePages.isEmpty()) {
              continue;
            }

            for (PageItem page : filePages) {
              if (canRotatePage(page)) {
                pages.add(page);
              }
            }
          }

          if (!pages.isEmpty()) {
            // rotate all of the selected pages
            boardViewModel.addHandlesAt(pages, 90L);
          }

        } else {
          LOG.error("MXFilesFragment", "rotateFiles(), no selected files");
        }
      }
    }

    /**
     * Grouping works on pages in the page grid and on whole files in the list; both paths ask for
     * a new file name first.
     */
    private void mergeSelected() {
        if (isShowingPages()) {
            mergePages();

        } else {
            mergeFiles();
        }
    }

    /**
     * Needs at least two pages, the same threshold updateButtonStates uses for the group button.
     * AddFilesListener receives the name field and the selected pages.
     */
    private void mergePages() {
        if (boardViewModel == null) {
            LOG.error("MXFilesFragment", "mergePages(), mBoardViewModel is null");

        } else {
            List<PageItem> pages = getSelectedPages();
            if (pages == null || pages.size() < 2) {
                LOG.error("MXFilesFragment", "mergePages(), the selected pages count should be" +
                        " over than 2");

            } else {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.Create_a_New_File);
                View contentView = getActivity().getLayoutInflater().inflate(R.layout.dialog_with_edit,
                        null);
                EditText namingEditor = (EditText) contentView.findViewById(R.id.editText);
                namingEditor.setHint(R.string.Input_File_Name);
                builder.setView(contentView);
                builder.setPositiveButton(R.string.Create,
                        new AddFilesListener(this, namingEditor, pages));
                builder.setNegativeButton(android.R.string.cancel,
                        new KeyboardDismissListener(this, namingEditor));
                Dialog dlg = builder.create();
                Window wnd = dlg.getWindow();
                wnd.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                dlg.show();
            }
        }
    }

    /**
     * Needs at least two files, and CreateFolderListener receives the name field and the files.
     * The group button is enabled only when canMergeFiles also found a preview on each file.
     */
    private void mergeFiles() {
        if (boardViewModel == null) {
            LOG.error("MXFilesFragment", "mergeFiles(), mFilesAdapter" +
                    " or mBoardViewModel is null");

        } else {
            List<PageGroupItem> files = getSelectedFiles();
            if (files == null || files.size() < 2) {
                LOG.error("MXFilesFragment", "mergeFiles(), the selected files count" +
                        " should be over than 2");

            } else {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.Create_a_New_File);
                View contentView = getActivity().getLayoutInflater().inflate(R.layout.dialog_with_edit,
                        null);
                EditText namingEditor = (EditText) contentView.findViewById(R.id.editText);
                namingEditor.setHint(R.string.Input_File_Name);
                builder.setView(contentView);
                builder.setPositiveButton(R.string.Create,
                        new CreateFolderListener(this, namingEditor, files));
                builder.setNegativeButton(android.R.string.cancel,
                        new NameCancelListener(this, namingEditor));
                Dialog dlg = builder.create();
                Window wnd = dlg.getWindow();
                wnd.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                dlg.show();
            }
        }
    }

    /**
     * The share goes ahead only when ErrorHelper.showAccessError returns true for the session. In
     * the grid, files stays null and the selected pages are passed; in the list, pages is set to
     * null and the selected files are passed. The int result of addAllHandles goes to
     * ErrorHelper.handleNetworkError.
     */
    private void shareSelected() {
        List<PageGroupItem> files = null;
        FilesShareHelper.getInstance().reset();

        if (boardViewModel != null && ErrorHelper.showAccessError(getActivity(),
                boardViewModel.getSortOrder(), BinderUtils.getChatDisplayName(boardViewModel))) {
            FilesShareHelper.getInstance().setActivity(getActivity());
            FilesShareHelper.getInstance().setRepository(boardViewModel);

            List<PageItem> pages;
            if (isShowingPages()) {
                pages = getSelectedPages();
                FilesShareHelper.getInstance().setSelectedPages(pages);

            } else {
                files = getSelectedFiles();
                FilesShareHelper.getInstance().setSelectedList(files);
                pages = null;
            }

            int programResult = boardViewModel.addAllHandles(files, pages);
            ErrorHelper.handleNetworkError(getActivity(), programResult);
        }
    }

    /**
     * Called only while the page grid is shown; an adapter of another type yields a new empty
     * list.
     */
    private List<PageItem> getSelectedPages() {
        MultiPagesContainer contentView = multiPagesContainer;
        RecyclerView recyclerView = contentView.getRecyclerView();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter instanceof PageGridAdapter) {
            return ((PageGridAdapter) adapter).getSelectedPages();
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Returns a new empty list when the adapter is gone.
     */
    private List<PageGroupItem> getSelectedFiles() {
        if (filesAdapter != null) {
            return filesAdapter.getSelectedFiles();
        } else {
            return new ArrayList<>();
        }
    }

    @Override
    public boolean onMenuItemClick(final MenuItem item) {
        switch (item.getItemId()) {
            case 0:
                // Move to
                if (isShowingPages()) {
                    movePages(getSelectedPages());
                } else {
                    if (filesAdapter != null) {
                        moveFiles(filesAdapter.getSelectedFiles());
                    }
                }
                break;
            case 1:
                // Copy to
                if (isShowingPages()) {
                    List<PageItem> pages = getSelectedPages();
                    if (pages != null && !pages.isEmpty()) {
                        FileSelectionManager.getInstance().setSelectedPages(pages);
                        startFolderPicker("action_copy_pages");
                    }
                } else {
                    List<PageGroupItem> list = getSelectedFiles();
                    if (list != null && !list.isEmpty()) {
                        FileSelectionManager.getInstance().setSelectedFiles(list);
                        startFolderPicker("action_copy");
                    }
                }
                break;
            default:
                break;
        }

        return false;
    }

    private void showMoveMenu(final View target) {
        // Move is listed only with edit permission; Copy is always listed.
        ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(), R.style.BelrazoTheme);
        PopupMenu menu = new PopupMenu(ctw, target);
        menu.setOnMenuItemClickListener(this);

        if (hasEditPermission()) {
            menu.getMenu().add(Menu.NONE, 0, Menu.NONE, R.string.Move_to);
        }
        menu.getMenu().add(Menu.NONE, 1, Menu.NONE, R.string.Copy_to);
        menu.show();
    }

    @Subscribe
    public void processEvent(final Token token) {
        int type = token.getType();
        switch (type) {
            case 160: {
                Bundle bundle = token.getBundle();
                if (bundle != null && "FILES".equals(bundle.getString("REQUEST_FROM"))) {
                    resetActionMenu();
                }
                break;
            }

            case 233: {
                Bundle args = new Bundle();
                args.putInt("invite_type", 9);
                args.putString("public_link", (String) token.getSpare());
                args.putInt("email_public_link_type", type);
                UiUtils.startFragmentForResult(getActivity(), getParentFragment(), 100,
                        MXInviteActivity.class, null, args);
                break;
            }
            case 237:
                if (!super.isRemoving()) {
                    if (token.getAttached() == boardViewModel) {
                        ProgressHud.showMessage(getActivity(),
                                BinderApplicationDelegate.getString(R.string.Moving));
                    }
                }
                break;
            case 238:
                if (!super.isRemoving()) {
                    if (token.getAttached() == boardViewModel) {
                        ProgressHud.showMessage(getActivity(),
                                BinderApplicationDelegate.getString(R.string.Copying));
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            LOG.warn("MXFilesFragment", String.format("onActivityResult(), requestCode = %d," +
                    " resultCode = %d", requestCode, resultCode));
            return;
        }

        switch (requestCode) {
            case 100:
                if (data == null) {
                    LOG.warn("MXFilesFragment", "REQUEST_CODE_SELECT_CONTACTS, data is null");
                } else {
                    ArrayList<String> contacts = data.getStringArrayListExtra("data");
                    int type = data.getIntExtra("email_public_link_type", 0);
                    if (type == 233) {
                        FilesShareHelper.getInstance().sharePages(contacts);
                    }
                }
                break;
            case 101:
                if (data != null) {
                    String action = data.getStringExtra("action");
                    if ("action_move_pages".equals(action) ||
                            "action_copy_pages".equals(action)) {
                        if (isShowingPages()) {
                            switchMainView(0);
                        }
                    }
                } else {
                    LOG.warn("MXFilesFragment", "REQUEST_CODE_SELECT_BINDER, data is null");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only events whose board is this fragment's own are handled. Nothing runs when super.r()
     * returns true. defaultMax is the dialog maximum used when event 112 carries no Long max.
     */
    @Subscribe
    public void onBoardViewEvent(PayloadMessage event) {
        // file is filled by the upload cases 18, 101 and 134. A break inside their nested blocks
        // leaves the whole switch and skips the row update.
        PageGroupItem file = null;
        int defaultMax = 0;
        if (!super.isRemoving()) {
            Object source = event.getBoard();
            BoardState currentBoard = boardViewModel == null ? null : boardViewModel.getBoardState();
            if (source != null && source instanceof BoardState && ((BoardState) source).isSameBoard(currentBoard)) {
                switch (event.getAction()) {
                    case 6:
                        updateButtonStates();
                        break;
                    case 18:
                    // The file is found by its page handle first and, failing that, by the
                    // upload's file id; without either, nothing changes. The row stays disabled
                    // until the upload completes, and its progress never moves back. Example: a
                    // row at 40 ignores a report of 30 and takes a report of 60.
                    case 101: {
                        FeedItem upload = (FeedItem) event.getPayload();
                        if (upload != null && boardViewModel != null) {
                            if (upload.getPage() != null) {
                                file = boardViewModel.findRecordByHandle(upload.getPage());
                            }
                            if (file == null) {
                                BelrazoMessages.UploadInfo info = upload.getUploadInfo();
                                if (info == null) {
                                    break;
                                }
                                String fileId = info.getFileId();
                                file = boardViewModel.getRecordByName(fileId);
                                if (file == null) {
                                    break;
                                }
                            }
                            ListItem item = filesAdapter.findItem(file);
                            if (item != null && item.isFile()) {
                                item.setEnabled(upload.isCompleted());
                                if (item.getProgress() < upload.getProgress()) {
                                    item.setProgress(upload.getProgress());
                                }
                                filesAdapter.notifyDataSetChanged();
                            }
                        }
                        break;
                    }
                    // A page payload is mapped to its file. The page grid reloads only outside
                    // selection mode and only when it shows that file or one in the same group.
                    // The list reloads only when the file lies in currentFolder.
                    case 49: {
                        Object payload = event.getPayload();
                        PageGroupItem changedFile;
                        if (payload instanceof PageGroupItem) {
                            changedFile = (PageGroupItem) payload;
                        } else if (payload instanceof PageItem) {
                            PageItem page = (PageItem) payload;
                            if (boardViewModel != null) {
                                changedFile = boardViewModel.findRecordByHandle(page);
                            } else {
                                changedFile = null;
                            }
                        } else {
                            changedFile = null;
                        }
                        if (!selecting && isShowingPages()) {
                            Object tag = multiPagesContainer.getTag();
                            if (tag instanceof PageGroupItem) {
                                PageGroupItem shownFile = (PageGroupItem) tag;
                                if (tag == changedFile || shownFile.isSameGroup(changedFile)) {
                                    RecyclerView.Adapter adapter = multiPagesContainer.getRecyclerView().getAdapter();
                                    if (adapter instanceof PageGridAdapter) {
                                        ((PageGridAdapter) adapter).notifyDataSetChanged();
                                    }
                                }
                            }
                        }
                        if (isFileInCurrentFolder(changedFile) && filesAdapter != null) {
                            filesAdapter.notifyDataSetChanged();
                        }
                        break;
                    }
                    // Reloads the root whatever folder was open, attaches the adapter if the page
                    // is visible, and hides the loading bar.
                    case 54:
                        LOG.debug("MXFilesFragment", "Action_onBoardLoadSuccess");
                        loadFolder((PageNode) null);
                        if (getUserVisibleHint()) {
                            onBecameVisible();
                        }
                        if (loadingBar != null) {
                            loadingBar.setVisibility(View.GONE);
                        }
                        break;
                    // The progress dialog is created on first use and then reused. key and value
                    // carry progress and maximum as Long, and a progress of another type counts as
                    // 0. Example: key 512L and value 2048L show 512 of 2048.
                    case 112: {
                        BoardPage page = (BoardPage) event.getPayload();
                        if (page != null && page == fileBeingDownloaded) {
                            if (downloadDialog == null) {
                                downloadDialog = new ProgressDialog(getActivity());
                            }
                            downloadDialog.setTitle(R.string.Downloading);
                            Object progressValue = event.key;
                            Object maxValue = event.value;
                            int progress = progressValue instanceof Long ? ((Long) progressValue).intValue() : 0;
                            int max = maxValue instanceof Long ? ((Long) maxValue).intValue() : defaultMax;
                            downloadDialog.setMax(max);
                            downloadDialog.setProgress(progress);
                            if (!downloadDialog.isShowing()) {
                                downloadDialog.show();
                            }
                        }
                        break;
                    }
                    // Either event closes the dialog, but only for the tracked download and only
                    // while the dialog shows.
                    case 113:
                    case 114: {
                        BoardPage page = (BoardPage) event.getPayload();
                        if (page != null && page == fileBeingDownloaded && downloadDialog != null
                                && downloadDialog.isShowing()) {
                            downloadDialog.dismiss();
                        }
                        break;
                    }
                    // A new folder under currentFolder is inserted and the rows are sorted again.
                    // Any other folder, or any folder while selecting, sets pendingRefresh
                    // instead.
                    case 119: {
                        Object payload = event.getPayload();
                        if (payload instanceof PageNode) {
                            PageNode folder = (PageNode) payload;
                            if (isFolderInCurrentFolder(folder)) {
                                filesAdapter.addFolder(folder);
                                filesAdapter.sortItems();
                                break;
                            }
                            pendingRefresh = true;
                        }
                        break;
                    }
                    // Same rule as event 119, applied to a removed folder.
                    case 120: {
                        Object payload = event.getPayload();
                        if (payload instanceof PageNode) {
                            PageNode folder = (PageNode) payload;
                            if (isFolderInCurrentFolder(folder)) {
                                filesAdapter.removeFolder(folder);
                                filesAdapter.notifyDataSetChanged();
                                break;
                            }
                            pendingRefresh = true;
                        }
                        break;
                    }
                    case 121: {
                        Object payload = event.getPayload();
                        if (payload instanceof PageNode) {
                            PageNode folder = (PageNode) payload;
                            // If the open folder itself changed, the view lists it again
                            // instead of updating a row; as event 122, not while selecting
                            // (the selection is kept by position; exitSelectionMode reloads).
                            if (folder == currentFolder) {
                                if (selecting) pendingRefresh = true; else loadFolder(folder);
                                break;
                            }
                            // A changed child of currentFolder has its row updated in place.
                            if (isFolderInCurrentFolder(folder)) {
                                if (filesAdapter != null) {
                                    filesAdapter.updateFolder(folder);
                                    filesAdapter.notifyDataSetChanged();
                                }
                                break;
                            }
                            pendingRefresh = true;
                        }
                        break;
                    }
                    case 122:
                        // as the other change events: not while selecting (exitSelectionMode reloads)
                        if (selecting) {
                            pendingRefresh = true;
                        } else {
                            loadFolder(currentFolder);
                        }
                        break;
                    // A new file in currentFolder is added unless it already has a row. A pending
                    // upload row is disabled and starts at progress 10.0, which events 18 and 101
                    // then raise: a later report of 25 is taken, and one of 5 is ignored. Files
                    // elsewhere set pendingRefresh.
                    case 130: {
                        Object payload = event.getPayload();
                        if (payload instanceof PageGroupItem) {
                            PageGroupItem addedFile = (PageGroupItem) payload;
                            if (isFileInCurrentFolder(addedFile)) {
                                if (filesAdapter != null) {
                                    ListItem item = filesAdapter.findItem(addedFile);
                                    if (item == null) {
                                        item = filesAdapter.addFile(addedFile);
                                    }
                                    if (item != null && item.isFile() && item.isPending()) {
                                        item.setEnabled(false);
                                        item.setProgress(10.0);
                                    }
                                    filesAdapter.sortItems();
                                }
                                break;
                            }
                            pendingRefresh = true;
                        }
                        break;
                    }
                    // An updated file in currentFolder first refreshes the page grid if it shows
                    // that file, then its own row. A disabled row is enabled again only once the
                    // file has no upload request and the session reports it ready.
                    case 131: {
                        Object payload = event.getPayload();
                        if (payload instanceof PageGroupItem) {
                            PageGroupItem updatedFile = (PageGroupItem) payload;
                            if (isFileInCurrentFolder(updatedFile)) {
                                if (isShowingPages()) {
                                    refreshPagesOf(updatedFile);
                                }
                                if (filesAdapter != null) {
                                    ListItem item = filesAdapter.updateFile(updatedFile);
                                    if (item != null && !item.isEnabled() && updatedFile.getUploadRequest() == null
                                            && boardViewModel != null && boardViewModel.isFileReady(updatedFile)) {
                                        item.setEnabled(true);
                                    }
                                    filesAdapter.notifyDataSetChanged();
                                }
                                break;
                            }
                            pendingRefresh = true;
                        }
                        break;
                    }
                    // The row is removed when the file is in currentFolder; otherwise a reload is
                    // deferred. If the page grid shows the deleted file or one in its group, the
                    // view returns to the list; any other shown file keeps the grid open.
                    case 132: {
                        Object payload = event.getPayload();
                        if (payload instanceof PageGroupItem) {
                            PageGroupItem deletedFile = (PageGroupItem) payload;
                            if (isFileInCurrentFolder(deletedFile)) {
                                if (filesAdapter != null) {
                                    filesAdapter.removeFile(deletedFile);
                                    filesAdapter.notifyDataSetChanged();
                                }
                            } else {
                                pendingRefresh = true;
                            }
                            if (isShowingPages() && multiPagesContainer != null) {
                                Object tag = multiPagesContainer.getTag();
                                if (tag instanceof PageGroupItem) {
                                    PageGroupItem shownFile = (PageGroupItem) tag;
                                    if (shownFile != deletedFile && !shownFile.isSameGroup(deletedFile)) {
                                        break;
                                    }
                                    switchMainView(0);
                                }
                            }
                        }
                        break;
                    }
                    // Finds the file the same way as cases 18 and 101 and enables its row again,
                    // leaving its progress value unchanged.
                    case 134: {
                        FeedItem upload = (FeedItem) event.getPayload();
                        if (upload != null && boardViewModel != null) {
                            if (upload.getPage() != null) {
                                file = boardViewModel.findRecordByHandle(upload.getPage());
                            }
                            if (file == null) {
                                BelrazoMessages.UploadInfo info = upload.getUploadInfo();
                                if (info == null) {
                                    break;
                                }
                                String fileId = info.getFileId();
                                file = boardViewModel.getRecordByName(fileId);
                                if (file == null) {
                                    break;
                                }
                            }
                            ListItem item = filesAdapter.findItem(file);
                            if (item != null && item.isFile()) {
                                item.setEnabled(true);
                                filesAdapter.notifyDataSetChanged();
                            }
                        }
                        break;
                    }
                    // Copy finished: the HUD is dismissed and selection mode ends if still active.
                    // Event 136 reports a failed copy but keeps the selection.
                    case 135:
                        ProgressHud.dismiss();
                        UiUtils.showToast(BinderApplicationDelegate.getContext(), R.string.Copied_Successfully);
                        if (selecting) {
                            exitSelectionMode();
                        }
                        break;
                    case 136:
                        ProgressHud.dismiss();
                        UiUtils.showToast(BinderApplicationDelegate.getContext(), R.string.Failed_to_copy);
                        break;
                    // The URL goes to the SDK's PublicLinkListener when one is registered, with
                    // key as its extra string; otherwise FilesShareHelper shows its share options.
                    case 137:
                        LOG.debug("MXFilesFragment",
                                "Action_onBoardFileFolderRequestPublicViewUrlSuccess, url = " + event.getPayload());
                        if (!super.isRemoving()) {
                            ProgressHud.dismiss();
                            String url = (String) event.getPayload();
                            String extra = (String) event.key;
                            PublicLinkListener listener = BinderSdk.getInstance().getPublicLinkListener();
                            if (listener != null) {
                                listener.onSuccess(url, extra);
                                break;
                            }
                            FilesShareHelper.getInstance().showShareOptions(url);
                        }
                        break;
                    // A failure only dismisses the HUD and informs a registered listener; no toast
                    // is shown here.
                    case 138: {
                        LOG.debug("MXFilesFragment",
                                "Action_onBoardFileFolderRequestPublicViewUrlFailed, code = " + event.getErrorCode()
                                + ", message = " + event.getErrorMessage());
                        ProgressHud.dismiss();
                        PublicLinkListener listener = BinderSdk.getInstance().getPublicLinkListener();
                        if (listener != null) {
                            listener.onFailure(event.getErrorCode(), event.getErrorMessage());
                        }
                        break;
                    }
                    // Sorts the current rows again without reloading them.
                    case 139:
                        if (filesAdapter != null) {
                            filesAdapter.sortItems();
                        }
                        break;
                    // Move results are handled like copy results: 141 ends selection, and 142
                    // keeps it.
                    case 141:
                        ProgressHud.dismiss();
                        UiUtils.showToast(BinderApplicationDelegate.getContext(), R.string.Move_successfully);
                        if (selecting) {
                            exitSelectionMode();
                        }
                        break;
                    case 142:
                        ProgressHud.dismiss();
                        UiUtils.showToast(BinderApplicationDelegate.getContext(), R.string.Failed_to_move);
                        break;
                    // Ends selection mode without a message.
                    case 143:
                        if (selecting) {
                            exitSelectionMode();
                        }
                        break;
                    default:
                        break;
                }
            } else {
                Log.w("MXFilesFragment", "onBoardViewEvent(), ignore this event: " + event);
            }
        }
    }

    /**
     * Replaces the grid's pages with a fresh listing when the grid shows this file or one in the
     * same group. The listing is taken for the shown file, not for the argument.
     */
    private void refreshPagesOf(final PageGroupItem file) {
        if (boardViewModel == null) {
            return;
        }

        MultiPagesContainer contentView = multiPagesContainer;
        if (contentView != null) {
            Object tag = contentView.getTag();
            if (tag instanceof PageGroupItem) {
                PageGroupItem folder = (PageGroupItem) tag;
                if (folder == file || folder.isSameGroup(file)) {
                    RecyclerView recyclerView = contentView.getRecyclerView();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter instanceof PageGridAdapter) {
                        ((PageGridAdapter) adapter).setPages(boardViewModel.listHandlesFor(folder));
                    }
                }
            }
        }
    }

    /**
     * Targets the last index, for example 11 for twelve rows.
     */
    private void scrollToEnd() {
        if (recyclerView != null && filesAdapter != null) {
            recyclerView.scrollToPosition(filesAdapter.getItemCount() - 1);
        }
    }

    /**
     * Called by the option dialog. Ids 2 and 3 start selection in whichever view is showing, and 3
     * also brings back the earlier selection through restoreSelection or refreshSelectionState.
     */
    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position,
                            final long id) {
        switch ((int) id) {
            case 0:
                showAddMenu();
                break;
            case 1:
                showCreateFolderDialog();
                break;
            case 2:
            case 3:

                // Set before the adapters change mode, so the in-folder checks start deferring
                // change events at once.
                selecting = true;
                if (isShowingPages()) {
                    MultiPagesContainer contentView = multiPagesContainer;
                    RecyclerView.Adapter adapter = contentView.getRecyclerView().getAdapter();
                    if (adapter instanceof PageGridAdapter) {
                        ((PageGridAdapter) adapter).setSelectionMode(true);
                        if ((int) id == 3) {
                            ((PageGridAdapter) adapter).refreshSelectionState();
                        }
                    }
                } else {
                    if (filesAdapter != null) {
                        filesAdapter.setSelectionMode(true);
                        if ((int) id == 3) {
                            filesAdapter.restoreSelection();
                        }
                    }
                }

                switchSecondaryView(1);
                break;
            default:
                break;
        }
    }

    /**
     * Also false before the view exists, so callers fall back to handling files.
     */
    private boolean isShowingPages() {
        return (mainFlipper != null && mainFlipper.getDisplayedChild() == 1);
    }

    /**
     * selecting is cleared before the deferred reload, so the reload and later events see normal
     * mode. pendingRefresh is cleared only after loadFolder has run.
     */
    final void exitSelectionMode() {
        selecting = false;
        if (isShowingPages()) {
            MultiPagesContainer contentView = multiPagesContainer;
            RecyclerView.Adapter adapter = contentView.getRecyclerView().getAdapter();
            if (adapter instanceof PageGridAdapter) {
                ((PageGridAdapter) adapter).setSelectionMode(false);
            }
        } else {
            if (filesAdapter != null) {
                filesAdapter.setSelectionMode(false);
            }
        }

        switchSecondaryView(0);

        if (pendingRefresh) {
            loadFolder(currentFolder);
            pendingRefresh = false;
        }
    }

    /**
     * The flags are positional. The first two follow edit permission, the next two follow whether
     * the list has files, and the last three are true only while the file list, not the page grid,
     * is shown.
     */
    private void showOptionDialog(final View anchor) {
        FragmentManager fm = super.getFragmentManager();
        boolean hasFiles = (filesAdapter != null && filesAdapter.hasFiles());
        boolean canEdit = hasEditPermission();
        FileOptionDialog dialog = FileOptionDialog.newInstance(canEdit, canEdit, hasFiles, hasFiles,
                !isShowingPages(), !isShowingPages(), !isShowingPages());
        dialog.setOnItemClickListener(this);
        dialog.show(fm, "file_option_dialog");
    }

    /**
     * Flips between 0 (list) and 1 (grid); the switch methods store the choice.
     */
    private void toggleViewMode() {
        if (viewMode == 0) {
            viewMode = 1;
            switchToGridView();
        } else {
            viewMode = 0;
            switchToListView();
        }
    }

    /**
     * Done goes to RenameClickListener with the name field, and the keyboard opens together with
     * the dialog.
     */
    private void showCreateFolderDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.Folder_Name);
        View contentView = getActivity().getLayoutInflater().inflate(R.layout.dialog_with_edit, null);
        EditText namingEditor = (EditText) contentView.findViewById(R.id.editText);
        namingEditor.setHint(R.string.Enter_Folder_Name);
        builder.setView(contentView);
        builder.setPositiveButton(R.string.Done, new RenameClickListener(this, namingEditor));
        builder.setNegativeButton(android.R.string.cancel,
                new KeyboardHideListener(this, namingEditor));
        Dialog dlg = builder.create();
        Window wnd = dlg.getWindow();
        wnd.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dlg.show();
    }

    /**
     * Undoes showAddMenu: it hides the panel, sets the tag back to 1 so the button opens the
     * option dialog again, restores the icon, and returns secondaryFlipper to child 0.
     */
    private void resetActionMenu() {
        if (addPageContainer != null) {
            addPageContainer.setVisibility(View.GONE);
        }
        if (actionMenuButton != null) {
            actionMenuButton.setTag(1);
            actionMenuButton.setImageResource(R.drawable.files_action_menu);
        }
        switchSecondaryView(0);
    }

    /**
     * Scrolls to the end first, then shows the panel; tag 0 makes the next tap close it through
     * resetActionMenu.
     */
    private void showAddMenu() {
        scrollToEnd();
        if (addPageContainer != null) {
            addPageContainer.setVisibility(View.VISIBLE);
        }
        if (actionMenuButton != null) {
            actionMenuButton.setTag(0);
            actionMenuButton.setImageResource(R.drawable.add_page_close);
        }
    }

    /**
     * Each switch makes a new layout manager. The divider decoration is added only here and
     * removed in switchToGridView, so toggling does not stack copies on one RecyclerView.
     */
    private void switchToListView() {
        AppPreferences.putInt("file_view_mode", 0);
        listLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setLayoutManager(listLayoutManager);
        if (filesAdapter != null) {
            filesAdapter.setViewMode(FileListAdapter3.ViewMode.LIST);
        }

        viewModeButton.setImageResource(R.drawable.files_thumbnail);
        scrollToEnd();
    }

    /**
     * The column count comes from resources. SpanSizeLookup decides each row's span.
     */
    private void switchToGridView() {
        // Stores the grid mode on each switch, including the first one from onViewCreated.
        AppPreferences.putInt("file_view_mode", 1);
        gridLayoutManager = new GridLayoutManager(
                getActivity(), BinderApplicationDelegate.getIntegerResource(R.integer.pages_thumb_grid_columns));
        gridLayoutManager.setSpanSizeLookup(new SpanSizeLookup(this));
        // Grid cells get no dividers.
        recyclerView.removeItemDecoration(itemDecoration);
        recyclerView.setLayoutManager(gridLayoutManager);
        if (filesAdapter != null) {
            filesAdapter.setViewMode(FileListAdapter3.ViewMode.TILE);
        }

        viewModeButton.setImageResource(R.drawable.files_list);
        scrollToEnd();
    }

    @Override
    public void onDestroy() {
        // Clears the shared helper that the share actions filled with this fragment's activity and
        // session, then undoes both registrations made in onCreate.
        FilesShareHelper.getInstance().reset();

        if (filesAdapter != null) {
            filesAdapter.unregisterAdapterDataObserver(dataObserver);
        }

        BusHolder.getInstance().unregister(this);

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // filesAdapter outlives the view; its rows are emptied here and return with the next
        // loadFolder.
        super.onDestroyView();

        if (filesAdapter != null) {
            filesAdapter.clearItems();
        }
    }

    /**
     * Called by the host on Back. An open add panel closes first; otherwise, inside a folder, the
     * list moves up one level. At the root with the panel closed it returns false, and the host
     * handles Back.
     */
    public boolean onBackPressed() {
        if (addPageContainer != null && addPageContainer.getVisibility() == View.VISIBLE) {
            resetActionMenu();
            return true;
        } else if (currentFolder != null) {
            navigateToParent();
            return true;
        } else {
            return false;
        }
    }

    private void deleteSelected() {
        if (isShowingPages()) {
            deletePages();
        } else {
            deleteFiles();
        }
    }

    /**
     * Pages are removed only after confirmation, through DeleteConfirmListener; an empty selection
     * or a missing page adapter only logs.
     */
    private void deletePages() {
        if (multiPagesContainer == null) {
            LOG.error("MXFilesFragment", "deletePages(), mPagesContainer is null");
            return;
        }

        RecyclerView recyclerView = multiPagesContainer.getRecyclerView();
        if (recyclerView == null) {
            LOG.error("MXFilesFragment", "deletePages(), recyclerView is null");
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter instanceof PageGridAdapter) {
            List<PageItem> pages = ((PageGridAdapter) adapter).getSelectedPages();
            if (pages != null && !pages.isEmpty()) {
                MXAlertDialog.showConfirmDialog(getActivity(), getString(R.string.Confirm),
                        getString(R.string.Do_you_want_to_delete_the_selected_files),
                        R.string.Remove, new DeleteConfirmListener(this, pages));

            } else {
                LOG.error("MXFilesFragment", "deletePages(), no selected pages");
            }
        }
    }

    /**
     * The confirmation for files is answered by MoveConfirmListener with the selected files.
     */
    private void deleteFiles() {
        if (filesAdapter == null) {
            LOG.error("MXFilesFragment", "deleteFiles(), mFilesAdapter is null");

        } else {
            List<PageGroupItem> files = filesAdapter.getSelectedFiles();
            if (files != null && !files.isEmpty()) {
                MXAlertDialog.showConfirmDialog(getActivity(), getString(R.string.Confirm),
                        getString(R.string.Do_you_want_to_delete_the_selected_files),
                        R.string.Remove, new MoveConfirmListener(this, files));

            } else {
                LOG.error("MXFilesFragment", "deleteFiles(), no selected files");
            }
        }
    }

    private void openFolder(final ListItem item) {
        if (item != null) {
            loadFolder((PageNode) item.getItem());
        }
    }

    /**
     * Disabled rows, such as uploads still running, do not open. Example: a five-page file in grid
     * mode opens in the page grid, while the same file in list mode, or any one-page file, opens
     * the page viewer activity.
     */
    private void openFileItem(final ListItem item) {
        if (item == null) {
            return;
        }

        if (boardViewModel == null) {
            return;
        }

        if (!item.isEnabled()) {
            LOG.warn("MXFilesFragment", "onFileItemClick file is uploading fileName="
                    + item.getTitle(false) + " progress=" + item.getProgress());
            return;
        }

        PageGroupItem folder = (PageGroupItem) item.getItem();
        if (folder == null) {
            return;
        }

        List<PageItem> pages = boardViewModel.listHandlesFor(folder);
        if (pages != null && pages.size() > 1 && viewMode != 0) {
            MultiPagesContainer contentView = multiPagesContainer;
            if (contentView != null) {
                // The tag records which file the grid shows; navigateToParent, refreshPagesOf and
                // events 49 and 132 match against it.
                contentView.setTag(folder);
                PageGridAdapter pageAdapter = new PageGridAdapter(pages, this);
                contentView.getRecyclerView().setAdapter(pageAdapter);
                contentView.setTitle(item.getTitle(true));
                contentView.setTitlebarColor(item.getPosition());

            }

            switchMainView(1);

        } else {
            BasePageViewActivity.openPageView(getActivity(), BinderManager.getInstance().getCurrentBoard(),
                    folder);
        }
    }

    /**
     * When the grid shows a file of the current folder, the grid closes first. The list then moves
     * up one level; at the root nothing is loaded.
     */
    private void navigateToParent() {
        MultiPagesContainer contentView;

        if (isShowingPages()) {
            contentView = multiPagesContainer;
            Object tag = contentView.getTag();
            if (tag instanceof PageGroupItem) {
                PageGroupItem folder = (PageGroupItem) tag;
                PageNode folderNode = folder.getElement();
                if (folderNode != null &&
                        (folderNode == currentFolder || folderNode.isSamePageAs(currentFolder))) {
                    switchMainView(0);
                }
            }
        }

        if (currentFolder != null) {
            loadFolder(currentFolder.getParent());
        }
    }

    /**
     * A null folder means the root. The current folder and the header change before the rows are
     * rebuilt: all folders first, then all files, then one sort. Without a session nothing
     * changes, not even currentFolder.
     */
    private void loadFolder(final PageNode parentFolder) {
        LOG.debug("MXFilesFragment", "loadFiles(), begin");

        if (boardViewModel == null) {
            return;
        }

        setCurrentFolder(parentFolder);
        filesAdapter.clearItems();

        List<PageNode> folders = boardViewModel.listContexts(parentFolder);
        if (folders != null) {
            for (PageNode folder : folders) {
                filesAdapter.addFolder(folder);
            }
        }

        List<PageGroupItem> files = boardViewModel.listRecords(parentFolder);
        if (files != null) {
            for (PageGroupItem file : files) {
                filesAdapter.addFile(file);
            }
        }

        filesAdapter.sortItems();
        LOG.debug("MXFilesFragment", "loadFiles(), end");
    }

    /**
     * The back button slides in only when entering a folder while it is hidden, and slides out
     * whenever the root is set. The folder-name button fades on every call.
     */
    private void setCurrentFolder(final PageNode folderNode) {
        BinderManager.getInstance().setCurrentNode(folderNode);
        currentFolder = folderNode;

        if (backToParentView != null) {
            if (folderNode != null && backToParentView.getVisibility() != View.VISIBLE) {
                backToParentView.setVisibility(View.VISIBLE);
                backToParentView.startAnimation(slideInAnimation);
            } else if (folderNode == null) {
                backToParentView.setVisibility(View.GONE);
                backToParentView.startAnimation(slideOutAnimation);
            }
        }

        if (folderNameButton != null) {
            folderNameButton.setVisibility(folderNode == null ? View.GONE : View.VISIBLE);
            if (folderNameButton.getVisibility() == View.VISIBLE) {
                folderNameButton.startAnimation(fadeInAnimation);
            } else {
                folderNameButton.startAnimation(fadeOutAnimation);
            }
            // At the root the label is cleared to an empty text.
            folderNameButton.setText(folderNode == null ? "" : folderNode.getName());
        }
    }

    /**
     * Gives false while selecting, which turns the callers' row updates into a deferred reload.
     * The parent is compared by reference, then by isSamePageAs. Example: at the root
     * currentFolder is null, so a top-level folder whose parent is null matches.
     */
    private boolean isFolderInCurrentFolder(final PageNode folder) {
        if (folder == null || selecting) {
            return false;
        }

        PageNode parent = folder.getParent();
        if (parent == currentFolder) {
            return true;
        } else if (parent != null && parent.isSamePageAs(currentFolder)) {
            return true;
        }

        return false;
    }

    /**
     * Same test for a file, using its element as the parent folder.
     */
    private boolean isFileInCurrentFolder(final PageGroupItem file) {
        if (file == null || selecting) {
            return false;
        }

        PageNode parent = file.getElement();
        if (parent == currentFolder) {
            return true;
        } else if (parent != null && parent.isSamePageAs(currentFolder)) {
            return true;
        }

        return false;
    }

    /**
     * Shows the empty placeholder exactly when the adapter has no rows, counting headers and
     * sections.
     */
    final void updateEmptyView() {
        if (emptyView != null && filesAdapter != null) {
            boolean empty = (filesAdapter.getItemCount() == 0);
            emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The message depends on whether the row is a folder or a file; the delete itself runs in
     * ItemActionConfirmListener.
     */
    private void confirmDeleteFile(final ListItem item) {
        if (item == null) {
            return;
        }

        int resId = item.isHeader() ? R.string.Do_you_want_to_delete_the_folder :
                R.string.Do_you_want_to_delete_the_file;
        MXAlertDialog.showConfirmDialog(getActivity(), getString(R.string.Confirm),
                getString(resId), R.string.Remove, new ItemActionConfirmListener(this, item));

    }

    /**
     * The field starts with the current title fully selected, so typing replaces it.
     */
    private void renameFile(final ListItem item) {
        if (item != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            if (item.isHeader()) {
                builder.setTitle(R.string.Rename_Folder);
            } else {
                builder.setTitle(R.string.Rename_File);
            }
            View contentView = getActivity().getLayoutInflater().inflate(R.layout.dialog_with_edit,
                    null);
            EditText namingEditor = (EditText) contentView.findViewById(R.id.editText);
            namingEditor.setText(item.getTitle(true));
            namingEditor.selectAll();
            builder.setView(contentView);
            builder.setPositiveButton(R.string.Rename,
                    new RenameItemListener(this, namingEditor, item));
            builder.setNegativeButton(android.R.string.cancel,
                    new CancelKeyboardListener(this, namingEditor));
            Dialog dlg = builder.create();
            Window wnd = dlg.getWindow();
            wnd.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            dlg.show();
        }
    }

    /**
     * show_current_binder follows edit permission. The picker runs under request 101, the code
     * onActivityResult handles.
     */
    private void startFolderPicker(final String actionType) {
        if (boardViewModel == null) {
            return;
        }

        Bundle args = new Bundle();
        args.putString("sourceBoardId", boardViewModel.getLabel());
        args.putBoolean("only_show_folders", true);
        args.putBoolean("show_current_binder", hasEditPermission());
        args.putString("action_type", actionType);
        FileSelectionManager.getInstance().setPreviousTarget(
                BinderManager.getInstance().getCurrentBoard());
        FileSelectionManager.getInstance().setRepository(boardViewModel);
        UiUtils.startFragmentForResult(getActivity(), getParentFragment(), 101,
                MXStackActivity.class, SelectBinderFragment.class.getName(), args);
    }

    /**
     * Unlike startFolderPicker, this requests no result and does not set show_current_binder; the
     * files reach the selection manager through setSelectedFolders.
     */
    private void moveFiles(final List<PageGroupItem> list) {
        if (list == null || boardViewModel == null) {
            return;
        }

        Bundle args = new Bundle();
        args.putString("sourceBoardId", boardViewModel.getLabel());
        args.putBoolean("only_show_folders", true);
        args.putString("action_type", "action_move_files");
        FileSelectionManager.getInstance().setPreviousTarget(
                BinderManager.getInstance().getCurrentBoard());
        FileSelectionManager.getInstance().setRepository(boardViewModel);
        FileSelectionManager.getInstance().setSelectedFolders(list);
        UiUtils.startStackActivity(getActivity(), MXStackActivity.class, SelectBinderFragment.class.getName(),
                args);
    }

    /**
     * Pages go to the selection manager as pending pages; the result under request 101 lets
     * onActivityResult close the page grid.
     */
    private void movePages(final List<PageItem> pages) {
        if (pages == null || boardViewModel == null) {
            return;
        }

        Bundle args = new Bundle();
        args.putString("sourceBoardId", boardViewModel.getLabel());
        args.putBoolean("only_show_folders", true);
        args.putString("action_type", "action_move_pages");
        FileSelectionManager.getInstance().setPreviousTarget(
                BinderManager.getInstance().getCurrentBoard());
        FileSelectionManager.getInstance().setRepository(boardViewModel);
        FileSelectionManager.getInstance().setPendingPages(pages);
        UiUtils.startFragmentForResult(getActivity(), getParentFragment(), 101,
                MXStackActivity.class, SelectBinderFragment.class.getName(), args);
    }

    /**
     * An open session counts as editable; a null session never does.
     */
    private boolean hasEditPermission() {
        return (boardViewModel != null && boardViewModel.isOpen());
    }

    /**
     * Audio, web and URL pages, and null, cannot be rotated; every other page type can.
     */
    private boolean canRotatePage(final PageItem pageItem) {
      if (pageItem == null) {
        return false;
      }

      if (pageItem.getPageType() == BinderTypes.PageType.PAGE_TYPE_AUDIO) {
        return false;

      } else if (pageItem.getPageType() == BinderTypes.PageType.PAGE_TYPE_WEB) {
        return false;

      } else if (pageItem.getPageType() == BinderTypes.PageType.PAGE_TYPE_URL) {
        return false;
      }

      return true;
    }
}
