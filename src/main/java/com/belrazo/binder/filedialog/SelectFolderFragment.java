/*
 * Lets the user browse the folders of the BinderSession that FileSelectionManager supplies and
 * choose one as the destination of a copy, move, save or snapshot. onCreate takes the session and
 * builds the adapter, onActivityCreated asks the session to load with this fragment as listener,
 * and onBoardLoaded then lists the top level. All navigation goes through loadFolder, which stores
 * the shown folder as FileSelectionManager's current parent; the back button and the new-folder
 * dialog read that shared singleton state back. The action button's tag comes from the
 * "action_type" argument and picks which bus token and delayed task run before the activity is
 * finished.
 */
package com.belrazo.binder.filedialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.BusHolder;
import com.belrazo.binder.board.AccountListener;
import com.belrazo.binder.board.BinderSession;
import com.belrazo.binder.board.BoardItem;
import com.belrazo.binder.board.BoardPage;
import com.belrazo.binder.board.BoardState;
import com.belrazo.binder.board.CommentResource;
import com.belrazo.binder.board.FeedItem;
import com.belrazo.binder.board.Member;
import com.belrazo.binder.board.PageGroupItem;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.board.PageNode;
import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.fragment.ActionBarProvider;
import com.belrazo.binder.fragment.BaseFragment;
import com.belrazo.binder.message.Token;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.widget.DividerItemDecoration;
import com.belrazo.binder.widget.ProgressHud;
import com.belrazo.jhk.R;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Of the many listener callbacks, only board load, load failure, page and folder creation,
 * page-group updates and one failure callback do any work; every other one is left empty.
 */
public class SelectFolderFragment extends BaseFragment implements View.OnClickListener, FileListAdapter3.ItemListener, ActionBarProvider, AccountListener, DividerItemDecoration.DividerFilter {
    private static Logger logger = LoggerFactory.getLogger(SelectFolderFragment.class);

    private RecyclerView recyclerView;
    private FileListAdapter adapter;
    private Button createFolderButton;
    private Button actionButton;
    /**
     * Constructed together with the fragment, so it posts to the looper of the thread that created
     * the fragment; in this class it is used only to delay the action tasks by 1000 ms.
     */
    private Handler handler = new Handler();
    /**
     * SnapScreenTask sets this one second after a snap-screen click; onPageGroupUpdated compares
     * each updated group against it and clears it after the first match.
     */
    PageGroupItem pendingItem;
    /**
     * Read once in onCreate; when it is null, the initial load, loadFolder and folder creation in
     * FolderNameClickListener are all skipped.
     */
    BinderSession folderModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onActivityCreated runs later and depends on this value being set here.
        folderModel = FileSelectionManager.getInstance().getSourceProvider();
        // The adapter is made here, before any view exists; onViewCreated only configures it and
        // attaches it to the RecyclerView.
        adapter = new FileListAdapter(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (folderModel != null) {
            // The HUD stays up until onBoardLoaded or onLoadFailed dismisses it; passing this
            // fragment as the listener is what routes those callbacks back here.
            ProgressHud.showLoading(getActivity());
            folderModel.handleRequestForFlags(this, FileSelectionManager.getInstance().getTargetFolder(), true, false);
        }
    }

    @Override
    public void onFileCellClick(View view, int position, long id) {
        if (adapter != null) {
            ListItem item = adapter.getItemAt(position);
            if (item != null) {
                if (item.isHeader()) {
                    PageNode folder = (PageNode) item.getItem();
                    loadFolder(folder);
                }
            }
        }
    }

    /**
     * The empty overrides below exist only to satisfy the implemented interfaces; none of them
     * touches the list, the HUD or the shared selection state.
     */
    @Override
    public void onItemCheck(View view, int position, long id, boolean value) {

    }

    @Override
    public void onItemLongClick(View view, int position, long id) {

    }

    @Override
    public void onEntryOpened() {

    }

    @Override
    public void onPageItemCreated(PageItem item) {

    }

    @Override
    public void onPageItemUpdated(PageItem item) {

    }

    @Override
    public void onPageItemDeleted(PageItem item) {

    }

    @Override
    public void onPageItemGrouped(PageItem item, PageGroupItem file) {

    }

    @Override
    public void onEntryLoaded() {

    }

    @Override
    public void onMemberAdded(Member member) {

    }

