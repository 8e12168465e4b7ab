package com.belrazo.binder.reactor;

import com.belrazo.proto.BelrazoMessages.OfflineRequest;
import com.belrazo.proto.BelrazoMessages.Response;

/**
 * Defines an interface for the responses of the requests that the XeBinderClient
 * client sent.
 * <p>
 *
 * @see com.belrazo.proto.BelrazoMessages.Response
 */
public interface ResponseCallback {
    /**
     * This interface will be called when a response to a request we sent to server is received.
     * <p>
     * Note:<br>
     * In usual, a caller may figure out what happened with request by the request type and
     * the error code of the response.
     * <p>
     *
     * @param response is the response of request
     * @param request is the origin request of client sent, or null if no matching request was found
     * @param userData is a programmers customed data
     *
     * @see XeBinderClient#sendRequest(OfflineRequest, ResponseCallback, Object)
     * @see com.belrazo.proto.BelrazoMessages.OfflineRequest
     * @see com.belrazo.proto.BelrazoMessages.Response
     */
    public void onResponse(Response response, OfflineRequest request, Object userData);
}
