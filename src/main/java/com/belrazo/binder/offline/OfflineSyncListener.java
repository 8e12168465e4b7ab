/*
 * Callbacks for per-key SessionInfo sync results and for sync going idle.
 */
package com.belrazo.binder.offline;

import com.belrazo.proto.BelrazoMessages.SessionInfo;

public interface OfflineSyncListener {
    // sync
    void onSyncResult(String key, SessionInfo result);

    void onSyncIdle();
}