    @Override
    public void onMemberUpdated(Member member) {

    }

    @Override
    public void onMemberRemoved(Member member) {

    }

    @Override
    public void onEntryClosed() {

    }

    @Override
    public void onCommitFailed(int errCode, String errMsg) {

    }

    @Override
    public void onEntryCommitted() {

    }

    @Override
    public void onDeleteFailed(int errCode, String errMsg) {

    }

    @Override
    public void onEntryReset() {

    }

    @Override
    public void onLeaveFailed(int errCode, String errMsg) {

    }

    @Override
    public void onEntryOutOfDate() {

    }

    @Override
    public void onRenameFailed(int errCode, String errMsg) {

    }

    @Override
    public void onBoardContentsLoaded(List<FeedItem> feedItems, List<PageItem> pageItems,
            List<BoardItem> boardItems, BoardState boardState, String seqNo) {

    }

    @Override
    public void onSearchError(int errCode, String errMsg, BoardState boardState, String seqNo) {

    }

    @Override
    public void onPropertiesChanged(String first, String second, String third) {

    }

    @Override
    public void onInviteFailed(int errCode, String errMsg) {

    }

    @Override
    public void onTransferProgress(long now, long total, Object token) {

    }

    @Override
    public void onDataCreated(Object token) {

    }

    @Override
    public void onConversionDone(Object token) {

    }

    @Override
    public void onTransferCompleted(long now, long total, Object token) {

    }

    @Override
    public void onDataDeleted(Object token) {

    }

    @Override
    public void onConvertFailed(Object token) {

    }

    @Override
    public void onCommentCreated(CommentResource resource) {

    }

    @Override
    public void onCommentUpdated(CommentResource resource) {

    }

    @Override
    public void onCommentDeleted(CommentResource resource) {

    }

    @Override
    public void onFeedCreated(FeedItem feedItem) {

    }

    @Override
    public void onFeedUpdated(FeedItem feedItem) {

    }

    @Override
    public void onFeedDeleted(FeedItem feedItem) {

    }

    @Override
    public void onFeedProgress(FeedItem feedItem, double progress) {

    }

    @Override
    public void onFeedLoaded(FeedItem feedItem) {

    }

    @Override
    public void onFeedSaved(FeedItem feedItem) {

    }

    @Override
    public void onFeedTransferProgress(FeedItem feedItem, long now, long total) {

    }

    @Override
    public void onCommentResult(String first, String second, CommentResource resource) {

    }

    @Override
    public void onCommentFailed(int errCode, String errMsg, CommentResource resource) {

    }

    @Override
    public void onFeedResult(String first, String second, String third, FeedItem feedItem) {

    }

    @Override
    public void onFeedFailed(int errCode, String errMsg, FeedItem feedItem) {

    }

    @Override
    public void onPageEvent(String first, String second, String third, FeedItem feedItem) {

    }

    @Override
    public void onFeedSaveFailed(int errCode, String errMsg, FeedItem feedItem) {

    }

    @Override
    public void onBoardPageResult(String first, String second, String third, BoardPage page) {

    }

    @Override
    public void onBoardPageFailed(int errCode, String errMsg, BoardPage page) {

    }

    @Override
    public void onEntryHidden() {

    }

    @Override
    public void onOpenFailed(int errCode, String errMsg) {

    }

    @Override
    public void onMemberChanged(Member member) {

    }

    @Override
    public void onResourceCopied() {

    }

    @Override
    public void onPageItemUploadProgress(PageItem item, long now, long total) {

    }

    @Override
    public void onPageItemProgress(PageItem item, long now, long total) {

    }

    @Override
    public void onPageUploaded(PageItem item) {

    }

    @Override
    public void onBoardLoaded(boolean success) {
        // Any load result, whether true or false, lists the top level. A null parent is the top
        // level: there the back button pops the fragment instead of navigating.
        ProgressHud.dismissLocked();
        loadFolder((PageNode) null);
    }

    @Override
    public void onLoadFailed(int status, String failedReason) {
        // Only the HUD is dismissed: the list stays empty and no message is shown.
        ProgressHud.dismissLocked();
    }

    @Override
    public void onPagesReordered() {

    }

    @Override
    public void onFeedCount(FeedItem feedItem, int first, int second) {

    }

    @Override
    public void onResetFailed(int errCode, String errMsg) {

    }

