/*
 * Decorates a BinderCallbacks so that each callback reaches it on the main thread. Every override
 * wraps its arguments in a small Runnable that holds this object, then posts it through
 * MainThreadPoster. The posted task reads the shared listener field only when it runs, so
 * setListener can swap or clear the target while tasks are queued, and queued tasks go to whatever
 * listener is current at that point. Most overrides also skip posting when listener is null at
 * call time, so each event is checked for null twice.
 */
package com.belrazo.binder.board;

import com.belrazo.binder.MainThreadPoster;

import java.util.List;

/**
 * Forwards each callback to the wrapped listener on the main thread.
 */
public class MainThreadListener implements BinderCallbacks {

    /**
     * Package-visible so the posted tasks can read it. The constructor and setListener write it,
     * and it is read on both the posting thread and the main thread without synchronization.
     */
    BinderCallbacks listener = null;

    public MainThreadListener(BinderCallbacks e) {
        listener = e;
    }

    /**
     * Takes effect for tasks already queued, because each task reads this field when it runs.
     * Passing null silences both pending and later callbacks.
     */
    public void setListener(BinderCallbacks listener) {
        this.listener = listener;
    }

    @Override
    public void onBoardCreated(BoardState e) {
        // This check only avoids allocating and posting a task. The task repeats the check because
        // the listener may change before the main thread runs it.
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
    public void onBoardAdded(BoardState e) {
        // onBoardAdded is delivered by ItemEndedTask, and onBoardCopied below is delivered by
        // ItemStartedTask, so trace each event by the method its task's run() calls rather than by
        // the task's name.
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
    public void onCategoryDeleted(CategoryEntry e) {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new ChannelRemovedTask(this, e));
        }
    }

    @Override
    public void onCategoryUpdated(CategoryEntry e) {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new ChannelChangedTask(this, e));
        }
    }

    @Override
    public void onBoardsReloaded() {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new ListenerDoneTask(this));
        }
    }

    @Override
    public void onBoardMemberRequestFailed(int c, String m) {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new CodeEventTask(this, c, m));
        }
    }

    @Override
    public void onBoardMembersUpdated() {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new CompletedTask(this));
        }
    }

    @Override
    public void onCopyBoardFailed(int code, String message) {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new ErrorTask(this, code, message));
        }
    }

    @Override
    public void onSearchResults(List<BoardState> list, String message) {
        // The list is handed to the task as is, so changes the caller makes to it before the main
        // thread runs are seen by the listener.
        if (listener != null) {
            MainThreadPoster.getInstance().post(new ListTask(this, list, message));
        }
    }

    @Override
    public void onSearchFailed(int code, String message, String ticket) {
        // The third argument travels as the task's detail field and comes back out as the third
        // argument of onSearchFailed.
        if (listener != null) {
            MainThreadPoster.getInstance().post(new ItemUpdatedTask(this, code, message, ticket));
        }
    }

    @Override
    public void onBoardChanged(BoardState item) {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new ItemTask(this, item));
        }
    }

    @Override
    public void onBoardRequestFailed(int code, String message) {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new CodeMessageTask(this, code, message));
        }
    }

    @Override
    public void onBoardCreatedWithSource(BoardState item, String message) {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new ItemMessageTask(this, item, message));
        }
    }

    @Override
    public void onCreateBoardWithSourceFailed(int code, String message, String ticket) {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new CodeUpdateTask(this, code, message, ticket));
        }
    }

    @Override
    public void onBoardCopied(BoardState item) {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new ItemStartedTask(this, item));
        }
    }

    @Override
    public void onCreateBoardFailed(int code, String message) {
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

    @Override
    public void onCategoryRequestFailed(int code, String message) {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new TextCodeTask(this, code, message));
        }
    }

    @Override
    public void onBoardAddedToCategory(BoardState item, CategoryEntry channel) {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new PairTask(this, item, channel));
        }
    }

    @Override
    public void onBoardUpdatedInCategory(BoardState item, CategoryEntry channel) {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new PairUpdateTask(this, item, channel));
        }
    }

    @Override
    public void onBoardRemovedFromCategory(BoardState item, CategoryEntry channel) {
        // Posts without the call-time null check the other overrides make. PairChangedTask still
        // checks owner.listener when it runs, so a null listener costs only one queued task.
        MainThreadPoster.getInstance().post(new PairChangedTask(this, item, channel));
    }

}
