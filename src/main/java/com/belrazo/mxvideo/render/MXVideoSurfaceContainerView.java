/*
 * Stacks a default avatar image, an optional white frame that holds a video render view, and a
 * hidden progress bar, and places them by hand. addRenderView creates the inner frame on first
 * use, clears the avatar and reports the new view to the listener. removeRenderView drops the
 * frame once it is empty and restores the avatar when the tracked view leaves. onLayout gives the
 * frame and its first child the full bounds, or places the avatar when there is no frame, and then
 * centers the progress bar.
 */
package com.belrazo.mxvideo.render;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;

import com.belrazo.mxvideo.res.MXVideoResMgr;

public class MXVideoSurfaceContainerView extends FrameLayout
{
    private static final String TAG = MXVideoSurfaceContainerView.class
                                           .getSimpleName();
    /**
     * Optional; every callback site checks for null, so events are dropped while no listener is
     * set.
     */
    private OnSurfaceContainerViewListener mListener;

    private ImageView mIvAvatar;
    private ProgressBar mLoadingBar;
    private FrameLayout mVideoFrame;
    /**
     * Only stored and returned through the handle accessors; no view or layout logic here reads
     * it.
     */
    private int mRenderHandle;
    private boolean mHFlip;
    /**
     * The most recently added render view, compared by identity in removeRenderView to decide
     * whether the avatar comes back.
     */
    private View mRenderView;

    public interface OnSurfaceContainerViewListener {
        void onRenderViewAttached(MXVideoSurfaceRenderView render); ;
        void onRenderViewDeattched();
        void onVideoSizeChanged(int videoWidth, int videoHeight);
    };

    public void setOnSurfaceContainerViewListener(OnSurfaceContainerViewListener listerner) {
        mListener = listerner;
    }

    public MXVideoSurfaceContainerView(Context context)
    {
        super(context);
        initSubViews();
    }

    private void initSubViews()
    {
        mIvAvatar = new ImageView(getContext());
        // -1 is MATCH_PARENT, but onLayout sets the avatar's real bounds itself.
        LayoutParams lp = new LayoutParams(-1,-1);
        lp.gravity = Gravity.CENTER;
        addView(mIvAvatar);
        mIvAvatar.setLayoutParams(lp);
        mIvAvatar.setScaleType(ScaleType.FIT_XY);
        mIvAvatar.setImageBitmap(MXVideoResMgr.getDefaultAvatar());
        mLoadingBar = new ProgressBar(getContext());
        mLoadingBar.setMinimumHeight(30);
        addView(mLoadingBar);
        lp = new LayoutParams(-2, -2);
        lp.gravity = Gravity.CENTER;
        mLoadingBar.setLayoutParams(lp);
        mLoadingBar.setIndeterminate(false);

        // Starts hidden; showProgressingBar(true) reveals it and onVideoRenderStarted hides it
        // again.
        mLoadingBar.setVisibility(View.GONE);
    }

    /**
     * Sets both z-order flags on each MXVideoSurfaceRenderView in the frame; does nothing before
     * the first addRenderView.
     */
    public void setZOrderOnTop(boolean bTop)
    {
        Log.d(TAG, "bTop=" + bTop + " childs=" + getChildCount());
        if(mVideoFrame !=null)
        {
            if(mVideoFrame.getChildCount() > 0)
            {
                View child;
                for(int i = 0;i < mVideoFrame.getChildCount();i++)
                {
                    child = mVideoFrame.getChildAt(i);
                    if(child instanceof MXVideoSurfaceRenderView)
                    {
                        ((MXVideoSurfaceRenderView)child).setZOrderOnTop(bTop);
                        ((MXVideoSurfaceRenderView)child).setZOrderMediaOverlay(bTop);
                    }
                }
            }
        }
    }

    public void showProgressingBar(boolean bShow)
    {
        Log.d(TAG, "showProgressingBar bShow=" + bShow);
        if(mLoadingBar != null)
        {
            if(bShow)
            {
                // Removing and re-adding makes the bar the last child, so it draws above a video
                // frame that was added after it.
                removeView(mLoadingBar);
                addView(mLoadingBar);
                mLoadingBar.setVisibility(View.VISIBLE);
            }
            else
                mLoadingBar.setVisibility(View.GONE);
        }
    }

    public void updateRenderVideoSize(int videoW,int videoH)
    {
        if(mListener != null)
            mListener.onVideoSizeChanged(videoW,videoH);
    }

