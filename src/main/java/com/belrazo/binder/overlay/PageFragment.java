/*
 * Shows one binder page in a fragment and relays traffic between the page model and its view.
 * onCreate resolves the page record and its BasePage model from the session, taking page groups
 * from a shared weak cache. createRootView then builds a web, group or scrollable zoom view for
 * the page. As the page's BoardPageListener, the fragment pushes element, content and download
 * updates into the PageLayerView and forwards resource and public-URL events to a
 * PageEventListener. The primary and suspended flags decide whether a new view starts as primary,
 * a PendingTask defers a reload until the original image exists, and onDestroy hands the page back
 * to the session.
 */
package com.belrazo.binder.overlay;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.BusHolder;
import com.belrazo.binder.c.Annotation;
import com.belrazo.binder.c.Comment;
import com.belrazo.binder.board.BasePage;
import com.belrazo.binder.board.BinderSession;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.BoardPageListener;
import com.belrazo.binder.board.CommentResource;
import com.belrazo.binder.board.PageElement;
import com.belrazo.binder.board.PageGroupItem;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.fragment.BaseFragment;
import com.belrazo.binder.message.Token;
import com.belrazo.binder.util.BinderUtils;
import com.belrazo.binder.util.MXAlertDialog;
import com.belrazo.binder.widget.MXHScrollView;
import com.belrazo.binder.widget.MXScrollView;
import com.belrazo.jhk.R;

