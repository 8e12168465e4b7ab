package com.belrazo.binder.filedialog;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.BusHolder;
import com.belrazo.binder.activity.DialogStackActivity;
import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.fragment.ActionBarProvider;
import com.belrazo.binder.fragment.BaseFragment;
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
import com.belrazo.binder.message.Token;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.widget.ActionBarView;
import com.belrazo.binder.widget.ProgressHud;
import com.belrazo.jhk.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user tick files of the binder held in SessionState, browsing its folders. Done hands
 * the ticked files on: to the to-do being edited when opened with REQUEST_FROM "TODO", to the page
 * view that opened the picker (event 164) when opened with "@pageview_activity@", else to the
 * folder chosen before, as copies.
 */
public class SelectFilesFragment extends BaseFragment implements View.OnClickListener, FileListAdapter3.ItemListener,
        ActionBarProvider, AccountListener {
    private FileListAdapter adapter;
    private BinderSession repository;
    private PageNode currentFolder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new FileListAdapter(this);
        adapter.setSelectionMode(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_select_page, container, false);
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        repository = SessionState.getInstance().getCurrentSession();
        if (repository == null) {
            return;
        }
        // A to-do's picker lists its own session's binder, not one a Binder picker stored before.
        Bundle args = getArguments();
        BoardState binder = args != null && "TODO".equals(args.getString("REQUEST_FROM")) ? null : SessionState.getInstance().getCurrentBinder();
        if (binder != null) {
            // The list is filled once the binder has loaded, in onEntryLoaded.
            ProgressHud.showLoading(getActivity());
            repository.handleRequestForFlags(this, binder, true, false);
        } else {
            // The session already holds its binder (a to-do's binder).
            loadFolder(null);
        }
    }

    /**
     * A to-do's picker, ending (not rotated), takes its chat's session and its callbacks out of SessionState without cleanup, so
     * that a later SessionState.reset (the Binder picker's Cancel) does not clean up the open chat's session.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Bundle args = getArguments();
        if (getActivity() != null && getActivity().isFinishing() && args != null && "TODO".equals(args.getString("REQUEST_FROM"))
                && repository != null && SessionState.getInstance().getCurrentSession() == repository) {
            SessionState.getInstance().setCurrentSession(null);
            SessionState.getInstance().setCallbacks(null);
        }
    }

    @Override
    public ActionBarConfigurator createActionBarCallback(boolean leftSlot) {
        return new ActionBarConfigurator() {
            @Override
            public void configureActionBar(ActionBarView actionBar) {
                actionBar.setTitle(R.string.Select_Files);
                actionBar.setLeftBackText(R.string.Back);
                actionBar.setRightRegularText(R.string.Done);
            }
        };
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_left_text) {
            // Back climbs one folder; at the root it leaves the screen, closing the picker at its stack's root.
            if (currentFolder != null) {
                loadFolder(currentFolder.getParent());
            } else if (((DialogStackActivity) getActivity()).isStackRoot()) {
                UiUtils.finishStackActivity(getActivity());
            } else {
                UiUtils.popFragment(getActivity());
            }
        } else if (id == R.id.btn_right_text) {
            submit();
        }
    }

    private void submit() {
        List<PageGroupItem> files = adapter.getSelectedPages();
        if (files != null && !files.isEmpty()) {
            Bundle args = getArguments();
            if (args != null && "TODO".equals(args.getString("REQUEST_FROM"))) {
                SessionState.getInstance().dispatchSelection(files);
            } else if (args != null && args.containsKey("@pageview_activity@")) {
                // the page view's picker: the page view imports them into its binder (event 164)
                Token token = new Token(164);
                token.setBundle(args);
                token.setAttached(new ArrayList<PageItem>());
                token.data = files;
                token.tag = SessionState.getInstance().getCurrentBinder();
                BusHolder.getInstance().post(token);
            } else {
                SessionState.getInstance().submitSelection(files);
            }
        }
        UiUtils.finishStackActivity(getActivity());
    }

    /**
     * Lists one folder, null being the binder's root: its sub folders first, then its files.
     */
    private void loadFolder(PageNode node) {
        if (repository == null) {
            return;
        }
        currentFolder = node;
        SessionState.getInstance().setCurrentFolder(node);
        adapter.clearItems();
        List<PageNode> folders = repository.listContexts(node);
        if (folders != null) {
            for (PageNode folder : folders) {
                adapter.addFolder(folder);
            }
        }
        List<PageGroupItem> files = repository.listRecords(node);
        if (files != null) {
            for (PageGroupItem file : files) {
                adapter.addFile(file);
            }
        }
        adapter.sortItems();
    }

    @Override
    public void onFileCellClick(View view, int position, long id) {
        ListItem item = adapter.getItemAt(position);
        // A folder row opens the folder; file rows are ticked by the adapter.
        if (item != null && item.isHeader()) {
            loadFolder((PageNode) item.getItem());
        }
    }

    @Override
    public void onItemLongClick(View view, int position, long id) {
    }

    @Override
    public void onItemCheck(View view, int position, long id, boolean checked) {
    }

    // AccountListener: only the binder being loaded, or failing to open, matters here.
    @Override
    public void onEntryOpened() {
    }

    @Override
    public void onEntryClosed() {
    }

    @Override
    public void onEntryCommitted() {
    }

    @Override
    public void onEntryReset() {
    }

    @Override
    public void onEntryHidden() {
    }

    @Override
    public void onResourceCopied() {
    }

    @Override
    public void onCommentFailed(int errorCode, String status, CommentResource resource) {
    }

    @Override
    public void onPageItemFailed(int errorCode, String status, PageItem pageItem) {
    }

    @Override
    public void onBoardPageFailed(int errorCode, String status, BoardPage boardPage) {
    }

    @Override
    public void onFeedFailed(int errorCode, String status, FeedItem feed) {
    }

    @Override
    public void onSearchError(int errorCode, String status, BoardState entry, String permission) {
    }

    @Override
    public void onTransferProgress(long downloadId, long totalBytes, Object data) {
    }

    @Override
    public void onCommentCreated(CommentResource resource) {
    }

    @Override
    public void onPageCreated(PageNode page) {
    }

    @Override
    public void onFolderUpdateError(PageNode page, int errorCode, String status) {
    }

    @Override
    public void onFolderDeleteError(PageNode page, String tag, int count) {
    }

    @Override
    public void onPageItemCreated(PageItem pageItem) {
    }

    @Override
    public void onPageItemUploadProgress(PageItem pageItem, long toSend, long sent) {
    }

    @Override
    public void onPageItemGrouped(PageItem pageItem, PageGroupItem groupItem) {
    }

    @Override
    public void onPageGroupCreated(PageGroupItem pageGroupItem) {
    }

    @Override
    public void onFileUpdateError(PageGroupItem pageGroupItem, String tag, int count) {
    }

    @Override
    public void onBoardPageCreated(BoardPage boardPage) {
    }

    @Override
    public void onBoardPageProgress(BoardPage boardPage, long toSend, long sent) {
    }

    @Override
    public void onBoardItemCreated(BoardItem item) {
    }

    @Override
    public void onMemberAdded(Member member) {
    }

    @Override
    public void onFeedCreated(FeedItem feed) {
    }

    @Override
    public void onFeedProgress(FeedItem feed, double sent) {
    }

    @Override
    public void onFeedCount(FeedItem feed, int toSend, int sent) {
    }

    @Override
    public void onFeedTransferProgress(FeedItem feed, long toSend, long sent) {
    }

    @Override
    public void onFileMoveError(BoardState entry, String tag, int count) {
    }

    @Override
    public void onDataCreated(Object data) {
    }

    @Override
    public void onPageItemResult(String type, PageItem pageItem) {
    }

    @Override
    public void onViewLinkReady(String name, String value) {
    }

    @Override
    public void onCommentResult(String id1, String id2, CommentResource resource) {
    }

    @Override
    public void onPropertiesChanged(String name, String type, String tag) {
    }

    @Override
    public void onBoardPageResult(String type, String id1, String id2, BoardPage drawPage) {
    }

    @Override
    public void onFeedResult(String type, String tag, String id, FeedItem feed) {
    }

    @Override
    public void onBoardContentsLoaded(List<FeedItem> feeds, List<PageItem> pages, List<BoardItem> jobs, BoardState board, String tag) {
    }

    @Override
    public void onUrlReceived(String url) {
    }

    @Override
    public void onPagesReordered() {
    }

    @Override
    public void onEntryUnpinned() {
    }

    @Override
    public void onEntryLocked() {
    }

    @Override
    public void onEntryUnlocked() {
    }

    @Override
    public void onOpenFailed(int errorCode, String status) {
        ProgressHud.dismissLocked();
    }

    @Override
    public void onFeedSaveFailed(int errorCode, String status, FeedItem feed) {
    }

    @Override
    public void onTransferCompleted(long downloadId, long listenerId, Object data) {
    }

    @Override
    public void onCommentUpdated(CommentResource resource) {
    }

    @Override
    public void onPageUpdated(PageNode page) {
    }

    @Override
    public void onPageItemUpdated(PageItem pageItem) {
    }

    @Override
    public void onPageItemProgress(PageItem pageItem, long toSend, long sent) {
    }

    @Override
    public void onPageGroupUpdated(PageGroupItem pageGroupItem) {
    }

    @Override
    public void onBoardItemUpdated(BoardItem item) {
    }

    @Override
    public void onMemberUpdated(Member member) {
    }

    @Override
    public void onFeedUpdated(FeedItem feed) {
    }

    @Override
    public void onConversionDone(Object data) {
    }

    @Override
    public void onNameChanged(String name) {
    }

    @Override
    public void onPageEvent(String type, String tag, String id, FeedItem feed) {
    }

    @Override
    public void onResourceCopyError(int errorCode, String status) {
    }

    @Override
    public void onTransferCanceled(long downloadId, long listenerId, Object data) {
    }

    @Override
    public void onCommentDeleted(CommentResource resource) {
    }

    @Override
    public void onPageDeleted(PageNode page) {
    }

    @Override
    public void onPageItemDeleted(PageItem pageItem) {
    }

    @Override
    public void onPageGroupDeleted(PageGroupItem pageGroupItem) {
    }

    @Override
    public void onBoardItemDeleted(BoardItem item) {
    }

    @Override
    public void onMemberRemoved(Member member) {
    }

    @Override
    public void onFeedDeleted(FeedItem feed) {
    }

    @Override
    public void onDataDeleted(Object data) {
    }

    @Override
    public void onTagAdded(String tag) {
    }

    @Override
    public void onCommitFailed(int errorCode, String status) {
    }

    @Override
    public void onCommentUploaded(CommentResource resource) {
    }

    @Override
    public void onFolderCreated(PageNode page) {
    }

    @Override
    public void onPageUploaded(PageItem pageItem) {
    }

    @Override
    public void onPageGroupLoaded(PageGroupItem pageGroupItem) {
    }

    @Override
    public void onMemberChanged(Member member) {
    }

    @Override
    public void onFeedLoaded(FeedItem feed) {
    }

    @Override
    public void onConvertFailed(Object data) {
    }

    @Override
    public void onTagRemoved(String tag) {
    }

    @Override
    public void onEntryLoaded() {
        ProgressHud.dismissLocked();
        loadFolder(null);
    }

    @Override
    public void onResetFailed(int errorCode, String status) {
    }

    /**
     * A failed viewer link request is handled as onResetFailed handles it.
     */
    @Override
    public void notifyViewerError(int errorCode, String status) {
        onResetFailed(errorCode, status);
    }

    @Override
    public void notifyDownloadError(int errorCode, String status) {
    }

    @Override
    public void onFolderDeleted(PageNode page) {
    }

    @Override
    public void onFeedSaved(FeedItem feed) {
    }

    @Override
    public void onDataSaved(Object data) {
    }

    @Override
    public void onBoardSaved() {
    }

    @Override
    public void onBoardError(int errorCode, String status) {
    }

    @Override
    public void onFolderUpdated(PageNode page) {
    }

    @Override
    public void onDataCleared(Object data) {
    }

    @Override
    public void onBoardLoaded(boolean hide) {
    }

    @Override
    public void onEntrySynced() {
    }

    @Override
    public void onBoardChanged(BoardState entry) {
    }

    @Override
    public void onShowFailed(int errorCode, String status) {
    }

    @Override
    public void onPageCopied(PageNode page) {
    }

    @Override
    public void onPinFailed(int errorCode, String status) {
    }

    @Override
    public void onUnpinFailed(int errorCode, String status) {
    }

    @Override
    public void onEntryUpToDate() {
    }

    @Override
    public void onLockFailed(int errorCode, String status) {
    }

    @Override
    public void onEntryOutOfDate() {
    }

    @Override
    public void onUnlockFailed(int errorCode, String status) {
    }

    @Override
    public void onLoadFailed(int errorCode, String status) {
    }

    @Override
    public void onUnloadFailed(int errorCode, String status) {
    }

    @Override
    public void onSyncFailed(int errorCode, String status) {
    }

    @Override
    public void onRenameFailed(int errorCode, String status) {
    }

    @Override
    public void onDeleteFailed(int errorCode, String status) {
    }

    @Override
    public void onInviteFailed(int errorCode, String status) {
    }

    @Override
    public void onLeaveFailed(int errorCode, String status) {
    }
}
