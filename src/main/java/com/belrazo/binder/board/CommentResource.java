package com.belrazo.binder.board;

import com.belrazo.binder.BinderManager;
import com.belrazo.binder.offline.OfflineMerger;
import com.belrazo.binder.storage.LocalFileStore;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.proto.BelrazoMessages;

import java.net.URI;
import java.net.URISyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps one comment on a board page and resolves its attached resource against the local cache.
 * The loading flag, progress and cacheKey belong to this instance.
 */
public class CommentResource {
    private static final Logger logger = LoggerFactory.getLogger(CommentResource.class);

    private BinderManager binder = null;
    private MeetProvider localCache = null;
    private ResolverLookup pageRegistry = null;
    private BelrazoMessages.Comment comment = null;
    private Object payload = null;
    private String cacheKey;
    private boolean loading;
    private double progress;
    private String boardId = null;
    private long pageNumber;

    /**
     * Constructor function
     */
    public CommentResource(BinderManager parent) {
        binder = parent;
    }

    /**
     * Getter for the generic payload assigned to this resource.
     *
     * @return the assigned payload reference
     */
    public Object getPayload() {
        return payload;
    }

    /**
     * Setter for the generic payload reference.
     *
     * @param newPayload the new payload reference instance
     */
    public void setPayload(Object newPayload) {
        this.payload = newPayload;
    }

    @Override
    public void finalize() {
        // Releases the cache entry registered by cacheLocally or loadFromCache. While cacheKey is
        // still empty, nothing was registered.
        if (StringUtils.isEmpty(cacheKey) == false) {
            binder.getCacheStore().remove(cacheKey);
        }
    }

    /**
     * Bind the resource to the local cache and the member lookup.
     */
    public void bind(MeetProvider scanner, ResolverLookup pages) {
        this.localCache = scanner;
        this.pageRegistry = pages;
        // Rebinding resets progress but leaves the loading flag as it is.
        this.progress = 0;
    }

    /**
     * Bind the resource to the comment master item.
     */
    public void bindComment(BelrazoMessages.Comment sourceComment, String board, long page) {
        this.comment = sourceComment;
        this.boardId = board;
        this.pageNumber = page;
    }

    /**
     * Getter function
     *
     * @return the unique id of the comment
     */
    public long getCommentId() {
        return (this.comment != null && this.comment.hasCommentId() ? this.comment.getCommentId() : 0);
    }

    /**
     * @return the comment's string id, or null when no comment is bound
     */
    public String getId() {
        return this.comment != null ? this.comment.getId() : null;
    }

    /**
     * Derive a display name from either the comment name or the comment id
     *
     * @return the display name.
     */
    public String getDisplayName() {
        return displayNameOf(this.comment);
    }

    public static String displayNameOf(BelrazoMessages.Comment comment) {
        // Falls back to the numeric id when the name is empty. The comment argument must not be
        // null.
        return (!StringUtils.isEmpty(comment.getName())?comment.getName():String.valueOf(comment.getId()));
    }

    /**
     * Getter function
     *
     * @return the file name
     */
    public String getFileName() {
        return (this.comment != null && this.comment.hasFileName() ? this.comment.getFileName(): null);
    }

    /**
     * Getter function
     *
     * @return the resource name
     */
    public String getResourceName() {
        return (this.comment != null && this.comment.hasResourceName() ? this.comment.getResourceName(): null);
    }

    /**
     * Does this resource point to a valid location.
     * @return true if valid. False otherwsie
     */
    public boolean isResourceValid() {
        return (this.comment != null && this.comment.hasResourceName() && this.comment.hasResourceName() &&
                StringUtils.isNotEmpty(this.comment.getResourceName()));
    }

    /**
     * Getter function
     *
     * @return the target characterizing the link or null if not a link
     */
    public String getLinkTarget() {
        String target = null;

        if (this.comment != null && this.comment.hasCreator() && this.comment.getCreator().hasId()) {
            // Prefers the member's current display name and falls back to the name stored with the
            // creator. Needs bind to have set pageRegistry.
            Member linkUser = pageRegistry.lookupByName(this.comment.getCreator().getId());
            target = (linkUser != null? linkUser.getDisplayName() : this.comment.getCreator().getName());
        }

        return target;
    }

