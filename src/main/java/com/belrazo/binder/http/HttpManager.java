/*
 * Runs HTTP requests through one Apache client and one cached thread pool, both static and shared
 * by every HttpManager instance. The public methods (uploadFile, sendRequest, download, postBytes,
 * get) only wrap their arguments in a task and hand it to the executor. They return 0 once the
 * task is queued and -1 if submission throws; the request's real outcome arrives later through
 * HttpCallback. The package-private execute methods run one request synchronously on the calling
 * thread and report each result through the callback; UploadTask, for example, calls executePost
 * from its run method. createClient must run before any execute call, which the constructor
 * ensures; shutdown drops the executor, and the next createClient builds a new one.
 */
package com.belrazo.binder.http;

import com.belrazo.binder.reactor.ClientConfig;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.proto.BelrazoMessages;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpManager {
    /**
     * Package-visible so UploadTask and ProgressInputStreamEntity log through the same logger.
     */
    final static Logger LOGGER = LoggerFactory.getLogger(HttpManager.class);
    /**
     * Created when the class loads; shutdown sets it to null and createClient replaces it, so it
     * can change between calls.
     */
    private static ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Built lazily by createClient and shared by all instances; enableProxy and disableProxy
     * change its parameters in place, so a proxy change affects every later request.
     */
    private static DefaultHttpClient httpClient = null;

    /**
     * The returned client is ignored here because createClient also stores it in the static field
     * that the execute methods read.
     */
    public HttpManager() {
        createClient();
    }

    /**
     * Queued tasks still run, but no new ones are accepted; afterwards execute on the null
     * executor throws, and the submitting methods catch this and return -1 until createClient runs
     * again.
     */
    public synchronized static void shutdown() {
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
    }
    /**
     * Undoes enableProxy by removing the default proxy route and every stored credential; when no
     * client exists yet, a freshly built one already has no proxy.
     */
    public synchronized static void disableProxy() {
        LOGGER.debug("PROXY: disable httpconnection proxy");
        if (httpClient == null) { // create it
            httpClient = createClient();
        } else { // remove the old configurations
            httpClient.getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
            httpClient.getCredentialsProvider().clear();
        }
    }

    /**
     * Creates an http client. The result is cached.
     * @return the http client which never will return null
     */
    public static synchronized DefaultHttpClient createClient() {
        // Recreates the pool after shutdown so later submissions work again.
        if (executor == null) {
            executor = Executors.newCachedThreadPool();
        }
        // Built only once; every later call returns the cached client with any proxy settings it
        // has gained since.
        if (httpClient == null) {
            try {
                SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
                sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

                HttpParams params = new BasicHttpParams();
                HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
                HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
                // Takes the user agent from the http.agent system property; if that property is
                // unset, null is passed.
                HttpProtocolParams.setUserAgent(params, System.getProperty("http.agent"));

                // 60000 ms, so a connection attempt and each wait for response data give up after
                // 60 seconds.
                HttpConnectionParams.setConnectionTimeout(params, 60000);
                HttpConnectionParams.setSoTimeout(params, 60000);

                SchemeRegistry schemeRegistry = new SchemeRegistry();
                schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                schemeRegistry.register(new Scheme("https", sf, 443));

                // The thread-safe pooled manager lets the single shared client serve several
                // executor threads at once.
                ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, schemeRegistry);

                httpClient = new DefaultHttpClient(ccm, params);
            } catch (Exception e) {
                LOGGER.error(e.toString(), e);
                httpClient = new DefaultHttpClient();
            }
        }

        return httpClient;
    }

    /**
     * Returns 0 whenever a response entity was read, whatever the status code: a 500 with a body
     * still goes to onSuccess and returns 0. On 302, onRedirect is called with a null location,
     * and then onSuccess or onFailure follows as well, so the callback receives two calls. A
     * missing entity or an IOException gives onFailure and -1.
     */
    int executePost(HttpPost httpPost, HttpCallback callback, Object target) {
        int rc = 0;
        HttpResponse response = null;

        try {
            response = httpClient.execute(httpPost);
            final int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == HttpStatus.SC_MOVED_TEMPORARILY) {
                if (callback != null) { // indicate that http task is redirected
                    callback.onRedirect(this, target, null, response);
                }
            }
            HttpEntity resEntity = response.getEntity();
            if (resEntity == null) {
                LOGGER.error("response entity is null");
                if (callback != null) {
                    callback.onFailure(this, target, null, statusCode);
                }
                rc = -1;
            } else {
                Header ct = response.getFirstHeader("Content-Type");
                // Keeps only the media type, e.g. "text/html; charset=UTF-8" becomes "text/html".
                String contentType = ct != null ? ct.getValue().split(";")[0].trim() : null;
                // Reads the whole body into memory; consuming the stream fully lets the connection
                // go back to the pool.
                byte[] content = EntityUtils.toByteArray(resEntity);
                LOGGER.debug("http post completed");
                if (callback != null) {
                    callback.onSuccess(this, target, null, statusCode, contentType, content);
                }
            }
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
            if (callback != null) {
                // An IOException is reported with the protocol's disconnected response code
                // instead of an HTTP status.
                callback.onFailure(this, target, null, BelrazoMessages.ResponseCode.RESPONSE_ERROR_DISCONNECTED.getNumber());
            }
            rc = -1;
        }

        return rc;
    }

    /**
     * rc starts at -1, so the IOException path returns -1 without setting it. Any non-2xx status
     * returns -1. A 302 calls onRedirect with the Location header value, or "" if the header is
     * absent. Every other non-2xx status is passed to onSuccess along with its body, so callbacks
     * must check statusCode. A 2xx response without an entity gives onFailure; a 2xx with a body
     * gives onSuccess and 0.
     */
    int executeGet(HttpGet httpGet, HttpCallback callback, Object target) {
        int rc = -1;
        HttpResponse response = null;

        try {
            response = httpClient.execute(httpGet);
            final int statusCode = response.getStatusLine().getStatusCode();
            HttpEntity resEntity = response.getEntity();
            byte[] content = null;
            if (resEntity != null) {
                // The body is read before the status is checked, so the connection is released on
                // every branch.
                content = EntityUtils.toByteArray(resEntity);
            }
            Header ct = response.getFirstHeader("Content-Type");
            String contentType = ct != null ? ct.getValue().split(";")[0].trim() : null;
            // the http status code is not 2xx, return failure and call callback if not null
            if (statusCode < 200 || statusCode > 299) {
                if (statusCode == HttpStatus.SC_MOVED_TEMPORARILY) { // indicate that http task is redirected
                    String location = "";
                    Header redirect = response.getFirstHeader("Location");
                    if (redirect != null) {
                        location = redirect.getValue();
                    }
                    if (callback != null) {
                        callback.onRedirect(this, target, location, response);
                    }
                } else {
                    if (callback != null) {
                        callback.onSuccess(this, target, null, statusCode, contentType, content);
                    }
                }
                rc = -1;
            } else {
                if (content == null) {
                    LOGGER.error("response entity is null");
                    if (callback != null) {
                        callback.onFailure(this, target, null, statusCode);
                    }
                    rc = -1;
                } else {
                    rc = 0;
                    if (callback != null) {
                        callback.onSuccess(this, target, null, statusCode, contentType, content);
                    }
                }
            }
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
            if (callback != null) {
                callback.onFailure(this, target, null, BelrazoMessages.ResponseCode.RESPONSE_ERROR_DISCONNECTED.getNumber());
            }
        }

        return rc;
    }

    /**
     * Streams the body into os instead of memory; the caller owns os, which is flushed but never
     * closed here. Returns 0 after onComplete, and -1 after onFailure, which receives the HTTP
     * status for non-2xx or the disconnected code for I/O errors.
     */
    int executeGetToStream(HttpGet httpGet, OutputStream os, HttpCallback callback, Object target) {
        int rc = 0;
        HttpResponse response = null;

        try {
            response = httpClient.execute(httpGet);
            final int statusCode = response.getStatusLine().getStatusCode();
            // the http status code is not 2xx, return failure and call callback if not null
            if (statusCode < 200 || statusCode > 299) {
                LOGGER.error("response returns code " + statusCode);
                // the unread answer would keep its pooled connection
                if (response.getEntity() != null) {
                    response.getEntity().consumeContent();
                }
                if (callback != null) {
                    callback.onFailure(this, target, null, statusCode);
                }
                rc = -1;
            } else {
                HttpEntity resEntity = response.getEntity();
                if (resEntity == null) {
                    LOGGER.error("response entity is null");
                    if (callback != null) {
                        callback.onFailure(this, target, null, statusCode);
                    }
                    rc = -1;
                } else {// write to output stream
                    // getContentLength is -1 when the server sends no length, so progress totals
                    // may be -1.
                    long total = resEntity.getContentLength();
                    long current = 0;
                    InputStream inputStream = resEntity.getContent();
                    byte[] buffer = new byte[262144];
                    int count;
                    // Reads into a 256 KiB buffer and reports the running total after each write;
                    // e.g. reads of 262144, 262144 and 90112 bytes report 262144, 524288 and
                    // 614400. The loop ends at end of stream, when read returns -1.
                    while ((count = inputStream.read(buffer)) > 0) {
                        os.write(buffer, 0, count);
                        current += count;
                        LOGGER.debug("http get on progress, " + current + " of " + total);
                        if (callback != null) {
                            callback.onProgress(this, target, null, current, total);
                        }
                    }
                    os.flush();
                    LOGGER.debug("http get completed");
                    if (callback != null) {
                        callback.onComplete(this, target, null, statusCode);
                    }
                }
            }
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
            // release the pooled connection held by a partly read answer
            httpGet.abort();
            if (callback != null) {
                callback.onFailure(this, target, null, BelrazoMessages.ResponseCode.RESPONSE_ERROR_DISCONNECTED.getNumber());
            }
            rc = -1;
        }

        return rc;
    }

    /**
     * This API is non-block function.
     * It will register the request to a background thread and return immediately.
     * @param requestUrl the url the file is posted to
     * @param target the data to pass to the callback
     * @param callback the http callback
     * @return 0 for success, -1 for failure
     */
    public int uploadFile(String requestUrl, String filePath, String cookie, HttpCallback callback, Object target) {
        int rc = -1;

        try {
            // Returns as soon as the task is queued; filePath and cookie are handed to UploadTask
            // unchanged.
            executor.execute(new UploadTask(this, target, filePath, callback, requestUrl, cookie));
            rc = 0;
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }

        return rc;
    }

    /**
     * Queues a MultipartPostTask with the request, headers and cookie; 0 means queued, -1 means
     * submission failed.
     */
    public int sendRequest(String requestUrl, BelrazoMessages.OfflineRequest request, Map<String, String> headers, String cookie,
                           HttpCallback callback, Object target) {
        int rc = -1;
        try {
            executor.execute(new MultipartPostTask(this, callback, target, request, headers, requestUrl, cookie));
            rc = 0;
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }

        return rc;
    }

    /**
     * Queues a DownloadTask for the URL and destination path; listener and userData become the
     * callback and its target.
     */
    public int download(String requestUrl, String cookie, String path, HttpCallback listener, Object userData) {
        int rc = -1;

        try {
            executor.execute(new DownloadTask(this, requestUrl, path, cookie, listener, userData));
            rc = 0;
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }

        return rc;
    }

    /**
     * Queues a ByteArrayPostTask for the given bytes and headers; same return rule as the other
     * submitting methods.
     */
    public int postBytes(String requestUrl, byte[] bytes, Map<String, String> headers, HttpCallback listener, Object userData) {
        int rc = -1;

        try {
            executor.execute(new ByteArrayPostTask(this, bytes, listener, userData, requestUrl, headers));
            rc = 0;
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }

        return rc;
    }

    /**
     * Queues a HeaderGetTask for the URL and headers; same return rule as the other submitting
     * methods.
     */
    public int get(String requestUrl, Map<String, String> headers, HttpCallback listener, Object userData) {
        int rc = -1;

        try {
            executor.execute(new HeaderGetTask(this, requestUrl, headers, listener, userData));
            rc = 0;
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
        return rc;
    }

    /**
     * Reads host, port, uid and token from ClientConfig's static fields. If host is empty or port
     * is below 1, it logs and returns, leaving the client unchanged. Credentials are set only when
     * uid is non-empty and are scoped to the proxy's host and port. Because the route is set on
     * the shared client, every later request from any instance goes through the proxy until
     * disableProxy runs.
     */
    public static void enableProxy() {
        if (httpClient == null) { // create it
            httpClient = createClient();
        }
        if (StringUtils.isEmpty(ClientConfig.host) || ClientConfig.port < 1) {
            LOGGER.error("incomplement parameters, host, port cannot be empty");
            return;
        }
        LOGGER.debug("PROXY:enabled http connection proxy");
        if (!StringUtils.isEmpty(ClientConfig.uid)) {
            httpClient.getCredentialsProvider().setCredentials(
                    new AuthScope(ClientConfig.host, ClientConfig.port),
                    new UsernamePasswordCredentials(ClientConfig.uid, ClientConfig.token));
        }
        HttpHost proxy = new HttpHost(ClientConfig.host, ClientConfig.port);
        httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
    }
}
