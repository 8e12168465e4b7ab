/*
 * Declares the operations a video-call provider offers: joining and leaving a conference,
 * controlling the local camera stream, and forwarding roster joins, updates and departures. It
 * also covers changing the view container, camera type, window mode and device rotation. The
 * nested enum ties each window mode to the integer that implementations pass on.
 */
package com.belrazo.mxvideo;

import android.view.ViewGroup;

public interface IAVProvider {

    /**
     * Each constant carries a fixed int, read through getValue, which MXAVProvider sends to native
     * code instead of the ordinal.
     */
    static enum E_AVVideoWindowMode {
        kAVVideoWindowModeNormal(0),
        kAVVideoWindowModePresenting(1),
        kAVVideoWindowModeThumbs(2);

        private int mValue;

        E_AVVideoWindowMode(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    public boolean joinVideo(MXAVConfig.MXVideoConfConfig config, MXAVConfig.MXNetworkProxy proxy,
                             ViewGroup container);

    public boolean leaveVideo();

    public boolean previewCapture(long previewHandle);

    /**
     * The int is a camera type, which MXAVProvider forwards unchanged to native code.
     */
    public boolean startMyVideo(int value);

    public boolean stopMyVideo();

    public boolean pauseMyVideo();

    public boolean resmueMyVideo();

    /**
     * @return true if my video is started
     */
    public boolean isMyVideoStarted();

    public boolean appRosterJoined(MXAVConfig.MXRoster roster);

    public boolean appRosterUpdated(MXAVConfig.MXRoster roster);

    public boolean appRosterLeft(MXAVConfig.MXRoster roster);

    public boolean updateContainer(ViewGroup container);

    public int getCurrentCameraType();

    public boolean setCurrentCameraType(int type);


    /**
     * set the window mode.
     */
    public void setVideoWindowMode(E_AVVideoWindowMode mode);

    /**
     * A UI container is changed.
     */
    public void onUIContainerChanged(int thumbsBottomMargin);

    /**
     * this value should be changed, when device rotation is changed
     */
    public void setDeviceRotation(int roation);

}
