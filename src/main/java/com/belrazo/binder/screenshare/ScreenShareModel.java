package com.belrazo.binder.screenshare;

import com.belrazo.binder.engineui.DesktopShareEngine;

/**
 * The screen share as an attendee's view sees it, over the current desktop share engine.
 */
public class ScreenShareModel {
    private static ScreenShareModel instance;

    private ScreenShareModel() {
    }

    public static synchronized ScreenShareModel getInstance() {
        if (instance == null) {
            instance = new ScreenShareModel();
        }
        return instance;
    }

    /**
     * True while a desktop share engine exists and is connected.
     */
    public boolean isStarted() {
        DesktopShareEngine engine = DesktopShareEngine.getEngine();
        return engine != null && engine.isConnected();
    }

    /**
     * Pauses the screen capture of the current engine, if there is one.
     */
    public void pause() {
        DesktopShareEngine engine = DesktopShareEngine.getEngine();
        if (engine != null) {
            engine.pauseCapture();
        }
    }
}
