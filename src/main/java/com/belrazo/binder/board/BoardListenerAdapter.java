package com.belrazo.binder.board;

import com.belrazo.binder.MainThreadPoster;

/**
 * Forwards each DataListener callback to the wrapped listener on the main thread. The listener is
 * checked when the call is posted and again when it runs, so setListener(null) also drops events
 * already posted but not yet run.
 */
public class BoardListenerAdapter implements DataListener {

    /**
     * Package-private so the posted tasks read it when they run.
     */
    DataListener listener = null;

    public BoardListenerAdapter(DataListener listener) {
        this.listener = listener;
    }

    public void setListener(DataListener listener) {
        this.listener = listener;
    }

    @Override
    public void onRefreshed() {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new NotifyOwnerB(this));
        }
    }

    @Override
    public void onCleared() {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) listener.onCleared();
                }
            });
        }
    }

    @Override
    public void onStopped() {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new NotifyOwnerD(this));
        }
    }

    @Override
    public void onReady() {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new NotifyOwnerC(this));
        }
    }

    @Override
    public void onResult(final String userId, final BinderTypes.ContactStatus status) {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) listener.onResult(userId, status);
                }
            });
        }
    }

    @Override
    public void onResultError(final String userId, final int error, final BinderTypes.ContactStatus status) {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) listener.onResultError(userId, error, status);
                }
            });
        }
    }

    @Override
    public void onEntryAdded(final BoardState object) {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) listener.onEntryAdded(object);
                }
            });
        }
    }

    @Override
    public void onEntryRemoved(BoardState object) {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new NotifyItemSingleB(this, object));
        }
    }

    @Override
    public void onEntryUpdated(BoardState object) {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new NotifyItemB(this, object));
        }
    }

    @Override
    public void onEntryLoaded(final BoardState object) {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) listener.onEntryLoaded(object);
                }
            });
        }
    }

    @Override
    public void onEntryError(BoardState object, int error, String message) {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new NotifyItemCodeA(this, object, error, message));
        }
    }

    @Override
    public void onEntrySaved(BoardState object) {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new NotifyItemSingleC(this, object));
        }
    }

    @Override
    public void onRecordError(final BoardItem object, final int error, final String message) {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) listener.onRecordError(object, error, message);
                }
            });
        }
    }

    @Override
    public void onRecordFailed(final BoardItem object, final int error, final String message) {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) listener.onRecordFailed(object, error, message);
                }
            });
        }
    }

    @Override
    public void onRecordSaved(final BoardItem object) {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) listener.onRecordSaved(object);
                }
            });
        }
    }

    @Override
    public void onRecordSynced(final BoardItem object) {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) listener.onRecordSynced(object);
                }
            });
        }
    }

    @Override
    public void onRecordCopied(FeedItem object) {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new NotifyEntryA(this, object));
        }
    }

    @Override
    public void onRecordMoved(FeedItem object) {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new NotifyEntryD(this, object));
        }
    }

    @Override
    public void onRecordArchived(FeedItem object) {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new NotifyEntryB(this, object));
        }
    }

    @Override
    public void onRecordDeleted(FeedItem object) {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new NotifyEntryC(this, object));
        }
    }

    @Override
    public void onAccountUpdated(ContactSession object, String tag) {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new NotifyTargetA(this, object, tag));
        }
    }

    @Override
    public void onAccountUpdatedFlag(final ContactSession object) {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) listener.onAccountUpdatedFlag(object);
                }
            });
        }
    }

    @Override
    public void onAccountChanged(final ContactSession object) {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) listener.onAccountChanged(object);
                }
            });
        }
    }

    @Override
    public void onAccountAdded(final ContactSession object) {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) listener.onAccountAdded(object);
                }
            });
        }
    }

    @Override
    public void onAccountRemoved(ContactSession object) {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new NotifyTargetB(this, object));
        }
    }

    @Override
    public void onAccountLoaded(final ContactSession object) {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) listener.onAccountLoaded(object);
                }
            });
        }
    }

    @Override
    public void onAccountDeleted(final ContactSession object) {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) listener.onAccountDeleted(object);
                }
            });
        }
    }

    @Override
    public void onGroupAdded(final GroupWrapper object) {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) listener.onGroupAdded(object);
                }
            });
        }
    }

    @Override
    public void onEntryGroupAdded(BoardState object, GroupWrapper group) {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new NotifyItemPayloadA(this, object, group));
        }
    }

    @Override
    public void onGroupUpdated(final GroupWrapper object) {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) listener.onGroupUpdated(object);
                }
            });
        }
    }

    @Override
    public void onEntryGroupUpdated(BoardState object, GroupWrapper group) {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new NotifyItemPayloadB(this, object, group));
        }
    }

    @Override
    public void onGroupRemoved(GroupWrapper object) {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new NotifyPayloadF(this, object));
        }
    }

    @Override
    public void onEntryRenamed(final BoardState object, final String tag) {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) listener.onEntryRenamed(object, tag);
                }
            });
        }
    }

    @Override
    public void onEntryDeleted(BoardState object) {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new NotifyItemF(this, object));
        }
    }

    @Override
    public void onEntryGroupRemoved(BoardState object, GroupWrapper group) {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new NotifyItemPayloadC(this, object, group));
        }
    }

    @Override
    public void onGroupError(GroupWrapper object, int error, String message) {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new NotifyPayloadCodeA(this, object, error, message));
        }
    }

    @Override
    public void onGroupRemoveFailed(GroupWrapper object, int error, String message) {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new NotifyPayloadCodeB(this, object, error, message));
        }
    }

    @Override
    public void onGroupDeleted(final GroupWrapper object) {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) listener.onGroupDeleted(object);
                }
            });
        }
    }

    @Override
    public void onGroupChanged(GroupWrapper object) {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new NotifyPayloadE(this, object));
        }
    }

    @Override
    public void onGroupLoaded(final GroupWrapper object) {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) listener.onGroupLoaded(object);
                }
            });
        }
    }

    @Override
    public void onError(int error, String message, String requestId) {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new NotifyDetailA(this, error, message, requestId));
        }
    }

    @Override
    public void onLockError(int error, String message) {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new NotifyCodeMessageI(this, error, message));
        }
    }

    @Override
    public void onJoinError(int error, String message) {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new NotifyCodeMessageM(this, error, message));
        }
    }

    @Override
    public void onNotifyError(int error, String message) {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new NotifyCodeMessageN(this, error, message));
        }
    }

    @Override
    public void onGroupSyncError(final int error, final String message) {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) listener.onGroupSyncError(error, message);
                }
            });
        }
    }

    @Override
    public void onHistoryError(final int error, final String message) {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) listener.onHistoryError(error, message);
                }
            });
        }
    }

    @Override
    public void onPartialError(final int error, final String message, final String requestId) {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) listener.onPartialError(error, message, requestId);
                }
            });
        }
    }

    @Override
    public void onMoveError(final int error, final String message) {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) listener.onMoveError(error, message);
                }
            });
        }
    }

    @Override
    public void onIndexError(final int error, final String message) {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) listener.onIndexError(error, message);
                }
            });
        }
    }
}
