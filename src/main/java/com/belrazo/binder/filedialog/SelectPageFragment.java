/*
 * Runs the page picker in steps. onCreate builds the adapter with this fragment as both of its
 * listeners, and onViewCreated puts that adapter in a grid whose span lookup reads the adapter
 * back. onActivityCreated asks the BinderSession held in SelectionHolder to load the held binder
 * and report to this fragment. onBoardLoaded then lists the top level through loadFolder, which
 * records the shown folder in SelectionHolder so the left button can climb to its parent. Of the
 * many account events, only the load outcome and the end of a page download are acted on.
 */
package com.belrazo.binder.filedialog;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.widget.ActionBarView;
import com.belrazo.binder.widget.ProgressHud;
import com.belrazo.jhk.R;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lists the current folder of the held binder. Tapping a folder opens it. A page preview returns
 * the file of that page's thumbnail, downloaded first if need be, as the activity result.
 */
public class SelectPageFragment extends BaseFragment implements View.OnClickListener, SelectPageAdapter.PreviewListener, FileListAdapter3.ItemListener, ActionBarProvider, AccountListener {
    private static Logger log = LoggerFactory.getLogger(SelectPageFragment.class);
    /**
     * Read by GridSpanSizeLookup to size rows; it is null only before onCreate.
     */
    SelectPageAdapter adapter;
    /**
     * Written by ActionBarConfigurer, which also sets actionBar, when the bar is configured.
     */
    boolean chooseFolder;
    ActionBarView actionBar;
    private RecyclerView recyclerView;
    /**
     * Taken from SelectionHolder in onActivityCreated; while it is null, loadFolder does nothing.
     */
    private BinderSession repository;
    // the page tapped while its thumbnail downloads: returned once the download ends (onPageItemError)
    private PageItem waiting;
    // set once the download of the waiting page has ended, so onPreview returns it rather than waiting again
    private boolean waitEnded;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.adapter = new SelectPageAdapter(this, this);
    }

    @Override
    public void onPreview(PageItem page) {
        log.debug("SelectPage", "onPreviewClick()");
        Intent intent = new Intent();
        String url = null;
        if (page != null && !TextUtils.isEmpty((url = page.loadThumbnail()))) {
            // a file of the cache, named by the thumbnail's resource (which may hold a ':'): a file URI, not one parsed from it
            intent.setData(Uri.fromFile(new java.io.File(url)));
        } else if (page != null && !(page == waiting && waitEnded) && page.hasThumbnail()) {
            // The page is parked until onPageItemError reports that its download has ended. The
            // second call comes with waitEnded set, skips this branch and finishes with whatever
            // loadThumbnail then gives: a non-empty path returns RESULT_OK with its file URI, and
            // an empty one returns RESULT_CANCELED. A tap on another page in the meantime takes
            // this page's place.
            waiting = page;
            return;
        }
        // Both markers are cleared on the path that finishes, so no parked page is left behind.
        waiting = null;
        waitEnded = false;
        // -1 and 0 are Activity.RESULT_OK and RESULT_CANCELED. A page with no thumbnail URL, or
        // whose thumbnail could not be had, finishes as cancelled.
        int resultCode = TextUtils.isEmpty(url) ? 0 : -1;
        UiUtils.setResultAndFinish(getActivity(), resultCode, intent);
    }

    /**
     * Only rows with the header flag open, and their item is taken as the PageNode to list.
     * Section rows and page tiles do nothing here, and an out-of-range position gives a null row,
     * which is ignored.
     */
    @Override
    public void onFileCellClick(View view, int position, long id) {
        ListItem listItem;
        log.debug("SelectPage", "onFileCellClick() begin");
        if (this.adapter != null) {
            listItem = this.adapter.getItem(position);
            if (listItem != null && listItem.isHeader()) {
                PageNode node = (PageNode) listItem.getItem();
                loadFolder(node);
            }
            log.debug("SelectPage", "onFileCellClick() end");
        }
    }

    @Override
    public void onItemLongClick(View view, int position, long id) {
    }

    @Override
    public void onItemCheck(View view, int position, long id, boolean checked) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.contentView = inflater.inflate(R.layout.fragment_select_page, container, false);
        return this.contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        // The column count comes from the pages_thumb_grid_columns integer resource, so it can
        // differ by screen configuration.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), super.getResources().getInteger(R.integer.pages_thumb_grid_columns));
        // The span lookup is set before the adapter is attached, so the first layout already
        // stretches section rows across all columns.
        layoutManager.setSpanSizeLookup(new GridSpanSizeLookup(this, layoutManager));
        this.recyclerView.setLayoutManager(layoutManager);
        this.recyclerView.setAdapter(this.adapter);
    }

    /**
     * Hands the bar setup to ActionBarConfigurer, which writes chooseFolder and actionBar back
     * into this fragment.
     */
    @Override
    public ActionBarConfigurator createActionBarCallback(boolean chooseFolder) {
        return new ActionBarConfigurer(this, chooseFolder);
    }

    @Override
    public void onClick(View view) {
        // The left button steps up one folder, or leaves the fragment when already at the top,
        // where the recorded folder is null. The right button finishes the activity stack.
        int id = view.getId();
        if (id == R.id.btn_left_text) {
            PageNode current = SelectionHolder.getInstance().getFolder();
            if (current != null) {
                loadFolder(current.getParent());
            } else {
                UiUtils.popFragment(getActivity());
            }
        } else if (id == R.id.btn_right_text) {
            UiUtils.finishStackActivity(getActivity());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With no session in SelectionHolder nothing loads: no loading indicator is shown and the
        // grid stays empty.
        this.repository = SelectionHolder.getInstance().getRepository();
        if (this.repository != null) {
            ProgressHud.showLoading(getActivity());
            // This fragment is the listener, and the outcome arrives in onBoardLoaded or
            // onLoadFailed; both dismiss the indicator shown above.
            this.repository.handleRequestForFlags(this, SelectionHolder.getInstance().getBinder(), true, false);
        }
    }

    /**
     * Records node as the current folder first, so the left button's parent step starts from it.
     * It then lists the node's subfolders and its pages, keeping only pages that have a thumbnail,
     * and sorts once so the grid redraws a single time. onBoardLoaded passes a null node for the
     * first listing.
     */
    private void loadFolder(PageNode node) {
        if (this.repository != null) {
            SelectionHolder.getInstance().setFolder(node);
            this.adapter.clear();
            List<PageNode> list = this.repository.listContexts(node);
            if (list != null) {
                for (PageNode item : list) {
                    this.adapter.addFolder(item);
                }
            }
            List<PageItem> pageItemList = this.repository.listHandlesIn(node);
            if (pageItemList != null) {
                for (PageItem item2 : pageItemList) {
                    if (item2.hasThumbnail()) {
                        this.adapter.addPage(item2);
                    }
                }
            }
            this.adapter.sortItems();
        }
    }

    /**
     * Account events with an empty body here leave the picker as it is: changes to members, feeds,
     * comments, locks and uploads do not touch the grid.
     */
    @Override
    public void onEntryUnpinned() {
    }

    @Override
    public void onPageItemCreated(PageItem p) {
    }

    @Override
    public void onPageItemUpdated(PageItem p) {
    }

    @Override
    public void onPageItemDeleted(PageItem p) {
    }

    @Override
    public void onPageItemGrouped(PageItem p, PageGroupItem group) {
    }

    @Override
    public void onPagesReordered() {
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
    public void onEntryLocked() {
    }

    @Override
    public void onInviteFailed(int errorCode, String errorMessage) {
    }

    @Override
    public void onEntryUnlocked() {
    }

    @Override
    public void onPinFailed(int errorCode, String errorMessage) {
    }

    @Override
    public void onEntryLoaded() {
    }

    @Override
    public void onLeaveFailed(int errorCode, String errorMessage) {
    }

    @Override
    public void onEntryOpened() {
    }

    @Override
    public void onOpenFailed(int errorCode, String errorMessage) {
    }

    @Override
    public void onBoardContentsLoaded(List<FeedItem> list, List<PageItem> list2, List<BoardItem> list3, BoardState board, String nextToken) {
    }

    @Override
    public void onSearchError(int errorCode, String errorMessage, BoardState board, String nextToken) {
    }

    @Override
    public void onPropertiesChanged(String key, String objectType, String data) {
    }

    @Override
    public void onCommitFailed(int errorCode, String errorMessage) {
    }

    @Override
    public void onTransferCompleted(long progress, long total, Object object) {
    }

    @Override
    public void onDataCreated(Object object) {
    }

    @Override
    public void onConvertFailed(Object object) {
    }

    @Override
    public void onTransferProgress(long done, long total, Object tag) {
    }

    @Override
    public void onDataDeleted(Object object) {
    }

    @Override
    public void onConversionDone(Object object) {
    }

    @Override
    public void onCommentCreated(CommentResource res) {
    }

    @Override
    public void onCommentUpdated(CommentResource res) {
    }

    @Override
    public void onCommentDeleted(CommentResource res) {
    }

    @Override
    public void onFeedCreated(FeedItem feedItem) {
    }

    @Override
    public void onFeedUpdated(FeedItem entity) {
    }

    @Override
    public void onFeedDeleted(FeedItem entity) {
    }

    @Override
    public void onFeedProgress(FeedItem entity, double progress) {
    }

    @Override
    public void onFeedLoaded(FeedItem entity) {
    }

    @Override
    public void onFeedSaved(FeedItem entity) {
    }

    @Override
    public void onFeedTransferProgress(FeedItem entity, long done, long total) {
    }

    @Override
    public void onCommentResult(String objectType, String objectId, CommentResource comment) {
    }

    @Override
    public void onCommentFailed(int errorCode, String errorMessage, CommentResource comment) {
    }

    @Override
    public void onFeedResult(String objectType, String objectId, String commentId, FeedItem item) {
    }

    @Override
    public void onFeedFailed(int errorCode, String errorMessage, FeedItem item) {
    }

    @Override
    public void onPageEvent(String objectType, String objectId, String commentId, FeedItem item) {
    }

    @Override
    public void onFeedSaveFailed(int errorCode, String errorMessage, FeedItem item) {
    }

    @Override
    public void onBoardPageResult(String objectType, String objectId, String backlink, BoardPage page) {
    }

    @Override
    public void onBoardPageFailed(int errorCode, String errorMessage, BoardPage page) {
    }

    @Override
    public void onEntryClosed() {
    }

    @Override
    public void onResourceCopyError(int errorCode, String errorMessage) {
    }

    @Override
    public void onMemberChanged(Member member) {
    }

    @Override
    public void onEntryCommitted() {
    }

    /**
     * Download progress is not shown; only the end of a download, through onPageItemError, updates
     * the tiles.
     */
    @Override
    public void onPageItemProgress(PageItem it, long done, long total) {
    }

    @Override
    public void onPageItemUploadProgress(PageItem it, long done, long total) {
    }

    @Override
    public void onPageUploaded(PageItem it) {
    }

    /**
     * Once the board is in, the indicator is hidden and the top level is listed, whatever hasItem
     * says.
     */
    @Override
    public void onBoardLoaded(boolean hasItem) {
        ProgressHud.dismissLocked();
        loadFolder(null);
    }

    /**
     * On failure only the indicator goes, and the grid stays empty.
     */
    @Override
    public void onLoadFailed(int errorCode, String errorMessage) {
        ProgressHud.dismissLocked();
    }

    @Override
    public void onEntryReset() {
    }

    @Override
    public void onFeedCount(FeedItem entity, int minPage, int maxPage) {
    }

    @Override
    public void onResetFailed(int errorCode, String errorMessage) {
    }

    /**
     * A failed viewer link request is handled as onResetFailed handles it.
     */
    @Override
    public void notifyViewerError(int errorCode, String errorMessage) {
        onResetFailed(errorCode, errorMessage);
    }

    @Override
    public void notifyDownloadError(int errorCode, String errorMessage) {
    }

    @Override
    public void onNameChanged(String name) {
    }

    @Override
    public void onPageItemFailed(int errorCode, String errorMessage, PageItem pageItem) {
    }

    /**
     * The page's download ended, done or failed (BinderCache.onError reports both): the tiles draw
     * the thumbnails that they have now.
     */
    @Override
    public void onPageItemError(PageItem pageItem) {
        adapter.notifyDataSetChanged();
        // Only the parked page reopens onPreview, now with waitEnded set, so a thumbnail that is
        // still missing finishes the picker as cancelled instead of waiting again.
        if (pageItem != null && pageItem == waiting) {
            waitEnded = true;
            onPreview(pageItem);
        }
    }

    @Override
    public void onPageItemResult(String binderId, PageItem pageItem) {
    }

    @Override
    public void onEntryHidden() {
    }

    @Override
    public void onBoardError(int errorCode, String errorMessage) {
    }

    @Override
    public void onTagAdded(String name) {
    }

    @Override
    public void onBoardPageProgress(BoardPage it, long done, long total) {
    }

    @Override
    public void onBoardPageCreated(BoardPage page) {
    }

    @Override
    public void onCommentUploaded(CommentResource res) {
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
    public void onResourceCopied() {
    }

    @Override
    public void onShowFailed(int errorCode, String errorMessage) {
    }

    @Override
    public void onBoardSaved() {
    }

    @Override
    public void onEntrySynced() {
    }

    @Override
    public void onUnpinFailed(int errorCode, String errorMessage) {
    }

    @Override
    public void onUrlReceived(String name) {
    }

    @Override
    public void onLockFailed(int errorCode, String errorMessage) {
    }

    @Override
    public void onDataSaved(Object tag) {
    }

    @Override
    public void onDataCleared(Object tag) {
    }

    @Override
    public void onTransferCanceled(long done, long total, Object tag) {
    }

    @Override
    public void onTagRemoved(String name) {
    }

    @Override
    public void onUnlockFailed(int errorCode, String errorMessage) {
    }

    /**
     * Folder and page changes made while the picker is open do not refresh the list; only
     * loadFolder rebuilds it.
     */
    @Override
    public void onPageCreated(PageNode node) {
    }

    @Override
    public void onPageUpdated(PageNode node) {
    }

    @Override
    public void onPageDeleted(PageNode node) {
    }

    @Override
    public void onFolderUpdated(PageNode node) {
    }

    @Override
    public void onRenameFailed(int errorCode, String errorMessage) {
    }

    @Override
    public void onFolderDeleted(PageNode node) {
    }

    @Override
    public void onFolderUpdateError(PageNode node, int errorCode, String errorMessage) {
    }

    @Override
    public void onPageGroupCreated(PageGroupItem group) {
    }

    @Override
    public void onPageGroupUpdated(PageGroupItem group) {
    }

    @Override
    public void onPageGroupDeleted(PageGroupItem group) {
    }

    @Override
    public void onFolderCreated(PageNode node) {
    }

    @Override
    public void onViewLinkReady(String userId, String code) {
    }

    @Override
    public void onUnloadFailed(int errorCode, String errorMessage) {
    }

    @Override
    public void onEntryUpToDate() {
    }

    @Override
    public void onDeleteFailed(int errorCode, String errorMessage) {
    }

    @Override
    public void onPageCopied(PageNode node) {
    }

    @Override
    public void onFolderDeleteError(PageNode node, String name, int progress) {
    }

    @Override
    public void onPageGroupLoaded(PageGroupItem group) {
    }

    @Override
    public void onFileUpdateError(PageGroupItem group, String name, int progress) {
    }

    @Override
    public void onBoardChanged(BoardState state) {
    }

    @Override
    public void onFileMoveError(BoardState state, String name, int progress) {
    }

    @Override
    public void onEntryOutOfDate() {
    }

    @Override
    public void onSyncFailed(int errorCode, String errorMessage) {
    }
}
