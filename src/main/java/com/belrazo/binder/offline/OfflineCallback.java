/*
 * Callbacks through which the offline layer reports on queued OfflineRequests and cached objects.
 * Per request, it reports errors, acknowledgements with two timestamps, results, rollbacks and
 * upload progress. Per key, it reports updates to a snapshot, a result or an OfflineRequestQueue,
 * and a queue being cleared.
 */
package com.belrazo.binder.offline;

import com.belrazo.proto.BelrazoMessages.CachedObject;
import com.belrazo.proto.BelrazoMessages.Response;
import com.belrazo.proto.BelrazoMessages.OfflineRequest;

public interface OfflineCallback {
    void onRequestError(OfflineRequest request, int code, String failReason);

    void onRequestAcked(OfflineRequest request, long binderTs, long userTs);

    void onRequestResult(OfflineRequest request, Response result);

    void onBoardUpdated(String key, CachedObject snapshot);

    void onResultUpdated(String key, Response result);

    void onQueueUpdated(String key, OfflineRequestQueue queue);

    void onRequestRolledBack(OfflineRequest request, long binderTs, long userTS);

    void onQueueCleared(String id, OfflineRequestQueue queue);

    void onPageUploadProgress(OfflineRequest request, long uploaded, long total);

    void onResourceUploadProgress(OfflineRequest request, long uploaded, long total);
}
