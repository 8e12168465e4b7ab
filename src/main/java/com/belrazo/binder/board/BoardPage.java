/*
 * Wraps one file resource of a board and turns it into a local path or a URI. getPath resolves a
 * local copy synchronously through the presence manager when no cache is set, or through the
 * cache's buildMeetLink otherwise. A pending cache load sets the loading flag, which makes later
 * getPath calls return null until clearLoading, and setProgress records progress only while that
 * flag is set. Video-session resources are copied to a per-user video path, worked out once and
 * reused by getPath and getStreamUri.
 */
package com.belrazo.binder.board;

import com.belrazo.binder.BinderManager;
import com.belrazo.binder.ServerConfig;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.proto.BelrazoMessages.FileInfo;

import java.net.URI;
import java.net.URISyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BoardPage {
    private static final Logger log = LoggerFactory.getLogger(BoardPage.class);

    protected BinderManager app = null;

    protected String boardId = null;
    FileInfo resource = null;
    boolean loading = false;
    /**
     * Load progress between 0 and 1, written only while loading.
     */
    double progress = 0;

    /**
     * Per-user destination of the video copy, computed on first use and then kept.
     */
    private String videoPath = null;
    protected MeetProvider cache = null;

    public BoardPage(BinderManager app) {
        this.app = app;
    }

    public void setLoader(MeetProvider cache) {
        this.cache = cache;
    }

    /**
     * boardId goes into the log lines, the cache link suffix and the server URLs.
     */
    public void setResource(FileInfo rs, String boardId) {
        this.boardId = boardId;
        this.resource = rs;
    }

    public FileInfo getResource() {
        return resource;
    }

    public long getResourceId() {
        return resource != null ? resource.getResourceId() : 0;
    }

    public String getResourceName() {
        return resource != null ? resource.getName() : null;
    }

    public String getResourceKey() {
        return resource != null ? resource.getKey() : null;
    }

    /**
     * Maps by constant name; a resource without a type (a plain file) gives null. Enum.valueOf
     * throws IllegalArgumentException if the resource type has no BinderTypes constant of the same
     * name.
     */
    public BinderTypes.ResourceType getResourceType() {
        return resource != null && resource.hasType() ? BinderTypes.ResourceType.valueOf(resource.getType()) : null;
    }

    public String getResourceLabel() {
        return resource != null ? resource.getLabel() : null;
    }

    public long getResourceSize() {
        return resource != null ? resource.getSize() : 0;
    }

    public String getPath() {
        String path = null;

        if (resource != null && app != null) {
            // While a cache load is pending, no path is returned.
            if (loading) {
                log.debug("board=" + boardId + ", resource=" + resource.getResourceId() + ", still loading");
            } else {
                // A resource with no hash has no cached copy; its temp path, if set, is returned
                // as is.
                if (StringUtils.isEmpty(resource.getHash())) {
                    if (resource.hasTempPath()) {
                        log.debug("board=" + boardId + ", resource=" + resource.getResourceId() + ", tmp " + resource.getTempPath());
                        path = resource.getTempPath();
                    } else {
                        log.debug("board=" + boardId + ", resource=" + resource.getResourceId() + ", path=null");
                    }
                } else {
                    if ( cache == null) {
                        // do a synchronous load
                        path = app.getPresenceManager().resolveLocalPath(resource.getHash());
                    } else {
                        // do a asynchronous load
                        String extra = "/board/" + boardId + "/" + resource.getResourceId();
                        // The page passes itself to the cache along with the board and resource
                        // suffix.
                        path = cache.buildMeetLink(resource.getHash(), extra, this);
                    }
                    if (!StringUtils.isEmpty(path)) {
                        // Video-session resources are served from the copy at the video path, and
                        // the copy is made on each call that resolves a path.
                        if (getResourceType() != null && getResourceType()== BinderTypes.ResourceType.BOARD_RESOURCE_SESSION_AS_VIDEO) {
                            if (videoPath == null) {
                                videoPath = app.getCacheStore().getVideoPath(resource.getKey(), app.getUserSession().getUserId());
                            }
                            app.getCacheStore().copyFile(path, videoPath);
                            path = videoPath;
                        }
                    } else if (path == null) {
                        if (cache == null) {
                            log.debug("board=" + boardId + ", resource=" + resource.getResourceId() + ",no local cache");
                        } else {
                            loading = true;
                            log.debug("board=" + boardId + ", page=" + resource.getResourceId() + ",loading");
                        }
                    }
                }
            }
        }
        return path;
    }

    public URI getUri() {
        URI uri = null;

        if (resource != null && app != null) {
            // Builds serverUrl + /board/{boardId}/{resourceId} with the session user and token as
            // query parameters; a string the URI parser rejects is logged and null is returned.
            String apiCore = ServerConfig.serverUrl;
            String part = "/board/" + boardId + "/" + resource.getResourceId();
            String params = "?c_user=" + app.getUserSession().getUserId() + "&token=" + app.getUserSession().getToken();
            String urlstr = apiCore + part + params;

            try {
                uri = new URI(urlstr);
            } catch (URISyntaxException e) {
                log.error(e.getMessage(), e);
            }
        }
        return uri;
    }

    public URI getStreamUri() {
        // Resolves like getPath but always synchronously and without touching the loading flag;
        // with no local copy it falls back to the same server URL as getUri.
        URI uri = null;
        if (resource != null && app != null) {
            if (StringUtils.isEmpty(resource.getHash())) {
                if (resource.hasTempPath()) {
                    try {
                        uri = new URI(resource.getTempPath());
                    } catch (URISyntaxException e) {
                        log.error(e.getMessage(), e);
                    }
                }
            } else {
                String path = app.getPresenceManager().resolveLocalPath(resource.getHash());
                if (!StringUtils.isEmpty(path)) {
                    if (getResourceType() != null && getResourceType() == BinderTypes.ResourceType.BOARD_RESOURCE_SESSION_AS_VIDEO) {
                        if (videoPath == null) {
                            videoPath = app.getCacheStore().getVideoPath(resource.getKey(), app.getUserSession().getUserId());
                        }
                        app.getCacheStore().copyFile(path, videoPath);
                        log.debug("board=" + boardId + ", resource=" + resource.getResourceId() + ", path=" + videoPath);
                        try {
                            uri = new URI(videoPath);
                        } catch (URISyntaxException e) {
                            log.error(e.getMessage(), e);
                        }
                    } else {
                        try {
                            uri = new URI(path);
                        } catch (URISyntaxException e) {
                            log.error(e.getMessage(), e);
                        }
                    }
                } else {
                    String apiCore = ServerConfig.serverUrl;
                    String part = "/board/" + boardId + "/" + resource.getResourceId();
                    String params = "?c_user=" + app.getUserSession().getUserId() + "&token=" + app.getUserSession().getToken();
                    String urlstr = apiCore + part + params;

                    try {
                        uri = new URI(urlstr);
                    } catch (URISyntaxException e) {
                        log.error(e.getMessage(), e);
                    }
                }
            }
        }
        return uri;
    }

    public void clearLoading() {
        loading = false;
    }

    public void setProgress(double p) {
        // Ignored unless a load is pending; values are clamped to 0..1, so 1.3 becomes 1.0 and
        // -0.2 becomes 0.0.
        if (loading) {
            if (p > 1.0) progress = 1.0;
            else if (p < 0.0) progress = 0.0;
            else progress = p;
        }
    }

    @Override
    public boolean equals(Object obj) {
        // The same instance is always equal, even with no resource.
        if (obj != this) {
            if (!(obj instanceof BoardPage)) {
                return false;
            }
            BoardPage other = (BoardPage) obj;
            // When either id is 0, names decide and both must be non-null and equal. Example: ids
            // 0 and 42 with both names "a.pdf" are equal; ids 7 and 8 are not, whatever the names.
            if (getResourceId() == 0 || other.getResourceId() == 0) {
                String foreignName = getResourceName();
                String localName = other.getResourceName();
                if (foreignName != null && localName != null) {
                    if (!foreignName.equals(localName)) {
                        return false;
                    }
                } else {
                    return false;
                }
            } else {
                if (getResourceId() != other.getResourceId()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Server sequence of the resource; 0 for a resource that exists only locally.
     */
    public long getSequence() {
        return resource != null ? resource.getSequence() : 0;
    }

    /**
     * Uuid of the page group (file) the resource belongs to, or null.
     */
    public String getGroupId() {
        return resource != null && resource.hasPageGroupUuid() ? resource.getPageGroupUuid() : null;
    }

    /**
     * Mime type of the resource, e.g. "application/pdf"; null when it has none.
     */
    public String getMimeType() {
        return resource != null && resource.hasMimeType() ? resource.getMimeType() : null;
    }
}
