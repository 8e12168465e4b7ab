/*
 * Displays video frames that another party writes into a direct byte buffer, drawing them as an
 * RGB_565 bitmap on this SurfaceView. createByteBuffer allocates the bitmap and a matching buffer
 * under mBufLock and returns the buffer for filling. surfaceCreated starts a Timer that posts
 * drawByteBufferUIThread to the main looper every mDrawInterval ms. Each draw copies the buffer
 * into the bitmap and draws it into rects that calcSourceRect derives from the surface size
 * recorded by surfaceChanged. A MXVideoSurfaceContainerView owner is told when the video size
 * changes and when the first frame is drawn.
 */
package com.belrazo.mxvideo.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.belrazo.mxvideo.MXCPUMemoryUtil;

import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class MXVideoSurfaceRenderView extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = MXVideoSurfaceRenderView.class.getSimpleName();
    /**
     * Guards mBitmap and mByteBuffer. The write lock is taken both when buffers are replaced and
     * when a frame is copied and drawn, so the two never overlap. It is reentrant, which lets
     * createByteBuffer call releaseBuffer while already holding it.
     */
    private ReentrantReadWriteLock mBufLock = new ReentrantReadWriteLock();
    private Bitmap mBitmap;
    /**
     * Direct buffer of width*height*2 bytes, matching the RGB_565 bitmap's two bytes per pixel;
     * its contents are copied into mBitmap on every draw.
     */
    private ByteBuffer mByteBuffer;
    private int mSurfaceWidth;
    private int mSurfaceHeight;
    /**
     * Source region of the bitmap and destination region on the surface passed to drawBitmap; a
     * null mCanvasRect makes the next draw rebuild both.
     */
    private Rect mVideoRect;
    private Rect mCanvasRect;
    /**
     * Set when a new bitmap is created; the next draw reports the new size to the container once
     * and clears it.
     */
    private boolean mIsVideoSizeChanged;
    private boolean mIsFirstTimeRender;
    private ViewGroup mOwnerView;
    private boolean mSurfaceCreated;
    /**
     * Timer period in milliseconds between posted draws; init raises it on slower CPUs.
     */
    private int mDrawInterval = 50;
    private long mAvgDrawTick=0;
    private MXVideoSurfaceRenderView(Context context) {
        super(context);
        init();
    }

    /**
     * nativeVideoHandle is only logged. ownerView is cast to ViewGroup, so a non-null object of
     * another type throws ClassCastException.
     */
    public static MXVideoSurfaceRenderView createRender(Context context,int nativeVideoHandle,Object ownerView) {
        Log.d(TAG, "createRender nativeHandle=" + nativeVideoHandle + " ownerView=" + ownerView);
        MXVideoSurfaceRenderView render = new MXVideoSurfaceRenderView(context);
        if (render != null && (ownerView != null)) {
            render.attachToContainer((ViewGroup) ownerView);
        }
        return render;
    }

    public MXVideoSurfaceRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        getHolder().addCallback(this);
        mIsVideoSizeChanged = false;
        mIsFirstTimeRender = true;
        mDrawInterval = 50;
        // Picks the draw period: two cores or fewer gives 150 ms; otherwise a frequency reading
        // below 1400000 gives 100 ms; otherwise the default 50 ms stays. For example, four cores
        // with a reading of 1200000 yields 100.
        int coreNum = MXCPUMemoryUtil.getNumCores();

        if(coreNum <=2){
            mDrawInterval = 150;
        }
        else{
            long hz = MXCPUMemoryUtil.getCpuFrequence();
            if(hz < 1400000L )
            {
                mDrawInterval = 100;
            }
        }
    }


    /**
     * Returns true without drawing anything; drawing happens in drawByteBufferUIThread, driven by
     * the timer.
     */
    public boolean drawByteBuffer() {
        return true;
    }

    public void attachToContainer(ViewGroup container) {
        Log.d(TAG, "attachToContainer");
        mOwnerView = container;
        Log.d(TAG, "OwnerView size=" + mOwnerView.getWidth() + ":" + mOwnerView.getHeight());
        // Only a MXVideoSurfaceContainerView is asked to add this view; for any other ViewGroup
        // the reference is just kept.
        if(mOwnerView instanceof MXVideoSurfaceContainerView) {
            ((MXVideoSurfaceContainerView)mOwnerView).addRenderView(this);
        }
    }

    public void deattchFromContainer(){
        Log.d(TAG, "deattchFromContainer");
        if(mOwnerView instanceof MXVideoSurfaceContainerView) {
            ((MXVideoSurfaceContainerView)mOwnerView).removeRenderView(this);
        }
        mOwnerView = null;
    }

    public void releaseView() {
        Log.d(TAG, "releaseView");
        releaseViewInUIThread();
    }

    /**
     * Runs on whatever thread calls releaseView. The surface flag and timer are stopped first so
     * no new draw starts, then buffers are freed under the lock, then the view leaves its
     * container.
     */
    private void releaseViewInUIThread(){
        mSurfaceCreated = false;
        stopDrawTimer();
        releaseBuffer();
        Log.d(TAG, "releaseViewInUIThread start deattach");
        deattchFromContainer();
        Log.d(TAG, "releaseViewInUIThread end deattach");
    }

    /**
     * Recycles the bitmap and drops both buffers under the write lock, so a draw already in
     * progress finishes before they go. Calling it with nothing allocated just reassigns nulls.
     */
    public void releaseBuffer() {
        try {
            mBufLock.writeLock().lock();
            if((mBitmap != null) && !mBitmap.isRecycled()) {
                mBitmap.recycle();
            }
            mBitmap = null;
            mByteBuffer = null;
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            mBufLock.writeLock().unlock();
        }
    }

    /**
     * Replaces any previous buffers with a width x height RGB_565 bitmap and a matching byte
     * buffer; for example, 640x480 gives 614400 bytes. On failure the exception is printed and the
     * returned buffer may be null. Clearing mCanvasRect forces the next draw to recompute rects
     * for the new size.
     */
    public ByteBuffer createByteBuffer(int width, int height) {
        Log.d(TAG, "createByteBuffer width=" + width + " height=" + height);
        try {
            mBufLock.writeLock().lock();
            releaseBuffer();
            createBitmap(width, height);
            mByteBuffer = ByteBuffer.allocateDirect(width * height * 2);
            mCanvasRect = null;
            mIsFirstTimeRender = true;
            Log.d(TAG, "createByteBuffer mByteBuffer size=" + mByteBuffer.array().length + " bitmapSize=" + mBitmap.getByteCount());

        } catch (Throwable e) {
            e.printStackTrace();

        } finally {
            mBufLock.writeLock().unlock();
        }
        // Set after the lock is released, and true only when a bitmap exists, so no size
        // notification follows a failed allocation.
        mIsVideoSizeChanged = (mBitmap != null);
        return mByteBuffer;
    }

    /**
     * Called on the main thread by the draw timer. Under the write lock it reports size changes,
     * copies the buffer into the bitmap, rebuilds rects if needed and draws onto the locked
     * canvas. It returns false when there is no buffer or no created surface. It returns true once
     * lockCanvas was reached, even if that returned null.
     */
    public boolean drawByteBufferUIThread() {
        Canvas canvas = null;
        SurfaceHolder lockedHolder = null;
        long timeStart = System.currentTimeMillis();
        try {
            mBufLock.writeLock().lock();
            if(mIsVideoSizeChanged && mBitmap != null){
                if(mOwnerView instanceof MXVideoSurfaceContainerView) {
                    ((MXVideoSurfaceContainerView) mOwnerView).onVideoSizeChanged(mBitmap.getWidth(),mBitmap.getHeight());
                }
                mIsVideoSizeChanged = false;
            }

            if (mByteBuffer != null) {
                // copyPixelsFromBuffer reads from the buffer's current position, so rewinding
                // makes every draw start at the first pixel.
                mByteBuffer.rewind();
                mBitmap.copyPixelsFromBuffer(mByteBuffer);
                if (mDrawSurfaceHolder != null && mSurfaceCreated) {

                    // Rebuilt after createByteBuffer clears mCanvasRect; calcSourceRect overwrites
                    // these full-size values when the aspect ratios differ.
                    if (mCanvasRect == null) {
                        mVideoRect = new Rect();
                        mVideoRect.left = 0;
                        mVideoRect.right = mBitmap.getWidth();
                        mVideoRect.top = 0;
                        mVideoRect.bottom = mBitmap.getHeight();
                        mCanvasRect = new Rect();
                        mCanvasRect.left = 0;
                        mCanvasRect.right = mSurfaceWidth;
                        mCanvasRect.bottom = mSurfaceHeight;
                        calcSourceRect(mVideoRect, mCanvasRect);
                    }
                    lockedHolder = mDrawSurfaceHolder;
                    canvas = lockedHolder.lockCanvas();

                    if (canvas != null && mBitmap != null) {
                        // Fires once for the first frame actually drawn after each
                        // createByteBuffer.
                        if(mIsFirstTimeRender && (mOwnerView instanceof MXVideoSurfaceContainerView)){
                            ((MXVideoSurfaceContainerView)mOwnerView).onVideoRenderStarted();
                            mIsFirstTimeRender = false;
                        }

                        // Fills the whole surface first, so areas outside mCanvasRect (letterbox
                        // bars) show this near-black colour rather than stale pixels.
                        canvas.drawARGB(255, 10, 9, 8);
                        canvas.drawBitmap(mBitmap, mVideoRect, mCanvasRect, null);
                    }
                    return true;

                } else {
                    Log.e(TAG, "drawByteBufferUIThread surfaceHolder is NULL!");
                    return false;
                }
            }
            else{
                return false;
            }

        } catch (Throwable e) {

            // After any failure the surface is treated as unusable: clearing the holder stops
            // posted runnables from drawing, and the timer is cancelled.
            Log.e(TAG, "drawByteBufferUIThread exception="+e.getMessage());
            e.printStackTrace();
            mDrawSurfaceHolder =null;
            mDrawTimer.cancel();
            return false;
        } finally {
            // The canvas is posted before the lock is released; isHeldByCurrentThread avoids
            // unlocking a lock this thread never acquired.
            if (canvas != null && lockedHolder != null) {
                lockedHolder.unlockCanvasAndPost(canvas);
            }
            if(mBufLock.writeLock().isHeldByCurrentThread()){
                mBufLock.writeLock().unlock();
            }


            // Smoothed timing: the old average and the new time are summed and halved, so an
            // average of 10 and a 30 ms draw give 20. Draws taking 20 ms or more are logged.
            long timeTake = System.currentTimeMillis() - timeStart;
            mAvgDrawTick += timeTake;
            mAvgDrawTick/=2;
            if(timeTake >= 20)
            {
                Log.w(TAG,"drawByteBufferUIThread tickTake="+timeTake +" mDrawInterval="+mDrawInterval +" mAvgDrawTick="+mAvgDrawTick);
            }
        }
    }


    private void drawBlackScreen() {
        // The holder is read once into a local, so surfaceDestroyed clearing the field mid-call
        // does not affect this draw.
        SurfaceHolder surfaceHolder = mDrawSurfaceHolder;
        if (surfaceHolder != null) {
            Canvas canvas = null;
            try {
                canvas = surfaceHolder.lockCanvas();
                if (canvas != null) {
                    canvas.drawARGB(255, 0, 0, 0);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                if (canvas != null) {
                    surfaceHolder.unlockCanvasAndPost(canvas);
                }
            }
        }
    }

    /**
     * Fits the bitmap to the surface. With equal ratios, or when video and surface share
     * orientation (both ratios >= 1 or both < 1), the whole surface is filled and the source is
     * cropped. When orientations differ, the whole source is scaled and centred inside the
     * surface. Does nothing without a bitmap.
     */
    private void calcSourceRect( Rect targetVideoRect, Rect targetCanvasRect ){
        if(mBitmap != null) {
            int width = mBitmap.getWidth();
            int height = mBitmap.getHeight();

            float ratioWHSrcVideo = (1.0f * width) / height;
            float ratioWHCanvas = (1.0f * mSurfaceWidth) / mSurfaceHeight;
            Log.d(TAG, "ratioWHCanvas=" + ratioWHCanvas + " ratioWHSrcVideo=" + ratioWHSrcVideo + " mSurfaceWidth=" + mSurfaceWidth + " mSurfaceHeight=" + mSurfaceHeight);
            targetVideoRect.left = 0;
            targetVideoRect.top = 0;
            targetVideoRect.right = width;
            targetVideoRect.bottom = height;

            targetCanvasRect.left = 0;
            targetCanvasRect.top = 0;
            targetCanvasRect.right = mSurfaceWidth;
            targetCanvasRect.bottom = mSurfaceHeight;
            if (ratioWHCanvas == ratioWHSrcVideo) {
                Log.d(TAG, "targetCanvasRect=" + targetCanvasRect + " targetVideoRect=" + targetVideoRect);
            } else {

                if (ratioWHCanvas >= 1) {
                    if (ratioWHSrcVideo >= 1) {
                        setVideoOffsetForFullScreen( targetVideoRect,  ratioWHSrcVideo,  ratioWHCanvas);

                        targetCanvasRect.left = 0;
                        targetCanvasRect.right = mSurfaceWidth;
                        targetCanvasRect.top = 0;
                        targetCanvasRect.bottom = mSurfaceHeight;
                    } else {
                        setCanvasOffsetForCenterScreen(targetCanvasRect);
                    }
                } else {
                    if (ratioWHSrcVideo < 1) {
                        setVideoOffsetForFullScreen( targetVideoRect,  ratioWHSrcVideo,  ratioWHCanvas);

                        targetCanvasRect.left = 0;
                        targetCanvasRect.right = mSurfaceWidth;
                        targetCanvasRect.top = 0;
                        targetCanvasRect.bottom = mSurfaceHeight;
                    } else {
                        setCanvasOffsetForCenterScreen(targetCanvasRect);
                    }
                }
                Log.d(TAG, "Final targetCanvasRect=" + targetCanvasRect + " targetVideoRect=" + targetVideoRect);
            }
        }
    }

    /**
     * Scales by the smaller of the two axis factors so the video fits inside the surface, then
     * centres it. For a 480x640 video on 1920x1080, scaleW=4 and scaleH=1.6875, giving 810x1080
     * drawn from left 555 to right 1365, top 0.
     */
    private void setCanvasOffsetForCenterScreen( Rect targetCanvasRect){
        int width = mBitmap.getWidth();
        int height = mBitmap.getHeight();
        float scaleW = (1.0f * mSurfaceWidth) / width;
        float scaleH = (1.0f * mSurfaceHeight) / height;
        float scale;
        if (scaleW > scaleH) {
            scale = scaleH;
        } else {
            scale = scaleW;
        }
        int dstWidth = (int) (width * scale);
        int dstHeight = (int) (height * scale);
        targetCanvasRect.left = (((mSurfaceWidth) - dstWidth) / 2);
        targetCanvasRect.right = targetCanvasRect.left + dstWidth;
        targetCanvasRect.top = (((mSurfaceHeight) - dstHeight) / 2);
        targetCanvasRect.bottom = targetCanvasRect.top + dstHeight;
    }

    /**
     * Crops the source to the surface's aspect ratio, keeping the middle. For 640x480 on 1920x1080
     * the video is relatively narrower, so scale=3, visible source height is 1080/3=360, and rows
     * 60 to 420 are drawn. A relatively wider video keeps its full height and crops columns
     * instead.
     */
    private void setVideoOffsetForFullScreen(Rect targetRect, float ratioWHVideo, float ratioWHCanvas ){
        int width = mBitmap.getWidth();
        int height = mBitmap.getHeight();

        Log.d(TAG,"ratioWHVideo="+ratioWHVideo+" ratioWHCanvas="+ratioWHCanvas+" srcWidth="+width +" srcHeight="+height);
        if (ratioWHVideo > ratioWHCanvas) {
            float scale = (1.0f * mSurfaceHeight) / height;
            int dstWidth = (int)(((float)mSurfaceWidth) / scale);
            targetRect.left = ((width - dstWidth) / 2);
            targetRect.right = targetRect.left + dstWidth;
            targetRect.top = 0;
            targetRect.bottom = height;
        } else {
            float scale = (1.0f * mSurfaceWidth) / width;
            int dstHeight = (int) (((float)mSurfaceHeight) / scale);
            targetRect.left = 0;
            targetRect.right = width;
            targetRect.top = ((height - dstHeight) / 2);
            targetRect.bottom = targetRect.top + dstHeight;
        }
    }
    private Bitmap createBitmap(int width,int height){
        if(mBitmap != null) {
            if (!mBitmap.isRecycled()) {
                mBitmap.recycle();
                mBitmap = null;
            }
        }
        // RGB_565 uses two bytes per pixel, matching the buffer size allocated in
        // createByteBuffer.
        mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        return mBitmap;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "surfaceCreated ");
        mDrawSurfaceHolder = holder;
        startDrawTimer();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d(TAG, "surfaceChanged width="+width+" height="+height+" format="+format);
        mSurfaceWidth = width;
        mSurfaceHeight = height;
        mSurfaceCreated = true;

        mDrawSurfaceHolder = holder;
        if(mCanvasRect == null)
        {
            mCanvasRect = new Rect();
            mVideoRect = new Rect();
        }
        mCanvasRect.right = mSurfaceWidth;
        mCanvasRect.bottom = mSurfaceHeight;
        calcSourceRect(mVideoRect,mCanvasRect);

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

        //  1. Cancel the draw timer, then the callback won't be called again
        //  2. Prevent more frames when there is no surface holder
        Log.d(TAG, "surfaceDestroyed this="+this);
        stopDrawTimer();
        mSurfaceCreated = false;
        mDrawSurfaceHolder = null;
        Log.d(TAG, "surfaceDestroyed end");
    }

    /**
     * Written by the surface callbacks and read by the posted draw runnable; a null value stops
     * drawing.
     */
    SurfaceHolder mDrawSurfaceHolder;
    Timer mDrawTimer;
    Handler mDrawHandle;
    /**
     * Replaces any running timer. The TimerTask runs on the timer's own thread, so it only posts
     * drawByteBufferUIThread to the main looper: first after 50 ms, then every mDrawInterval ms.
     * The null checks let stopDrawTimer silence a task that is already running.
     */
    private void startDrawTimer(){
        if(mDrawTimer != null)
        {
            stopDrawTimer();
        }
        mDrawHandle = new Handler(Looper.getMainLooper());
        mDrawTimer = new Timer();
        mDrawTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if(mDrawTimer != null && mDrawHandle!=null)
                {
                    mDrawHandle.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mDrawSurfaceHolder != null) {
                                drawByteBufferUIThread();
                            }
                        }
                    });
                }
            }
        },50,mDrawInterval);
    }

    /**
     * Cancels future timer runs and clears the handler, so a task already running posts nothing;
     * mDrawTimer keeps its reference.
     */
    private void stopDrawTimer(){
        if(mDrawTimer != null)
        {
            mDrawTimer.cancel();
        }
        if(mDrawHandle!=null){
            mDrawHandle = null;
        }

    }

}
