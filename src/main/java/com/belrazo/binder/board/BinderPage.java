/*
 * Keeps one board page's elements and comments as live objects, and turns user actions on the page
 * into feed requests. bind clears the state. The first loadDocument after bind then builds an
 * element map keyed by client uuid and a comment map keyed by display name. After that,
 * applyPageUpdate adds, changes or removes entries and reports each change to the bound listener.
 * The create, update and delete methods each build a BoardInfo holding one BoardPage, send it
 * through the feed manager, and on status 10000 read their result back from the maps. Editor
 * requests and uploads answer through onResponse, keyed by the tag they were sent with, and tick
 * renews the editor while editing lasts.
 */
package com.belrazo.binder.board;

import com.belrazo.binder.BinderManager;
import com.belrazo.binder.MainThreadPoster;
import com.belrazo.binder.ServerConfig;
import com.belrazo.binder.offline.OfflineMerger;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.proto.BelrazoMessages.Attribute;
import com.belrazo.proto.BelrazoMessages.BoardInfo;
import com.belrazo.proto.BelrazoMessages.BoardPage;
import com.belrazo.proto.BelrazoMessages.FileInfo;
import com.belrazo.proto.BelrazoMessages.BoardPageElement;
import com.belrazo.proto.BelrazoMessages.CachedObject;
import com.belrazo.proto.BelrazoMessages.RequestItem;
import com.belrazo.proto.BelrazoMessages.RequestParamType;
import com.belrazo.proto.BelrazoMessages.Comment;
import com.belrazo.proto.BelrazoMessages.OfflineRequest;
import com.belrazo.proto.BelrazoMessages.RequestType;
import com.belrazo.proto.BelrazoMessages.Response;
import com.belrazo.binder.request.RequestListener;
import com.belrazo.proto.BelrazoMessages.ResponseCode;
import com.belrazo.proto.BelrazoMessages.UserInfo;

import java.io.File;
import java.util.List;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers itself with the manager at construction; only unbind and finalize remove it. As
 * MeetProvider it answers with its own resource lookups, and as RequestListener it receives the
 * manager's transfer and request outcomes.
 */
public class BinderPage extends BasePage implements MeetProvider, RequestListener {

    private static final Logger LOG = LoggerFactory.getLogger(BinderPage.class);

    /**
     * Every listener stored here is wrapped in MainThreadSessionListener. unbind and release cast
     * the field to that type, so it must never hold anything else.
     */
    private BoardPageListener listener = null;
    /**
     * Used by getSequence as a fallback and handed to every CommentResource this page creates;
     * unbind sets it to null.
     */
    private ResolverLookup sequencer = null;

    /**
     * Holds only elements that are not deleted, keyed by client uuid. The create and delete
     * methods read this map after their feed call to check the outcome.
     */
    private ConcurrentHashMap<String, PageElement> elementsByUuid;
    /**
     * Holds only comments that are not deleted, keyed by display name; its size is the comment
     * count reported to the listener.
     */
    private ConcurrentHashMap<String, CommentResource> commentsByUuid;
    /**
     * Index 0 makes deletePageElements and the element create and update methods add the
     * BOARD_REQUEST_UPDATE_COVER option. Other pages pass null options, unless a push option is
     * added.
     */
    private int pageIndex;
    private int pageRotation;
    /**
     * True after the first loadDocument following bind; bind resets it so the maps are rebuilt
     * from the next page.
     */
    private boolean loaded = false;

    /**
     * editorActive gates the renewals in tick, and timerTicks counts the ticks since the last
     * reset.
     */
    private boolean editorActive;
    private int timerTicks;

    public BinderPage(BinderManager manager) {
        super(manager);

        elementsByUuid = new ConcurrentHashMap<String, PageElement>();
        commentsByUuid = new ConcurrentHashMap<String, CommentResource>();

        manager.addListener(this);
    }

    /**
     * Passing this as loader lets the base page call back into these lookups. Clearing both maps
     * and loaded makes the next loadDocument rebuild from its page. A null listener leaves any
     * earlier wrapper in place.
     */
    @Override
    public void bind(BoardPageListener listener, ResolverLookup sequencer) {
        super.setLoader(this);

        activePage = this;
        this.sequencer = sequencer;
        if (listener != null) {
            this.listener = new MainThreadSessionListener(listener);
        }

        elementsByUuid.clear();
        commentsByUuid.clear();
        loaded = false;
    }

    /**
     * A null argument is ignored, so this cannot detach a view. Detaching goes through unbind,
     * which empties the wrapper.
     */
    @Override
    public void setListener(BoardPageListener listener) {
        if (listener != null) {
            this.listener = new MainThreadSessionListener(listener);
        }
    }

    /**
     * Empties the wrapper instead of nulling the field, so the null checks elsewhere still pass
     * and call a wrapper with nothing inside. release tests that inner listener, so after unbind
     * it goes on to the base release.
     */
    @Override
    public void unbind() {
        manager.getPresenceManager().unregister(this);

        sequencer = null;
        if (listener != null) {
            ((MainThreadSessionListener) listener).setListener(null);
        }
        manager.removeListener(this);
    }

    /**
     * A page that a view still shows (its listener set) keeps that listener: a release by another
     * that fetched it (Save to album, Share) leaves it bound; the view hands it back through the
     * session's handleResult, which unbinds it.
     */
    @Override
    public void release() {
        // A null field and an emptied wrapper, as unbind leaves it, both let the base release run;
        // a wrapper still holding a view skips it.
        if (listener == null || ((MainThreadSessionListener) listener).listener == null) {
            super.release();
        }
    }

    /**
     * Runs when the collector reclaims the page, and removes it from the manager's listeners
     * whether or not unbind already did.
     */
    @Override
    public void finalize() {
        manager.removeListener(this);
    }

    @Override
    public void loadDocument(BoardPage page, String boardId, int pageIndex, int pageRotation) {
        // a page turned comes with its picture turned by the server: its view reloads it
        boolean turned = loaded && getRotation() != page.getRotation();
        // turned was computed before this call stores the new page, so it compares the rotation
        // held so far with the incoming one. On the first load, loaded is false and no update is
        // sent.
        super.setPage(page, boardId);

        this.pageIndex = pageIndex;
        this.pageRotation = pageRotation;

        // Only the first load after bind fills the maps. Later calls just replace the page, index
        // and rotation, and leave map changes to applyPageUpdate.
        if (!loaded) {
            loaded = true;

            loadElements();
        }
        if (turned && listener != null) {
            listener.onPageUpdated();
        }
    }

