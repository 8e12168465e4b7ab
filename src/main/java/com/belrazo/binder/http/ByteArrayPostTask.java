/*
 * Posts an in-memory byte array to a URL on whatever thread runs it. run turns away a null or
 * empty body by reporting failure to the callback. Otherwise it wraps the bytes in a
 * StreamingUploadEntity and builds a POST with an Accept header, the caller's headers and redirect
 * following turned off. It then hands the POST to the shared HttpManager with the callback and
 * tag, which pass unchanged into every callback.
 */
package com.belrazo.binder.http;

import java.io.ByteArrayInputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

class ByteArrayPostTask implements Runnable {

    final HttpManager client;

    final String url;
    final HttpCallback listener;
    final Object tag;
    final byte[] body;
    final Map headers;

    ByteArrayPostTask(HttpManager client, byte[] bytes, HttpCallback listener, Object tag, String url, Map headers) {
        this.client = client;
        this.body = bytes;
        this.listener = listener;
        this.tag = tag;
        this.url = url;
        this.headers = headers;
    }

    @Override
    public void run() {
        // An empty body is treated like a missing one: the callback gets onFailure with a null
        // third argument and status 400, and no request is made.
        if (this.body == null || this.body.length == 0) {
            HttpManager.LOGGER.error("request data is null");
            if (listener != null) {
                listener.onFailure(client, tag, null, 400);
            }
            return;
        }

        ByteArrayInputStream instream = new ByteArrayInputStream(body);
        long len = this.body.length;
        if (instream == null || len == 0) {
            HttpManager.LOGGER.error("local input stream is " + instream + ", length=" + len);
            if (listener != null) {
                listener.onFailure(client, tag, null, 400);
            }
            return;
        }

        StreamingUploadEntity entity = new StreamingUploadEntity(this, instream, len, instream);
        HttpManager.LOGGER.debug("url=" + this.url);
        HttpPost httppost = new HttpPost(url);

        httppost.addHeader("Accept", "application/x-protobuf");
        // The headers map must not be null. Each entry is appended with addHeader, so a caller's
        // Accept entry adds a second Accept header rather than replacing the one above.
        Set<Map.Entry<String,String>> set = headers.entrySet();
        for(Iterator<Map.Entry<String,String>> it = set.iterator(); it.hasNext(); ) {
            Map.Entry<String,String> entry = it.next();
            httppost.addHeader(entry.getKey(),entry.getValue());
        }

        httppost.setEntity(entity);

        HttpParams params = new BasicHttpParams();
        // Params set on the request apply to this POST only, so a 3xx response is handed back
        // instead of being followed.
        params.setParameter("http.protocol.handle-redirects", false); //disable redirect
        httppost.setParams(params);

        client.executePost(httppost, listener, tag);
    }

}
