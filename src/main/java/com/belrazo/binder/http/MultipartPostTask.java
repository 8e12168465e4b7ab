/*
 * Uploads an offline request as a multipart POST together with the local files it refers to. run
 * builds a ProgressMultipartEntity and adds a fixed greeting part, then the serialised protobuf
 * request. It then adds one part per file found in the payload's board, its first page and the
 * user's pictures, recording each file's hex MD5 in the caller's hashes map by path. The cookie is
 * attached unless the tag is an inactive Request, and the POST goes to HttpManager.executePost.
 */
package com.belrazo.binder.http;

import com.belrazo.binder.request.Request;
import com.belrazo.binder.storage.LocalFileStore;
import com.belrazo.binder.util.CryptoUtils;
import com.belrazo.binder.util.MimeTypes;
import com.belrazo.proto.BelrazoMessages.BoardPage;
import com.belrazo.proto.BelrazoMessages.FileInfo;
import com.belrazo.proto.BelrazoMessages.OfflineRequest;
import com.belrazo.proto.BelrazoMessages.CachedObject;
import com.belrazo.proto.BelrazoMessages.UserInfo;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

class MultipartPostTask implements Runnable {

    final HttpManager client;
    final String url;
    final String cookie;
    final HttpCallback listener;
    final Object tag;
    final OfflineRequest request;
    /**
     * Filled during run with one entry per attached file, mapping its local path to the hex string
     * of its MD5. The map belongs to the caller, so the entries land there directly, and a path
     * attached twice just rewrites the same value.
     */
    final Map hashes;

    MultipartPostTask(HttpManager client, HttpCallback listener, Object tag, OfflineRequest request, Map hashes, String url, String cookie) {
        this.client = client;
        this.listener = listener;
        this.tag = tag;
        this.request = request;
        this.hashes = hashes;
        this.url = url;
        this.cookie = cookie;
    }

