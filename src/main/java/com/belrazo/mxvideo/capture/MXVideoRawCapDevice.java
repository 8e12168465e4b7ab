/*
 * Wraps a legacy android.hardware.Camera as a raw frame source for a native layer identified by an
 * int handle. The constructor opens the camera and starts an orientation listener that reports
 * rotation changes to native code. setFormat negotiates the preview format and size and reports
 * the accepted values to native code. startCapture feeds three reusable buffers to preview on an
 * offscreen texture; each frame is throttled by an interval derived from frame rate and CPU,
 * forwarded to native code, and its buffer returned. stopCapture releases the camera, so a later
 * startCapture reopens it and reapplies the stored format.
 */
package com.belrazo.mxvideo.capture;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

import com.belrazo.mxvideo.MXCPUMemoryUtil;

import java.util.List;

@SuppressWarnings("deprecation")
public class MXVideoRawCapDevice implements Camera.PreviewCallback {
    /**
     * Opaque value passed as the first argument of every native call; Java never interprets it.
     */
    int mNativeRawDeviceHandle;
    private Camera mCamera;
    /**
     * Last rotation in degrees sent to native code; starts at 0.
     */
    int mScreenOrientation;
    private int mCameraId;
    private boolean mStartPreview;
    private SurfaceTexture mDummySurfaceTexture;
    private Context mAppContext;
    private int mWidth;
    private int mHeight;
    private int mVideoType;
    private OrientationEventListener mOrientationEventListener;
    private int mFrameRate;

    /**
     * Minimum milliseconds between forwarded frames; 0 until setFormat runs, so every frame passes
     * before then.
     */
    private int mIntervalMS;
    private long mLastTick;

    /**
     * Running average of native processing time, halved after each frame.
     */
    private long mAvgUpdateTicks;

