/*
 * Sends a GET with caller-supplied headers and hands it to HttpManager.executeGet with the
 * callback and tag. The custom headers go on first and the Accept header after them. Redirect
 * following is turned off, so a 3xx response is passed on instead of being followed.
 */
package com.belrazo.binder.http;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

class HeaderGetTask implements Runnable{

    final HttpManager client;

    final String url;
    final Map headers;
    final HttpCallback listener;
    final Object tag;

    HeaderGetTask(HttpManager client, String url, Map headers, HttpCallback listener, Object tag) {
        this.client = client;
        this.url = url;
        this.headers = headers;
        this.listener = listener;
        this.tag = tag;
    }

    @Override
    public void run() {
        HttpManager.LOGGER.debug("url=" + url);
        HttpGet httpget = new HttpGet(url);
        // A null map is allowed and just means no custom headers; keys and values are read as
        // strings.
        if (headers != null) {
            Set<Map.Entry<String,String>> set = headers.entrySet();
            for(Iterator<Map.Entry<String,String>> it = set.iterator(); it.hasNext(); ) {
                Map.Entry<String,String> entry = it.next();
                httpget.addHeader(entry.getKey(),entry.getValue());
            }
        }

        httpget.addHeader("Accept", "application/x-protobuf");

        HttpParams params = new BasicHttpParams();
        // Setting the params on the request itself limits the redirect switch to this one GET.
        params.setParameter("http.protocol.handle-redirects", false); //disable auto-redirect
        httpget.setParams(params);

        client.executeGet(httpget, listener, tag);
    }
}