import java.util.WeakHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PageFragment extends BaseFragment
        implements
            BoardPageListener,
            PageLayerView.PageViewListener,
            PageLayerView.PlaybackHost,
            ZoomFrameLayout.ViewChangeListener,
            MXHScrollView.OnScrollListener,
            MXScrollView.OnScrollListener {
    private static String TAG = PageFragment.class.getSimpleName();
    private static Logger LOG = LoggerFactory.getLogger(PageFragment.class);

    /**
     * Group page models shared by uuid across fragments; keys are weak, so an entry stays only
     * while its uuid String is strongly reachable elsewhere, for example through a fragment's
     * pageUuid.
     */
    private static WeakHashMap<String, BasePage> pageCache = new WeakHashMap<>();

    /**
     * Has to be set through setBoardManager before onCreate runs, or nothing gets resolved.
     */
    protected BinderSession boardManager;
    protected String pageUuid;
    /**
     * Last content key recorded by onPageUpdated; isPageChanged compares records against it.
     */
    protected String contentKey;
    protected PageItem boardPage;
    protected BasePage page;
    /**
     * The same object as basePageView when that view is a PageLayerView, otherwise null; every
     * helper that forwards to it checks for null and does nothing.
     */
    protected PageLayerView pageView;
    protected ZoomFrameLayout basePageView;
    /**
     * Non-null while a reload waits for the original image; see refreshPendingState and
     * onPageUpdated.
     */
    private PendingTask pendingTask;
    /**
     * True from becomePrimary until releasePrimary; createRootView and onDownloadProgress read it.
     */
    private boolean primary;
    /**
     * When true, createRootView does not call startPrimary on a newly built view.
     */
    private boolean suspended;
    private MXScrollView pageContainer;
    protected PageEventListener listener;
    /**
     * Package-visible so that ScrollRunnable can scroll it later.
     */
    MXHScrollView hScrollView;

    public static WeakHashMap<String, BasePage> getPageCache() {
        return pageCache;
    }

    public void setBoardManager(BinderSession manager) {
        boardManager = manager;
    }

    public void setListener(PageEventListener listener) {
        this.listener = listener;
    }

    /**
     * While annotating, touches draw on the page instead of zooming or moving it.
     */
    public void setAnnotating(boolean annotating) {
        if (basePageView != null) {
            basePageView.setGestureEnabled(!annotating);
        }
    }

    public PageItem getBoardPage() {
        return boardPage;
    }

    public BasePage getPage() {
        return page;
    }

    // Creation: resolves the page (or page group) named by the arguments.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        LOG.debug(TAG, "onCreate start this=" + this);
        super.onCreate(savedInstanceState);
        // Argument keys are written by newInstance.
        pageUuid = getArguments().getString("page_uuid");
        boolean isPageGroup = getArguments().getBoolean("is_page_group");
        LOG.debug(TAG, "onCreate() - page uuid: " + pageUuid);
        // Without a session, boardPage and page stay null and createRootView takes its fallback
        // path.
        if (boardManager != null) {
            if (isPageGroup) {
                // A group gets its record by name, and its model comes from pageCache or, on a
                // miss, from the session's group factory, which is then cached.
                boardPage = boardManager.getRecordByName(pageUuid);
                page = pageCache.get(pageUuid);
                if (page == null) {
                    page = BinderApplicationDelegate.getSession().getGroupFactory();
                    pageCache.put(pageUuid, page);
                }
            } else {
                boardPage = boardManager.getHandleByName(pageUuid);
                // A single page is looked up by handle, and its model is fetched with this
                // fragment passed along.
                page = boardManager.fetchResult(boardPage, this);
            }

            if (page != null) {
                // Registering as the page's listener makes the BoardPage callbacks below reach
                // this fragment.
                page.setListener(this);
            }
        }
    }

    // View teardown.
    @Override
    public void onDestroyView() {
        if (basePageView != null) {
            // The zoom view is released before the base class tears the view down.
            basePageView.release();
        }
        super.onDestroyView();
    }

    // Destruction: releases the page view and hands the page back to the session.
    @Override
    public void onDestroy() {
        LOG.debug(TAG, "onDestroy() this=" + this);
        super.onDestroy();

        // The view is released first, so it stops primary before its model goes away.
        releasePageView();

        if (page != null && boardManager != null) {
            page.release();
            // The page goes back to the session and is nulled, so a late onPageUpdated returns
            // early.
            boardManager.handleResult(page);
            page = null;
        }
        boardManager = null;
    }

    // View creation.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = createRootView(inflater, container);
        // createRootView returns null when there is no record and no container yet, so the base
        // fragment's view is used instead.
        if (contentView == null) {
            contentView = super.onCreateView(inflater, container, savedInstanceState);
        }
        return contentView;
    }

    public boolean isImagePage() {
        if (page == null)
            return false;

        // An image page counts only if it also has an original image.
        return page.getPageType() == BinderTypes.PageType.PAGE_TYPE_IMAGE && page.hasOriginalImage();
    }

    public void refreshPendingState() {
        if (page != null && page.hasOriginalImage()) {
            // loadOriginalImage(true) returns a path; if that path is non-empty, the task runs at
            // once and is dropped. Otherwise it stays set, reloads ask for pending content, and
            // onPageUpdated retries it.
            String filePath = page.loadOriginalImage(true);
            pendingTask = new PendingTask();
            if (!TextUtils.isEmpty(filePath)) {
                pendingTask.runPending();
                pendingTask = null;
            }
        }
    }


    protected View createRootView(LayoutInflater inflater, ViewGroup container) {
        if (boardPage == null) {
            LOG.error(TAG, "createRootView(), mBoardPage is null");
            // pageContainer is assigned only by the scroll branch below, so here it is usually
            // null and onCreateView falls back.
            return pageContainer;
        }
        // The web check uses the page model, while the later branches use the arguments and the
        // record.
        if (isWebOrUrlPage()) {
            ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.simple_page_container, container, false);
            // The primary flag is captured at construction time.
            basePageView = new WebPageView(container.getContext(), primary);
            if (basePageView instanceof PageLayerView) {
                pageView = (PageLayerView) basePageView;
                pageView.setPageViewModel(page);
                rootView.addView(pageView);
                pageView.setOnPageViewEventListener(this);
                // Starts only if this fragment is primary and becomePrimary has not already
                // started an earlier view.
                if(!suspended && primary)
                {
                    pageView.startPrimary();
                }
            }
            return rootView;
        } else if (isPageGroup()) {
            ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.simple_page_container, container, false);
            // The group branch leaves pageView null, so the view helpers do nothing;
            // updateContents binds the record to it.
            basePageView = new UnknownFileView(container.getContext());
            ((UnknownFileView) basePageView).setPageViewModel(page);
            rootView.addView(basePageView);
            return rootView;
        } else {
            // The vertical container holds a horizontal scroll view, which holds the zoom view;
            // both scroll listeners report to this fragment.
            pageContainer = (MXScrollView) inflater.inflate(R.layout.layout_page_container, container, false);
            hScrollView = (MXHScrollView) pageContainer.findViewById(R.id.page_hscroll_view);
            // Null for types createPageView does not match; the scroll listeners are still
            // attached.
            basePageView = createPageView(hScrollView.getContext());
            if (basePageView != null) {
                basePageView.setListener(this);
                if (basePageView instanceof PageLayerView) {
                    pageView = (PageLayerView) basePageView;
                    pageView.setPageViewModel(page);
                    pageView.setOnPageViewEventListener(this);
                    pageView.setPlaybackHost(this);
                    if (!suspended && primary) {
                        pageView.startPrimary();
                    }
                }
                hScrollView.addView(basePageView);
            }
            hScrollView.setOnHScrollListener(this);
            pageContainer.setOnVScrollListener(this);
            return pageContainer;
        }
    }


    protected ZoomFrameLayout createPageView(Context context) {
        ZoomFrameLayout pageView = null;
        // A PageGroupItem record always gets UnknownFileView; otherwise the type decides, e.g.
        // NOTE maps to MediaPageView, and an unmatched type yields null.
        if (boardPage instanceof PageGroupItem) {
            pageView = new UnknownFileView(context);
        } else {
            BinderTypes.PageType pageType = boardPage.getPageType();
            if (pageType == BinderTypes.PageType.PAGE_TYPE_IMAGE) {
                pageView = new BackgroundImageView(context);
            } else if (pageType == BinderTypes.PageType.PAGE_TYPE_PDF) {
                pageView = new PdfPageView(context);
            } else if (pageType == BinderTypes.PageType.PAGE_TYPE_WHITEBOARD) {
                pageView = new WhiteboardPageView(context);
            } else if (pageType == BinderTypes.PageType.PAGE_TYPE_VIDEO
                    || pageType == BinderTypes.PageType.PAGE_TYPE_AUDIO || pageType == BinderTypes.PageType.PAGE_TYPE_NOTE) {
                pageView = new MediaPageView(context);
            } else if (pageType == BinderTypes.PageType.PAGE_TYPE_URL
                    || pageType == BinderTypes.PageType.PAGE_TYPE_WEB) {
                pageView = new WebPageView(context, primary);
            }
        }
        return pageView;
    }

    public void addTextItem(String uuid) {
        if (pageView != null)
            pageView.addTextItem(uuid);
    }

    public void removeTextItem(String uuid) {
        if (pageView != null)
            pageView.removeTextItem(uuid);
    }

    public void refreshPageView() {
        if (pageView != null)
            pageView.refresh();
    }

    public void addAnnotation(Annotation annotation) {
        if (pageView != null)
            pageView.addAnnotation(annotation);
    }

    public void removeAnnotation(Annotation annotation) {
        if (pageView != null)
            pageView.removeAnnotation(annotation);
    }

    public void clearPageView() {
        if (pageView != null)
            pageView.clear();
    }

    // Called once the view has been created.
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateContents();

    }

    protected void updateContents() {
        LOG.debug(TAG, "updateContents()");
        // A visible page reloads now, asking for pending content if a task waits; a hidden page is
        // only preloaded.
        if (getUserVisibleHint()) {
            if (pageView != null) {
                pageView.reload(pendingTask != null);
            }
        } else {
            preloadPage();
        }
        // The group view is bound to the record on every content update.
        if ( basePageView instanceof UnknownFileView )
        {
            ((UnknownFileView)basePageView).bindPage(boardPage);
        }
    }

    // View state restored.
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        int width = getView().getWidth();
        LOG.debug(TAG, "onViewStateRestored view width=" + width);
    }

    public void pausePageView() {
        if (pageView != null) {
            pageView.pause();
        }
    }

    void rotatePage() {
        // The incremented value only goes to the log; the page itself is rotated by a relative 90.
        long currentDegree = page.getRotation();
        currentDegree += 90;
        LOG.debug(TAG, "rotatePage degree=" + currentDegree);
        page.rotatePage(90L);
    }

    /**
     * Rotates the current page by 90 degrees, asking for confirmation first when needed.
     */
    public void rotatePageWithConfirm() {
        // only rotate document page
        if (BinderUtils.isDocumentPage(boardPage) && page != null) {
            // A page with entries asks for confirmation first, and RotateConfirmListener rotates
            // it on OK.
            if (BinderUtils.hasEntries(page)) {
                MXAlertDialog.showConfirmDialog(this.getActivity(), null,
                        getString(R.string.Rotate_Page_Warning), android.R.string.ok,
                        new RotateConfirmListener(this));
            } else {
                rotatePage();
            }
        }
    }

    public boolean isPageReady() {
        // False until a layer view exists.
        return pageView != null ? pageView.isReady() : false;
    }

    public boolean isPageGroup() {
        // Reads the arguments directly, so it works before onCreate; with no arguments it returns
        // false.
        return super.getArguments() == null ? false : super.getArguments().getBoolean("is_page_group");
    }

    public boolean isWebOrUrlPage() {
        return page != null
                && (page.getPageType() == BinderTypes.PageType.PAGE_TYPE_WEB ||
                page.getPageType() == BinderTypes.PageType.PAGE_TYPE_URL);
    }

    public void activatePage() {
        if (pageView != null) {
            pageView.activate();
        }
    }

    public void setPageOffset(int x, int y) {
        if (pageView != null)
            pageView.setOffset(x, y);
    }


    private void preloadPage() {
        LOG.debug(TAG, "preloadPage this=" + this);
        if (page != null) {
            // The returned key is discarded; the call alone is the preload.
            page.getContentKey();
        }
    }

    private void releasePageView() {
        if (pageView != null) {
            // Primary is stopped before children are removed; nulling the references turns later
            // view calls into no-ops.
            pageView.stopPrimary();
            pageView.removeAllViews();
            pageView = null;
        }
        basePageView = null;
    }

    public void becomePrimary() {
        if (pageView != null) {
            // An existing view is started here; setting suspended keeps createRootView from
            // starting another view it builds later.
            suspended = true;
            pageView.startPrimary();
            // releasePrimary's stopPrimary cleared the content of a page shown before: shown again, it loads it again
            pageView.reload(false);
        } else {
            // With no view yet, the flag is cleared, so createRootView starts the view once it is
            // built.
            suspended = false;
        }
        primary = true;
    }

    public void releasePrimary() {
        if (pageView != null) {
            pageView.stopPrimary();
        }
        primary = false;
        // Dropping the task stops reloads from asking for pending content and makes onPageUpdated
        // skip runPending.
        pendingTask = null;
    }

    public void setPageVisible(boolean visible) {
        // Only hiding is handled here; showing goes through showPageView.
        if (!visible) {
            hidePageView();
        }
    }

    public void showPageView() {
        if (pageView != null) {
            pageView.setContentVisible(true);
        }
    }

    public void hidePageView() {
        if (pageView != null) {
            pageView.setContentVisible(false);
        }
    }

    protected boolean isPageChanged(PageItem pageItem) {
        String key = pageItem.getContentKey();
        // A null-aware comparison: key null with "a" stored is true, both null is false, and "a"
        // against "a" is false.
        if ((key == null && contentKey != null) || ((contentKey == null && key != null)) ||
                ((key != null && contentKey != null) && !key.equals(contentKey))) {
            return true;
        }
        return false;
    }

    public static PageFragment newInstance(String pageUuid, int pageIndex, boolean isPageGroup) {
        LOG.debug(TAG, "newInstance pageUuid=" + pageUuid);
        PageFragment f = new PageFragment();
        Bundle args = new Bundle();
        args.putString("page_uuid", pageUuid);
        args.putBoolean("is_page_group", isPageGroup);
        args.putInt("page_index", pageIndex);
        f.setArguments(args);
        return f;
    }

    public int getPageIndex() {
        Bundle bundle = getArguments();
        if ( bundle != null )
        {
            // Gives -1 when there are no arguments or no index.
            return bundle.getInt("page_index", -1);
        }
        return -1;

    }

    @Override
    public void onRefresh() {

    }

    /**
     * A media page of this fragment plays in another app (its play button); the page itself has
     * nothing to stop for it.
     */
    @Override
    public void onExternalPlayback() {

    }

    public interface PageEventListener {

        void onPublicUrlReady(CommentResource res, String url, String viewUrl);

        void onPublicUrlFailed(CommentResource res, String errorMessage, int errorCode);

        void onPageAdded(BasePage page, CommentResource res);

        void onPageRemoved(BasePage page, CommentResource res);

        void onPageChanged(BasePage page, CommentResource res);

    }

    private class PendingTask {
        public boolean runPending() {
            // A non-null result from loadOriginalImage(false) means the image is ready; the layer
            // view reloads with pending set, and true tells the caller to drop the task.
            if (page != null && page.loadOriginalImage(false) != null) {
                if (basePageView instanceof PageLayerView)
                    ((PageLayerView) basePageView).reload(true);
                return true;
            }
            return false;
        }
    }

    /*
     * PageView callback start
     */

    @Override
    public void onHotSpotScroll(Point prevLoc, Point curLoc) {
        if (pageContainer != null) {
            // The drag delta is added to the current scroll, e.g. scroll (100,200) with a drag
            // from (10,20) to (15,12) gives (105,192).
            int offx = hScrollView.getScrollX();
            int offy = pageContainer.getScrollY();
            offx = offx + curLoc.x - prevLoc.x;
            offy = offy + curLoc.y - prevLoc.y;
            pageContainer.scrollTo(offx, offy);
            // The horizontal scroll is posted to run later through ScrollRunnable with the same
            // offsets.
            hScrollView.post(new ScrollRunnable(this, offx, offy));
        }
    }

    @Override
    public boolean canScroll(MXHScrollView scrollView) {
        // Both scroll views refuse to scroll while EditorState reports editing.
        return !EditorState.getInstance().isEditing();
    }

    @Override
    public boolean canScroll(MXScrollView scrollView) {
        return !EditorState.getInstance().isEditing();
    }

    @Override
    public void onViewChanged(Comment comment) {
        if (pageView != null) {
            // The comment's owner is updated only while a layer view exists.
            comment.getOwner().updateComment(comment, null, true);
        }
    }

    @Override
    public void onScrollChanged(int l, int t) {
        // Every scroll change posts the default token on the bus.
        BusHolder.getInstance().post(Token.DEFAULT);
    }

    /*
     * PageView callback end
     */

    /*
     * BoardPage callback start
     */


    @Override
    public void onPageUpdated() {
        LOG.debug(TAG, "pageUpdated");
        // After onDestroy the page is null, so updates stop here.
        if (page == null) {
            LOG.debug(TAG, "pageUpdated, page doesn't updated");
            return;
        }
        String key = page.getContentKey();
        // Stored for isPageChanged.
        contentKey = key;
        if (basePageView instanceof PageLayerView)
            ((PageLayerView) basePageView).reload(pendingTask != null);

        // After the reload, the pending image is tried again; the task is dropped only once
        // runPending succeeds.
        if (pendingTask != null && pendingTask.runPending()) {
            pendingTask = null;
        }
        if (page.getPageType() == BinderTypes.PageType.PAGE_TYPE_WEB) {
            // Web pages also post a token built with 216.
            Token t = new Token(216);
            BusHolder.getInstance().post(t);
        }

    }

    @Override
    public void onPageStatusChanged(int status) {

    }

    @Override
    public void onElementAdded(PageElement element) {
        // Element changes reach the layer view and post the default token; without any view they
        // are ignored.
        if (basePageView != null) {
            if (basePageView instanceof PageLayerView) {
                ((PageLayerView) basePageView).addElement(element);
            }
            BusHolder.getInstance().post(Token.DEFAULT);
        }
    }

    @Override
    public void onElementRemoved(PageElement element) {
        if (basePageView != null) {
            if (basePageView instanceof PageLayerView) {
                ((PageLayerView) basePageView).removeElement(element);
            }
            BusHolder.getInstance().post(Token.DEFAULT);
        }
    }

    @Override
    public void onElementChanged(PageElement element) {
        if (basePageView != null) {
            if (basePageView instanceof PageLayerView) {
                ((PageLayerView) basePageView).updateElement(element);
            }
            BusHolder.getInstance().post(Token.DEFAULT);
        }
    }

    @Override
    public void onResourceAdded(CommentResource res) {
        // Resource events are forwarded with the current page, and dropped when no listener is
        // set.
        if (listener != null)
            listener.onPageAdded(page, res);
    }

    @Override
    public void onResourceRemoved(CommentResource res) {
        if (listener != null)
            listener.onPageRemoved(page, res);
    }

    @Override
    public void onResourceChanged(CommentResource res) {
        if (listener != null)
            listener.onPageChanged(page, res);
    }

    @Override
    public void onReset() {

    }

    @Override
    public void onPublicUrlReady(String uid, String url, CommentResource res) {
        LOG.debug(TAG, "onMediaCommentPublicViewUrlRequestSuccess url=" + uid);
        // uid is passed as the listener's url, and url as its viewUrl.
        if (listener != null)
            listener.onPublicUrlReady(res, uid, url);
    }

    @Override
    public void onPublicUrlFailed(int status, String errorMessage, CommentResource res) {
        LOG.debug(TAG, "onMediaCommentPublicViewUrlRequestFailed message=" + errorMessage);
        // Arguments are reordered to the listener's (res, message, status).
        if (listener != null)
            listener.onPublicUrlFailed(res, errorMessage, status);

    }

    @Override
    public void onUploadProgress(PageItem page, long bytes, long totalBytes) {
        LOG.debug(TAG, "onResourceUploadProgress bytes=" + bytes + " totalBytes=" + totalBytes);
    }

    @Override
    public void onDownloadProgress(Object resource, long bytes, long totalBytes) {
        LOG.debug(TAG, "onResourceDownloadProgress progressBytes=" + bytes + " totalBytes=" + totalBytes);
        if (pageView != null) {
            LOG.debug(TAG, "onResourceDownloadProgress mPageView=" + pageView + " isPrimary=" + primary);
            // Progress is shown only on the primary page, total first and then bytes, both cast to
            // int.
            if (primary)
                pageView.setDownloadProgress((int) totalBytes, (int) bytes);
        }
    }

    @Override
    public void onError(int status, String errorMessage) {

    }

    @Override
    public void onLoadStart() {

    }

    @Override
    public void onLoadEnd() {

    }

    @Override
    public void onFailed(int status, String errorMessage) {

    }

    public boolean canScrollBy(int dx, int dy){
        if ( pageView != null )
        {
            // With no view, scrolling is allowed.
            return pageView.canScrollBy(dx, dy);
        }
        return true;
    }
    /*
     * BoardPage callback end
     */
}