    /**
     * A failed viewer link request is handled as onResetFailed handles it.
     */
    @Override
    public void notifyViewerError(int errCode, String errMsg) {
        onResetFailed(errCode, errMsg);
    }

    @Override
    public void notifyDownloadError(int errCode, String errMsg) {
    }

    @Override
    public void onTagAdded(String itemId) {

    }

    @Override
    public void onPageItemFailed(int errCode, String errMsg, PageItem item) {

    }

    @Override
    public void onPageItemResult(String name, PageItem item) {

    }

    @Override
    public void onEntryUnpinned() {

    }

    @Override
    public void onPinFailed(int errCode, String errMsg) {

    }

    @Override
    public void onUrlReceived(String message) {

    }

    @Override
    public void onBoardPageProgress(BoardPage page, long now, long total) {

    }

    @Override
    public void onBoardPageCreated(BoardPage page) {

    }

    @Override
    public void onCommentUploaded(CommentResource resource) {

    }

    @Override
    public void onBoardItemCreated(BoardItem boardItem) {

    }

    @Override
    public void onBoardItemUpdated(BoardItem boardItem) {

    }

    @Override
    public void onBoardItemDeleted(BoardItem boardItem) {

    }

    @Override
    public void onEntryUpToDate() {

    }

    @Override
    public void onSyncFailed(int errCode, String errMsg) {

    }

    @Override
    public void onEntryLocked() {

    }

    @Override
    public void onEntryUnlocked() {

    }

    @Override
    public void onBoardError(int errCode, String errMsg) {

    }

    @Override
    public void onNameChanged(String tag) {

    }

    @Override
    public void onShowFailed(int errCode, String errMsg) {

    }

    @Override
    public void onDataSaved(Object token) {

    }

    @Override
    public void onDataCleared(Object token) {

    }

    @Override
    public void onTransferCanceled(long now, long total, Object token) {

    }

    @Override
    public void onTagRemoved(String binderId) {

    }

    @Override
    public void onResourceCopyError(int errCode, String errMsg) {

    }

    @Override
    public void onPageCreated(PageNode folder) {
        // The folder is appended to whatever list is currently shown and then re-sorted into
        // order; nothing is cleared or reloaded.
        if (adapter != null) {
            adapter.addFolder(folder);
            adapter.sortItems();
        }
    }

    @Override
    public void onPageUpdated(PageNode folder) {

    }

    @Override
    public void onPageDeleted(PageNode folder) {

    }

    @Override
    public void onFolderCreated(PageNode folder) {
        // Ends the HUD that FolderNameClickListener showed and opens the new folder, which also
        // makes it the current parent.
        ProgressHud.dismissLocked();
        loadFolder(folder);
    }

    @Override
    public void onUnpinFailed(int errCode, String errMsg) {
        // Logs the code and the message, then ends whatever loading HUD is showing.
        logger.warn("SelectFolderFragment: onBoardFolderCreatedFailed(), code = " + errCode + ", message = " + errMsg);
        ProgressHud.dismissLocked();
    }

    @Override
    public void onPageCopied(PageNode folder) {

    }

    @Override
    public void onFolderUpdateError(PageNode folder, int errCode, String errMsg) {

    }

    @Override
    public void onFolderUpdated(PageNode folder) {

    }

    @Override
    public void onFolderDeleteError(PageNode folder, String errMsg, int errCode) {

    }

    @Override
    public void onPageGroupCreated(PageGroupItem file) {

    }

    @Override
    public void onFileUpdateError(PageGroupItem file, String errMsg, int errCode) {

    }

    @Override
    public void onPageGroupUpdated(PageGroupItem file) {
        // This is the end of a snap-screen save, and only the update whose group matches
        // pendingItem counts. The toast still appears while the fragment is being removed, but in
        // that case the HUD and activity are left alone. pendingItem is cleared either way, so a
        // later update for the same group does nothing.
        if (pendingItem != null && pendingItem.isSameGroup(file)) {
            UiUtils.showToast(BinderApplicationDelegate.getContext(), R.string.Saved_successfully);
            if (!super.isRemoving()) {
                ProgressHud.dismissLocked();
                UiUtils.finishStackActivity(getActivity());
            }
            pendingItem = null;
        }
    }

    @Override
    public void onPageGroupDeleted(PageGroupItem file) {

    }

