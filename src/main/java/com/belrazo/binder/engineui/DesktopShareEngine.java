package com.belrazo.binder.engineui;

import android.graphics.Rect;
import android.util.Log;
import android.view.View;

import com.belrazo.binder.engineui.desktopshare.ConnectParams;
import com.belrazo.binder.screenshare.model.AnnotationElement;
import com.belrazo.binder.screenshare.model.PageElement;
import com.belrazo.binder.util.ProxyInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Desktop sharing of a live meet: a presenter captures its screen and sends it, an attendee
 * receives the shared monitors and the presenter's mouse.
 *
 * The media engine that carries a share to and from the share server is outside code that this
 * project does not have. This engine connects to nothing: startDesktopShare and joinDesktopShare
 * return false, the engine stays not connected and never shares or receives a monitor, and the
 * attendee listener is told, on the UI thread, that the share is disconnected. Releasing the
 * engine always completes at once.
 */
public class DesktopShareEngine implements Task.EngineSink {
    private static final String TAG = DesktopShareEngine.class.getSimpleName();

    /**
     * State of the engine itself.
     */
    public interface EngineListener {
        void onConnected();

        void onDisconnected();

        /**
         * A release that did not complete at once has completed.
         */
        void onDSEngineStopped();
    }

    /**
     * What an attendee receives: the shared monitors, their updated pixels and the presenter's
     * mouse. The connection and screen-sharing state callbacks are optional and ignored unless
     * overridden.
     */
    public interface AttendeeListener {
        void onMonitorShared(PageElement monitor, int[] pixels);

        void onMonitorUnshared(PageElement monitor);

        void onMonitorUpdated(PageElement monitor, Rect rect, int[] pixels);

        /**
         * The mouse moved or changed its look; null when it is gone.
         */
        void onMouseUpdate(AnnotationElement mouse);

        default void onConnected() {
        }

        default void onDisconnected() {
        }

        default void onReady() {
        }

        default void onStartMouseRemoting() {
        }

        default void onStartScreenSharing() {
        }

        default void onStopScreenSharing() {
        }
    }

    /**
     * UiUpdate source: the connection state changed; the data is a Boolean, true when connected.
     */
    static final int SOURCE_CONNECTION = 1;

    private static DesktopShareEngine instance;

    private final Task task;
    private volatile AttendeeListener attendeeListener;
    private ConnectParams connectParams;
    private boolean connected;
    private boolean capturing;
    private boolean capturePaused;
    private View topView;
    private View captureView;
    private final List<String> excludedViews = new ArrayList<>();

    private DesktopShareEngine() {
        task = new Task(this);
    }

    /**
     * There is one engine at a time; this returns it, creating it first when there is none.
     */
    public static synchronized DesktopShareEngine createEngine() {
        if (instance == null) {
            instance = new DesktopShareEngine();
        }
        return instance;
    }

    /**
     * The current engine, or null when none was created or it was released.
     */
    public static synchronized DesktopShareEngine getEngine() {
        return instance;
    }

    /**
     * Releases the engine. Returns true when it was released at once, in which case the listener
     * is not called; false when there is no engine to release.
     */
    public static synchronized boolean releaseEngine(EngineListener listener) {
        if (instance == null) {
            return false;
        }
        instance.destroy();
        instance = null;
        return true;
    }

    public void setAttendeeListener(AttendeeListener listener) {
        attendeeListener = listener;
    }

    /**
     * Starts sharing this client's screen. With no media engine to carry it the share cannot
     * connect: this returns false and the attendee listener hears onDisconnected.
     */
    public boolean startDesktopShare(ConnectParams params, ProxyInfo proxy) {
        return connect(params, "startDesktopShare");
    }

    /**
     * Joins the share another client presents. As with startDesktopShare, this cannot connect,
     * returns false and reports onDisconnected.
     */
    public boolean joinDesktopShare(ConnectParams params, ProxyInfo proxy) {
        return connect(params, "joinDesktopShare");
    }

    private boolean connect(ConnectParams params, String caller) {
        if (params == null || params.url == null) {
            Log.w(TAG, caller + "(), no connect parameters");
            return false;
        }
        connectParams = params;
        Log.w(TAG, caller + "(), no desktop share media engine, not connected: " + params);
        connected = false;
        task.post(new UiUpdate(SOURCE_CONNECTION, Boolean.FALSE), null);
        return false;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * True while this client's screen share runs, paused or not; it needs a connection.
     */
    public boolean isSharing() {
        return connected && capturing;
    }

    /**
     * Captures the given view once connected; without a connection nothing is captured.
     */
    public void startCapture(View view) {
        captureView = view;
        capturing = connected && view != null;
    }

    public void pauseCapture() {
        capturePaused = true;
    }

    public void resumeCapture() {
        capturePaused = false;
    }

    public void setTopView(View view) {
        topView = view;
    }

    /**
     * Views whose class simple names are listed are left out of the captured screen.
     */
    public void setExcludedViews(List<String> viewNames) {
        excludedViews.clear();
        if (viewNames != null) {
            excludedViews.addAll(viewNames);
        }
    }

    /**
     * Sends the shared monitors again to the attendee listener. Without a connection there are
     * none, so nothing is sent.
     */
    public void refreshSharingInfo() {
        Log.d(TAG, "refreshSharingInfo(), connected = " + connected);
    }

    /**
     * Drops the listener, the queued updates and all share state.
     */
    public void destroy() {
        attendeeListener = null;
        task.cancel();
        connected = false;
        capturing = false;
        capturePaused = false;
        connectParams = null;
        topView = null;
        captureView = null;
        excludedViews.clear();
    }

    @Override
    public void onUpdateUi(int source, Rect bounds, Object data) {
        AttendeeListener listener = attendeeListener;
        if (listener == null) {
            return;
        }
        if (source == SOURCE_CONNECTION) {
            if (Boolean.TRUE.equals(data)) {
                listener.onConnected();
            } else {
                listener.onDisconnected();
            }
        }
    }
}
