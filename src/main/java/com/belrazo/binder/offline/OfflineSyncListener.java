package com.belrazo.binder.offline;

import com.belrazo.proto.BelrazoMessages.SyncResult;

/**
 * Receives sync results per key and a signal once syncing goes idle.
 */
public interface OfflineSyncListener {
    // sync
    void onSyncResult(String key, SyncResult result);

    void onSyncIdle();
}
