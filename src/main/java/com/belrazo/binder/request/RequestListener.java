/*
 * The callbacks a request reports through: a failed transfer, a fetched file path, progress
 * against a total, and a keyed success carrying two keys.
 */
package com.belrazo.binder.request;

import com.belrazo.proto.BelrazoMessages;
import com.belrazo.proto.BelrazoMessages.OfflineRequest;

public interface RequestListener {
    void onTransferFailed(Object target, String key, OfflineRequest data, BelrazoMessages.Response callback);

    void onFetched(Object target, String key, String path);

    void onProgress(Object target, String key, long progress, long total);

    void onKeyedSuccess(Object target, String key1, String key2, OfflineRequest data, BelrazoMessages.Response callback);
}
