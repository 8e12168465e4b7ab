/*
 * Wraps one board page record, exposes its fields with null or 0 defaults when no page is set, and
 * resolves its resources into local paths or URIs. The resources are the vector, background,
 * thumbnail and original image. Each is looked up by id in the page's resource list through
 * OfflineMerger.findBySequence, and an id of 0 means the resource exists only as a temporary path
 * on the record. With a loader attached, the load methods ask it to build a link for a
 * "/board/..." source path, and set that resource's loading flag when nothing is ready yet.
 * Without a loader they resolve through the session's presence manager. A set flag blocks repeat
 * requests until resetLoading clears it.
 */
package com.belrazo.binder.board;

import com.belrazo.binder.BinderManager;
import com.belrazo.binder.ServerConfig;
import com.belrazo.binder.offline.OfflineMerger;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.proto.BelrazoMessages;

import java.net.URI;
import java.net.URISyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PageItem {
    private static final Logger logger = LoggerFactory.getLogger(PageItem.class);

    /**
     * Shared with PageGroupItem. The load and URI methods return null when it is null.
     */
    protected BinderManager session = null;
    private Object tag = null;

    /**
     * Optional. When it is null, vector, background and thumbnail resolve through the session
     * instead, and no loading flag is ever set.
     */
    protected MeetProvider loader = null;
    protected String boardId = null;
    /**
     * Package-private so that PageGroupItem can read its cover page directly.
     */
    BelrazoMessages.BoardPage page = null;
    /**
     * Built on the first getVectorUri call for a video, note, audio or web page that has a cached
     * file, and reused by later calls.
     */
    String cachedUrl = null;
    /**
     * The last reported download fraction, clamped to 0..1.
     */
    private double progress;
    // Source path of the last resource this item asked the loader for; see getDownloadId.
    private String downloadId = null;

    /**
     * Each flag is set after the loader has been asked for a resource that is not ready. While it
     * is set, the matching load method returns null without asking again; resetLoading clears all
     * four.
     */
    boolean vectorLoading = false;
    boolean backgroundLoading = false;
    boolean thumbnailLoading = false;
    boolean originalLoading = false;

    public PageItem(BinderManager session) {
        this.session = session;
    }

    public void setLoader(MeetProvider loader) {
        this.loader = loader;
    }

    public void detachLoader() {
        this.loader = null;
    }

    /**
     * Does not touch the loading flags, downloadId or cachedUrl, so these carry over from the
     * previous page.
     */
    public void setPage(BelrazoMessages.BoardPage page, String boardId) {
        this.boardId = boardId;
        this.page = page;
    }

    public BelrazoMessages.BoardPage getPage() {
        return page;
    }

    public String getBoardId() {
        return boardId;
    }

    public long getPageNumber() {
        return page != null ? page.getPageId() : 0;
    }

    public String getPageUid() {
        return page != null ? page.getPageUid() : null;
    }

    public String getPageLabel() {
        return page != null ? page.getLabel() : null;
    }

    public BinderTypes.PageType getPageType() {
        // Maps the protobuf enum to BinderTypes.PageType by constant name. Both enums must keep
        // matching names, or valueOf throws IllegalArgumentException.
        return page != null ? BinderTypes.PageType.valueOf(page.getPageType().name()) : null;
    }

    public long getPageSize() {
        return page != null ? page.getSize() : 0;
    }

    public long getPageTimestamp() {
        return page != null ? page.getTimestamp() : 0;
    }

    public long getPageOrder() {
        return page != null ? page.getOrder() : 0;
    }

    public String getPageOwnerId() {
        return page != null ? page.getOwnerId() : null;
    }

    public boolean isPageGroup() {
        return false;
    }

    public String getPageNote() {
        return page != null && page.hasNote() ? page.getNote() : null;
    }

    public boolean hasVector() {
        // An id of 0 means there is no server resource yet, so the temporary path counts.
        // Otherwise the id must be found in the page's resource list.
        return page != null ? (page.getVectorId() == 0 ? page.hasVectorTmp()
                : OfflineMerger.findBySequence(page.getResourcesList(),
                        page.getVectorId()) != null) : false;
    }

    public boolean hasThumbnail() {
        return page != null ? (page.getThumbnailId() == 0 ? page.hasThumbnailTmp()
                : OfflineMerger.findBySequence(page.getResourcesList(),
                        page.getThumbnailId()) != null) : false;
    }

    /**
     * Unlike loadVector, this never contacts the loader, never records downloadId and never sets
     * the loading flag. It only reads what the record already holds.
     */
    public String getVectorPath() {
        if (page == null || session == null)
            return null;

        if (this.vectorLoading) {
            logger.debug("board=" + boardId + ", page=" + page.getPageId() + ", vector=loading");
            return null;
        }

        if (page.getVectorId() == 0) {
            if (page.hasVectorTmp()) {
                logger.debug("board=" + boardId + ", page=" + page.getPageId() + ", vector=tmp "
                        + page.getVectorTmp());
                return page.getVectorTmp();
            } else {
                logger.debug("board=" + boardId + ", page=" + page.getPageId() + ", vector=null");
                return null;
            }
        }

        BelrazoMessages.FileInfo vector = OfflineMerger.findBySequence(page.getResourcesList(),
                page.getVectorId());
        if (vector != null) {
            // A resource that is found but has an empty or missing URL still yields null.
            return (vector.hasUrl() && vector.getUrl().length() != 0) ? vector.getPath() : null;
        }

        logger.debug("board=" + boardId + ", page=" + page.getPageId() + ", vector=not found");
        return null;
    }

    /**
     * Steps in order: a load already in flight gives null; a vector id of 0 gives the temporary
     * path or null; a found resource with a URL gives a local path or a loader link; a resource
     * not in the list gives null.
     */
    public String loadVector() {
        if (page == null || session == null)
            return null;

        if (vectorLoading) {
            logger.debug("board=" + boardId + ", page=" + page.getPageId() + ", vector=loading");
            return null;
        }

        if (page.getVectorId() == 0) {
            if (page.hasVectorTmp()) {
                logger.debug("board=" + boardId + ", page=" + page.getPageId() + ", vector=tmp "
                        + page.getVectorTmp());
                return page.getVectorTmp();
            } else {
                logger.debug("board=" + boardId + ", page=" + page.getPageId() + ", vector=null");
                return null;
            }
        }

        BelrazoMessages.FileInfo vector = OfflineMerger.findBySequence(page.getResourcesList(),
                page.getVectorId());
        if (vector != null) {
            if (vector.hasUrl() && vector.getUrl().length() != 0) {
                String localPath = null;
                if (loader == null) {
                    // Without a loader, the URL is resolved against the local cache only; no
                    // download is started, so a miss just returns null.
                    localPath = session.getPresenceManager().resolveLocalPath(vector.getUrl());
                } else {
                    // For example, board "b2", page 5 and resource id "9" give "/board/b2/5/9".
                    String sourcePath = "/board/" + boardId + "/" + page.getPageId() + "/"
                            + vector.getId();
                    localPath = loader.buildMeetLink(vector.getUrl(), sourcePath, this);
                    // Recorded before it is known whether the link is ready, so downloadId names
                    // the request even when this call returns null.
                    downloadId = sourcePath;
                }

                if (localPath == null) {
                    if (loader == null) {
                        logger.debug("board=" + boardId + ", page=" + page.getPageId()
                                + ", vector=not local cache");
                    } else {
                        logger.debug("board=" + boardId + ", page=" + page.getPageId()
                                + ", vector=loading");
                        // Marks the request as in flight so that later calls return early. No flag
                        // is set without a loader, since nothing was requested then.
                        vectorLoading = true;
                    }
                    return null;
                } else {
                    logger.debug("board=" + boardId + ", page=" + page.getPageId() + ", vector="
                            + localPath);
                    return localPath;
                }
            } else {
                return null;
            }
        }

        logger.debug("board=" + boardId + ", page=" + page.getPageId() + ", vector=not found");
        return null;
    }

    public URI getPageUri() {
        // Pages that may not be linked give null. The URL points at the page's vector id and
        // carries the user's id and session token as query parameters.
        if ((page == null) || (session == null) || (!page.getCanLink()))
            return null;

        String strUrl = ServerConfig.serverUrl + "/board/" + boardId + "/" + page.getPageId() + "/"
                + page.getVectorId() + "?c_user=" + session.getUserSession().getUserId()
                + "&token=" + session.getUserSession().getToken();

        // If the ids or token make an invalid URI, the error is logged and null is returned.
        try {
            return new URI(strUrl);
        } catch (URISyntaxException e) {
            logger.error(e.getMessage(), e);
        }
        return null;
    }

    /**
     * Builds the same URL as getPageUri, but without checking the page's canLink flag.
     */
    public URI getPageLink() {
        if ((page == null) || (session == null))
            return null;

        String strUrl = ServerConfig.serverUrl + "/board/" + boardId + "/" + page.getPageId() + "/"
                + page.getVectorId() + "?c_user=" + session.getUserSession().getUserId()
                + "&token=" + session.getUserSession().getToken();

        try {
            return new URI(strUrl);
        } catch (URISyntaxException e) {
            logger.error(e.getMessage(), e);
        }
        return null;
    }

    public URI getVectorUri() {
        if (page == null || session == null) {
            return null;
        }

        String localPath;
        URI uri = null;

        // The temporary vector path is used as a URI exactly as stored; a malformed one is logged
        // and null is returned.
        if (page.getVectorId() == 0) {
            if (page.hasVectorTmp()) {
                try {
                    uri = new URI(page.getVectorTmp());
                } catch (URISyntaxException e) {
                    logger.error(e.getMessage(), e);
                }
            }
            return uri;
        }

        BelrazoMessages.FileInfo vector = OfflineMerger.findBySequence(page.getResourcesList(),
                page.getVectorId());
        if (vector != null) {
            // There are three outcomes. A cached video, note, audio or web page is served through
            // a cache URL, and any other cached file through its local path. With nothing cached,
            // the result is a server URL for the vector resource that carries the user's id and
            // token. A vector missing from the list gives null.
            localPath = session.getPresenceManager().resolveLocalPath(vector.getUrl());

            // Media and web pages are exposed through a cache URL instead of the local path
            if (localPath != null
                    && (getPageType() == BinderTypes.PageType.PAGE_TYPE_VIDEO
                            || getPageType() == BinderTypes.PageType.PAGE_TYPE_NOTE
                            || getPageType() == BinderTypes.PageType.PAGE_TYPE_AUDIO || getPageType() == BinderTypes.PageType.PAGE_TYPE_WEB)) {
                // The cache URL is built once per item, but putCache registers the current local
                // path under it on every call.
                if (cachedUrl == null) {
                    cachedUrl = session.getCacheStore().buildCacheUrl(vector.getPath(),
                            session.getUserSession().getUserId());
                }
                session.getCacheStore().putCache(localPath, cachedUrl);
                logger.debug("board=" + boardId + ", page=" + page.getPageId() + ", vector="
                        + cachedUrl);
                try {
                    uri = new URI(cachedUrl);
                } catch (URISyntaxException e) {
                    logger.error(e.getMessage(), e);
                }
            } else if (localPath != null) {
                try {
                    uri = new URI(localPath);
                } catch (URISyntaxException e) {
                    logger.error(e.getMessage(), e);
                }
            } else {
                String strUrl = ServerConfig.serverUrl + "/board/" + boardId + "/"
                        + page.getPageId() + "/" + vector.getId() + "?c_user="
                        + session.getUserSession().getUserId() + "&token="
                        + session.getUserSession().getToken();
                try {
                    uri = new URI(strUrl);
                } catch (URISyntaxException e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }
        return uri;
    }

    /**
     * Follows the same steps as loadVector, applied to the background resource and the
     * backgroundLoading flag.
     */
    public String loadBackground() {
        if (page == null || session == null)
            return null;

        if (backgroundLoading) {
            logger.debug("board=" + boardId + ", page=" + page.getPageId() + ", background=loading");
            return null;
        }

        if (page.getBackgroundId() == 0) {
            if (page.hasBackgroundTmp()) {
                logger.debug("board=" + boardId + ", page=" + page.getPageId() + ", background=tmp "
                        + page.getBackgroundTmp());
                return page.getBackgroundTmp();
            } else {
                logger.debug("board=" + boardId + ", page=" + page.getPageId() + ", background=null");
                return null;
            }
        }

        BelrazoMessages.FileInfo background = OfflineMerger.findBySequence(page.getResourcesList(),
                page.getBackgroundId());
        if (background != null) {
            if (background.hasUrl() && background.getUrl().length() != 0) {
                String localPath = null;
                if (loader == null) {
                    localPath = session.getPresenceManager().resolveLocalPath(background.getUrl());
                } else {
                    String sourcePath = "/board/" + boardId + "/" + page.getPageId() + "/"
                            + background.getId();
                    localPath = loader.buildMeetLink(background.getUrl(), sourcePath, this);
                    downloadId = sourcePath;
                }

                if (localPath == null) {
                    if (loader == null) {
                        logger.debug("board=" + boardId + ", page=" + page.getPageId()
                                + ", background=not local cache");
                    } else {
                        logger.debug("board=" + boardId + ", page=" + page.getPageId()
                                + ", background=loading");
                        backgroundLoading = true;
                    }
                    return null;
                } else {
                    logger.debug("board=" + boardId + ", page=" + page.getPageId()
                            + ", background=" + localPath);
                    return localPath;
                }
            } else {
                return null;
            }
        }

        logger.debug("board=" + boardId + ", page=" + page.getPageId() + ", background=not found");
        return null;
    }

    /**
     * Follows the same steps as loadVector, applied to the thumbnail resource and the
     * thumbnailLoading flag.
     */
    public String loadThumbnail() {
        if (page == null || session == null)
            return null;

        if (thumbnailLoading) {
            logger.debug("board=" + boardId + ", page=" + page.getPageId() + ", thumbnail=loading");
            return null;
        }

        if (page.getThumbnailId() == 0) {
            if (page.hasThumbnailTmp()) {
                logger.debug("board=" + boardId + ", page=" + page.getPageId() + ", thumbnail=tmp "
                        + page.getThumbnailTmp());
                return page.getThumbnailTmp();
            } else {
                logger.debug("board=" + boardId + ", page=" + page.getPageId() + ", thumbnail=null");
                return null;
            }
        }

        BelrazoMessages.FileInfo thumbnail = OfflineMerger.findBySequence(page.getResourcesList(),
                page.getThumbnailId());
        if (thumbnail != null) {
            if (thumbnail.hasUrl() && thumbnail.getUrl().length() != 0) {
                String localPath = null;
                if (loader == null) {
                    localPath = session.getPresenceManager().resolveLocalPath(thumbnail.getUrl());
                } else {
                    String sourcePath = "/board/" + boardId + "/" + page.getPageId() + "/"
                            + thumbnail.getId();
                    localPath = loader.buildMeetLink(thumbnail.getUrl(), sourcePath, this);
                    downloadId = sourcePath;
                }

                if (localPath == null) {
                    if (loader == null) {
                        logger.debug("board=" + boardId + ", page=" + page.getPageId()
                                + ", thumbnail=not local cache");
                    } else {
                        logger.debug("board=" + boardId + ", page=" + page.getPageId()
                                + ", thumbnail=loading");
                        thumbnailLoading = true;
                    }
                    return null;
                } else {
                    logger.debug("board=" + boardId + ", page=" + page.getPageId() + ", thumbnail="
                            + localPath);
                    return localPath;
                }
            } else {
                return null;
            }
        }

        logger.debug("board=" + boardId + ", page=" + page.getPageId() + ", thumbnail=not found");
        return null;
    }

    /**
     * A feed variant: the feed item is the loader's requester, and downloadId is not recorded. It
     * shares thumbnailLoading with loadThumbnail, so a pending load from either one blocks both.
     */
    public String loadThumbnail(FeedItem item) {
        if (page == null || session == null)
            return null;

        if (thumbnailLoading) {
            logger.debug("board=" + boardId + ", page=" + page.getPageId() + ", thumbnail=loading");
            return null;
        }

        if (page.getThumbnailId() == 0) {
            if (page.hasThumbnailTmp()) {
                logger.debug("board=" + boardId + ", page=" + page.getPageId() + ", thumbnail=tmp "
                        + page.getThumbnailTmp());
                return page.getThumbnailTmp();
            } else {
                logger.debug("board=" + boardId + ", page=" + page.getPageId() + ", thumbnail=null");
                return null;
            }
        }

        BelrazoMessages.FileInfo thumbnail = OfflineMerger.findBySequence(page.getResourcesList(),
                page.getThumbnailId());
        if (thumbnail != null) {
            if (thumbnail.hasUrl() && thumbnail.getUrl().length() != 0) {
                String localPath = null;
                if (loader == null) {
                    localPath = session.getPresenceManager().resolveLocalPath(thumbnail.getUrl());
                } else {
                    String sourcePath = "/board/" + boardId + "/" + page.getPageId() + "/"
                            + thumbnail.getId();
                    localPath = loader.buildMeetLink(thumbnail.getUrl(), sourcePath, item);
                }

                if (localPath == null) {
                    if (loader == null) {
                        logger.debug("board=" + boardId + ", page=" + page.getPageId()
                                + ", thumbnail=not local cache");
                    } else {
                        logger.debug("board=" + boardId + ", page=" + page.getPageId()
                                + ", thumbnail=loading");
                        thumbnailLoading = true;
                    }
                    return null;
                } else {
                    logger.debug("board=" + boardId + ", page=" + page.getPageId() + ", thumbnail="
                            + localPath);
                    return localPath;
                }
            } else {
                return null;
            }
        }

        logger.debug("board=" + boardId + ", page=" + page.getPageId() + ", thumbnail=not found");
        return null;
    }

    /**
     * Counts elements whose complete flag is false. For example, five elements with two incomplete
     * give 2.
     */
    public int countPendingElements() {
        int count = 0;
        if (page != null && page.getElementsCount() != 0) {
            for (BelrazoMessages.BoardPageElement e : page.getElementsList()) {
                if (!e.getComplete())
                    count++;
            }
        }
        return count;
    }

    public long getPageLength() {
        return page != null ? page.getLength() : 0;
    }

    /**
     * Until this runs, a load that returned null while pending keeps returning null without asking
     * the loader again.
     */
    public void resetLoading() {
        this.vectorLoading = false;
        this.backgroundLoading = false;
        this.thumbnailLoading = false;
        this.originalLoading = false;
    }

    public boolean isSamePage(PageItem item) {
        boolean same = false;
        if (item != null) {
            // Page numbers are compared only when both are positive. Otherwise uids decide, and a
            // null uid on this side never matches.
            if (getPageNumber() > 0 && item.getPageNumber() > 0) {
                if (getPageNumber() == item.getPageNumber()) {
                    same = true;
                }
            } else {
                if (getPageUid() != null) {
                    same = getPageUid().equals(item.getPageUid());
                }
            }
        }
        return same;
    }

    public boolean isMediaPage() {
        // Needs a page. Without one, getPageType returns null and this switch throws a
        // NullPointerException.
        switch (getPageType()) {
        case PAGE_TYPE_AUDIO:
        case PAGE_TYPE_VIDEO:
        case PAGE_TYPE_NOTE:
            return true;
        }
        return false;
    }

    public boolean hasOriginalImage() {
        return page == null ? false : page.hasOriginal();
    }

    public long getOriginalImageId() {
        return page != null && page.hasOriginal() ? page.getOriginalId() : 0;
    }

    public String getPageAnnotation() {
        return page != null && page.hasAnnotation() ? page.getAnnotation() : null;
    }

    public void setProgress(double progress) {
        // Progress is recorded only while a vector load is in flight. Values are clamped, so 1.3
        // becomes 1 and -0.2 becomes 0.
        if (this.vectorLoading) {
            if (progress > 1.0)
                this.progress = 1;
            else if (progress < 0.0)
                this.progress = 0;
            else
                this.progress = progress;
        }
    }

    public boolean isHidden() {
        // Without a page, the item counts as hidden.
        return page == null ? true : page.getHidden();
    }

    public boolean isNumbered() {
        // Needs both the numbered flag and a positive page id; a flagged page without an id is not
        // numbered.
        return page != null && page.getNumbered() && page.getPageId() > 0;
    }

    public boolean isUnnumbered() {
        // Any item whose page id is 0 counts as unnumbered, including an item with no page at all.
        return getPageNumber() == 0;
    }

    public boolean hasImage() {
        if ((getPageType() == null) || (page == null))
            return false;

        // Only image pages count, and only when they have an original, either as a server id or as
        // a temporary path.
        if ((getPageType() == BinderTypes.PageType.PAGE_TYPE_IMAGE)
                && (page.hasOriginal() || page.hasOriginalTmp())) {
            return true;
        }
        return false;
    }

    /**
     * With updateCache false, this only looks up an existing local path through the event
     * dispatcher. With true, it may ask the loader to fetch the image and set originalLoading. The
     * server record is found only through the loader, so with no loader and a nonzero original id
     * the result is null.
     */
    public String loadOriginalImage(boolean updateCache) {
        if (getPageType() == null || page == null)
            return null;

        String imagePath = null;

        if (getPageType() == BinderTypes.PageType.PAGE_TYPE_IMAGE) {
            if (page.getOriginalId() == 0) {
                if (page.hasOriginalTmp()) {
                    // A temporary original exists only on this device, so its stored path is
                    // returned as it is.
                    logger.error("board=" + boardId + ", page=" + page.getPageId()
                            + ", original image=tmp " + page.getOriginalTmp());
                    imagePath = page.getOriginalTmp();
                } else {
                    logger.info("board=" + boardId + ", page=" + page.getPageId()
                            + ", original image=none");
                }
            } else {
                BelrazoMessages.FileInfo imageFile = null;

                if (loader != null) {
                    imageFile = loader.findBoard(page.getOriginalId());
                }

                if (imageFile != null && !StringUtils.isEmpty(imageFile.getUrl())) {
                    if (!updateCache) {
                        imagePath = session.getEventDispatcher()
                                .getLocalPath(imageFile.getUrl());
                    } else if (originalLoading) {
                        logger.debug("board=" + boardId + ", page=" + page.getPageId()
                                + ", original image=loading");
                    } else {
                        String localPath = null;
                        if (loader == null) {
                            localPath = session.getEventDispatcher().getLocalPath(
                                    imageFile.getUrl());
                        } else {
                            // Unlike the other resources, this source path has no page number:
                            // board "b2" and resource id "9" give "/board/b2/9".
                            String sourcePath = "/board/" + boardId + "/" + imageFile.getId();
                            localPath = loader.buildMeetLink(imageFile.getUrl(), sourcePath, this);
                            downloadId = sourcePath;
                        }

                        if (localPath == null) {
                            if (loader == null) {
                                logger.info("board=" + boardId + ", page=" + page.getPageId()
                                        + ", original image=no local cache");
                            } else {
                                logger.info("board=" + boardId + ", page=" + page.getPageId()
                                        + ", original image=loading");
                                originalLoading = true;
                            }
                        } else {
                            logger.info("board=" + boardId + ", page=" + page.getPageId()
                                    + ", original image=" + localPath);
                            imagePath = localPath;
                        }
                    }
                }
            }
        }

        return imagePath;
    }

    public long getSequence() {
        return page != null ? page.getSequence() : 0;
    }

    public long getId() {
        // The id is the record's sequence, not its page id.
        return getSequence();
    }

    public boolean isDeleted() {
        return page != null && page.getIsDeleted();
    }

    public String getUuid() {
        return getPageUid();
    }

    public String getClientUuid() {
        return page != null ? page.getClientUuid() : null;
    }

    public String getName() {
        return getPageLabel();
    }

    public long getRevision() {
        return page != null ? page.getRevision() : 0;
    }

    public float getWidth() {
        return page != null ? page.getWidth() : 0;
    }

    public float getHeight() {
        return page != null ? page.getHeight() : 0;
    }

    /**
     * The link of a URL page; null for other pages.
     */
    public String getUrl() {
        return page != null && page.hasUrl() ? page.getUrl() : null;
    }

    /**
     * Key of the page's own content, e.g. the document a web page's editor works on.
     */
    public String getContentKey() {
        return page != null ? page.getContentKey() : null;
    }

    public String getPageGroupUuid() {
        return page != null ? page.getPageGroupUuid() : null;
    }

    public long getGroupId() {
        return page != null ? page.getPageGroupId() : 0;
    }

    /**
     * Uuid of the file the page was made from; empty or null for a page of its own.
     */
    public String getFileUuid() {
        return page != null ? page.getFileUuid() : null;
    }

    public boolean isFromFile() {
        // A null or empty file uuid means the page was not made from a file.
        return !StringUtils.isEmpty(getFileUuid());
    }

    public boolean isFile() {
        return isFromFile();
    }

    /**
     * Name of the file the page was made from, or null.
     */
    public String getFileName() {
        return page != null && page.hasFileName() ? page.getFileName() : null;
    }

    /**
     * Local path of the page's original image, when it is cached; for a web page, its HTML (the vector).
     */
    public String getSourcePath() {
        // A page with an original goes through loadOriginalImage without starting a download. A
        // web page loads its vector, which may start a loader request. Any other page gives null.
        return page != null && hasOriginalImage() ? loadOriginalImage(false)
                : getPageType() == BinderTypes.PageType.PAGE_TYPE_WEB ? loadVector() : null;
    }

    /**
     * The server has the page: it has a sequence.
     */
    public boolean isUploaded() {
        return getSequence() > 0;
    }

    public String getThumbnailUrl() {
        // Delegates to loadThumbnail, so this call may record downloadId and set thumbnailLoading.
        return loadThumbnail();
    }

    public String getFeedThumbnailUrl(FeedItem item) {
        return loadThumbnail(item);
    }

    /**
     * The page's thumbnail as the image loader loads it (its file in the cache); null while it downloads.
     */
    public String getThumbnailKey() {
        return getThumbnailUrl();
    }

    /**
     * Rotation of the page, e.g. 90; 0 when unset.
     */
    public long getRotation() {
        return page != null ? page.getRotation() : 0;
    }

    /**
     * Id of the resource the page was made from, as text: the original's id, e.g. "12". Null when
     * the page has no original resource.
     */
    public String getResourceId() {
        return getOriginalImageId() > 0 ? String.valueOf(getOriginalImageId()) : null;
    }

    /**
     * Number of resources the page carries (vector, background, thumbnail, original ...).
     */
    public int getPageCount() {
        return page != null ? page.getResourcesCount() : 0;
    }

    /**
     * Source path of the last resource this item asked the loader for, e.g. "/board/b1/3/7"; the
     * download manager knows the download by it. Null before any load through a loader.
     */
    public String getDownloadId() {
        return downloadId;
    }

    /**
     * Number of comments on the page; 0 without a page.
     */
    public int getCommentCount() {
        return page != null ? page.getCommentsCount() : 0;
    }
}
