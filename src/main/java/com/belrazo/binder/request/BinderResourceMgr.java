/*
 * Keeps a per-user cache of resource files keyed by hash, and runs the HTTP transfers that fill
 * it. Callers queue downloads through fetchResource and uploads through the upload methods.
 * processDownloadQueue and processUploadQueue start at most two downloads and one upload at a
 * time, and only while enabled. HttpManager reports back through the HttpCallback methods, which
 * move or copy finished files into the cache store, record them with cacheResource, post the
 * outcome to the request's listener through the Reactor, and start the next queued item. loadUser
 * must run first, since it sets userId and rebuilds resourceMap, resourceOrderQueue and totalSize
 * from disk.
 */
package com.belrazo.binder.request;

import com.google.protobuf.InvalidProtocolBufferException;
import com.belrazo.binder.BinderManager;
import com.belrazo.binder.ServerConfig;
import com.belrazo.binder.http.HttpCallback;
import com.belrazo.binder.http.HttpManager;
import com.belrazo.binder.reactor.Reactor;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.binder.util.timer.Tickable;
import com.belrazo.proto.BelrazoMessages.Comment;
import com.belrazo.proto.BelrazoMessages.BoardInfo;
import com.belrazo.proto.BelrazoMessages.BoardPage;
import com.belrazo.proto.BelrazoMessages.BoardTodo;
import com.belrazo.proto.BelrazoMessages.FileInfo;
import com.belrazo.proto.BelrazoMessages.FileResource;
import com.belrazo.proto.BelrazoMessages.OfflineRequest;
import com.belrazo.proto.BelrazoMessages.RequestItem;
import com.belrazo.proto.BelrazoMessages.RequestParamType;
import com.belrazo.proto.BelrazoMessages.ResourceIndex;
import com.belrazo.proto.BelrazoMessages.Response;
import com.belrazo.proto.BelrazoMessages.ResponseCode;
import com.belrazo.proto.BelrazoMessages.UserInfo;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BinderResourceMgr implements HttpCallback, Tickable {
    private static final Logger logger = LoggerFactory.getLogger(BinderResourceMgr.class);
    private BinderManager binder = null;
    private String userId = null;
    /**
     * Pending uploads in first-in, first-out order. Every access synchronizes on the list itself,
     * and processUploadQueue always takes from index 0.
     */
    private List<Request> uploadQueue = new ArrayList<>();
    /**
     * Pending downloads, guarded by synchronizing on the list. fetchResource inserts at index 0,
     * so the newest request is the next one started.
     */
    private List<Request> downloadQueue = new ArrayList<>();
    /**
     * Hash to ResourceOrder (createdAt and hash) for each cached resource. cacheResource and
     * removeResource keep its keys equal to resourceMap's keys and log an error if the sizes drift
     * apart.
     */
    private ConcurrentHashMap<String, ResourceOrder> resourceOrderQueue = new ConcurrentHashMap<>();
    /**
     * Sum of getSize() over every FileResource in resourceMap. It is adjusted on each add, replace
     * and remove, and periodicCleanup compares it with the binder's limit.
     */
    private long totalSize = 0L;
    /**
     * Hash to path for items being uploaded. fetchResource and processDownloadQueue answer from it
     * without downloading, and onSuccess removes entries once their upload succeeds.
     */
    private ConcurrentHashMap<String, String> uploadedPaths = new ConcurrentHashMap<>();
    /**
     * Hash to FileResource for each file in the current user's cache. saveResourceIndex writes
     * exactly this map out.
     */
    private ConcurrentHashMap<String, FileResource> resourceMap = new ConcurrentHashMap<>();
    /**
     * Set whenever resourceMap changes or an entry's updatedAt is touched. saveResourceIndex
     * writes only while it is set and clears it afterwards.
     */
    private boolean dirty = false;
    /**
     * Uploads in flight: raised in startUpload, lowered in the failure and success callbacks.
     * canUploadMore caps it at one.
     */
    private int uploadingCount = 0;
    /**
     * Downloads in flight: raised in startDownload, lowered in onFailure and onComplete.
     * canDownloadMore caps it at two.
     */
    private int downloadingCount = 0;
    /**
     * Gates both queue processors. loadUser sets it from connectivity and setEnabled changes it
     * afterwards. While false, requests only accumulate in the queues.
     */
    private boolean enabled = false;
    /**
     * Cleared when a RESOURCE_UPLOAD_IMMEDIATELY request reaches onFailure or onSuccess.
     */
    private HttpManager immediateTask = null;
    /**
     * Counts periodicCleanup calls. It is reset to 0 each time the index is saved.
     */
    private int tickCount = 0;

    public BinderResourceMgr(BinderManager b) {
        this.binder = b;
    }

    /**
     * Switches to a user and rebuilds all in-memory state from the cache store. Queues and maps
     * are cleared first. Saved index entries whose hash has a file on disk are cached with that
     * file's current length, and each leftover disk file is then cached as a new resource. Index
     * entries without a file are not cached. Example: index {a, b} with files {a, c} yields a
     * (from the index, dirty unchanged) and c (new, dirty set).
     */
    public void loadUser(String userId) {
        this.userId = userId;
        synchronized (this.uploadQueue) {
            this.uploadQueue.clear();
        }

        synchronized (this.downloadQueue) {
            this.downloadQueue.clear();
        }

        this.uploadedPaths.clear();
        this.resourceMap.clear();
        this.resourceOrderQueue.clear();
        this.totalSize = 0L;
        // Keyed by hash: the index lookup uses item.getHash() and the second pass uses each file's
        // name as its hash.
        Map<String, File> files = this.binder.getCacheStore().listResourceFiles(userId);
        ResourceIndex index = this.binder.getCacheStore().loadResourceIndex(userId);
        if (index != null) {
            Iterator itor = index.getResourcesList().iterator();

            while (itor.hasNext()) {
                FileResource item = (FileResource) itor.next();
                String next = item.getHash();
                File file = files.get(next);
                long fileSize = file != null ? file.length() : 0L;
                File f = files.get(next);
                if (f != null) {
                    // The stored entry keeps every indexed field but takes its size from the file
                    // actually on disk.
                    FileResource builder = FileResource.newBuilder().mergeFrom(item)
                            .setSize(fileSize).build();
                    cacheResource(builder);
                    // Removing each match leaves only files the index does not know about for the
                    // second pass.
                    files.remove(next);
                }
            }
        }

        // Files on disk that are missing from the saved index are added as new resources.
        if (files != null) {
            Iterator itor = files.values().iterator();

            while (itor.hasNext()) {
                File file = (File) itor.next();
                String next = file.getName();
                long size = file != null ? file.length() : 0L;
                // Unindexed files get the load time as both createdAt and updatedAt, so age-based
                // eviction counts from this load.
                long time = System.currentTimeMillis();
                FileResource builder = FileResource.newBuilder().setHash(next)
                        .setCreatedAt(time)
                        .setUpdatedAt(time).setSize(size).build();
                cacheResource(builder);
                // The in-memory set now differs from the saved index, so the next save rewrites
                // it.
                dirty = true;
            }
        }

        logger.debug("user_id=" + userId + ", resources_count=" + resourceMap.size());
        // Transfers start only if connectivity is available when the user loads. Later changes
        // must come through setEnabled.
        this.enabled = this.binder.isConnectivityAvailable();
    }

    /**
     * Returns the cache path for a known hash, or null if the hash is null or not cached. A hit
     * also rewrites the entry with updatedAt set to now and marks the index dirty. createdAt is
     * carried over by mergeFrom, so the entry's place in eviction order does not change.
     */
    public String getLocalPath(String hash) {
        if (hash == null) {
            return null;
        } else {
            FileResource fr = resourceMap.get(hash);
            if (fr != null) {
                FileResource fr2 = FileResource.newBuilder().mergeFrom(fr)
                        .setUpdatedAt(System.currentTimeMillis()).build();
                cacheResource(fr2);
                dirty = true;
                return binder.getCacheStore().getResourcePath(hash, userId);
            } else
                return null;
        }
    }

    /**
     * Returns a local path at once when the hash is cached or is being uploaded. Otherwise it
     * queues a download of the server path into a temp file and returns null; the result then
     * reaches the listener with key as its tag. Example: an uncached hash h with path /f/1 queues
     * a request for serverUrl + /f/1 that writes to getTmpPath(h, userId).
     */
    public String fetchResource(String hash, String path, RequestListener listener, Object key) {
        String url = getLocalPath(hash);
        if (url == null) {
            if (hash != null) {
                url = uploadedPaths.get(hash);
                if (url != null) {
                    logger.debug("uploading item, hash=" + hash + ", path=" + url);
                    return url;
                }
            }

            // The server URL is built from path, while the hash only names the temp and cache
            // files.
            url = buildUrl(path);
            String tmpPath = this.binder.getCacheStore().getTmpPath(hash, this.userId);
            Request request = new Request(url, tmpPath, hash,
                    ResourceType.RESOURCE_DOWNLOAD, listener, key);
            synchronized (this.downloadQueue) {
                logger.debug(
                        "no cached item, hash=" + hash + ", url=" + path + ", dqueue_count=" + this.downloadQueue
                                .size());
                // Index 0 lets a fresh request start before older queued ones once a slot frees.
                this.downloadQueue.add(0, request);
            }

            // Starts it now if a download slot is free and the manager is enabled. Otherwise it
            // waits for a completion callback or for setEnabled.
            this.processDownloadQueue();
            url = null;
        }

        return url;
    }

    /**
     * Queues an active, unpaused upload, with the same return codes as queueUpload.
     */
    public int uploadFile(String path, String uri, RequestListener listener, Object body) {
        return this.queueUpload(path, uri, true, false, listener, body);
    }

    /**
     * Queues an upload of an existing regular file to serverUrl + uri with a null hash. Returns
     * 10001 once queued, even if the transfer has not begun, and 404 when the path is missing or
     * not a file, in which case nothing is queued.
     */
    public int queueUpload(String path, String uri, boolean active, boolean paused,
                           RequestListener listener, Object body) {
        File f = new File(path);
        boolean exists = f.exists();
        boolean isfile = f.isFile();
        int error;
        if (exists && isfile) {
            String url = buildUrl(uri);
            Request request = new Request(url, path, (String) null, ResourceType.RESOURCE_UPLOAD,
                    listener, body);
            // A paused flag makes onSuccess delete the source file instead of copying it into the
            // cache.
            request.setPaused(paused);
            request.setActive(active);
            synchronized (this.uploadQueue) {
                this.uploadQueue.add(request);
            }

            this.processUploadQueue();
            error = 10001;
        } else {
            logger.error("path=" + path + ", exist=" + exists + ", isFile=" + isfile);
            error = 404;
        }

        return error;
    }

    /**
     * One upload at a time.
     */
    private boolean canUploadMore() {
        return this.uploadingCount < 1;
    }

    /**
     * Two concurrent downloads.
     */
    private boolean canDownloadMore() {
        return this.downloadingCount < 2;
    }

    /**
     * Starts at most one upload per call. The next one is pulled when that upload's callback
     * lowers uploadingCount and calls back here.
     */
    public void processUploadQueue() {
        if (this.enabled && this.canUploadMore()) {
            synchronized (this.uploadQueue) {
                if (this.uploadQueue.size() > 0) {
                    // Removal happens under the queue lock, so no other caller can start the same
                    // request.
                    this.startUpload(this.uploadQueue.remove(0));
                }
            }
        }
    }

    /**
     * Takes requests from the head until one real download starts. Requests whose hash is already
     * cached or being uploaded are answered with notifyCompleted and skipped. One call can
     * therefore complete several requests but starts at most one transfer. Requests with a null or
     * empty hash are always downloaded.
     */
    public void processDownloadQueue() {
        if (this.enabled && this.canDownloadMore()) {
            synchronized (this.downloadQueue) {
                while (this.downloadQueue.size() > 0) {
                    Request request = this.downloadQueue.remove(0);
                    // Requests already cached or being uploaded are answered without a download.
                    if (request.getFileName() != null && request.getFileName().length() > 0) {
                        if (resourceMap.get(request.getFileName()) != null) {
                            logger.debug("cached url=" + request.getUrl() + ", hash=" + request.getFileName() + ", dqueue_count=" + this.downloadQueue.size());
                            String hash = request.getFileName();
                            String localPath = request.getPath();
                            if (!StringUtils.isEmpty(hash)) {
                                // Cached items report the cache store path, not the request's temp
                                // path.
                                localPath = binder.getCacheStore().getResourcePath(hash, userId);
                            }

                            notifyCompleted(request, request.getTag(), request.getUrl(), localPath, (Response) null, (OfflineRequest) null);
                            continue;
                        }

                        String uploadingPath = uploadedPaths.get(request.getFileName());
                        if (uploadingPath != null) {
                            logger.debug("uploading item path=" + uploadingPath + ", hash=" + request.getFileName());
                            // An item still uploading is reported with the request's own temp
                            // path.
                            notifyCompleted(request, request.getTag(), request.getUrl(), request.getPath(), (Response) null, (OfflineRequest) null);
                            continue;
                        }
                    }

                    this.startDownload(request);
                    // The loop ends here, leaving the rest queued. The download's completion
                    // callback calls this method again for the next request.
                    break;
                }
            }
        }
    }


    /**
     * Claims the upload slot before dispatching. Plain uploads send the file at getPath, and
     * multipart requests send their body and path-to-hash header map. Each transfer carries the
     * session's cookie header and names this manager as callback, with the request as tag.
     */
    private void startUpload(Request request) {
        logger.info("upload queue item, url=" + request.getUrl() + ", path=" + request.getPath() + ", hash=" + request.getFileName() + ", type=" + request.getType());
        HttpManager task = new HttpManager();
        ++this.uploadingCount;
        if (request.getType() == ResourceType.RESOURCE_UPLOAD) {
            task.uploadFile(request.getUrl(), request.getPath(), this.binder.getUserSession().buildCookieHeader(), this, request);
        } else if (request.getType() == ResourceType.RESOURCE_UPLOAD_MULTIPART) {
            MultipartRequest r = (MultipartRequest) request;
            task.sendRequest(r.getUrl(), r.getBody(), r.getHeaders(), this.binder.getUserSession().buildCookieHeader(), this, r);
        } else {
            logger.error("not support, type=" + request.getType() + ", path=" + request.getPath());
        }
    }

    /**
     * Downloads getUrl into the request's temp path. onComplete later moves the file into the
     * cache under its hash.
     */
    private void startDownload(Request request) {
        String url = request.getPath();
        logger.info("download queue item, url=" + request.getUrl() + ", tmp path=" + request.getPath() + ", hash=" + request.getFileName() + ", type=" + request.getType());
        HttpManager task = new HttpManager();
        ++this.downloadingCount;
        task.download(request.getUrl(), url, this.binder.getUserSession().buildCookieHeader(), this, request);
    }

    /**
     * Only a real change has any effect. Turning on starts one download and one upload from the
     * queues. Turning off only stops new starts and leaves running transfers alone.
     */
    public void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (this.enabled) {
                this.processDownloadQueue();
                this.processUploadQueue();
            }
        }

    }

    /**
     * Forwards progress to the request's listener with the caller's key and the request URL. The
     * tag must be the Request passed when the transfer was started.
     */
    @Override
    public void onProgress(HttpManager task, Object tag, String url, long progress, long fileSize) {
        Request request = (Request) tag;
        if (request != null && request.getListener() != null) {
            request.getListener().onProgress(request.getTag(), request.getUrl(), progress, fileSize);
        }

    }

    /**
     * Transport failure. A 407 is first reported to the binder as a proxy authorization failure.
     * The listener then gets an error, and the slot for the request type is released so its queue
     * can advance.
     */
    @Override
    public void onFailure(HttpManager task, Object tag, String url, int errCode) {
        if (errCode == 407 && this.binder != null) {
            logger.error("BinderResourceMgr, onHttpError=" + 408);
            binder.onProxyAuthorizationFailed();
        }

        Request request = (Request) tag;
        if (request != null) {
            logger.error("type=" + request.getType() + ", failed, error=" + errCode + ", url=" + request.getUrl() + ", path=" + request.getPath());
            if (request.getListener() != null) {
                OfflineRequest mr = null;
                if (request.getType() == ResourceType.RESOURCE_UPLOAD_MULTIPART) {
                    mr = ((MultipartRequest) request).getBody();
                }

                Response rs = null;
                // Download listeners get no Response. Upload listeners get one whose code is
                // errCode mapped by ResponseCode.forNumber, or RESPONSE_ERROR_FAILED when no enum
                // value matches.
                if (request.getType() != ResourceType.RESOURCE_DOWNLOAD) {
                    ResponseCode code = ResponseCode.forNumber(errCode);
                    rs = Response.newBuilder().setCode(code == null ? ResponseCode.RESPONSE_ERROR_FAILED : code).build();
                }

                this.notifyError(request, request.getTag(), request.getUrl(), errCode, rs, mr);
            }

            // Without this release the counters would stay at their cap and every later queued
            // request would wait forever.
            switch (request.getType()) {
                case RESOURCE_DOWNLOAD:
                    --this.downloadingCount;
                    this.processDownloadQueue();
                    break;
                case RESOURCE_UPLOAD:
                case RESOURCE_UPLOAD_MULTIPART:
                    --this.uploadingCount;
                    this.processUploadQueue();
                    break;
                case RESOURCE_UPLOAD_IMMEDIATELY:
                    this.immediateTask = null;
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Download result. On a 2xx code with a hash, the temp file is moved to the hash's cache path.
     * If the move works, the file is cached with its size and the listener gets the cache path;
     * otherwise it gets the temp path. Any other code deletes the temp file and sends an error.
     */
    @Override
    public void onComplete(HttpManager t, Object tag, String url, int errCode) {
        if (errCode == 407 && this.binder != null) {
            logger.error("BinderResourceMgr, onHttpCompleted=" + 408);
            binder.onProxyAuthorizationFailed();
        }

        Request task = (Request) tag;
        if (task != null) {
            // Any 200 to 299 status counts as success. Requests without a hash are completed with
            // their own path and are not cached.
            if (errCode >= 200 && errCode <= 299) {
                logger.info("download ok, url=" + task.getUrl() + ", tmp path=" + task.getPath() + ", hash=" + task.getFileName() + ", type=" + task.getType());
                if (task.getFileName() != null && task.getFileName().length() != 0) {
                    String newUrl = this.binder.getCacheStore().getResourcePath(task.getFileName(), this.userId);
                    boolean resource = this.binder.getCacheStore().moveFile(task.getPath(), newUrl);
                    logger.info("downloaded, url=" + task.getUrl() + ", path=" + task.getPath() + ", hash=" + task.getFileName() + ", move=" + resource);
                    // The size comes from the target path and is used only when the move reported
                    // success.
                    long fileSize = (new File(newUrl)).length();
                    long time = System.currentTimeMillis();
                    FileResource fr = FileResource.newBuilder().setHash(task.getFileName())
                            .setCreatedAt(time).setUpdatedAt(time).setSize(fileSize).build();
                    if (resource) {
                        this.cacheResource(fr);
                        this.dirty = true;
                    }
                    // A failed move leaves the file at the temp path, so that is the path the
                    // listener is told.
                    if (!resource) {
                        newUrl = task.getPath();
                    }

                    this.notifyCompleted(task, task.getTag(), task.getUrl(), newUrl, (Response) null, (OfflineRequest) null);
                } else {
                    this.notifyCompleted(task, task.getTag(), task.getUrl(), task.getPath(), (Response) null, (OfflineRequest) null);
                }
            } else {
                logger.error("download failed, error=" + errCode + ", url=" + task.getUrl() + ", tmp path=" + task.getPath() + ", hash=" + task.getFileName() + ", type=" + task.getType());
                // No partial download remains at the temp path after a failure.
                this.binder.getCacheStore().deleteFile(task.getPath());
                this.notifyError(task, task.getTag(), (String) null, errCode, (Response) null, (OfflineRequest) null);
            }

            // Only RESOURCE_DOWNLOAD requests release a download slot here, and that release pulls
            // the next queued request.
            if (task.getType() == ResourceType.RESOURCE_DOWNLOAD) {
                --this.downloadingCount;
                this.processDownloadQueue();
            }
        }

    }

    /**
     * Upload result with a response body. On a 2xx code the uploaded files are cached under their
     * hashes, their uploadedPaths entries are dropped, and the listener gets notifyKeyedCompleted
     * with the server Response and the OfflineRequest body. Other codes send notifyError. Either
     * way the upload slot is then released, or immediateTask is cleared.
     */
    @Override
    public void onSuccess(HttpManager t, Object tag, String url, int errCode, String contentType,
                          byte[] data) {
        if (errCode == 407 && this.binder != null) {
            logger.error("BinderResourceMgr, onHttpCompleted=" + 408);
            binder.onProxyAuthorizationFailed();
        }

        Request task = (Request) tag;
        Response e = null;
        // Only protobuf bodies are parsed. A parse failure is logged and leaves e null, which is
        // handled below.
        if ("application/x-protobuf".equals(contentType)) {
            try {
                e = Response.parseFrom(data);
            } catch (InvalidProtocolBufferException e1) {
                logger.error(e1.getMessage(), e1);
            }
        } else if (task != null) {
            logger.error("upload response not supported, mime=" + contentType + ", url=" + task.getUrl() + ", path=" + task.getPath());
        }

        if (task != null) {
            // A missing or unparsable body becomes a RESPONSE_ERROR_FAILED response with message
            // "No response.", so listeners always receive a Response.
            if (e == null) {
                Response.Builder builder = Response.newBuilder();
                builder.setCode(ResponseCode.RESPONSE_ERROR_FAILED);
                builder.setMessage("No response.");
                e = builder.build();
            }

            if (errCode >= 200 && errCode <= 299) {
                logger.info("upload ok, url=" + task.getUrl() + ", path=" + task.getPath() + ", hash=" + task.getFileName() + ", type=" + task.getType());
                // Cache path of the request's own hash. For a single upload, a source already at
                // this path needs no copy.
                String response1 = this.binder.getCacheStore().getResourcePath(task.getFileName(), this.userId);
                boolean newUrl;
                if (task.getType() == ResourceType.RESOURCE_UPLOAD) {
                    // The file already sits at its cache path, so only the uploading entry is
                    // dropped and nothing is copied.
                    if (task.getPath().equals(response1)) {
                        logger.warn("");
                        this.uploadedPaths.remove(task.getFileName());
                    } else if (task.getFileName() != null && task.getFileName().length() != 0) {
                        // A paused upload has its source file deleted instead of being copied into
                        // the cache.
                        if (task.isPaused() && task.getPath() != null) {
                            this.binder.getCacheStore().deleteFile(task.getPath());
                        } else {
                            response1 = this.binder.getCacheStore().getResourcePath(task.getFileName(), this.userId);
                            newUrl = this.binder.getCacheStore().copyFile(task.getPath(), response1);
                            logger.info("uploaded resource, url=" + task.getUrl() + ", path=" + task.getPath() + ", hash=" + task.getFileName() + ", copy=" + newUrl);
                            // The new entry's size is read from the cache path after the copy.
                            long fileSize = (new File(response1)).length();
                            long time = System.currentTimeMillis();
                            FileResource fr = FileResource.newBuilder().setHash(task.getFileName()).setCreatedAt(time).setUpdatedAt(time).setSize(fileSize).build();
                            this.cacheResource(fr);
                            this.dirty = true;
                        }

                        this.uploadedPaths.remove(task.getFileName());
                    } else {
                        logger.error("uploaded resource, url=" + task.getUrl() + ", path=" + task.getPath() + ", empty hash");
                    }
                } else if (task.getType() == ResourceType.RESOURCE_UPLOAD_MULTIPART) {
                    // Each header entry maps a source path to its hash. An entry with a nonempty
                    // hash is copied into the cache, unless the request is paused with a path, and
                    // its uploadedPaths entry is dropped. An entry with an empty hash is only
                    // logged.
                    Iterator paths = ((MultipartRequest) task).getHeaders().keySet()
                            .iterator();

                    while (paths.hasNext()) {
                        String path = (String) paths.next();
                        String hash = ((MultipartRequest) task).getHeaders().get(path);
                        if (hash != null && hash.length() != 0) {
                            if (!task.isPaused() || task.getPath() == null) {
                                // Skips the copy when the source equals response1, which holds the
                                // request hash's path on the first entry and the previous entry's
                                // cache path afterwards.
                                if (!response1.equals(path)) {
                                    response1 = this.binder.getCacheStore().getResourcePath(hash, this.userId);
                                    newUrl = this.binder.getCacheStore().copyFile(path, response1);
                                    logger.info("uploaded multipart resource, url=" + task.getUrl() + ", path=" + path + ", hash=" + hash + ", copy=" + newUrl);
                                    long fileSize = (new File(response1)).length();
                                    long time = System.currentTimeMillis();
                                    FileResource fr = FileResource.newBuilder().setHash(hash).setCreatedAt(time).setUpdatedAt(time).setSize(fileSize).build();
                                    this.cacheResource(fr);
                                    this.dirty = true;
                                }
                            } else {
                                this.binder.getCacheStore().deleteFile(task.getPath());
                            }

                            // Dropped whether the file was copied or deleted, so lookups stop
                            // returning the uploading path.
                            this.uploadedPaths.remove(hash);
                        } else {
                            logger.error("uploaded multipart resource, url=" + task.getUrl() + ", path=" + path + ", empty hash");
                        }
                    }
                }

                // Multipart requests return their OfflineRequest through MultipartRequest's
                // getBody; plain ones use the body given to setBody.
                OfflineRequest body = task.getBody();
                if (task.getType() == ResourceType.RESOURCE_UPLOAD_MULTIPART) {
                    body = ((MultipartRequest) task).getBody();
                }

                this.notifyKeyedCompleted(task, task.getTag(), task.getUrl(), task.getPath(), e, body);
            } else {
                logger.error("upload failed, error=" + errCode + ", url=" + task.getUrl() + ", path=" + task.getPath());
                if (task.getListener() != null) {
                    OfflineRequest o = null;
                    if (task.getType() == ResourceType.RESOURCE_UPLOAD_MULTIPART) {
                        o = ((MultipartRequest) task).getBody();
                    }

                    this.notifyError(task, task.getTag(), (String) null, errCode, e, o);
                }
            }

            // Releases the upload slot only for the two queued upload types; an immediate upload
            // just clears immediateTask.
            if (task.getType() == ResourceType.RESOURCE_UPLOAD || task.getType() == ResourceType.RESOURCE_UPLOAD_MULTIPART) {
                --this.uploadingCount;
                this.processUploadQueue();
            } else if (task.getType() == ResourceType.RESOURCE_UPLOAD_IMMEDIATELY) {
                this.immediateTask = null;
            }
        }

    }

    /**
     * Redirects change no state: nothing is queued, released or reported here.
     */
    @Override
    public void onRedirect(HttpManager t, Object tag, String newUrl, HttpResponse response) {
    }

    // Saves the index every 11 ticks; over the binder's limit, evicts the oldest resource once it is older than a day.
    @Override
    public void tick() {
        periodicCleanup();
    }

    /**
     * Each call advances tickCount; when it exceeds 10 it saves the index, so saves happen once
     * every 11 calls. Eviction considers all orders sorted with ResourceOrderComparator and looks
     * only at the first. It removes at most one resource per call, so an over-limit cache shrinks
     * by one file per tick.
     */
    public void periodicCleanup() {
        ++this.tickCount;
        long now;
        if (this.tickCount > 10) {
            this.saveResourceIndex();
            this.tickCount = 0;
        }

        // getSequenceNumber() is compared with totalSize as the limit here; a value of 0 or less
        // turns eviction off.
        if (this.binder != null && this.binder.getSequenceNumber() > 0L && this.totalSize > this.binder.getSequenceNumber()) {
            if (this.resourceOrderQueue.size() > 0) {
                now = System.currentTimeMillis();
                ArrayList diff = new ArrayList();
                diff.addAll(resourceOrderQueue.values());
                // A fresh list is copied and sorted on every over-limit tick, leaving
                // resourceOrderQueue itself unordered.
                Collections.sort(diff, new ResourceOrder.ResourceOrderComparator());
                ResourceOrder first = (ResourceOrder) diff.get(0);
                long diff1 = now - first.getCreatedAt();
                // 86400000 ms is 24 hours. If the first entry is younger than that, nothing is
                // removed this tick even while over the limit.
                if (diff1 > 86400000L) {
                    String path = binder.getCacheStore().getResourcePath(first.getHash(), userId);
                    // The entry leaves both maps and totalSize first, then its cache file is
                    // deleted by the same hash's path.
                    this.removeResource(first.getHash());
                    binder.getCacheStore().deleteFile(path);
                }
            }
        }

    }

    /**
     * Builds a new ResourceIndex from every non-null entry of resourceMap and saves it, then
     * clears dirty. It does nothing while dirty is false. Entries follow the map's iteration
     * order.
     */
    private void saveResourceIndex() {
        if (dirty) {
            ResourceIndex.Builder builder = ResourceIndex.newBuilder();
            for (String key : this.resourceMap.keySet()) {
                if (key != null) {
                    FileResource resource = this.resourceMap.get(key);
                    if (resource != null) {
                        builder.addResources(resource);
                    }
                }
            }

            ResourceIndex index = builder.build();
            // Saved under the current userId, which loadUser sets.
            this.binder.getCacheStore().saveResourceIndex(index, userId);
            this.dirty = false;
        }

    }

    /**
     * Plain concatenation: no separator is added, so uri is appended to ServerConfig.serverUrl
     * exactly as given.
     */
    private String buildUrl(String uri) {
        uri = ServerConfig.serverUrl + uri;
        return uri;
    }

    private String buildBoardUrl() {
        String uri = ServerConfig.serverUrl + "/board";
        return uri;
    }

    private String buildUserUrl() {
        String uri = ServerConfig.serverUrl + "/user";
        return uri;
    }

    /**
     * Needs exactly one board page. Each non-empty vector, background and thumbnail path must be
     * an existing file, or 404 is returned before anything is queued. Returns 400 for any other
     * request shape and 10001 once a multipart request to /board is queued. A page with none of
     * the three paths still queues, with an empty file map.
     */
    public int uploadVector(OfflineRequest br, RequestListener lsn, Object key) {
        int error = 404;
        if (br != null && br.hasPayload() && br.getPayload().hasBoard() && br.getPayload().getBoard().getPagesCount() == 1) {
            BoardPage page = br.getPayload().getBoard().getPages(0);
            HashMap files = new HashMap();
            if (page.getVector() != null && page.getVector().length() != 0) {
                String path = page.getVector();
                File entry = new File(path);
                boolean exists = entry.exists();
                boolean isFile = entry.isFile();
                if (!exists || !isFile) {
                    logger.error("vector, path=" + path + ", exist=" + exists + ", isFile=" + isFile);
                    return error;
                }

                // The value is an empty hash string; only the path is known at this point.
                files.put(path, "");
            }

            if (page.getBackground() != null && page.getBackground().length() != 0) {
                String path = page.getBackground();
                File entry = new File(path);
                boolean exists = entry.exists();
                boolean isFile = entry.isFile();
                if (!exists || !isFile) {
                    logger.error("background, path=" + path + ", exist=" + exists + ", isFile=" + isFile);
                    return error;
                }

                files.put(path, "");
            }

            if (page.getThumbnail() != null && page.getThumbnail().length() != 0) {
                String path = page.getThumbnail();
                File entry = new File(path);
                boolean exists = entry.exists();
                boolean isFile = entry.isFile();
                if (!exists || !isFile) {
                    logger.error("thumbnail, path=" + path + ", exist=" + exists + ", isFile=" + isFile);
                    return error;
                }

                files.put(path, "");
            }

            // All board multipart uploads share the /board endpoint; the OfflineRequest body tells
            // them apart.
            String url1 = this.buildBoardUrl();
            MultipartRequest request1 = new MultipartRequest(url1, br, files, lsn, key);
            synchronized (this.uploadQueue) {
                this.uploadQueue.add(request1);
            }

            this.processUploadQueue();
            error = 10001;
        } else {
            error = 400;
        }

        return error;
    }

    /**
     * Same shape checks as uploadVector, but the single page must hold exactly one comment, else
     * 400. The comment's path, if set, must be an existing file or 404 is returned. A comment
     * without a path queues with no files.
     */
    public int uploadComment(OfflineRequest br, RequestListener lsn, Object key) {
        int error;
        if (br != null && br.hasPayload() && br.getPayload().hasBoard() && br.getPayload().getBoard().getPagesCount() == 1) {
            BoardPage page = br.getPayload().getBoard().getPages(0);
            if (page.getCommentsCount() == 1) {
                error = 10001;
                Comment comment = page.getComments(0);
                HashMap files = new HashMap();
                if (comment.getPath() != null && comment.getPath().length() != 0) {
                    String url = comment.getPath();
                    File f = new File(url);
                    boolean exists = f.exists();
                    boolean isFile = f.isFile();
                    if (!exists || !isFile) {
                        logger.error("comment, path=" + url + ", exist=" + exists + ", isFile=" + isFile);
                        return 404;
                    }

                    files.put(url, "");
                }

                String url1 = this.buildBoardUrl();
                MultipartRequest request = new MultipartRequest(url1, br, files, lsn, key);
                synchronized (this.uploadQueue) {
                    this.uploadQueue.add(request);
                }

                this.processUploadQueue();
            } else {
                error = 400;
            }
        } else {
            error = 400;
        }

        return error;
    }


    /**
     * Needs one page with one element (BinderPage.createPageElementWithResources). Every file of
     * the page (the element's resources) must be an existing file, or it returns 404. With no
     * files, an empty file map is queued.
     */
    public int uploadElements(OfflineRequest br, RequestListener lsn, Object key) {
        int error;
        if (br != null && br.hasPayload() && br.getPayload().hasBoard() && br.getPayload().getBoard().getPagesCount() == 1) {
            BoardPage page = br.getPayload().getBoard().getPages(0);
            // Checked before the file loop, so a wrong element count returns 400 even when files
            // are also missing.
            if (page.getElementsCount() != 1) {
                return 400;
            } else {
                HashMap pages = new HashMap();

                for (int i = 0; i < page.getFileCount(); ++i) {
                    String path = page.getFile(i).getPath();
                    File f = new File(path);
                    boolean exists = f.exists();
                    boolean isFile = f.isFile();
                    if (!exists || !isFile) {
                        logger.error("element resource, path=" + path + ", exist=" + exists + ", isFile=" + isFile);
                        return 404;
                    }

                    pages.put(path, "");
                }

                // Set only after every file checks out, so a 404 leaves nothing queued.
                error = 10001;
                String url1 = this.buildBoardUrl();
                MultipartRequest request = new MultipartRequest(url1, br, pages, lsn, key);
                synchronized (this.uploadQueue) {
                    this.uploadQueue.add(request);
                }

                this.processUploadQueue();
            }
        } else {
            error = 400;
        }

        return error;
    }

    /**
     * Needs a user payload rather than a board. Up to three picture paths (plain, 2x, 4x) go into
     * one multipart request to /user. Any set path that is not an existing file returns 404 before
     * queuing, and a user with no pictures still queues.
     */
    public int uploadPictures(OfflineRequest br, RequestListener lsn, Object key) {
        int error;
        if (br != null && br.hasPayload() && br.getPayload().hasUser()) {
            UserInfo info = br.getPayload().getUser();
            HashMap files = new HashMap();
            if (info.getPicturePath() != null && info.getPicturePath().length() != 0) {
                String url = info.getPicturePath();
                File f = new File(url);
                boolean exists = f.exists();
                boolean isFile = f.isFile();
                if (!exists || !isFile) {
                    logger.error("picture, path=" + url + ", exist=" + exists + ", isFile=" + isFile);
                    return 404;
                }

                files.put(url, "");
            }

            if (info.getPicture2XPath() != null && info.getPicture2XPath().length() != 0) {
                String url = info.getPicture2XPath();
                File f = new File(url);
                boolean exists = f.exists();
                boolean isFile = f.isFile();
                if (!exists || !isFile) {
                    logger.error("picture2x, path=" + url + ", exist=" + exists + ", isFile=" + isFile);
                    return 404;
                }

                files.put(url, "");
            }

            if (info.getPicture4XPath() != null && info.getPicture4XPath().length() != 0) {
                String url = info.getPicture4XPath();
                File f = new File(url);
                boolean exists = f.exists();
                boolean isFile = f.isFile();
                if (!exists || !isFile) {
                    logger.error("picture4x, path=" + url + ", exist=" + exists + ", isFile=" + isFile);
                    return 404;
                }

                files.put(url, "");
            }

            error = 10001;
            String url1 = this.buildUserUrl();
            MultipartRequest request = new MultipartRequest(url1, br, files, lsn, key);
            synchronized (this.uploadQueue) {
                this.uploadQueue.add(request);
            }

            this.processUploadQueue();
        } else {
            error = 400;
        }

        return error;
    }

    /**
     * Posts an onHttpError event to the Reactor only when the request has a listener. The event is
     * built from the request, url and response.
     */
    private void notifyError(Request task, Object tag, String url, int errCode, Response response, OfflineRequest body) {
        if (task != null && task.getListener() != null) {
            SuccessTask event = new SuccessTask(this, "onHttpError", task, url, response);
            Reactor.getInstance().post(event);
        }

    }

    /**
     * Posts an onHttpCompleted event carrying the request, tag, url and local path. Requests
     * without a listener produce no event.
     */
    private void notifyCompleted(Request task, Object tag, String url, String path, Response response, OfflineRequest body) {
        if (task != null && task.getListener() != null) {
            ErrorTask event = new ErrorTask(this, "onHttpCompleted", task, tag, url, path);
            Reactor.getInstance().post(event);
        }

    }

    /**
     * Like notifyCompleted, but the event also carries the OfflineRequest body and the server
     * Response; upload successes use it.
     */
    private void notifyKeyedCompleted(Request task, Object tag, String url, String path, Response response, OfflineRequest body) {
        if (task != null && task.getListener() != null) {
            KeyedSuccessTask event = new KeyedSuccessTask(this, "onHttpCompleted", task, tag, url, path, body, response);
            Reactor.getInstance().post(event);
        }

    }

    /**
     * Queues a plain upload of the single element file on the single page to /board/upload, with
     * board id, page seq, resource type, and URL-encoded name and client uuid in the query.
     * Returns 400 for a missing board or wrong page or element counts, else 10001. The local file
     * is not checked for existence here.
     */
    public int uploadElementFile(OfflineRequest br, RequestListener lsn, Object key) {
        String type = null;
        String path;
        int error;
        if (br != null && br.hasPayload() && br.getPayload().hasBoard()) {
            BoardInfo file = br.getPayload().getBoard();
            if (file.getPagesCount() != 1) {
                return 400;
            }

            BoardPage p = file.getPages(0);
            if (p.getElementsListCount() != 1) {
                return 400;
            }

            FileInfo f = p.getElementsList(0);
            Iterator params = br.getParamsList().iterator();

            while (params.hasNext()) {
                RequestItem param = (RequestItem) params.next();
                // Each param is matched by its name when set, else by its type, and the first
                // match supplies the type string. When no param matches, type stays null.
                if ((param.hasName() ? param.getName() : param.getType()) == RequestParamType.RESOURCE_REQUEST_RESOURCE_TYPE) {
                    type = param.getStringValue();
                    break;
                }
            }

            try {
                // Example: board b1, seq 3, type image, name "a b.png", uuid u gives
                // /board/upload?id=b1&seq=3&type=image&name=a+b.png&client_uuid=u.
                path = "/board/upload?id=" + file.getId() + "&seq=" + p.getSeq() + "&type=" + type + "&name=" + URLEncoder.encode(f.getName(), "utf-8") + "&client_uuid=" + URLEncoder.encode(f.getClientUuid(), "utf-8");
            } catch (UnsupportedEncodingException ex) {
                logger.error(ex.getMessage());
                path = null;
            }

            String url1 = ServerConfig.serverUrl + path;
            // The request's path is the local element file and its hash is null. setBody attaches
            // the OfflineRequest so the success event returns it to the listener.
            Request request = new Request(url1, f.getPath(), (String) null, ResourceType.RESOURCE_UPLOAD, lsn, key);
            request.setBody(br);
            synchronized (this.uploadQueue) {
                this.uploadQueue.add(request);
            }

            this.processUploadQueue();
            error = 10001;
        } else {
            error = 400;
        }

        return error;
    }

    public int uploadTodoFile(OfflineRequest br, RequestListener lsn, Object key) {
        int error;
        String type = null;
        String path;
        if (br != null && br.hasPayload() && br.getPayload().hasBoard()) {
            BoardInfo file = br.getPayload().getBoard();
            if (file.getFilesCount() != 1) {
                return 400;
            }

            FileInfo f = file.getFiles(0);
            Iterator r = br.getParamsList().iterator();

            while (r.hasNext()) {
                RequestItem param = (RequestItem) r.next();
                if ((param.hasName() ? param.getName() : param.getType()) == RequestParamType.RESOURCE_REQUEST_RESOURCE_TYPE) {
                    type = param.getStringValue();
                    break;
                }
            }

            try {
                if (file.getTodosCount() <= 0) {
                    if (StringUtils.isEmpty(type) || !type.equals("cover")) {
                        if (StringUtils.isNotEmpty(type)) {
                            path = "/board/" + file.getId() + "/" + URLEncoder.encode(f.getName(), "utf-8") + "?type=original&client_uuid=" + URLEncoder.encode(f.getClientUuid(), "utf-8") + "&name=" + URLEncoder.encode(f.getName(), "utf-8") + "&destfolder=" + type + "&newfile=" + URLEncoder.encode(f.getClientUuid(), "utf-8");
                        } else {
                            path = "/board/" + file.getId() + "/" + URLEncoder.encode(f.getName(), "utf-8") + "?type=original&client_uuid=" + URLEncoder.encode(f.getClientUuid(), "utf-8") + "&name=" + URLEncoder.encode(f.getName(), "utf-8") + "&newfile=" + URLEncoder.encode(f.getClientUuid(), "utf-8");
                        }
                    } else {
                        path = "/board/upload?id=" + file.getId() + "&name=" + URLEncoder.encode(f.getName(), "utf-8") + "&type=cover";
                    }
                } else {
                    BoardTodo todo = file.getTodos(0);
                    if (todo != null && todo.getRefsCount() > 0) {
                        String ref = todo.getRefs(0).getRef();
                        String todoId = todo.getId();
                        if (todo.getTodoIdLong() > 0L) {
                            todoId = String.valueOf(todo.getTodoIdLong());
                        }

                        if (!StringUtils.isEmpty(ref)) {
                            path = "/board/" + file.getId() + "/todo/" + todoId + "/" + URLEncoder.encode(f.getName(), "utf-8") + "?type=original&client_uuid=" + URLEncoder.encode(f.getClientUuid(), "utf-8") + "&ref=" + URLEncoder.encode(ref, "utf-8");
                        } else {
                            path = "/board/" + file.getId() + "/todo/" + todoId + "/" + URLEncoder.encode(f.getName(), "utf-8") + "?type=original&client_uuid=" + URLEncoder.encode(f.getClientUuid(), "utf-8");
                        }
                    } else {
                        path = null;
                    }
                }
            } catch (UnsupportedEncodingException ex) {
                logger.error(ex.getMessage());
                path = null;
            }

            // The chosen path is appended to serverUrl as is, with no separator added.
            String url1 = ServerConfig.serverUrl + path;
            Request request = new Request(url1, f.getPath(), (String) null, ResourceType.RESOURCE_UPLOAD, lsn, key);
            request.setBody(br);
            synchronized (this.uploadQueue) {
                this.uploadQueue.add(request);
            }

            this.processUploadQueue();
            error = 10001;
        } else {
            error = 400;
        }

        return error;
    }

    /**
     * Needs exactly one attachment on the board, else 400. Its path, if set, must be an existing
     * file or 404 is returned. It is sent as a multipart request to /board.
     */
    public int uploadPicture(OfflineRequest br, RequestListener lsn, Object key) {
        int error;
        if (br != null && br.hasPayload() && br.getPayload().hasBoard()) {
            BoardInfo file = br.getPayload().getBoard();
            if (file.getAttachmentsCount() != 1) {
                return 400;
            }

            Comment p = file.getAttachments(0);
            HashMap files = new HashMap();
            if (p.getPath() != null && p.getPath().length() != 0) {
                String url = p.getPath();
                File f = new File(url);
                boolean exists = f.exists();
                boolean isFile = f.isFile();
                if (!exists || !isFile) {
                    logger.error("picture, path=" + url + ", exist=" + exists + ", isFile=" + isFile);
                    return 404;
                }

                files.put(url, "");
            }

            error = 10001;
            String url1 = this.buildBoardUrl();
            MultipartRequest request = new MultipartRequest(url1, br, files, lsn, key);
            synchronized (this.uploadQueue) {
                this.uploadQueue.add(request);
            }

            this.processUploadQueue();
        } else {
            error = 400;
        }

        return error;
    }

    /**
     * Removes queued downloads whose listener is this exact object, compared by identity. Running
     * transfers and queued uploads are untouched. Walking backwards keeps unvisited indices stable
     * while items are removed. Always returns null.
     */
    public Object cancelRequests(RequestListener lsn) {
        synchronized (this.downloadQueue) {
            for (int i = this.downloadQueue.size() - 1; i >= 0; --i) {
                Request request = this.downloadQueue.get(i);
                if (request.listener == lsn) {
                    this.downloadQueue.remove(request);
                }
            }

            return null;
        }
    }

    /**
     * Drops the queued downloads of one source path (the path given to fetchResource), so a
     * download that failed is not fetched again by requests still waiting for it. A running
     * transfer is untouched.
     */
    public void removeDownload(String path) {
        if (StringUtils.isEmpty(path)) {
            return;
        }

        // Matches on the full URL, built the same way fetchResource builds it, so callers pass the
        // same path they fetched with.
        String url = buildUrl(path);
        synchronized (this.downloadQueue) {
            // Walking backwards means a removal never shifts an index still to be checked.
            for (int i = this.downloadQueue.size() - 1; i >= 0; --i) {
                Request request = this.downloadQueue.get(i);
                if (url.equals(request.getUrl())) {
                    this.downloadQueue.remove(i);
                }
            }
        }
    }

    /**
     * Adds or replaces the entry for fr's hash. An existing entry's size is subtracted and its
     * order entry dropped before the new entry and a fresh ResourceOrder with fr's createdAt are
     * added, so totalSize counts each hash once. Example: replacing a 100-byte entry with a
     * 120-byte one raises totalSize by 20.
     */
    private void cacheResource(FileResource fr) {
        FileResource resource = resourceMap.get(fr.getHash());
        if (resource != null) {
            totalSize -= resource.getSize();
            resourceOrderQueue.remove(fr.getHash());
        }

        resourceMap.put(fr.getHash(), fr);
        totalSize += fr.getSize();
        ResourceOrder order = new ResourceOrder(fr.getCreatedAt(), fr.getHash());
        resourceOrderQueue.put(order.getHash(), order);
        // Consistency check only: a size mismatch is logged, not corrected.
        if (resourceOrderQueue.size() != resourceMap.size()) {
            logger.error("hash = " + fr.getHash() + ", m_resourceOrderQueue = " + resourceOrderQueue.size() + ",m_resourceMap = " + resourceMap.size());
        }

    }

    /**
     * Drops the hash from both maps and subtracts its size from totalSize; an unknown hash is only
     * logged. The file on disk is left to the caller, as periodicCleanup deletes it itself.
     */
    public void removeResource(String hash) {
        FileResource resource = resourceMap.get(hash);
        if (resource == null) {
            logger.error("resource not found, hash=" + hash);
        } else {
            resourceMap.remove(resource.getHash());
            totalSize -= resource.getSize();
            resourceOrderQueue.remove(resource.getHash());
            if (resourceOrderQueue.size() != resourceMap.size()) {
                logger.error("hash = " + resource.getHash() + ", m_resourceOrderQueue = " + resourceOrderQueue.size() + ",m_resourceMap = " + resourceMap.size());
            }

        }
    }
}