    public void addRenderView(View render)
    {
        FrameLayout.LayoutParams lp;
        Log.d(TAG, "addRenderView mVideoFrame=" + mVideoFrame);
        if(mVideoFrame == null)
        {
            mVideoFrame = new FrameLayout(getContext());
            lp = new LayoutParams(-1,-1);
            addView(mVideoFrame);
            lp.gravity = Gravity.CENTER;
            mVideoFrame.setLayoutParams(lp);
            // Gives the new frame the container's current size right away, so the render view laid
            // out below gets non-zero bounds before the next layout pass.
            mVideoFrame.layout(0, 0, getWidth(), getHeight());
            mVideoFrame.setBackgroundColor(Color.WHITE);
        }
        mVideoFrame.addView(render);
        mRenderView = render;
        lp = new FrameLayout.LayoutParams(-1,-1);
        render.setLayoutParams(lp);
        render.layout(0, 0, mVideoFrame.getWidth(), mVideoFrame.getHeight());

        mIvAvatar.setImageBitmap(null);

        // With a listener set, render must be an MXVideoSurfaceRenderView, or this cast throws
        // ClassCastException.
        if(mListener != null)
            mListener.onRenderViewAttached((MXVideoSurfaceRenderView)render);

        Log.d(TAG, "addRenderView childCnt=" + mVideoFrame.getChildCount());
    }

    public void removeRenderView(View render)
    {
        if(mVideoFrame != null)
        {
            Log.d(TAG, "removeRenderView childs=" + mVideoFrame.getChildCount());
            // The guard makes removing an unknown view harmless, though the listener is still told
            // of a detach.
            if(mVideoFrame.indexOfChild(render) != -1)
                mVideoFrame.removeView(render);
            // Dropping the empty frame sends onLayout back to the avatar branch, and the next
            // addRenderView builds a new frame.
            if(mVideoFrame.getChildCount() == 0)
            {
                Log.d(TAG, "removeRenderView remove videoFrame");
                removeView(mVideoFrame);
                mVideoFrame = null;
            }
            // Only removing the tracked view restores the avatar; removing an older view leaves
            // the avatar blank.
            if(mRenderView == render)
            {
                mRenderView = null;
                mIvAvatar.setImageBitmap(MXVideoResMgr.getDefaultAvatar());
            }
            if(mListener != null)
                mListener.onRenderViewDeattched();
        }
    }

    /**
     * Forwards exactly like updateRenderVideoSize; either entry point reaches the same listener
     * callback.
     */
    public void onVideoSizeChanged(int videoW,int videoH)
    {
        if(mListener != null)
            mListener.onVideoSizeChanged(videoW, videoH);
    }

    public void onVideoRenderStarted()
    {
        showProgressingBar(false);
    }

    public int getRenderHandle(){
        return mRenderHandle;
    }

    public void setRenderHandle(int handle)
    {
        mRenderHandle = handle;
    }

    public void setHorizontalFlip(boolean bFlip)
    {
        mHFlip = bFlip;
        if(mHFlip)
            Log.d(TAG, "enable horizontal flip");
    }


    /**
     * Does not call super, so children get only the bounds set here; while a frame exists, the
     * avatar keeps its last bounds.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom)
    {
        int rectW = right - left;
        int rectH = bottom - top;

        Log.d(TAG, "onLayout myWidth=" + rectW);
        if(mVideoFrame != null)
        {
            mVideoFrame.layout(0, 0, rectW, rectH);
            if(mVideoFrame.getChildCount() > 0)
            {
                // Only the first child is resized; any later render views keep the bounds they
                // were given in addRenderView.
                View child = mVideoFrame.getChildAt(0);
                child.layout(0, 0, rectW, rectH);
            }
        }
        else
        {
            int imageW = MXVideoResMgr.getDefaultAvatar().getWidth();
            int imageH = MXVideoResMgr.getDefaultAvatar().getHeight();
            // Small avatars are drawn centered at double size; larger ones fill the view
            if(imageW <= rectW / 2)
            {
                int l, t, r, b;
                // Example: container 400x300 and avatar 100x80, so 100 <= 200 and the avatar
                // doubles to 200x160, giving bounds 100,70 to 300,230.
                imageW <<= 1;
                imageH <<= 1;
                l = ((rectW - imageW) / 2);
                t = ((rectH - imageH) / 2);
                r = l + imageW;
                b = t + imageH;
                mIvAvatar.layout(l, t, r, b);
            }
            else
                mIvAvatar.layout(0, 0, rectW, rectH);
        }

        // The bar is a square a quarter of the height; for 400x300 the side is 75, so l=162,
        // t=112, r=237, b=187.
        final int standardWH = rectH / 4;
        int l,t,r,b;
        l = (rectW - standardWH) / 2;
        t = (rectH - standardWH) / 2;
        r = l + standardWH;
        b = t + standardWH;
        mLoadingBar.layout(l,t,r,b);

    }

}
