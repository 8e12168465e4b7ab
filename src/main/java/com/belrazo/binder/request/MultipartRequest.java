/*
 * A Request for a multipart upload. It has no path or file name, carries an OfflineRequest body
 * and keeps its own header map.
 */
package com.belrazo.binder.request;

import com.belrazo.proto.BelrazoMessages.OfflineRequest;

import java.util.HashMap;

public class MultipartRequest extends Request {

    /**
     * Created here, so a null headers argument leaves an empty map rather than null.
     */
    protected HashMap<String, String> headers = new HashMap<String, String>();

    public MultipartRequest(String url, OfflineRequest body, HashMap<String, String> headers, RequestListener listener, Object tag) {
        super(url, null, null, ResourceType.RESOURCE_UPLOAD_MULTIPART, listener, tag);
        this.body = body;
        // putAll copies the entries, so later changes to the caller's map don't reach this one.
        if (headers != null)
            this.headers.putAll(headers);
    }

    /**
     * Returns the live map, so a caller's edits change this request's headers.
     */
    public HashMap<String, String> getHeaders() {
        return headers;
    }
}