    /**
     * Detects a landscape natural orientation: if rotation 90 or 270 pairs with a portrait
     * configuration, the device's unrotated (rotation 0) pose is landscape.
     */
    public int getDeviceDefaultOrientation(){
        WindowManager windowManager =  (WindowManager) mAppContext.getSystemService(Context.WINDOW_SERVICE);

        Configuration config = mAppContext.getResources().getConfiguration();

        int rotation = windowManager.getDefaultDisplay().getRotation();

        if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) &&
                config.orientation == Configuration.ORIENTATION_LANDSCAPE)
                || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) &&
                config.orientation == Configuration.ORIENTATION_PORTRAIT)) {
            return Configuration.ORIENTATION_LANDSCAPE;
        }
        else {
            return Configuration.ORIENTATION_PORTRAIT;
        }

    }


    /**
     * Indexed by angle/15 (0..23); entries left unset are 0, so angles 0-44 and 315-359 give 0,
     * 45-134 give 90, 135-224 give 180 and 225-314 give 270.
     */
    static final int ROTATION_QUERYTABLE[];
    static {
        ROTATION_QUERYTABLE = new int[24];
        ROTATION_QUERYTABLE[3] = 90;
        ROTATION_QUERYTABLE[4] = 90;
        ROTATION_QUERYTABLE[5] = 90;
        ROTATION_QUERYTABLE[6] = 90;
        ROTATION_QUERYTABLE[7] = 90;
        ROTATION_QUERYTABLE[8] = 90;
        ROTATION_QUERYTABLE[9] = 180;
        ROTATION_QUERYTABLE[10] = 180;
        ROTATION_QUERYTABLE[11] = 180;
        ROTATION_QUERYTABLE[12] = 180;
        ROTATION_QUERYTABLE[13] = 180;
        ROTATION_QUERYTABLE[14] = 180;
        ROTATION_QUERYTABLE[15] = 270;
        ROTATION_QUERYTABLE[16] = 270;
        ROTATION_QUERYTABLE[17] = 270;
        ROTATION_QUERYTABLE[18] = 270;
        ROTATION_QUERYTABLE[19] = 270;
        ROTATION_QUERYTABLE[20] = 270;
    }

    public boolean init()
    {
        Log.w(TAG, "init camera: " + mCameraId);

        boolean openOK = false;
        // Gives preview a target without any visible view; frames are read only through the
        // preview callback.
        mDummySurfaceTexture = new SurfaceTexture(42);
        openOK = openCamera(mCameraId);
        if(openOK)
        {
            mOrientationEventListener = new OrientationEventListener(mAppContext) {
                @Override
                public void onOrientationChanged(int orientation) {
                    if (orientation == ORIENTATION_UNKNOWN) return;
                    // E.g. 100 degrees gives index 6, hence 90.
                    int newOrientation = ROTATION_QUERYTABLE[orientation/15];
                    if(getDeviceDefaultOrientation() == Configuration.ORIENTATION_LANDSCAPE){
                        // Shifts landscape-natural devices so results range -90..180; an upright
                        // reading of 0 becomes -90.
                        newOrientation = newOrientation-90;
                    }
                    if (newOrientation != mScreenOrientation) {
                        Log.d(TAG, "th orientation changed from " + mScreenOrientation + " to " + newOrientation);

                        mScreenOrientation = newOrientation;

                        // Native code is told only on an actual change, not on every sensor event.
                        SetScreenOrientation(mNativeRawDeviceHandle, mScreenOrientation);
                    }
                }
            };

            // If orientation cannot be detected the listener stays off and mScreenOrientation
            // keeps its last value.
            if (mOrientationEventListener.canDetectOrientation()) {
                mOrientationEventListener.enable();
            }

            return true;
        }

        return false;
    }

    /**
     * The listener is disabled first so no native calls follow teardown; the release below covers
     * a camera that was opened but never started.
     */
    public void uninit()
    {
        Log.w(TAG,  "uninit1 mCameraId=" + mCameraId);
        if(mOrientationEventListener!=null) {
            mOrientationEventListener.disable();
        }
        stopCapture();
        if(mCamera!=null)
        {
            mCamera.release();
            mCamera = null;
        }
        if(mDummySurfaceTexture!=null)
        {
            mDummySurfaceTexture.release();
            mDummySurfaceTexture = null;
        }

        Log.w(TAG,  "uninit End");
    }

    public synchronized boolean startCapture()
    {
        Log.w(TAG,  "startCapture mStartPreview=" + mStartPreview);

        if(mStartPreview) {
            Log.w(TAG,  "startCapture already started");
            return true;
        }

        if(mCamera == null) {
            boolean ok = openCamera(mCameraId);
            if(!ok) {
                Log.e(TAG, "startCapture Fali to open camera!!!");
                return false;
            }
            // A released camera comes back with default parameters, so the stored format is
            // reapplied; this also resets mIntervalMS, discarding any slowdown from onFrameData.
            setFormat(mVideoType, mWidth, mHeight, mFrameRate);
        }

        try {
            mCamera.setPreviewTexture(mDummySurfaceTexture);
            // Bits per pixel rounded up to whole bytes, times pixel count: a 16-bit format at
            // 640x480 gives 2 bytes per pixel, 614400 bytes.
            int size = mWidth * mHeight * ((ImageFormat.getBitsPerPixel(mVideoType) + 7) / 8);

            // The camera fills these buffers in turn; when all are held, frames are dropped until
            // one comes back through addCallbackBuffer.
            for (int i = 0; i < NUM_CAPTURE_BUFFERS; i++) {
                mCamera.addCallbackBuffer(new byte[size]);
            }
            mCamera.setPreviewCallbackWithBuffer(this);

            mCamera.startPreview();

            mStartPreview = true;

            Log.w(TAG,  "startCapture successfully started");

            return true;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            // mStartPreview stays false, so a later call runs the whole sequence again.
            return false;
        }
    }

    /**
     * Releases the camera entirely, not just the preview; returns true only if preview was
     * running.
     */
    public synchronized boolean stopCapture()
    {
        Log.w(TAG,  "stopCapture mStartPreview=" + mStartPreview);
        if(mStartPreview)
        {
            mStartPreview = false;

            if(mCamera!=null)
            {
                try
                {
                    // Detaching the callback before stopping keeps further frames from being
                    // delivered to this object.
                    mCamera.setPreviewCallbackWithBuffer(null);
                    mCamera.stopPreview();
                    mCamera.release();
                    mCamera = null;
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }

            Log.w(TAG,  "stopCapture done");
            return true;
        }

        return false;
    }

    /**
     * Two or fewer cores force 5 fps whatever was requested; otherwise a frequency under 1400000
     * caps the rate at 8, and faster CPUs keep it.
     */
    private void setFrameRateByCPU() {
        int numCores = MXCPUMemoryUtil.getNumCores();
        if( numCores <= 2) {
            mFrameRate = 5;
        } else {
            long freq = MXCPUMemoryUtil.getCpuFrequence();
            if( freq < 1400000L ) { // < 1.4Ghz
                if (mFrameRate > 8) { // if larger than 8, use 8
                    mFrameRate = 8;
                }
            }
        }
    }

    /**
     * The requested values are stored even without an open camera so startCapture can apply them
     * later; native code hears of them only when a camera is open.
     */
    public void setFormat(int videoType, int width, int height, int frameRate)
    {
        Log.w(TAG,  "setFormat videoType=" + videoType + " width=" + width + " height=" + height + " frameRate=" + frameRate);

        mVideoType = ImageFormat.NV21;
        mVideoType = videoType;
        mWidth = width;
        mHeight = height;
        mFrameRate = frameRate;

        // Zero means 15 fps, which also keeps the division below from dividing by zero.
        if(mFrameRate ==0) {
            mFrameRate = 15;
        }

        setFrameRateByCPU();

        // E.g. 15 fps gives 66 ms, 8 gives 125, 5 gives 200.
        mIntervalMS = 1000 / mFrameRate;

        if(mCamera==null)
        {
            return;
        }

        Camera.Parameters parameters = mCamera.getParameters();

        List<Integer> supportedFormats = parameters.getSupportedPreviewFormats();
        Log.d(TAG,  "setFormat supportedFormats=" + supportedFormats);
        if(supportedFormats.contains(mVideoType)) {
            parameters.setPreviewFormat(mVideoType);
        } else {
            // An unsupported format falls back to the camera's current one, so native code is told
            // what is actually delivered.
            mVideoType = parameters.getPreviewFormat();
        }

        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();

        for (Camera.Size size : sizes) {
            Log.d(TAG,  "setFormat supportedSize width=" + size.width + " height=" + size.height);
        }

        // Retry with the next candidate size while the camera rejects the parameters
        while (true) {
            // Since mWidth and mHeight already hold any rejected size, each retry needs a side at
            // least as long as that size's longer side; the loop ends on success or when no
            // candidate is left.
            Camera.Size optimalSize = getOptimalCaptureSize(sizes, mWidth, mHeight);
            if (optimalSize != null) {
                mWidth = optimalSize.width;
                mHeight = optimalSize.height;
            }
            Log.d(TAG, "setFormat last mWidth=" + mWidth + " mHeight=" + mHeight);
            parameters.setPreviewSize(mWidth, mHeight);
            try {
                mCamera.setParameters(parameters);
                break;
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            if (optimalSize != null && sizes.size() > 0) {
                // Dropping the rejected size lets the next pass choose the next candidate.
                sizes.remove(optimalSize);
            } else {
                break;
            }
        }

        SetActualCaptureFormat(mNativeRawDeviceHandle, mWidth, mHeight, mVideoType);

        return;
    }

    private void onFrameData(byte[] data) {
        long beginTick = System.currentTimeMillis();
        // The frame passes to native code synchronously; its duration feeds the average below.
        UpdateCaptureData(mNativeRawDeviceHandle, data, mWidth, mHeight, mVideoType);
        long current = System.currentTimeMillis();
        long take = current - beginTick;

        mAvgUpdateTicks += take;
        // Averages as (old + take) / 2: from 0, two frames of 100 ms give 50, then 75.
        mAvgUpdateTicks = mAvgUpdateTicks / 2;
        if( mAvgUpdateTicks >= mIntervalMS) {
            Log.w(TAG, "onFrameData, need update IntervalMS take=" + take + " mIntervalMS=" + mIntervalMS + " mAvgUpdateTicks="+ mAvgUpdateTicks);
            // The interval only grows here: with an interval of 66 and an average of 70, it
            // becomes 120 ms.
            mIntervalMS = (int)( 50 + mAvgUpdateTicks );
        }
    }

    /**
     * Synchronized with stopCapture so the camera cannot be released mid-frame.
     */
    @Override
    public synchronized void onPreviewFrame(byte[] data, Camera camera)
    {
        // A frame dispatched just before stopCapture released the camera arrives here after it.
        if (mCamera == null) {
            return;
        }
        long current = System.currentTimeMillis();
        // mLastTick starts at 0, so the first frame always passes; it is stamped before
        // processing, so the interval runs start to start.
        if( (current - mLastTick) >= mIntervalMS ) {
            onFrameData(data);
            mLastTick = current;
        }
        // Skipped frames also return their buffer; without this the three buffers run out and
        // preview stops delivering.
        mCamera.addCallbackBuffer(data);
    }

    /**
     * Among sizes with a side at least the longer requested side, picks the narrowest; for 640x480
     * with 320x240, 640x480 and 1280x720 it picks 640x480, and returns null if none qualifies.
     */
    private Camera.Size getOptimalCaptureSize(List<Camera.Size> sizes, int width, int height) {
        int maxLen = Math.max(width, height);

        Camera.Size optimalSize = null;

        for (Camera.Size size : sizes) {
            if ((size.width < maxLen) && (size.height < maxLen)) {
                continue;
            }

            if ((optimalSize == null) || (optimalSize.width > size.width)) {
                optimalSize = size;
            }
        }

        if (optimalSize != null) {
            Log.d(TAG, "optimalSize = " + optimalSize.width + "x" + optimalSize.height);
        }

        return optimalSize;
    }

    private boolean openCamera(int index){
        boolean ret = true;
        int currentApiVersion = Build.VERSION.SDK_INT;
        try {
            // Before Gingerbread the index is ignored and the default camera opens.
            if(currentApiVersion>= Build.VERSION_CODES.GINGERBREAD) {
                mCamera = Camera.open(index);
            }else {
                mCamera = Camera.open();
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            ret = false;
        }

        return ret;
    }

    public MXVideoRawCapDevice(int cameraId, final Context context, int nativeHandle){
        Log.d(TAG, "MXVideoRawCapDevice cameraId=" + cameraId + " nativeHandle=" + nativeHandle);
        mCameraId = cameraId;
        mStartPreview = false;
        mAppContext = context;
        mNativeRawDeviceHandle = nativeHandle;
        mIntervalMS = 0;
        mLastTick = 0;
        mAvgUpdateTicks = 0;
        // Camera opening happens here; its failure is not reported, and startCapture tries again.
        init();
    }
    private final static int NUM_CAPTURE_BUFFERS = 3;

    final native void SetScreenOrientation(int nativeHandle, int screenOrientation);
    private native void SetActualCaptureFormat(int nativeHandle, int width, int height, int videoType);
    private native void UpdateCaptureData(int nativeHandle, byte frameData[],int width,int height,int videoType);

    static final String TAG =  MXVideoRawCapDevice.class.getSimpleName();
}
