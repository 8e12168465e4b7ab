package com.belrazo.binder.board;

import com.belrazo.binder.MainThreadPoster;

import java.util.List;

/**
 * Forwards each callback to the wrapped listener on the main thread.
 */
public class MainThreadListener implements BinderCallbacks {

    /**
     * Package-private so the posted tasks read it when they run, not when they were posted.
     */
    BinderCallbacks listener = null;

    public MainThreadListener(BinderCallbacks e) {
        listener = e;
    }

    /**
     * Also retargets or drops events already posted but not yet run, since tasks read this field
     * late.
     */
    public void setListener(BinderCallbacks listener) {
        this.listener = listener;
    }

    /**
     * The listener is checked here and again on the main thread; it must be set both times for
     * delivery.
     */
    @Override
    public void onBoardCreated(BoardState e) {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new ItemCreatedTask(this, e));
        }
    }

    @Override
    public void onBoardDeleted(BoardState e) {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new ItemDeletedTask(this, e));
        }
    }

    @Override
    public void onBoardEnded(BoardState e) {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new ItemEndedTask(this, e));
        }
    }

    @Override
    public void onCategoryAdded(CategoryEntry e) {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new ChannelAddedTask(this, e));
        }
    }

    @Override
    public void onCategoryRemoved(CategoryEntry e) {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new ChannelRemovedTask(this, e));
        }
    }

    @Override
    public void onCategoryChanged(CategoryEntry e) {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new ChannelChangedTask(this, e));
        }
    }

    /**
     * Delivered by ListenerDoneTask.
     */
    @Override
    public void onCategoriesLoaded() {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new ListenerDoneTask(this));
        }
    }

    /**
     * Delivered by CodeEventTask.
     */
    @Override
    public void onCategoriesLoadFailed(int c, String m) {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new CodeEventTask(this, c, m));
        }
    }

    @Override
    public void onSyncCompleted() {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new CompletedTask(this));
        }
    }

    /**
     * Delivered by ErrorTask.
     */
    @Override
    public void onSyncFailed(int code, String message) {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new ErrorTask(this, code, message));
        }
    }

    @Override
    public void onBoardListReceived(List<BoardState> list, String message) {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new ListTask(this, list, message));
        }
    }

    /**
     * ItemUpdatedTask delivers this failure, passing the third string through unchanged.
     */
    @Override
    public void onBoardListFailed(int code, String message, String ticket) {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new ItemUpdatedTask(this, code, message, ticket));
        }
    }

    @Override
    public void onBoardReceived(BoardState item) {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new ItemTask(this, item));
        }
    }

    @Override
    public void onBoardFailed(int code, String message) {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new CodeMessageTask(this, code, message));
        }
    }

    @Override
    public void onBoardResult(BoardState item, String message) {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new ItemMessageTask(this, item, message));
        }
    }

    /**
     * CodeUpdateTask delivers this failure, passing the third string through unchanged.
     */
    @Override
    public void onBoardResultFailed(int code, String message, String ticket) {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new CodeUpdateTask(this, code, message, ticket));
        }
    }

    @Override
    public void onBoardStarted(BoardState item) {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new ItemStartedTask(this, item));
        }
    }

    /**
     * StatusTask delivers this failure.
     */
    @Override
    public void onBoardStartFailed(int code, String message) {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new StatusTask(this, code, message));
        }
    }

    @Override
    public void onCategoryCreated(CategoryEntry e) {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new ChannelTask(this, e));
        }
    }

    /**
     * TextCodeTask delivers this failure.
     */
    @Override
    public void onCategoryCreateFailed(int code, String message) {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new TextCodeTask(this, code, message));
        }
    }

    @Override
    public void onBoardCategoryAdded(BoardState item, CategoryEntry channel) {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new PairTask(this, item, channel));
        }
    }

    @Override
    public void onBoardCategoryUpdated(BoardState item, CategoryEntry channel) {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new PairUpdateTask(this, item, channel));
        }
    }

    /**
     * Posted even with no listener set; PairChangedTask checks the listener when it runs.
     */
    @Override
    public void onBoardCategoryChanged(BoardState item, CategoryEntry channel) {
        MainThreadPoster.getInstance().post(new PairChangedTask(this, item, channel));
    }

}