    /**
     * Deleted elements and comments are skipped, so the maps start with live entries only.
     * Comments are keyed by the bound resource's getDisplayName, while applyPageUpdate looks them
     * up with CommentResource.displayNameOf.
     */
    private void loadElements() {
        if (this.page != null) {
            if (page.getElementsCount() > 0) {
                for (BoardPageElement element : page.getElementsList()) {
                    if (!element.getDeleted()) {
                        PageElement pageElement = new PageElement();
                        pageElement.setLoader(this);
                        // Elements take the resolved sequence from getSequence, while comments
                        // below take the raw page sequence.
                        pageElement.setElement(element, boardId, getSequence());

                        elementsByUuid.put(element.getClientUuid(), pageElement);
                    }
                }
            }

            if (page.getCommentsCount() > 0) {
                for (Comment comment : page.getCommentsList()) {
                    if (comment.getDeleted()) {
                        continue;
                    }
                    CommentResource commentResource = new CommentResource(manager);
                    // Each comment resource is bound with this page and the same sequencer before
                    // its comment is set.
                    commentResource.bind(this, sequencer);
                    commentResource.bindComment(comment, boardId, page.getSequence());

                    commentsByUuid.put(commentResource.getDisplayName(), commentResource);
                }
            }
        }
    }

    /**
     * A null update is ignored. A deleted page only resets and releases. Otherwise the editor
     * flag, then elements, then comments are handled, and each change is reported to the listener
     * as it is applied.
     */
    @Override
    public void applyPageUpdate(BoardPage updatepage) {
        if (updatepage != null) {
            if (updatepage.getIsDeleted()) {
                if (listener != null) {
                    listener.onReset();
                }
                // callback is the base page's; for a deleted page nothing else in the update is
                // applied.
                if (callback != null) {
                    callback.onRelease();
                }
            } else {
                // hasEditorChanged only triggers onPageUpdated; elements and comments in the same
                // update are still applied after it.
                if (updatepage.hasEditorChanged()) {
                    if (listener != null) {
                        listener.onPageUpdated();
                    }
                }

                {
                    if (updatepage.getElementsCount() > 0) {
                        for (BoardPageElement element : updatepage.getElementsList()) {

                            String clientUuid = element.getClientUuid();

                            // Element state comes from the page this object already holds, found
                            // by client uuid; the update only says which uuids changed. A uuid
                            // absent from that page is logged and skipped.
                            BoardPageElement mergeElement = OfflineMerger.findByClientUuid(page.getElementsList(), clientUuid);
                            if (mergeElement == null) {
                                LOG.error("element clientuuid=" + clientUuid + " not found");
                                continue;
                            }

                            // Four cases. An unknown uuid that is live is created and reported
                            // added; an unknown uuid that is deleted is ignored. A known uuid that
                            // is deleted is rebound, reported removed, then dropped; a known uuid
                            // that is live is rebound and reported changed.
                            PageElement pageElement = elementsByUuid.get(clientUuid);
                            if (pageElement == null) {
                                if (!mergeElement.getDeleted()) {
                                    pageElement = new PageElement();
                                    pageElement.setLoader(this);
                                    pageElement.setElement(mergeElement, boardId, getSequence());

                                    elementsByUuid.put(clientUuid, pageElement);

                                    if (listener != null) {
                                        listener.onElementAdded(pageElement);
                                    }
                                }
                            } else {
                                pageElement.setElement(mergeElement, boardId, getSequence());

                                if (mergeElement.getDeleted()) {
                                    // onElementRemoved is called before the entry leaves the map,
                                    // so during the callback the map still holds the element.
                                    if (listener != null) {
                                        listener.onElementRemoved(pageElement);
                                    }

                                    elementsByUuid.remove(clientUuid);
                                } else {
                                    if (listener != null) {
                                        listener.onElementChanged(pageElement);
                                    }
                                }
                            }
                        }
                    }
                }

                {
                    // The comment count before and after decides whether onPageStatusChanged
                    // fires. For example, 3 comments with one added and one deleted in the same
                    // update stay at 3, so no status change is reported.
                    int originSize = getCommentCount();
                    if (updatepage.getCommentsCount() > 0) {
                        for (Comment comment : updatepage.getCommentsList()) {
                            // Unlike elements, comments are bound from the update's own Comment,
                            // not from the held page.
                            String displayName = CommentResource.displayNameOf(comment);

                            CommentResource commentResource = commentsByUuid.get(displayName);
                            if (commentResource == null) {
                                if (!comment.getDeleted()) {
                                    commentResource = new CommentResource(manager);
                                    commentResource.bind(this, sequencer);
                                    commentResource.bindComment(comment, boardId, page.getSequence());

                                    commentsByUuid.put(displayName, commentResource);

                                    if (listener != null) {
                                        listener.onResourceAdded(commentResource);
                                    }
                                }
                            } else {
                                commentResource.bindComment(comment, boardId, page.getSequence());

                                if (comment.getDeleted()) {
                                    if (listener != null) {
                                        listener.onResourceRemoved(commentResource);
                                    }

                                    commentsByUuid.remove(commentResource.getDisplayName());
                                } else {
                                    if (listener != null) {
                                        listener.onResourceChanged(commentResource);
                                    }
                                }
                            }
                        }
                    }

                    int currSize = getCommentCount();
                    if (originSize != currSize) {
                        if (listener != null) {
                            listener.onPageStatusChanged(currSize);
                        }
                    }
                }
            }
        }
    }

