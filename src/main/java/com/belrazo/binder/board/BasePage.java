package com.belrazo.binder.board;

import com.belrazo.binder.BinderManager;
import com.belrazo.binder.offline.OfflineMerger;
import com.belrazo.binder.reactor.ResponseCallback;
import com.belrazo.binder.util.timer.Tickable;
import com.belrazo.proto.BelrazoMessages.BoardPage;
import com.belrazo.proto.BelrazoMessages.FileInfo;
import com.belrazo.proto.BelrazoMessages.OfflineRequest;
import com.belrazo.proto.BelrazoMessages.Response;

import java.util.List;

/**
 * Abstract base of a live page view: the page item it shows plus the element, comment, resource
 * and editor operations that BinderPage implements. The session's timer ticks it once it is
 * registered with the manager.
 */
public abstract class BasePage extends PageItem implements ResponseCallback, Tickable {

    /**
     * The page that was bound last; bind sets it.
     */
    protected static BasePage activePage = null;

    protected BinderManager manager = null;

    /**
     * Told when the page is deleted from its binder; see setCallback.
     */
    protected PageCallback callback = null;

    public BasePage(BinderManager manager) {
        super(manager);
        this.manager = manager;
    }

    /**
     * Rotation of the page in degrees, as the page record holds it; 0 with no page.
     */
    public long getRotation() {
        return page != null ? page.getRotation() : 0;
    }

    public long getPageRotation() {
        return getRotation();
    }

    /**
     * Key of the page's own content, which a web page's editor uses as its board id.
     */
    public String getPageKey() {
        return getContentKey();
    }

    /**
     * The page's elements; see getPageElements.
     */
    public List<PageElement> getElements() {
        return getPageElements();
    }

    /**
     * Local path of the page's media file (its vector resource) when a copy is on the device; null
     * when there is none, and the media then plays from getVectorUri.
     */
    public String getLocalMediaPath() {
        if (page == null || manager == null || page.getVectorId() == 0) {
            return null;
        }
        FileInfo vector = OfflineMerger.findBySequence(page.getResourcesList(), page.getVectorId());
        if (vector == null) {
            return null;
        }
        return manager.getPresenceManager().resolveLocalPath(vector.getUrl());
    }

    public abstract void bind(BoardPageListener listener, ResolverLookup sequencer);

    public abstract void setListener(BoardPageListener listener);

    public abstract void unbind();

    /**
     * The callback's onRelease runs when the page is deleted from its binder.
     */
    public void setCallback(PageCallback callback) {
        this.callback = callback;
    }

    /**
     * Lets go of the page: it stops listening and ticking (see unbind).
     */
    public void release() {
        unbind();
    }

    public abstract void loadDocument(BoardPage page, String boardId, int pageIndex, int pageRotation);

    public abstract void applyPageUpdate(BoardPage updatepage);

    public abstract int getCommentCount();

    public abstract List<PageElement> getPageElements();

    public abstract List<CommentResource> getComments();

    public abstract int deletePageElement(PageElement element);

    public abstract int deletePageElements(List<PageElement> elements);

    public abstract PageElement createPageElement(String signature);

    public abstract String createPageElementId(String signature);

    public abstract String createPageElementIdOfType(String signature, BinderTypes.ElementType type);

    public abstract PageElement updatePageElementSvgTag(PageElement element, String svgTag);

    public abstract CommentResource createComment(String text, String uri, long duration);

    public abstract int updateComment(CommentResource comment, String text);

    public abstract int deleteComment(CommentResource comment);

    public abstract int rotatePage(long rotation);

    public abstract void onProgress(Object tag, String key, long progress, long length);

    public abstract void onComplete(Object tag, String key, String value);

    public abstract String sendRequest(String content, String requestId, Object tag);

    public abstract FileInfo getResourceBySequence(long sequence);

    public abstract FileInfo findResourceByName(String resourceName);

    public abstract PageElement createPageElementWithResources(String signature, BinderTypes.ElementType type,
            List<String> resourceNames, List<String> paths);

    public abstract String createPageElementWithResourcesId(String signature, BinderTypes.ElementType type,
            List<String> resourceNames, List<String> paths);

    public abstract PageElement updatePageElementResources(PageElement element, String signature,
            List<String> resourceNames, List<String> paths);

    public abstract void onSyncEvent(Object tag, String key, String value, OfflineRequest request, Response response);

    public abstract void onSyncEventSimple(Object tag, String key, OfflineRequest request, Response response);

    public abstract FileInfo getPageResource(long sequence);

    public abstract FileInfo getPageResourceAt(long sequence, long offset);

    public abstract PageGroupItem getPageSource(long sequence);

    public abstract void onUploadProgress(PageItem pageItem, long uploaded, long totalSize);

    public abstract int uploadFile(String filePath);

    public abstract int requestEditor();

    public abstract int removeEditor();
}
