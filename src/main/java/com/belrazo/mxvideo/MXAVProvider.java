/*
 * Bridges the Java video API to a native provider. createInst loads the mxvideo library and builds
 * one shared instance, whose constructor asks native code for a handle, and each IAVProvider call
 * then forwards that handle to a matching native method. releaseInst leaves the video, destroys
 * the native peer and clears the instance. As an IAVProviderSink, the class also relays status and
 * broadcast callbacks to the sink set at creation or through setSink. A reference kept after
 * releaseInst passes handle zero to native code.
 */
package com.belrazo.mxvideo;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

public class MXAVProvider implements IAVProvider, IAVProviderSink {

    private static final String TAG = MXAVProvider.class.getSimpleName();

    private static boolean gIsLibraryLoaded = false;
    private static final String MXVIDEO_SO = "mxvideo";

    private static MXAVProvider g_inst = null;
    /**
     * Zero means there is no native peer; the constructor throws if native creation returns zero,
     * and Release resets it.
     */
    private int mNativeProviderHandle = 0;
    /**
     * This is the target for relayed callbacks, and while it is null those callbacks are dropped.
     */
    private IAVProviderSink mProviderSink;
    private Object mContext;
    /**
     * This holds the last rotation given to setDeviceRotation, so getDeviceRotation answers
     * without a native call.
     */
    private int mDeviceRotation;

    public static boolean createInst(Context context, IAVProviderSink sink, ViewGroup container)
            throws Exception {
        loadSharedLibrary();

        // Later calls return the existing instance and ignore their arguments, while a constructor
        // failure throws and leaves g_inst null.
        if (g_inst == null) {
            g_inst = new MXAVProvider(context, sink, container);
        }

        // This is true whenever it is reached, because a failed constructor throws instead.
        return g_inst != null;
    }

    public static MXAVProvider getInst() {
        return g_inst;
    }

    public static void releaseInst() {

        if (g_inst != null) {
            g_inst.Release();
        }

        g_inst = null;
    }

    public static void loadSharedLibrary() {
        // The library is loaded once per process, and since the flag is set only after loadLibrary
        // returns, a failed load throws and is tried again on the next call.
        if (gIsLibraryLoaded == false) {
            Log.w(TAG, "System.loadLibrary");
            System.loadLibrary(MXVIDEO_SO);
            gIsLibraryLoaded = true;
        }
    }

    public Object getContext() {
        return mContext;
    }

    private MXAVProvider(Context context, IAVProviderSink sink, ViewGroup container) throws Exception {
        // This is checked first because getPackageName below dereferences the context.
        if (context == null) throw new Exception("Invalid Context");

        mContext = context;
        mProviderSink = sink;

        // create the native peer provider
        Log.w(TAG, "MXAVProvider packageName=" + context.getPackageName());
        // The context, package name, container and the MXJniUtils class name all go to native
        // code, which returns the handle used by every later call.
        mNativeProviderHandle = CreateNativeAVProvider(context,
                context.getPackageName(), container, MXJniUtils.class.getName());
        if (mNativeProviderHandle == 0) throw new Exception("Can't Create Native AVProvider");
    }

    private void Release() {
        // The sink is cleared first, so callbacks that arrive while the video is left and the peer
        // is destroyed are not relayed.
        mProviderSink = null;

        leaveVideo();
        DestroyNativeAVProvider(mNativeProviderHandle);
        // Zeroing after destruction keeps the old handle value from being reused.
        mNativeProviderHandle = 0;
    }

    public void setSink(IAVProviderSink sink) {
        this.mProviderSink = sink;
    }

    @Override
    public boolean joinVideo(MXAVConfig.MXVideoConfConfig confCfg, MXAVConfig.MXNetworkProxy netProxy,
                             ViewGroup container) {
        // confCfg is dereferenced here, so a null config throws NullPointerException before native
        // code runs.
        Log.d(TAG, "joinVideo cfg.serverAddr=" + confCfg.serverAddr);
        return NJoinVideo(mNativeProviderHandle, confCfg, netProxy, container);
    }

    @Override
    public boolean leaveVideo() {
        Log.d(TAG, "leaveVideo");
        return NLeaveVideo(mNativeProviderHandle);
    }

    @Override
    public boolean previewCapture(long previewWindowHandle) {
        Log.d(TAG, "previewCapture");
        // This always returns false and makes no native call.
        return false;
    }

    @Override
    public boolean startMyVideo(int cameraType) {
        Log.d(TAG, "startMyVideo");
        return NStartMyVideo(mNativeProviderHandle, cameraType);
    }

    @Override
    public boolean stopMyVideo() {
        Log.d(TAG, "stopMyVideo");
        return NStopMyVideo(mNativeProviderHandle);
    }

    @Override
    public boolean pauseMyVideo() {
        return NPauseMyVideo(mNativeProviderHandle);
    }

