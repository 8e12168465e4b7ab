/*
 * Holds one process-wide BinderSource, a MeetManager built from the app session, and relays its
 * listener callbacks as bus messages on the Handler's thread. initialize() must run before
 * getBinders, getBinderById, syncBinder or findBinderByName return anything. cleanup() releases
 * the source and clears the flag, so the next initialize() builds a fresh one. Added, updated and
 * removed binders each post a PauseMessage through a small Runnable. A scheduled meet posts a
 * refresh message, a scheduling failure posts a MeetEventTask, and update and member results are
 * ignored.
 */
package com.belrazo.binder.board;

import android.os.Handler;
import android.text.TextUtils;

import com.belrazo.binder.BinderApplicationDelegate;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BinderManager2 implements BinderSourceListener {
    private static Logger logger = LoggerFactory.getLogger(BinderManager2.class);

    private static BinderManager2 instance;
    private BinderSource service;

    private boolean initialized;
    /**
     * Built with no Looper argument, so it binds to the thread that first runs getInstance(), and
     * every posted runnable runs there rather than on the source's calling thread.
     */
    private Handler handler = new Handler();

    private BinderManager2() {
    }

    /**
     * Creates the manager lazily on the first call. The second null check inside the lock stops
     * two threads that both passed the first check from building two managers.
     */
    public static BinderManager2 getInstance() {
        if (instance == null) {
            synchronized (BinderManager2.class) {
                if (instance == null) {
                    instance = new BinderManager2();
                }
            }
        }
        return instance;
    }

    public BinderSource getService() {
        return service;
    }

    /**
     * Builds the source from the current session. Calling it again only logs until cleanup()
     * clears the flag.
     */
    public void initialize() {
        if (initialized) {
            logger.info("initialize(), already been initialized");
        } else {
            logger.info("initialize()");
            initialized = true;
            service = new MeetManager(BinderApplicationDelegate.getSession());
            // Registered right after construction so the source's events reach this manager's
            // callbacks.
            service.setListener(this);
        }
    }

    public void cleanup() {
        logger.info("cleanup()");
        if (null != service) {
            // The source gets its own cleanup before the reference is dropped. The flag is reset
            // even when there was no source.
            service.cleanup();
            service = null;
        }
        initialized = false;
    }

    /**
     * Returns null before initialize() or after cleanup().
     */
    public List<BoardState> getBinders() {
        return null != service ? service.getBinders() : null;
    }

    public BoardState getBinderById(String id) {
        return null != service ? service.getBinder(id) : null;
    }

    @Override
    public void onMeetAdded(BoardState binder) {
        handler.post(new PostAddedRunnable(this, binder));
    }

    @Override
    public void onMeetUpdated(BoardState binder) {
        handler.post(new PostUpdatedRunnable(this, binder));
    }

    @Override
    public void onMeetRemoved(BoardState binder) {
        handler.post(new PostRemovedRunnable(this, binder));
    }

    @Override
    public void onMeetUpdateSuccess() {

    }

    @Override
    public void onMeetUpdateFailed(int errCode, String errMsg) {

    }

    @Override
    public void onMeetMemberSuccess() {
    }

    @Override
    public void onMeetMemberFailed(int errCode, String errMsg) {

    }

    @Override
    public void onMeetScheduled(BoardState binder) {
        handler.post(new PostRefreshRunnable(this));
    }

    @Override
    public void onMeetScheduleFailed(BoardState binder, int errCode, String errMsg) {
        handler.post(new MeetEventTask(this, errCode, errMsg));
    }

    public void syncBinder(BoardState binder) {
        if (null != this.service) {
            this.service.syncBinder(binder);
        }
    }

    /**
     * Matches on getBoardUid(), not on a display name, and returns the first hit. TextUtils.equals
     * treats two nulls as equal, so a null name matches a binder with a null uid. Returns null
     * when there is no source or no match.
     */
    public BoardState findBinderByName(String name) {
        List<BoardState> list = getBinders();
        if (null != list) {
            for (BoardState b : list) {
                if (null != b) {
                    String s = b.getBoardUid();
                    if (TextUtils.equals(s, name))
                        return b;
                }
            }
        }
        return null;
    }

}