    @Override
    public void onPageGroupLoaded(PageGroupItem file) {

    }

    @Override
    public void onFolderDeleted(PageNode folder) {

    }

    @Override
    public void onViewLinkReady(String first, String second) {

    }

    @Override
    public void onLockFailed(int errCode, String errMsg) {

    }

    @Override
    public void onBoardSaved() {

    }

    @Override
    public void onUnlockFailed(int errCode, String errMsg) {

    }

    @Override
    public void onBoardChanged(BoardState state) {

    }

    @Override
    public void onFileMoveError(BoardState state, String errMsg, int errCode) {

    }

    @Override
    public void onEntrySynced() {

    }

    @Override
    public void onUnloadFailed(int errCode, String errMsg) {

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Back goes up one level from the current parent, so inside folder B, B's parent is loaded
        // and becomes current. With no current parent (the top level), the fragment is popped
        // instead.
        if (id == R.id.btn_left_text) {
            PageNode parent = FileSelectionManager.getInstance().getCurrentParent();
            if (parent != null) {
                loadFolder(parent.getParent());
            } else {
                UiUtils.popFragment(getActivity());
            }
        } else if (id == R.id.btn_action) {
            // Each token branch posts a Token that carries the repository on the bus immediately,
            // then runs the matching FileSelectionManager task 1000 ms later through the handler.
            String tag = (String) v.getTag();
            if ("action_copy".equals(tag)) {
                Token t = new Token(238);
                t.setAttached(FileSelectionManager.getInstance().getRepository());
                BusHolder.getInstance().post(t);
                handler.postDelayed(new CopyTask(this), 1000);
            } else if ("action_move_files".equals(tag)) {
                Token t = new Token(237);
                t.setAttached(FileSelectionManager.getInstance().getRepository());
                BusHolder.getInstance().post(t);
                handler.postDelayed(new MoveFilesTask(this), 1000);
            } else if ("action_move_pages".equals(tag)) {
                Token t = new Token(122);
                t.setAttached(FileSelectionManager.getInstance().getRepository());
                BusHolder.getInstance().post(t);
                handler.postDelayed(new MovePagesTask(this), 1000);
            } else if ("action_save".equals(tag)) {
                // Save posts no token and schedules no delay: removeDesktopSharePages runs at
                // once, right after the Saving message appears.
                ProgressHud.showMessage(getActivity(), BinderApplicationDelegate.getString(R.string.Saving));
                FileSelectionManager.getInstance().removeDesktopSharePages();
            } else if ("action_copy_pages".equals(tag)) {
                Token t = new Token(121);
                t.setAttached(FileSelectionManager.getInstance().getRepository());
                BusHolder.getInstance().post(t);
                handler.postDelayed(new CopyPagesTask(this), 1000);
            } else if ("action_snap_screen".equals(tag)) {
                // No token is posted here; the delayed SnapScreenTask records the item that
                // onPageGroupUpdated waits for before it finishes the screen.
                ProgressHud.showMessage(getActivity(), BinderApplicationDelegate.getString(R.string.Saving));
                handler.postDelayed(new SnapScreenTask(this), 1000);
            } else if ("action_snap_page".equals(tag)) {
                // Uses the same token code as copy pages, but runs SnapPageTask, which calls
                // copyPages.
                Token t = new Token(121);
                t.setAttached(FileSelectionManager.getInstance().getRepository());
                BusHolder.getInstance().post(t);
                handler.postDelayed(new SnapPageTask(this), 1000);
            } else if ("action_copy_feed_resource".equals(tag)) {
                Token t = new Token(239);
                t.setAttached(FileSelectionManager.getInstance().getRepository());
                BusHolder.getInstance().post(t);
                handler.postDelayed(new CopyFeedResourceTask(this), 1000);
            }
            // A snapped screen finishes once the saved file is reported back
            if (!"action_snap_screen".equals(tag)) {
                // Every other tag finishes the activity right away with RESULT_OK and the tag
                // stored under "action", while the delayed task is still waiting on the handler.
                Intent intent = new Intent();
                intent.putExtra("action", tag);
                UiUtils.setResultAndFinishKeepingAnimation(getActivity(), Activity.RESULT_OK, intent);
            }
        } else if (id == R.id.btn_create_new_folder) {
            showCreateFolderDialog();
        } else if (id == R.id.btn_right_text) {
            // Cancel returns RESULT_CANCELED with no data; it posts no token and schedules no
            // task.
            UiUtils.setResultAndFinishKeepingAnimation(getActivity(), Activity.RESULT_CANCELED, null);
        }
    }