    /**
     * Build the URI of the resource of the comment author.
     *
     * @return the build URI
     */
    public URI buildUri() {
        String uri = null;

        if (this.comment != null && this.comment.hasCreator() && this.comment.getCreator().hasId()) {
            Member linkUser = pageRegistry.lookupByName(this.comment.getCreator().getId());
            if (linkUser == null)
                return null;

            // Without a session key no URI is built.
            String currentUser = BinderManager.getSessionKey();
            if (StringUtils.isEmpty(currentUser))
                return null;
            // When the session user is the comment's creator, a short per-user path replaces the
            // board path.
            boolean couldBePrivate = (currentUser.equals(this.comment.getCreator().getId()));
            BelrazoMessages.UserInfo userInfo = linkUser.getBoardUser().getUser();

            long primary = userInfo.getPrimaryResourceSequence();
            long secondary = userInfo.getSecondaryResourceSequence();
            long tertiary = userInfo.getTertiaryResourceSequence();
            // Takes the first nonzero of primary, secondary and tertiary; e.g. 0, 7, 3 selects 7.
            // If all three are 0, the key is 0.
            long matchKey = (primary != 0? primary : (secondary != 0? secondary : tertiary));
            BelrazoMessages.UserResource userResource = OfflineMerger.findBySequence(userInfo.getResourcesList(), matchKey);
            if (userResource != null) {
                String boardName = userResource.getHash();
                if (boardName == null || boardName.length() == 0) {
                    // For an empty hash the name is derived instead, e.g. user id u1 with sequence
                    // 7 gives u1_7.
                    boardName = userInfo.getId() + "_" + userResource.getSequence();
                }
                // E.g. board B, member M, sequence 7 gives /board/B/user/M/7.
                String commentPath = "/board/" + boardId + "/user/" + linkUser.getId() + "/" + userResource.getSequence();
                if (couldBePrivate) {
                    commentPath = "/user/" + userResource.getSequence();
                }
                uri = localCache.buildMeetLink(boardName, commentPath, this);
                if (uri != null && uri.length() > 0) {
                    try {
                        // A link that does not parse as a URI is logged, and null is returned.
                        return new URI(uri);
                    } catch (URISyntaxException e) {
                        logger.error(e.getMessage(), e);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Getter function
     *
     * @return the resource data size in bytes
     */
    public long getSize() {
        return (this.comment != null && this.comment.hasSize() ? this.comment.getSize(): 0);
    }

    /**
     * Check if the comment is mine or not
     *
     * @return true if I'm the author
     */
    public boolean isCurrentUserOwner() {
        return (comment != null && comment.hasCreator() && comment.getCreator().hasId() &&
                binder.getUserSession().getUserId().equals(comment.getCreator().getId()));
    }

    /**
     * Check if the comment is mine or not
     *
     * @return true if I'm the author
     */
    public boolean isCurrentUserAuthor() {
        return (comment != null && comment.hasCreator() && comment.getCreator().hasId() &&
                binder.getUserSession().getUserId().equals(comment.getCreator().getId()));
    }

    /**
     * Determine if the resource is represented by a local or cached location.
     *
     * @return true if the comment data is offline
     */
    public boolean isAvailable() {
        boolean isLocal = true;

        if (this.comment != null) {
            long resourceId = comment.getResourceId();
            // Resource id 0 means the content exists only as a temp file, so availability depends
            // on having a temp path.
            if (resourceId == 0) {
                isLocal = comment.hasTempPath();
            } else {
                BelrazoMessages.FileInfo cache = null;
                // With a page number, the page-level entry is tried first and then the binder-wide
                // one. A page number of 0 or below looks up the board entry.
                if (pageNumber > 0) {
                    cache = this.localCache.findMeet(resourceId, pageNumber);
                    if (cache == null)
                        cache = this.localCache.findBinder(resourceId);
                } else {
                    cache = this.localCache.findBoard(resourceId);
                }
                // Only a cache entry with a nonempty hash counts as available.
                isLocal = (cache != null && cache.hasHash() == true && StringUtils.isEmpty(cache.getHash()) == false);
            }
        } else {
            isLocal = false;
        }

        return isLocal;
    }

    public long getFileSize() {
        long fileSize = 0;
        if (comment != null) {
            // A positive size on the comment wins. Otherwise the cached file info is consulted,
            // and 0 is returned when neither has a size.
            if (comment.getFileSize() > 0)
                fileSize = comment.getFileSize();
            else if (comment.hasResourceId()) {
                long resourceId = comment.getResourceId();
                if (resourceId > 0) {
                    BelrazoMessages.FileInfo cache = null;
                    if (pageNumber > 0) {
                        cache = this.localCache.findMeet(resourceId, pageNumber);
                        if (cache == null)
                            cache = this.localCache.findBinder(resourceId);
                    } else {
                        cache = this.localCache.findBoard(resourceId);
                    }
                    if (cache != null)
                        fileSize = cache.getFileSize();
                }
            }
        }
        return fileSize;
    }

    public long getResourceSize() {
        long resourceSize = 0;
        if (this.comment != null && this.comment.hasResourceId()) {
            long resourceId = this.comment.getResourceId();
            // A temp file is measured on disk, and otherwise the cached content size is used.
            // Without a resource id the size is 0.
            if (resourceId == 0) {
                if (this.comment.hasTempPath()) {
                    resourceSize = LocalFileStore.fileSize(this.comment.getTempPath());
                }
            } else {
                BelrazoMessages.FileInfo cache = null;
                if (pageNumber > 0) {
                    cache = this.localCache.findMeet(resourceId, pageNumber);
                    if (cache == null)
                        cache = this.localCache.findBinder(resourceId);
                } else {
                    cache = this.localCache.findBoard(resourceId);
                }
                if (cache != null) {
                    resourceSize = cache.getContentSize();
                }
            }
        }

        return resourceSize;
    }

    /**
     * Make sure the local resource is cached in local storage and return the persisted key name.
     */
    public String cacheLocally() {
        // Returns the temp path for content held only locally, or the cache key mapped to the
        // resolved link. Returns null when nothing resolves.
        String retval = null;

        if (this.comment != null && this.comment.hasResourceId()) {
            long resourceId = this.comment.getResourceId();
            if (resourceId == 0) {
                if (this.comment.hasTempPath()) {
                    logger.debug("board=" + boardId + ", page=" + pageNumber + ", comment=" + comment.getId() + ", resource=tmp " + this.comment.getTempPath());
                    retval = this.comment.getTempPath();
                }
            } else {
                BelrazoMessages.FileInfo cache = null;
                if (pageNumber > 0) {
                    cache = this.localCache.findMeet(resourceId, pageNumber);
                    if (cache == null)
                        cache = this.localCache.findBinder(resourceId);
                } else {
                    cache = this.localCache.findBoard(resourceId);
                }
                if (cache != null && cache.hasHash() == true && cache.getHash().length() != 0) {
                    // The path always includes the page number, e.g. /board/B/0/42 for page 0 and
                    // resource 42.
                    String path = "/board/" + boardId + "/" + pageNumber + "/" + resourceId;
                    String link = this.localCache.buildMeetLink(cache.getHash(), path, this);
                    if (StringUtils.isEmpty(link) == false) {
                        // The key is created once per instance and then reused, so repeated calls
                        // map new links to the same key that finalize removes.
                        if (StringUtils.isEmpty(cacheKey)) {
                            cacheKey = binder.getCacheStore().createKey(cache.getName(), binder.getUserSession().getUserId());
                        }
                        binder.getCacheStore().put(link, cacheKey);
                        retval = cacheKey;
                    }
                }
            }
        }

        return retval;
    }

    /**
     * Getter routine for the current temp placeholder file.
     *
     * @return the temp file when not available in cache.
     */
    public String getTempResource() {
        return (this.comment != null && this.comment.hasTempPath() ? this.comment.getTempPath() : null);
    }

    /**
     * Mark the resource as no longer loading
     */
    public void resetLoading() {
        this.loading = false;
    }

    /**
     * Setter for the loading progress
     *
     * @param current the new progress value.
     */
    public void setProgress(double current) {
        // Progress is recorded only while loading and is clamped to 0..1, e.g. 1.4 becomes 1 and
        // -0.2 becomes 0.
        if (this.loading == true) {
            if (current > 1) {
                this.progress = 1;
            } else if (current < 0) {
                this.progress = 0;
            } else {
                this.progress = current;
            }
        }
    }

    /**
     * Getter routine
     *
     * @return the content type
     */
    public String getContentType() {
        return (this.comment != null && this.comment.hasMedia() ? this.comment.getMedia().getContentType() : null);
    }

    /**
     * Getter routine
     *
     * @return the media duration
     */
    public long getDuration() {
        return (this.comment != null && this.comment.hasMedia() ? this.comment.getDuration() : 0);
    }

    /**
     * Getter function
     *
     * @return the pending state
     */
    public boolean isPending() {
        // With no comment bound, the resource reports itself as pending.
        return (this.comment != null ? this.comment.getPending() : true);
    }

    /**
     * Getter function
     *
     * @return the member who created the comment
     */
    public Member getOrCreatePage() {
        Member senderBinder = null;
        // When the lookup has no match, a new Member is built from the creator stored in the
        // comment.
        if (this.comment != null && this.comment.hasCreator() == true && pageRegistry != null) {
            senderBinder = pageRegistry.lookupByName(this.comment.getCreator().getId());
        }
        if (senderBinder == null) {
            senderBinder = new Member(binder);
            senderBinder.setMeetProvider(localCache);
            senderBinder.setUser(this.comment.getCreator(), boardId);
        }
        return senderBinder;
    }

    /**
     * Look up the comment resource in the local cache; when it is not cached yet,
     * mark the resource as loading.
     *
     * @return the localized resource file or null if loading required
     */
    public String loadFromCache(FeedItem item) {
        String filename = null;
        // Does nothing while a load is in progress, so it returns null until resetLoading is
        // called.
        if (this.loading == false && this.comment != null) {
            long resourceId = comment.getResourceId();
            if (resourceId == 0) {
                if (comment.hasTempPath()) {
                    filename = comment.getTempPath();
                }
            } else {
                BelrazoMessages.FileInfo cache = null;
                if (pageNumber > 0) {
                    cache = this.localCache.findMeet(resourceId, pageNumber);
                    if (cache == null)
                        cache = this.localCache.findBinder(resourceId);
                } else {
                    cache = this.localCache.findBoard(resourceId);
                }
                if (cache != null && StringUtils.isEmpty(cache.getHash()) == false) {
                    String path;
                    // Unlike cacheLocally, a page number of 0 or below drops the page segment,
                    // e.g. /board/B/42.
                    if (pageNumber > 0) {
                        path = "/board/" + boardId + "/" + pageNumber + "/" + resourceId;
                    } else {
                        path = "/board/" + boardId + "/" + resourceId;
                    }
                    String link = this.localCache.buildMeetLink(cache.getHash(), path, item);
                    if (StringUtils.isEmpty(link) == false) {
                        if (StringUtils.isEmpty(cacheKey)) {
                            cacheKey = binder.getCacheStore().createKey(cache.getName(), binder.getUserSession().getUserId());
                        }
                        binder.getCacheStore().put(link, cacheKey);
                        filename = cacheKey;
                    } else {
                        // Start the local load of cached comment
                        if (this.localCache == null) {
                            logger.debug("board=" + boardId + ", page=" + pageNumber + ",comment=no local cache");
                        } else {
                            // Later calls return null until resetLoading clears this flag.
                            this.loading = true;
                            logger.debug("board=" + boardId + ", page=" + pageNumber + ",comment=loading");
                        }
                    }
                }
            }
        }

        return filename;
    }

    public long getSequence() {
        return this.comment != null ? this.comment.getSequence() : 0;
    }

    public long getRevision() {
        return this.comment != null ? this.comment.getRevision() : 0;
    }

    /**
     * The comment's text; null without a comment.
     */
    public String getText() {
        return this.comment != null ? this.comment.getText() : null;
    }

    public boolean isRichText() {
        return this.comment != null && this.comment.hasRichText() && !StringUtils.isEmpty(this.comment.getRichText());
    }

    public String getRichText() {
        return this.comment != null ? this.comment.getRichText() : null;
    }

    public boolean isDeleted() {
        return this.comment != null && this.comment.getDeleted();
    }

    /**
     * A voice comment: its media is audio.
     */
    public boolean isVoice() {
        String contentType = getContentType();
        return contentType != null && contentType.startsWith("audio");
    }

    public long getCreatedTime() {
        return this.comment != null ? this.comment.getCreatedTime() : 0;
    }

    /**
     * The id of the meet roster the comment was made from, or null when it carries none.
     */
    public String getRosterId() {
        return this.comment != null && this.comment.hasRoster() ? this.comment.getRoster().getId() : null;
    }

    /**
     * The member who wrote the comment; see getOrCreatePage.
     */
    public Member getCreator() {
        return getOrCreatePage();
    }
}