    @Override
    public void run() {
        String contentId;
        long contentLength;
        String hexMD5;
        String base64MD5;
        String path;
        String contentType;
        String contentName;
        File file;

        // override the onProgress method to receive the progress update
        MultipartFormEntity entity = new ProgressMultipartEntity(this, HttpMultipartMode.STRICT);

        // The greeting part always comes first; if the StringBody can't be built, the error is
        // only logged and the upload goes on without it.
        try {
            entity.addPart("hello", new StringBody("Hello"));
        } catch (UnsupportedEncodingException e) {
            HttpManager.LOGGER.error(e.getMessage(), e);
        }

        // The request is sent as raw protobuf bytes under the part name request, with its byte
        // count as the part's Content-Length; a 42-byte message gives the value 42.
        byte[] request_data = this.request.toByteArray();
        contentId = "request";
        contentLength = request_data.length;
        contentType = "application/x-protobuf";
        ByteArrayBody body = new ByteArrayBody(request_data, contentType, null);
        entity.addPart(contentId, body, String.valueOf(contentLength), null);

        HttpManager.LOGGER.debug("request=" + this.request);
        CachedObject payload = this.request.getPayload();
        // Only the first board resource is considered, and only if it has a path that
        // LocalFileStore reports as an existing file; otherwise it is skipped silently.
        if (payload != null && payload.hasBoard() && payload.getBoard().getResourceCount() > 0) {
            FileInfo resource = this.request.getPayload().getBoard().getResource(0);
            if (resource.hasPath() && LocalFileStore.fileExists(resource.getPath())) {
                path = resource.getPath();
                // The digest is computed once and used two ways: the hex form goes into hashes and
                // the Base64 form is passed to addPart.
                byte[] md5 = CryptoUtils.computeFileMd5(path);
                hexMD5 = CryptoUtils.toHexString(md5);
                base64MD5 = CryptoUtils.encodeBase64(md5);
                hashes.put(path, hexMD5);

                file = new File(path);
                contentName = "resource";
                contentType = MimeTypes.getMimeType(file.getName());
                // The Content-Length value is fixed now from the file's size on disk when the
                // entity is built.
                contentLength = file.length();

                FileBody fileBody = new FileBody(file, contentType);
                entity.addPart(contentName, fileBody, String.valueOf(contentLength), base64MD5);
            }
        }

        // Only page 0 of the board is examined. Its vector, background and thumbnail each become a
        // separate part, in that order, when the file exists.
        if (payload != null && payload.hasBoard() && payload.getBoard().getPagesCount() > 0) {
            BoardPage page = this.request.getPayload().getBoard().getPages(0);

            if (page.hasVector() && LocalFileStore.fileExists(page.getVector())) {
                path = page.getVector();
                byte[] md5 = CryptoUtils.computeFileMd5(path);
                hexMD5 = CryptoUtils.toHexString(md5);
                base64MD5 = CryptoUtils.encodeBase64(md5);
                hashes.put(path, hexMD5);

                file = new File(path);
                contentName = "vector";
                contentType = MimeTypes.getMimeType(file.getName());
                contentLength = file.length();

                FileBody fileBody = new FileBody(file, contentType);
                entity.addPart(contentName, fileBody, String.valueOf(contentLength), base64MD5);
            }

            if (page.hasBackground() && LocalFileStore.fileExists(page.getBackground())) {
                path = page.getBackground();
                byte[] md5 = CryptoUtils.computeFileMd5(path);
                hexMD5 = CryptoUtils.toHexString(md5);
                base64MD5 = CryptoUtils.encodeBase64(md5);
                hashes.put(path, hexMD5);

                file = new File(path);
                contentName = "background";
                contentType = MimeTypes.getMimeType(file.getName());
                contentLength = file.length();

                FileBody fileBody = new FileBody(file, contentType);
                entity.addPart(contentName, fileBody, String.valueOf(contentLength), base64MD5);
            }

            if (page.hasThumbnail() && LocalFileStore.fileExists(page.getThumbnail())) {
                path = page.getThumbnail();
                byte[] md5 = CryptoUtils.computeFileMd5(path);
                hexMD5 = CryptoUtils.toHexString(md5);
                base64MD5 = CryptoUtils.encodeBase64(md5);
                hashes.put(path, hexMD5);

                file = new File(path);
                contentName = "thumbnail";
                contentType = MimeTypes.getMimeType(file.getName());
                contentLength = file.length();

                FileBody fileBody = new FileBody(file, contentType);
                entity.addPart(contentName, fileBody, String.valueOf(contentLength), base64MD5);
            }

            // Only the page's first resource is attached. It uses the same part name, resource, as
            // a board resource, so a request with both carries two parts of that name.
            if (page.getResourcesCount() > 0) {
                FileInfo resource = page.getResources(0);
                if (resource.hasPath() && LocalFileStore.fileExists(resource.getPath())) {
                    path = resource.getPath();
                    byte[] md5 = CryptoUtils.computeFileMd5(path);
                    hexMD5 = CryptoUtils.toHexString(md5);
                    base64MD5 = CryptoUtils.encodeBase64(md5);
                    hashes.put(path, hexMD5);

                    file = new File(path);
                    contentType = MimeTypes.getMimeType(file.getName());
                    contentName = "resource";
                    contentLength = file.length();

                    FileBody fileBody = new FileBody(file, contentType);
                    entity.addPart(contentName, fileBody, String.valueOf(contentLength), base64MD5);
                }
            }

            // Each entry in the page's file list is attached in index order, and the part is named
            // after the entry's own name.
            if (page.getFileCount() > 0) {
                for (int i = 0; i < page.getFileCount(); i++) {
                    FileInfo fileInfo = page.getFile(i);
                    path = fileInfo.getPath();
                    byte[] md5 = CryptoUtils.computeFileMd5(path);
                    hexMD5 = CryptoUtils.toHexString(md5);
                    base64MD5 = CryptoUtils.encodeBase64(md5);
                    hashes.put(path, hexMD5);

                    file = new File(path);
                    contentType = MimeTypes.getMimeType(file.getName());
                    FileBody fileBody = new FileBody(file, contentType);

                    contentName = fileInfo.getName();
                    // A missing or empty name falls back to the file name, URL-encoded as UTF-8,
                    // so my photo.png becomes my+photo.png. If encoding fails, the error is logged
                    // and contentName keeps its prior value.
                    if (contentName == null || contentName.length() == 0) {
                        try {
                            contentName = URLEncoder.encode(file.getName(), "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            HttpManager.LOGGER.error(e.getMessage(), e);
                        }
                    }
                    contentLength = file.length();
                    entity.addPart(contentName, fileBody, String.valueOf(contentLength), base64MD5);
                }
            }
        }

        // User pictures in three sizes are attached as picture, picture2x and picture4x, each only
        // when its path is set and the file exists.
        if (payload != null && payload.hasUser()) {
            UserInfo user = payload.getUser();
            if (user.hasPicturePath() && LocalFileStore.fileExists(user.getPicturePath())) {
                path = user.getPicturePath();
                byte[] md5 = CryptoUtils.computeFileMd5(path);
                hexMD5 = CryptoUtils.toHexString(md5);
                base64MD5 = CryptoUtils.encodeBase64(md5);
                hashes.put(path, hexMD5);

                file = new File(path);
                contentName = "picture";
                contentType = MimeTypes.getMimeType(file.getName());
                contentLength = file.length();

                FileBody fileBody = new FileBody(file, contentType);
                entity.addPart(contentName, fileBody, String.valueOf(contentLength), base64MD5);
            }

            if (user.hasPicture2XPath() && LocalFileStore.fileExists(user.getPicture2XPath())) {
                path = user.getPicture2XPath();
                byte[] md5 = CryptoUtils.computeFileMd5(path);
                hexMD5 = CryptoUtils.toHexString(md5);
                base64MD5 = CryptoUtils.encodeBase64(md5);
                hashes.put(path, hexMD5);

                file = new File(path);
                contentName = "picture2x";
                contentType = MimeTypes.getMimeType(file.getName());
                contentLength = file.length();

                FileBody fileBody = new FileBody(file, contentType);
                entity.addPart(contentName, fileBody, String.valueOf(contentLength), base64MD5);
            }

            if (user.hasPicture4XPath() && LocalFileStore.fileExists(user.getPicture4XPath())) {
                path = user.getPicture4XPath();
                byte[] md5 = CryptoUtils.computeFileMd5(path);
                hexMD5 = CryptoUtils.toHexString(md5);
                base64MD5 = CryptoUtils.encodeBase64(md5);
                hashes.put(path, hexMD5);

                file = new File(path);
                contentName = "picture4x";
                contentType = MimeTypes.getMimeType(file.getName());
                contentLength = file.length();

                FileBody fileBody = new FileBody(file, contentType);
                entity.addPart(contentName, fileBody, String.valueOf(contentLength), base64MD5);
            }
        }

        HttpManager.LOGGER.debug("url=" + url);
        HttpPost httppost = new HttpPost(url);

        // A tag that isn't a Request counts as active, so only an inactive Request holds back the
        // cookie; the Accept header and the upload go ahead either way.
        boolean active = true;
        if (tag instanceof Request) {
            active = ((Request) tag).isActive();
        }

        if (cookie != null && active) {
            httppost.addHeader("cookie", cookie);
        }

        httppost.addHeader("Accept", "application/x-protobuf");
        httppost.setEntity(entity);
        client.executePost(httppost, listener, tag);
    }

}