    /**
     * Builds a dialog with a single name field. Done goes to FolderNameClickListener and Cancel to
     * CancelClickListener, and both get the same EditText so each can hide its keyboard.
     */
    private void showCreateFolderDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.Folder_Name);
        // Inflated with no parent because the AlertDialog hosts the view through setView.
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_with_edit, null);
        EditText editText = (EditText) dialogView.findViewById(R.id.editText);
        editText.setHint(R.string.Enter_Folder_Name);
        builder.setView(dialogView);
        builder.setPositiveButton(R.string.Done, new FolderNameClickListener(this, editText));
        builder.setNegativeButton(android.R.string.cancel, new CancelClickListener(this, editText));
        Dialog dialog = builder.create();
        // The soft keyboard is asked to open together with the dialog, which is why both button
        // listeners hide it again; the mode is set before show so it applies on the first display.
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    @Override
    public ActionBarConfigurator createActionBarCallback(boolean deeper) {
        return new ActionBarConfig(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        contentView = inflater.inflate(R.layout.fragment_select_files, container, false);
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);

        createFolderButton = (Button) view.findViewById(R.id.btn_create_new_folder);
        createFolderButton.setOnClickListener(this);

        actionButton = (Button) view.findViewById(R.id.btn_action);
        actionButton.setOnClickListener(this);
        // This argument sets both the button label and the tag that onClick reads. The three copy
        // kinds keep their own tag so onClick can tell them apart, while save and both snapshot
        // kinds share the Save here label. A missing or unknown type hides the button, so onClick
        // never receives an untagged action.
        String actionType = getActionType();
        if ("action_copy".equals(actionType) || "action_copy_pages".equals(actionType)
                || "action_copy_feed_resource".equals(actionType)) {
            actionButton.setTag(actionType);
            actionButton.setText(R.string.Copy_here);
        } else if ("action_move_files".equals(actionType)) {
            actionButton.setTag("action_move_files");
            actionButton.setText(R.string.Move_here);
        } else if ("action_move_pages".equals(actionType)) {
            actionButton.setTag("action_move_pages");
            actionButton.setText(R.string.Move_here);
        } else if ("action_save".equals(actionType) ||
                "action_snap_screen".equals(actionType) ||
                "action_snap_page".equals(actionType)) {
            actionButton.setTag(actionType);
            actionButton.setText(R.string.Save_here);
        } else {
            actionButton.setVisibility(View.GONE);
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        // This fragment is registered as the divider's filter, so shouldDraw below answers for
        // every row.
        DividerItemDecoration divider = new DividerItemDecoration(getActivity(), null);
        divider.setFilter(this);
        recyclerView.addItemDecoration(divider);
        recyclerView.setLayoutManager(layoutManager);
        // Header rows are turned on before the adapter is attached to the list.
        adapter.setHeaderEnabled(true);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public boolean shouldDraw(RecyclerView parent, int position, long id) {
        return false;
    }

    /**
     * Shows the contents of parent, or of the top level when parent is null: folders from
     * listContexts, then files from listRecords, then one sort over both. The current parent is
     * stored first, so the back button and the new-folder dialog act on the folder being shown.
     * Null lists add nothing, and a null folderModel leaves both the list and the current parent
     * unchanged.
     */
    private void loadFolder(PageNode parent) {
        if (folderModel != null) {
            FileSelectionManager.getInstance().setCurrentParent(parent);
            adapter.clearItems();
            List<PageNode> folders = folderModel.listContexts(parent);
            if (folders != null) {
                for (PageNode folder : folders) {
                    adapter.addFolder(folder);
                }
            }
            List<PageGroupItem> files = folderModel.listRecords(parent);
            if (files != null) {
                for (PageGroupItem file : files) {
                    adapter.addFile(file);
                }
            }
            adapter.sortItems();
        }
    }

    private String getActionType() {
        // Returns null when the fragment has no arguments or no "action_type" entry; onViewCreated
        // then hides the action button.
        return super.getArguments() == null ? null : super.getArguments().getString("action_type");
    }
}