    /**
     * Falls back to the sequencer only while the base sequence is 0 and a sequencer is bound.
     * After unbind clears it, a page with no base sequence reports 0, and uploadFile then refuses
     * to send.
     */
    @Override
    public long getSequence() {
        long sequence = super.getSequence();
        if (sequence == 0 && sequencer != null) {
            sequence = sequencer.resolveId(this);
        }
        return sequence;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    /**
     * Counts live comments only, since deleted ones never enter the map or are removed from it.
     */
    @Override
    public int getCommentCount() {
        return commentsByUuid.size();
    }

    /**
     * Order follows the page's element list, not the map. An element in the list but absent from
     * the map is left out. A new Vector is built on each call, so changing it leaves the map
     * alone.
     */
    @Override
    public List<PageElement> getPageElements() {
        Vector<PageElement> result = new Vector<PageElement>();

        if (page != null && page.getElementsCount() > 0) {

            for (BoardPageElement element : page.getElementsList()) {
                if (element.getDeleted()) {
                    continue;
                }

                PageElement pageElement = elementsByUuid.get(element.getClientUuid());
                if (pageElement != null) {
                    result.add(pageElement);
                }
            }
        }

        return result;
    }

    /**
     * Same rule as getPageElements: page order, deleted comments skipped, and only those found
     * under displayNameOf in the map.
     */
    @Override
    public List<CommentResource> getComments() {
        Vector<CommentResource> result = new Vector<CommentResource>();

        if (page != null && page.getCommentsCount() > 0) {

            for (Comment comment : page.getCommentsList()) {

                if (comment.getDeleted()) {
                    continue;
                }

                CommentResource commentResource = commentsByUuid.get(CommentResource.displayNameOf(comment));
                if (commentResource != null) {
                    result.add(commentResource);
                }
            }
        }

        return result;
    }

    /**
     * Sends one element marked deleted, with its id and its getElementName value as client uuid,
     * on a page named by sequence, client uuid and rotation. Missing board, element or manager
     * returns 400 with no request. A status other than 10000 is logged. On success, an entry still
     * in the map is only logged, and the status is returned either way.
     */
    @Override
    public int deletePageElement(PageElement element) {
        int status = 400;
        if (boardId != null && element != null && manager != null) {
            BoardPageElement.Builder elementBuilder = BoardPageElement.newBuilder();
            elementBuilder.setId(element.getElementId());
            elementBuilder.setClientUuid(element.getElementName());
            elementBuilder.setDeleted(true);

            BoardPage.Builder pageBuilder = BoardPage.newBuilder();
            pageBuilder.setSequence(getSequence());
            pageBuilder.setClientUuid(getClientUuid());
            pageBuilder.setRotation(getRotation());
            pageBuilder.addElements(elementBuilder.build());

            BoardInfo.Builder boardBuilder = BoardInfo.newBuilder();
            boardBuilder.setId(boardId);
            boardBuilder.addPages(pageBuilder.build());

            status = manager.getFeedManager().deletePageElement(boardBuilder.build());
            if (status != 10000) {
                LOG.error("delete page element failed, result=" + status);
            } else {
                PageElement pageElement = elementsByUuid.get(element.getElementName());
                if (pageElement != null) {
                    LOG.error("page element not deleted");
                }
            }
        }
        return status;
    }

    /**
     * Batches every given element into one page named by sequence and rotation only. A null list
     * returns 400; an empty list still sends a page with no elements.
     */
    @Override
    public int deletePageElements(List<PageElement> elements) {
        int status = 400;

        if (boardId != null && elements != null && manager != null) {
            BoardPage.Builder pageBuilder = BoardPage.newBuilder();
            pageBuilder.setSequence(getSequence());
            pageBuilder.setRotation(getRotation());

            for (PageElement element : elements) {
                BoardPageElement.Builder elementBuilder = BoardPageElement.newBuilder();
                elementBuilder.setId(element.getElementId());
                elementBuilder.setClientUuid(element.getElementName());
                elementBuilder.setDeleted(true);

                pageBuilder.addElements(elementBuilder.build());
            }

            BoardInfo.Builder boardBuilder = BoardInfo.newBuilder();
            boardBuilder.setId(boardId);
            boardBuilder.addPages(pageBuilder.build());

            Vector<RequestItem> options = null;
            // Only the page at index 0 asks for the cover update; for other pages options stays
            // null.
            if (getPageIndex() == 0) {
                options = new Vector<RequestItem>();
                {
                    RequestItem.Builder request = RequestItem.newBuilder();
                    request.setType(RequestParamType.BOARD_REQUEST_UPDATE_COVER);
                    options.add(request.build());
                }
            }

            status = manager.getFeedManager().deletePageElement(boardBuilder.build(), options);
            if (status != 10000) {
                LOG.error("delete page element failed, result=" + status);
            } else {
                for (PageElement element : elements) {
                    PageElement pageElement = elementsByUuid.get(element.getElementName());
                    if (pageElement != null) {
                        LOG.error("page element not deleted");
                    }
                }
            }
        }
        return status;
    }

    /**
     * Delegates with the undefined type, so no TYPE attribute is added.
     */
    @Override
    public PageElement createPageElement(String signature) {
        return createPageElementOfType(signature, BinderTypes.ElementType.PAGE_ELEMENT_TYPE_UNDEFINED);
    }

    /**
     * The new element gets a fresh random client uuid, the signature as its text, and equal
     * created and updated times. The result is read from elementsByUuid after the feed call. Null
     * comes back, even on 10000, when no entry for the new uuid was put there by then, and also
     * when signature, board or manager is missing.
     */
    public PageElement createPageElementOfType(String signature, BinderTypes.ElementType type) {
        PageElement pageElement = null;
        if (signature != null && boardId != null && manager != null) {
            LOG.warn("create page element begin");
            long startTime = System.currentTimeMillis();

            // generate client uuid
            String uuid = UUID.randomUUID().toString();

            BoardPageElement.Builder elementBuilder = BoardPageElement.newBuilder();
            elementBuilder.setClientUuid(uuid);
            elementBuilder.setElementText(signature);
            {
                long currentTime = System.currentTimeMillis();
                elementBuilder.setCreatedTime(currentTime);
                elementBuilder.setUpdatedTime(currentTime);
            }
            {
                // Only a defined type adds a TYPE attribute carrying type.getValue().
                if (type != BinderTypes.ElementType.PAGE_ELEMENT_TYPE_UNDEFINED) {
                    Attribute.Builder attr = Attribute.newBuilder();
                    attr.setName("TYPE");
                    attr.setValue(type.getValue());
                    elementBuilder.addAttribute(attr.build());
                }
            }

            BoardPage.Builder pageBuilder = BoardPage.newBuilder();
            pageBuilder.setSequence(getSequence());
            // named by its client uuid too, as the offline queue finds the page to put the element in the map
            pageBuilder.setClientUuid(getClientUuid());
            pageBuilder.setRotation(getRotation());
            pageBuilder.addElements(elementBuilder.build());

            BoardInfo.Builder boardBuilder = BoardInfo.newBuilder();
            boardBuilder.setId(boardId);
            boardBuilder.addPages(pageBuilder.build());

            Vector<RequestItem> options = null;
            if (getPageIndex() == 0) {
                options = new Vector<RequestItem>();
                {
                    RequestItem.Builder request = RequestItem.newBuilder();
                    request.setType(RequestParamType.BOARD_REQUEST_UPDATE_COVER);
                    options.add(request.build());
                }
            }

            // Passes true as the third argument, where createPageElementIdOfType passes false.
            int status = manager.getFeedManager().createPageElement(boardBuilder.build(), options, true);
            LOG.warn("create page element end, cost=" + (System.currentTimeMillis() - startTime));
            if (status != 10000) {
                LOG.error("create page element failed, result=" + status);
            } else {
                pageElement = elementsByUuid.get(uuid);
                if (pageElement == null) {
                    LOG.error("page element not created");
                }
            }
        }
        return pageElement;
    }

    @Override
    public String createPageElementId(String signature) {
        return createPageElementIdOfType(
                signature, BinderTypes.ElementType.PAGE_ELEMENT_TYPE_UNDEFINED);
    }

    /**
     * Returns the client uuid instead of the element. It is null on missing input or on a status
     * other than 10000. On success the uuid comes back even when the map has no entry for it yet,
     * which is only logged.
     */
    @Override
    public String createPageElementIdOfType(String signature, BinderTypes.ElementType type) {
        String clientUuid = null;
        if (signature != null && boardId != null && manager != null) {
            LOG.warn("create page element begin");
            long startTime = System.currentTimeMillis();

            // generate client uuid
            clientUuid = UUID.randomUUID().toString();

            BoardPageElement.Builder elementBuilder = BoardPageElement.newBuilder();
            elementBuilder.setClientUuid(clientUuid);
            elementBuilder.setElementText(signature);
            {
                long currentTime = System.currentTimeMillis();
                elementBuilder.setCreatedTime(currentTime);
                elementBuilder.setUpdatedTime(currentTime);
            }
            {
                if (type != BinderTypes.ElementType.PAGE_ELEMENT_TYPE_UNDEFINED) {
                    Attribute.Builder attr = Attribute.newBuilder();
                    attr.setName("TYPE");
                    attr.setValue(type.getValue());
                    elementBuilder.addAttribute(attr.build());
                }
            }

            BoardPage.Builder pageBuilder = BoardPage.newBuilder();
            pageBuilder.setSequence(getSequence());
            pageBuilder.setClientUuid(getClientUuid());
            pageBuilder.setRotation(getRotation());
            pageBuilder.addElements(elementBuilder.build());

            BoardInfo.Builder boardBuilder = BoardInfo.newBuilder();
            boardBuilder.setId(boardId);
            boardBuilder.addPages(pageBuilder.build());

            Vector<RequestItem> options = null;
            if (getPageIndex() == 0) {
                options = new Vector<RequestItem>();
                {
                    RequestItem.Builder request = RequestItem.newBuilder();
                    request.setType(RequestParamType.BOARD_REQUEST_UPDATE_COVER);
                    options.add(request.build());
                }
            }

            int status = manager.getFeedManager().createPageElement(boardBuilder.build(), options, false);
            LOG.warn("create page element end, cost=" + (System.currentTimeMillis() - startTime)
                    + ", clientuuid=" + clientUuid);
            if (status != 10000) {
                clientUuid = null;
                LOG.error("create page element failed, result=" + status);
            } else {
                PageElement pageElement = elementsByUuid.get(clientUuid);
                if (pageElement == null) {
                    LOG.error("page element not created");
                }
            }
        }
        return clientUuid;
    }

    /**
     * Sends the element with svgTag as its new text. On success the passed element is returned as
     * is; a text that still differs from svgTag is only logged, and a null text skips that check.
     */
    @Override
    public PageElement updatePageElementSvgTag(PageElement element, String svgTag) {
        PageElement pageElement = null;

        if (element != null && svgTag != null && boardId != null && manager != null) {
            BoardPageElement.Builder elementBuilder = BoardPageElement.newBuilder();
            elementBuilder.setId(element.getElementId());
            elementBuilder.setClientUuid(element.getElementName());
            elementBuilder.setElementText(svgTag);

            BoardPage.Builder pageBuilder = BoardPage.newBuilder();
            pageBuilder.setSequence(getSequence());
            pageBuilder.setRotation(getRotation());
            pageBuilder.addElements(elementBuilder.build());

            BoardInfo.Builder boardBuilder = BoardInfo.newBuilder();
            boardBuilder.setId(boardId);
            boardBuilder.addPages(pageBuilder.build());

            Vector<RequestItem> options = null;
            if (getPageIndex() == 0) {
                options = new Vector<RequestItem>();
                {
                    RequestItem.Builder request = RequestItem.newBuilder();
                    request.setType(RequestParamType.BOARD_REQUEST_UPDATE_COVER);
                    options.add(request.build());
                }
            }

            int status = manager.getFeedManager().updatePageElement(boardBuilder.build(), options);
            if (status != 10000) {
                LOG.error("update page svg tag failed, result=" + status);
            } else {
                if (element.getElementText() != null && !element.getElementText().equals(svgTag)) {
                    LOG.error("page svg tag not updated");
                }
                pageElement = element;
            }
        }
        return pageElement;
    }

    /**
     * Builds a comment with a fresh client uuid, the current user as author and the creation time.
     * Empty text, an empty uri and a duration of 0 or less each leave their field unset.
     */
    @Override
    public CommentResource createComment(String text, String uri, long duration) {
        CommentResource commentResource = null;
        if (boardId != null && manager != null) {
            String commentId = UUID.randomUUID().toString();

            Comment.Builder comment = Comment.newBuilder();
            comment.setClientUuid(commentId);
            {
                UserInfo.Builder userInfo = UserInfo.newBuilder();
                userInfo.setUserId(manager.getUserSession().getUserId());
                comment.setAuthor(userInfo.build());
            }
            if (text != null && text.length() > 0) {
                comment.setText(text);
            }
            if (uri != null && uri.length() > 0) {
                comment.setResourceName(uri);
            }
            if (duration > 0) {
                comment.setDuration(duration);
            }
            comment.setCreatedTime(System.currentTimeMillis());

            BoardPage.Builder page = BoardPage.newBuilder();
            page.setSequence(getSequence());
            page.setRotation(getRotation());
            page.addComments(comment.build());

            BoardInfo.Builder boardInfo = BoardInfo.newBuilder();
            boardInfo.setId(boardId);
            boardInfo.addPages(page.build());

            // The heartbeat manager's flag for this board goes to whichever of the two feed calls
            // is chosen.
            final boolean enablePush = manager.getHeartbeatManager().isFlagged(boardId);
            int status;
            // A non-empty uri selects uploadPageComment.
            if (uri != null && uri.length() > 0) {
                status = manager.getFeedManager().uploadPageComment(boardInfo.build(), enablePush);
            } else {
                status = manager.getFeedManager().createPageComment(boardInfo.build(), enablePush);
            }
            if (status != 10000) {
                LOG.error("create page comment failed, result=" + status);
            } else {
                // The result is read from commentsByUuid under the new client uuid; null is
                // returned when no entry has that key, even after status 10000.
                commentResource = commentsByUuid.get(commentId);
                if (commentResource == null) {
                    LOG.error("page comment not created");
                }
            }

        }
        return commentResource;
    }

    /**
     * Names the comment by getCommentId as sequence and getDisplayName as client uuid. A null or
     * empty text leaves the text unset. The status is returned whether or not the check after
     * success logs.
     */
    @Override
    public int updateComment(CommentResource comment, String text) {
        int status = 400;
        if (comment != null && boardId != null && manager != null) {

            Comment.Builder commentBuilder = Comment.newBuilder();
            commentBuilder.setSequence(comment.getCommentId());
            commentBuilder.setClientUuid(comment.getDisplayName());
            if (text != null && text.length() > 0) {
                commentBuilder.setText(text);
            }

            BoardPage.Builder page = BoardPage.newBuilder();
            page.setSequence(getSequence());
            page.setRotation(getRotation());
            page.addComments(commentBuilder.build());

            BoardInfo.Builder boardInfo = BoardInfo.newBuilder();
            boardInfo.setId(boardId);
            boardInfo.addPages(page.build());
            status = manager.getFeedManager().updatePageComment(boardInfo.build());

            if (status != 10000) {
                LOG.error("update page comment failed, result=" + status);
            } else {
                if (comment.getText() != null && !comment.getText().equals(text)) {
                    LOG.error("page comment not updated");
                }
            }
        }
        return status;
    }

    /**
     * The display name is read once and used both as client uuid in the request and as the map key
     * checked after success, where a remaining entry is only logged.
     */
    @Override
    public int deleteComment(CommentResource comment) {
        int status = 400;
        if (comment != null && boardId != null && manager != null) {

            String commentUid = comment.getDisplayName();

            Comment.Builder commentBuilder = Comment.newBuilder();
            commentBuilder.setSequence(comment.getCommentId());
            commentBuilder.setClientUuid(commentUid);
            commentBuilder.setDeleted(true);

            BoardPage.Builder page = BoardPage.newBuilder();
            page.setSequence(getSequence());
            page.setRotation(getRotation());
            page.addComments(commentBuilder.build());

            BoardInfo.Builder boardInfo = BoardInfo.newBuilder();
            boardInfo.setId(boardId);
            boardInfo.addPages(page.build());
            status = manager.getFeedManager().deletePageComment(boardInfo.build());

            if (status != 10000) {
                LOG.error("delete page comment failed, result=" + status);
            } else {
                CommentResource commentResource = commentsByUuid.get(commentUid);
                if (commentResource != null) {
                    LOG.error("page comment not deleted");
                }
            }
        }
        return status;
    }

    /**
     * The target is getPageRotation() plus rotation, with no wrap, so 270 plus 180 asks for 450.
     * The second setRotation replaces the first, so the request carries the target. After success,
     * a rotation still different from the target is only logged.
     */
    @Override
    public int rotatePage(long rotation) {
        int status = 400;

        if (boardId != null && manager != null) {
            long toPageRotation = getPageRotation() + rotation;

            BoardPage.Builder page = BoardPage.newBuilder();
            page.setSequence(getSequence());
            page.setRotation(getRotation());
            page.setRotation(toPageRotation);

            BoardInfo.Builder boardInfo = BoardInfo.newBuilder();
            boardInfo.setId(boardId);
            boardInfo.addPages(page.build());
            status = manager.getFeedManager().updatePage(boardInfo.build());

            if (status != 10000) {
                LOG.error("update page rotate failed, result=" + status);
            } else {
                if (getPageRotation() != toPageRotation) {
                    LOG.error("page rotate not updated");
                }
            }
        }
        return status;
    }

    /**
     * Does nothing without a listener or without a board in the response body. Success needs
     * exactly one page with exactly one comment. The two URLs join ServerConfig.serverUrl with /p/
     * and the comment's resource id, and with /t/ and the page's thumbnail id. Any other shape
     * reports onPublicUrlFailed with the response's status and message.
     */
    private void dispatchPageImage(Response response, CommentResource commentResource) {
        if (listener != null && response != null && response.hasBody() && response.getBody().hasBoard()) {
            BoardInfo board = response.getBody().getBoard();
            // find comment
            if (board.getPagesCount() == 1) {
                BoardPage page = board.getPages(0);
                if (page.getCommentsCount() == 1) {
                    Comment comment = page.getCommentAt(0);
                    String binaryUrl = ServerConfig.serverUrl + "/p/" + comment.getResourceId();
                    String thumbUrl = ServerConfig.serverUrl + "/t/" + page.getThumbnailId();
                    listener.onPublicUrlReady(binaryUrl, thumbUrl, commentResource);
                    return;
                }
            }
            listener.onPublicUrlFailed(response.getStatus().getNumber(), response.getMessage(), commentResource);
        }
    }

    /**
     * A null tag or response is ignored. A CommentResource tag goes to the public URL path, and a
     * String tag names an editor role. Other strings, such as UploadPageResource from uploadFile,
     * match no branch and change nothing.
     */
    @Override
    public void onResponse(Response response, OfflineRequest request, Object tag) {
        if (tag != null && response != null) {
            if (tag instanceof CommentResource) {
                CommentResource commentResource = (CommentResource) tag;
                if (response.getStatus() == ResponseCode.RESPONSE_SUCCESS) {
                    // find comment
                    dispatchPageImage(response, commentResource);
                } else {
                    if (listener != null) {
                        listener.onPublicUrlFailed(response.getStatus().getNumber(),
                                response.getMessage(), commentResource);
                    }
                }
            } else if (tag instanceof String) {
                String role = (String) tag;
                // On success, editing starts with the tick count at 0 and onLoadStart fires; on
                // failure, editing stops and onError fires.
                if (role.equals("REQUESTPAGEEDITOR")) {
                    if (response.getStatus() == ResponseCode.RESPONSE_SUCCESS) {
                        onEditorGranted();
                    } else {
                        notifyError(response.getStatus().getNumber(), response.getMessage());
                    }
                } else if (role.equals("REQUESTPAGEEDITORONTIMER")) {
                    if (response.getStatus() != ResponseCode.RESPONSE_SUCCESS) {
                        notifyError(response.getStatus().getNumber(), response.getMessage());
                    }
                } else if (role.equals("REMOVEEDITOR")) {
                    if (response.getStatus() == ResponseCode.RESPONSE_SUCCESS) {
                        clearEditor();
                    } else {
                        notifyEditorError(response.getStatus().getNumber(), response.getMessage());
                    }
                }
            }
        }
    }

    private void clearEditor() {
        setEditing(false);
        if (listener != null) {
            listener.onLoadEnd();
        }
    }

    private void notifyEditorError(int code, String message) {
        setEditing(false);
        if (listener != null) {
            listener.onFailed(code, message);
        }
    }

    /**
     * Only PageItem tags are handled. The fraction is a double, so 512 of 2048 stores 0.25. A
     * length of 0 gives Infinity, or NaN when progress is also 0.
     */
    @Override
    public void onProgress(Object tag, String key, long progress, long length) {
        if (tag instanceof PageItem) {
            PageItem pageItem = (PageItem) tag;
            pageItem.setProgress((progress * 1.0) / length);
            if (listener != null) {
                listener.onDownloadProgress(tag, progress, length);
            }
        }
    }

    /**
     * Each tag type maps to one listener event: PageItem to onPageUpdated, CommentResource to
     * onResourceChanged and PageElement to onElementChanged. A null or other tag is ignored.
     */
    @Override
    public void onComplete(Object tag, String key, String value) {
        if (tag != null) {
            if (tag instanceof PageItem) {
                PageItem pageItem = (PageItem) tag;
                // cleared on the main thread, where a view's load sets its flag after asking: an
                // answer that comes back first is not outrun by it, and the reload posted next sees it
                MainThreadPoster.getInstance().post(pageItem::resetLoading);

                if (listener != null) {
                    listener.onPageUpdated();
                }
            } else if (tag instanceof CommentResource) {
                CommentResource comment = (CommentResource) tag;
                if (listener != null) {
                    listener.onResourceChanged(comment);
                }
            } else if (tag instanceof PageElement) {
                PageElement element = (PageElement) tag;
                if (listener != null) {
                    listener.onElementChanged(element);
                }
            }
        }
    }

    /**
     * Returns null when there is no manager; otherwise it returns the presence manager's result,
     * with this page passed as the listener for the tag.
     */
    @Override
    public String sendRequest(String content, String requestId, Object tag) {
        return manager == null ? null :
                manager.getPresenceManager().sendForm(content, requestId, this, tag);
    }

    /**
     * Returns null without a page, or when no resource has that sequence; only the second case is
     * logged.
     */
    @Override
    public FileInfo getResourceBySequence(long sequence) {
        FileInfo result;
        if (page == null) {
            result = null;
        } else {
            result = OfflineMerger.findBySequence(page.getResourcesList(), sequence);
            if (result == null) {
                LOG.error("resource sequence=" + sequence + " not found");
                result = null;
            }
        }
        return result;
    }

    /**
     * Scans from the last resource back, so with duplicate names the latest wins: names a, b, a
     * return the one at index 2. A null name or page gives null.
     */
    @Override
    public FileInfo findResourceByName(String resourceName) {
        FileInfo result = null;
        if (resourceName != null && page != null) {
            for (int i = page.getResourcesCount() - 1; i >= 0; --i) {
                FileInfo res = page.getResources(i);
                if (resourceName.equals(res.getName())) {
                    result = res;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Pairs resourceNames and paths by index and needs equal sizes; a mismatch or a null list
     * returns null with no request. Pairs with an empty path are skipped. An empty name falls back
     * to the path's file name, so /tmp/x/scan.png gives scan.png. Each file gets its own random
     * id.
     */
    @Override
    public PageElement createPageElementWithResources(
            String signature, BinderTypes.ElementType type, List<String> resourceNames, List<String> paths) {
        PageElement pageElement = null;
        if (signature != null && boardId != null && resourceNames != null && paths != null
                && resourceNames.size() == paths.size() && manager != null) {
            LOG.warn("create page element with multiple resources begin");
            long startTime = System.currentTimeMillis();

            // generate client uuid
            String uuid = UUID.randomUUID().toString();

            BoardPageElement.Builder elementBuilder = BoardPageElement.newBuilder();
            elementBuilder.setClientUuid(uuid);
            elementBuilder.setElementText(signature);
            {
                long currentTime = System.currentTimeMillis();
                elementBuilder.setCreatedTime(currentTime);
                elementBuilder.setUpdatedTime(currentTime);
            }
            {
                if (type != BinderTypes.ElementType.PAGE_ELEMENT_TYPE_UNDEFINED) {
                    Attribute.Builder attr = Attribute.newBuilder();
                    attr.setName("TYPE");
                    attr.setValue(type.getValue());
                    elementBuilder.addAttribute(attr.build());
                }
            }

            BoardPage.Builder pageBuilder = BoardPage.newBuilder();
            pageBuilder.setSequence(getSequence());
            pageBuilder.setClientUuid(getClientUuid());
            pageBuilder.setRotation(getRotation());
            pageBuilder.addElements(elementBuilder.build());

            for (int index = 0; index < resourceNames.size(); ++index) {
                String resourceName = resourceNames.get(index);
                String filePath = paths.get(index);
                if (filePath != null && filePath.length() > 0) {
                    FileInfo.Builder fileBuilder = FileInfo.newBuilder();
                    fileBuilder.setId(UUID.randomUUID().toString());
                    fileBuilder.setPath(filePath);
                    if (resourceName != null && resourceName.length() > 0) {
                        fileBuilder.setName(resourceName);
                    } else {
                        File file = new File(filePath);
                        fileBuilder.setName(file.getName());
                    }
                    pageBuilder.addFile(fileBuilder.build());
                 }
            }

            BoardInfo.Builder boardBuilder = BoardInfo.newBuilder();
            boardBuilder.setId(boardId);
            boardBuilder.addPages(pageBuilder.build());

            Vector<RequestItem> options = null;
            if (getPageIndex() == 0) {
                options = new Vector<RequestItem>();
                {
                    RequestItem.Builder request = RequestItem.newBuilder();
                    request.setType(RequestParamType.BOARD_REQUEST_UPDATE_COVER);
                    options.add(request.build());
                }
            }
            // For a flagged board a push-off option is added, and the list is created here when
            // the page index did not already create it.
            if (manager.getHeartbeatManager().isFlagged(boardId)) {
                if (options == null) {
                    options = new Vector<RequestItem>();
                }
                RequestItem.Builder request = RequestItem.newBuilder();
                request.setType(RequestParamType.BOARD_REQUEST_PUSH_NOTIFICATION_OFF);
                options.add(request.build());
            }

            int status;
            // The choice follows the list size, not how many files were added. Lists whose paths
            // are all empty still go through uploadPageElement; two empty lists use
            // createPageElement.
            if (paths.size() != 0) {
                status = manager.getFeedManager().uploadPageElement(boardBuilder.build(), options, true);
            } else {
                status = manager.getFeedManager().createPageElement(boardBuilder.build(), options, true);
            }
            LOG.warn("create page element with multiple resources end, cost=" + (System.currentTimeMillis() - startTime));
            if (status != 10000) {
                LOG.error("create page element with multiple resources failed, result=" + status);
            } else {
                pageElement = elementsByUuid.get(uuid);
                if (pageElement == null) {
                    LOG.error("page element with multiple resources not created");
                }
            }
        }
        return pageElement;
    }

    /**
     * Same checks and pairing as createPageElementWithResources. It returns the client uuid, or
     * null on failure, may move files before sending, and adds no push-off option.
     */
    @Override
    public String createPageElementWithResourcesId(String signature, BinderTypes.ElementType type, List<String> resourceNames, List<String> paths) {
        String clientUuid = null;
        if (signature != null && boardId != null && resourceNames != null && paths != null
                && resourceNames.size() == paths.size() && manager != null) {
            LOG.warn("create page element with multiple resources begin");
            long startTime = System.currentTimeMillis();

            // generate client uuid
            clientUuid = UUID.randomUUID().toString();

            BoardPageElement.Builder elementBuilder = BoardPageElement.newBuilder();
            elementBuilder.setClientUuid(clientUuid);
            elementBuilder.setElementText(signature);
            {
                long currentTime = System.currentTimeMillis();
                elementBuilder.setCreatedTime(currentTime);
                elementBuilder.setUpdatedTime(currentTime);
            }
            {
                if (type != BinderTypes.ElementType.PAGE_ELEMENT_TYPE_UNDEFINED) {
                    Attribute.Builder attr = Attribute.newBuilder();
                    attr.setName("TYPE");
                    attr.setValue(type.getValue());
                    elementBuilder.addAttribute(attr.build());
                }
            }

            BoardPage.Builder pageBuilder = BoardPage.newBuilder();
            pageBuilder.setSequence(getSequence());
            pageBuilder.setClientUuid(getClientUuid());
            pageBuilder.setRotation(getRotation());
            pageBuilder.addElements(elementBuilder.build());

            for (int index = 0; index < resourceNames.size(); ++index) {
                String resourceName = resourceNames.get(index);
                String filePath = paths.get(index);
                if (filePath != null && filePath.length() > 0) {
                    FileInfo.Builder fileBuilder = FileInfo.newBuilder();
                    fileBuilder.setId(UUID.randomUUID().toString());

                    // move file to the path built from the resource name
                    if (resourceName != null && resourceName.length() > 0
                            && !hasParentSegment(resourceName)) {
                        // The temp dir string and the name are joined with no separator added, so
                        // /data/tmp/ plus scan.png gives /data/tmp/scan.png. The move is skipped
                        // when the file is already there, and the request then uses the target
                        // path. A name with a .. segment keeps its original path.
                        String targetPath = manager.getUserTmpDir() + resourceName;
                        if (!filePath.equals(targetPath)) {
                            manager.getCacheStore().moveFile(filePath, targetPath);
                        }
                        filePath = targetPath;
                    }
                    fileBuilder.setPath(filePath);
                    // The name comes from resourceName when given, otherwise from the file name of
                    // the final path.
                    if (resourceName != null && resourceName.length() > 0) {
                        fileBuilder.setName(resourceName);
                    } else {
                        File file = new File(filePath);
                        fileBuilder.setName(file.getName());
                    }
                    pageBuilder.addFile(fileBuilder.build());
                }
            }

            BoardInfo.Builder boardBuilder = BoardInfo.newBuilder();
            boardBuilder.setId(boardId);
            boardBuilder.addPages(pageBuilder.build());

            Vector<RequestItem> options = null;
            if (getPageIndex() == 0) {
                options = new Vector<RequestItem>();
                {
                    RequestItem.Builder request = RequestItem.newBuilder();
                    request.setType(RequestParamType.BOARD_REQUEST_UPDATE_COVER);
                    options.add(request.build());
                }
            }

           int status;
            if (paths.size() != 0) {
                status = manager.getFeedManager().uploadPageElement(boardBuilder.build(), options, false);
            } else {
                status = manager.getFeedManager().createPageElement(boardBuilder.build(), options, false);
            }
            LOG.warn("create page element with multiple resources end, cost=" + (System.currentTimeMillis() - startTime));
            if (status != 10000) {
                clientUuid = null;
                LOG.error("create page element with multiple resources failed, result=" + status);
            } else {
                PageElement pageElement = elementsByUuid.get(clientUuid);
                if (pageElement == null) {
                    LOG.error("page element with multiple resources not created");
                }
            }
        }
        return clientUuid;
    }

    /**
     * Splits on both slash and backslash, so a/../b and a\..\b match. Only a whole segment equal
     * to .. counts, so ..b and a.. do not.
     */
    private static boolean hasParentSegment(String name) {
        for (String part : name.split("[/\\\\]")) {
            if (part.equals("..")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Works like updatePageElementSvgTag, but adds files per index as
     * createPageElementWithResources does, on a page named by sequence and rotation only. Success
     * returns the passed element.
     */
    @Override
    public PageElement updatePageElementResources(PageElement element, String signature,List<String> resourceNames, List<String> paths) {
        PageElement pageElement = null;

        if (element != null && signature != null && boardId != null && resourceNames != null && paths != null
                && resourceNames.size() == paths.size() && manager != null) {
            BoardPageElement.Builder elementBuilder = BoardPageElement.newBuilder();
            elementBuilder.setId(element.getElementId());
            elementBuilder.setClientUuid(element.getElementName());
            elementBuilder.setElementText(signature);

            BoardPage.Builder pageBuilder = BoardPage.newBuilder();
            pageBuilder.setSequence(getSequence());
            pageBuilder.setRotation(getRotation());
            pageBuilder.addElements(elementBuilder.build());

            for (int index = 0; index < resourceNames.size(); ++index) {
                String resourceName = resourceNames.get(index);
                String filePath = paths.get(index);
                if (filePath != null && filePath.length() > 0) {
                    FileInfo.Builder fileBuilder = FileInfo.newBuilder();
                    fileBuilder.setId(UUID.randomUUID().toString());
                    fileBuilder.setPath(filePath);
                    if (resourceName != null && resourceName.length() > 0) {
                        fileBuilder.setName(resourceName);
                    } else {
                        File file = new File(filePath);
                        fileBuilder.setName(file.getName());
                    }
                    pageBuilder.addFile(fileBuilder.build());
                }
            }

            BoardInfo.Builder boardBuilder = BoardInfo.newBuilder();
            boardBuilder.setId(boardId);
            boardBuilder.addPages(pageBuilder.build());

            Vector<RequestItem> options = null;
            if (getPageIndex() == 0) {
                options = new Vector<RequestItem>();
                {
                    RequestItem.Builder request = RequestItem.newBuilder();
                    request.setType(RequestParamType.BOARD_REQUEST_UPDATE_COVER);
                    options.add(request.build());
                }
            }

            int status;
            // Without paths, only the element text is sent, through updatePageElement.
            if (paths.size() != 0) {
                status = manager.getFeedManager().uploadPageElement(boardBuilder.build(), options, true);
            } else {
                status = manager.getFeedManager().updatePageElement(boardBuilder.build(), options, true);
            }
            if (status != 10000) {
                LOG.error("update page svg tag failed, result=" + status);
            } else {
                if (element.getElementText() != null && !element.getElementText().equals(signature)) {
                    LOG.error("page svg tag not updated");
                }
                pageElement = element;
            }
        }
        return pageElement;
    }

    @Override
    public void onSyncEvent(
            Object tag, String key, String value, OfflineRequest request, Response response) {
    }

    @Override
    public void onSyncEventSimple(Object tag, String key, OfflineRequest request, Response response) {

    }

    /*
     * As the RequestListener of its downloads and uploads, the page passes the resource manager's
     * outcomes on to the callbacks above: a finished transfer (tag, url, path) to onComplete, the
     * answers with a request body to onSyncEventSimple and onSyncEvent.
     */

    @Override
    public void onFetched(Object target, String key, String value) {
        onComplete(target, key, value);
    }

    @Override
    public void onTransferFailed(Object target, String key, OfflineRequest data, Response callback) {
        onSyncEventSimple(target, key, data, callback);
    }

    @Override
    public void onKeyedSuccess(Object target, String key1, String key2, OfflineRequest data, Response callback) {
        onSyncEvent(target, key1, key2, data, callback);
    }

    /**
     * Returns null when the page is missing or has no resources; otherwise
     * OfflineMerger.findBySequenceOrScan decides.
     */
    @Override
    public FileInfo getPageResource(long sequence) {
        if (page != null && page.getResourcesCount() != 0) {
            return OfflineMerger.findBySequenceOrScan(page.getResourcesList(), sequence);
        }
        return null;
    }

    /**
     * The offset is not used; the lookup is by sequence alone.
     */
    @Override
    public FileInfo getPageResourceAt(long sequence, long offset) {
        return getPageResource(sequence);
    }

    /**
     * Always returns null, and findMeetItem passes that on.
     */
    @Override
    public PageGroupItem getPageSource(long sequence) {
        return null;
    }

    /*
     * As the MeetProvider of its elements and comments, the page answers with its own lookups
     * above.
     */

    @Override
    public FileInfo findBoard(long sequence) {
        // findBoard uses the lookup that logs a miss, while findBinder uses getPageResource with
        // its sequence-or-scan search.
        return getResourceBySequence(sequence);
    }

    @Override
    public FileInfo findBinder(long sequence) {
        return getPageResource(sequence);
    }

    @Override
    public FileInfo findMeet(long sequence, long offset) {
        return getPageResourceAt(sequence, offset);
    }

    @Override
    public PageGroupItem findMeetItem(long sequence) {
        return getPageSource(sequence);
    }

    @Override
    public FileInfo findMeetByName(String resourceName) {
        return findResourceByName(resourceName);
    }

    @Override
    public String buildMeetLink(String content, String requestId, Object tag) {
        return sendRequest(content, requestId, tag);
    }

    /**
     * Forwards to the listener unchanged; unlike onProgress it stores no fraction on the item.
     */
    @Override
    public void onUploadProgress(PageItem pageItem, long uploaded, long totalSize) {
        if (listener != null) {
            listener.onUploadProgress(pageItem, uploaded, totalSize);
        }
    }

    /**
     * Sends nothing and returns 400 unless the sequence is non-zero and filePath names an existing
     * regular file. The file becomes a resource with a fresh id, its own name and equal created
     * and updated times. It is wrapped in a CachedObject and in an OfflineRequest with its own
     * random request id.
     */
    @Override
    public int uploadFile(String filePath) {
        int status = 400;

        if (getSequence() != 0 && !StringUtils.isEmpty(filePath)) {
            File file = new File(filePath);
            if (file.exists() && file.isFile()) {
                String fileName = file.getName();

                // create file attachment
                FileInfo.Builder fileBuilder = FileInfo.newBuilder();
                fileBuilder.setName(fileName);
                fileBuilder.setPath(filePath);
                fileBuilder.setId(UUID.randomUUID().toString());
                {
                    long currentTime = System.currentTimeMillis();
                    fileBuilder.setCreatedTime(currentTime);
                    fileBuilder.setUpdatedTime(currentTime);
                }

                // create boardpage
                BoardPage.Builder pageBuilder = BoardPage.newBuilder();
                pageBuilder.setSeq(getSequence());
                pageBuilder.setRotation(getRotation());
                pageBuilder.addElementsList(fileBuilder.build());

                // create boardinfo
                BoardInfo.Builder boardBuilder = BoardInfo.newBuilder();
                boardBuilder.setId(boardId);
                boardBuilder.addPages(pageBuilder.build());

                // create request
                CachedObject.Builder requestBuilder = CachedObject.newBuilder();
                requestBuilder.setBoard(boardBuilder.build());

                // send request
                final boolean enablePush = manager.getHeartbeatManager().isFlagged(boardId);
                // The list always carries the resource type option with value vector; the push-off
                // option goes before it only when the board is flagged.
                Vector<RequestItem> options = new Vector<RequestItem>();
                if (enablePush) {
                    RequestItem.Builder option = RequestItem.newBuilder();
                    option.setType(RequestParamType.BOARD_REQUEST_PUSH_NOTIFICATION_OFF);
                    options.add(option.build());
                }
                {
                    RequestItem.Builder option = RequestItem.newBuilder();
                    option.setType(RequestParamType.RESOURCE_REQUEST_RESOURCE_TYPE);
                    option.setStringValue("vector");
                    options.add(option.build());
                }

                OfflineRequest.Builder request = OfflineRequest.newBuilder();
                request.setType(RequestType.BOARD_REQUEST_UPLOAD_BOARD_RESOURCE);
                request.setRequestId(UUID.randomUUID().toString());
                request.setPayload(requestBuilder.build());
                request.addAllParams(options);

                // Submitted with this page as listener and the tag UploadPageResource, for which
                // onResponse has no branch.
                status = manager.getPresenceManager().submit(
                        request.build(), this, "UploadPageResource");
            }
        }
        return status;
    }

    // ticks: while editing, re-request the editor after 300 ticks
    @Override
    public void tick() {
        if (editorActive) {
            // Starting from 0, the count climbs to 301 over 301 ticks. The 302nd tick sends the
            // renewal and resets the count to 0, so renewals come every 302 ticks while editing
            // lasts.
            if (timerTicks <= 300) {
                timerTicks++;
            } else {
                requestPageEditor("REQUESTPAGEEDITORONTIMER");
                timerTicks = 0;
            }
        }
    }

    // set editing state
    public void setEditing(boolean editing) {
        // Every change of state, on or off, restarts the tick count at 0.
        editorActive = editing;
        timerTicks = 0;
    }

    @Override
    public int requestEditor() {
        return requestPageEditor("REQUESTPAGEEDITOR");
    }

    /**
     * Only web pages with a non-empty page key send a request, naming the board by the page key
     * and carrying one page with just the sequence. A non-web page or a null type fails at once
     * through notifyError with 406, which also ends editing. A web page without a key returns 406
     * with no notice. The role travels as the tag back to onResponse.
     */
    public int requestPageEditor(String role) {
        int status = 406;

        BinderTypes.PageType type = getPageType();
        if (type != null && type == BinderTypes.PageType.PAGE_TYPE_WEB) {
            if (!StringUtils.isEmpty(getPageKey())) {
                BoardInfo.Builder boardBuilder = BoardInfo.newBuilder();
                boardBuilder.setBoardId(getPageKey());

                BoardPage.Builder page = BoardPage.newBuilder();
                page.setSequence(getSequence());
                boardBuilder.addPages(page.build());

                status = manager.getFeedManager().setEditor(boardBuilder.build(), this, role);
            }
        } else {
            notifyError(status, "not support page type");
        }
        return status;
    }

    @Override
    public int removeEditor() {
        return removeEditorWith("REMOVEEDITOR");
    }

    /**
     * Same gating and request shape as requestPageEditor; the outcome is handled in onResponse
     * under the given role.
     */
    public int removeEditorWith(String role) {
        int status = 406;

        BinderTypes.PageType type = getPageType();
        if (type != null && type == BinderTypes.PageType.PAGE_TYPE_WEB) {
            if (!StringUtils.isEmpty(getPageKey())) {
                BoardInfo.Builder boardBuilder = BoardInfo.newBuilder();
                boardBuilder.setBoardId(getPageKey());

                BoardPage.Builder page = BoardPage.newBuilder();
                page.setSequence(getSequence());
                boardBuilder.addPages(page.build());

                status = manager.getFeedManager().removeEditor(boardBuilder.build(), this, role);
            }
        } else {
            notifyError(status, "not support page type");
        }
        return status;
    }

    // notify

    private void notifyError(int error, String description) {
        // Ends editing before reporting, so any failed editor request stops the renewals in tick.
        setEditing(false);
        if (listener != null) {
            listener.onError(error, description);
        }
    }

    /**
     * Starting editing here resets the tick count, so the first renewal comes 302 ticks after the
     * grant.
     */
    private void onEditorGranted() {
        setEditing(true);
        if (listener != null) {
            listener.onLoadStart();
        }
    }
}