    @Override
    public boolean resmueMyVideo() {
        return NResumeMyVideo(mNativeProviderHandle);
    }

    @Override
    public boolean isMyVideoStarted() {
        Log.d(TAG, "isMyVideoStarted");
        return NIsMyVideoStarted(mNativeProviderHandle);
    }

    @Override
    public boolean appRosterJoined(MXAVConfig.MXRoster roster) {
        // A null roster returns false before reaching native code.
        if (roster == null) return false;

        Log.d(TAG, "appRosterJoined roster=" + roster);
        return NAppRosterJoined(mNativeProviderHandle, roster);
    }

    @Override
    public boolean appRosterUpdated(MXAVConfig.MXRoster roster) {
        if (roster == null) return false;

        Log.d(TAG, "appRosterUpdated");
        return NAppRosterUpdated(mNativeProviderHandle, roster);
    }

    @Override
    public boolean appRosterLeft(MXAVConfig.MXRoster roster) {
        // Unlike the joined and updated paths, this logs before the null check and reports a null
        // roster as an error.
        Log.d(TAG, "appRosterLeave");

        if (roster == null) {
            Log.e(TAG, "Invalid roster=" + roster);
            return false;
        }

        return NAppRosterLeft(mNativeProviderHandle, roster);
    }

    @Override
    public boolean updateContainer(ViewGroup container) {
        return NUpdateContainer(mNativeProviderHandle, container);
    }

    @Override
    public void setDeviceRotation(int roation) {
        // The value is cached before being forwarded, so getDeviceRotation reflects the latest
        // request.
        mDeviceRotation = roation;
        NSetDeviceRotation(mNativeProviderHandle, roation);
    }

    public int getDeviceRotation() {
        return mDeviceRotation;
    }

    @Override
    public int getCurrentCameraType() {
        // Camera type and camera id share one int, which is read from and written to native code
        // unchanged.
        return NGetGetCurrentCameraId(mNativeProviderHandle);
    }

    @Override
    public boolean setCurrentCameraType(int type) {
        return NSetCurrentCameraId(mNativeProviderHandle, type);
    }

    @Override
    public void setVideoWindowMode(E_AVVideoWindowMode mode) {
        // A null mode is ignored; otherwise its fixed int, for example 1 for presenting, goes to
        // native code.
        if (mode != null)
            NSetVideoWindowMode(mNativeProviderHandle, mode.getValue());
    }

    @Override
    public void onUIContainerChanged(int thumbsBottomMargin) {
        Log.d(TAG, "onUIContainerChanged thumbsBottomMargin=" + thumbsBottomMargin);

        NOnUIContainerChanged(mNativeProviderHandle, thumbsBottomMargin);
    }

    @Override
    public void onAVStatusNotification(int status, long errcode, boolean isSelf) {

        Log.d(TAG, "onAVStatusNotification status=" + status + " code=" + errcode + " broadcasted=" + isSelf);

        // Callbacks are relayed only while a sink is set, so they are dropped after Release.
        if (mProviderSink != null) {
            mProviderSink.onAVStatusNotification(status, errcode, isSelf);
        }
    }

    @Override
    public void onAVVideoBroadcasted(boolean watchStart) {
        if (mProviderSink != null) {
            mProviderSink.onAVVideoBroadcasted(watchStart);
        }
    }


    // ---------------------------------------------------------
    // NATIVE FUNCTIONS
    // ---------------------------------------------------------

    private native int CreateNativeAVProvider(Object appContext, String package_name, ViewGroup container,
                                              String utilClassPath);

    private native void DestroyNativeAVProvider(int handle);

    private native boolean NJoinVideo(int handle, MXAVConfig.MXVideoConfConfig confCfg,
                                      MXAVConfig.MXNetworkProxy netProxy, ViewGroup contrainer);

    private native boolean NLeaveVideo(int handle);

    private native boolean NStartMyVideo(int handle, int cameraType);

    private native boolean NStopMyVideo(int handle);

    private native boolean NPauseMyVideo(int handle);

    private native boolean NResumeMyVideo(int handle);

    private native boolean NToogleCamera(int handle);

    private native boolean NIsMyVideoStarted(int handle);

    private native boolean NAppRosterJoined(int handle, MXAVConfig.MXRoster roster);

    private native boolean NAppRosterUpdated(int handle, MXAVConfig.MXRoster roster);

    private native boolean NAppRosterLeft(int handle, MXAVConfig.MXRoster roster);

    private native boolean NUpdateContainer(int handle, ViewGroup container);

    private native boolean NPreviewCatpure(int handle, long previewHandle);

    private native int NGetGetCurrentCameraId(int handle);

    private native boolean NSetCurrentCameraId(int handle, int type);

    private native void NSetDeviceRotation(int handle, int rotationDegree);

    private native void NOnUIContainerChanged(int handle, int thumbsBottomMargin);

    private native void NSetVideoWindowMode(int handle, int x);
}
