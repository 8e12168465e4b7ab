/*
 * Shows the active roster's video frame centred and scaled to fit inside this view, with the
 * roster's name row laid over the frame's bottom-left corner. The aspect ratio comes from the
 * surface container's size callbacks and falls back to 320x180 when the roster changes or the
 * render detaches. Attaching a render turns the frame border white and shows the progress bar, and
 * detaching resets the size and hides the bar. setActivRoster keeps the rosters' active flags in
 * step with which roster is held here.
 */
package com.belrazo.mxvideo.main;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.belrazo.mxvideo.MXVideoRoster;
import com.belrazo.mxvideo.render.MXVideoSurfaceContainerView;
import com.belrazo.mxvideo.render.MXVideoSurfaceRenderView;

/**
 * Container for active user video
 * 
 */
public class MXVideoActiveView extends FrameLayout implements MXVideoSurfaceContainerView.OnSurfaceContainerViewListener {
    final int ACTIVE_VIDEO_FRAME_SIZE = 1;
    private static final String TAG = MXVideoActiveView.class.getSimpleName();

    private MXVideoRoster mActiveRoster;
    private MXRosterNameView mNameView;
    private MXVideoFrameView mVideoFrameView;

    /**
     * Source video size used only for the aspect ratio. Layout is skipped while either value is 0.
     */
    private int mVideoWidth;
    private int mVideoHeight;

    public MXVideoActiveView(Context context) {
        super(context);
        initSubViews();
    }

    public MXVideoActiveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSubViews();
    }

    public MXVideoActiveView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initSubViews();
    }

    protected void initSubViews() {
        resetVideoSize();
        
        mVideoFrameView = new MXVideoFrameView(getContext(), this);
        addView(mVideoFrameView);
        // This initial 100x200 size is replaced on every layout by layoutVideoView.
        LayoutParams layoutParams = new LayoutParams(100, 200, Gravity.CENTER);
        mVideoFrameView.setLayoutParams(layoutParams);
        mVideoFrameView.setSurfaceFrameColor(Color.DKGRAY);
        mNameView = new MXRosterNameView(getContext());
        addView(mNameView);
    }
    
    private void resetVideoSize() {
        mVideoWidth = 320;
        mVideoHeight = 180;
    }

    /**
     * Children are placed by hand here, so FrameLayout's gravity and the name view's params have
     * no effect.
     */
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        layoutVideoView();
    }
    
    public void showProgressingBar(boolean bShow) {
        if (mVideoFrameView != null && mVideoFrameView.getSurfaceContainer() != null) {
            mVideoFrameView.getSurfaceContainer().showProgressingBar(bShow);
        }
    }
    
    /**
     * Two null rosters count as the same, and a null active roster never matches a non-null one.
     * Otherwise equality follows the roster's equals.
     */
    public boolean isSameRoster(MXVideoRoster roster) {
        boolean isSame = false;
        if (mActiveRoster == null && roster == null) {
            isSame = true;
        } else if (mActiveRoster == null) {
            isSame = false;
        } else {
            isSame = mActiveRoster.equals(roster);
        }
        
        return isSame;
    }
    
   
    /**
     * Clears the previous roster's active flag before marking the new one. It resets the size and
     * the grey border, since no render size is known yet for the new roster.
     */
    public void setActivRoster(MXVideoRoster roster) {
        if (mActiveRoster != null) {
            mActiveRoster.setActiveUser(false);
        }
        mActiveRoster = roster;
        if (mActiveRoster != null) {
            mActiveRoster.setActiveUser(true);
        }
        resetVideoSize();
        if (mVideoFrameView != null) {
            mVideoFrameView.setSurfaceFrameColor(Color.DKGRAY);
        }
        if (mNameView != null) {
            mNameView.setName(mActiveRoster.getName(), mActiveRoster.isHost() || mActiveRoster.isPresenter());
        }
    }
    
    public MXVideoRoster getActiveRoster() {
        return mActiveRoster;
    }
    
    public MXVideoSurfaceContainerView getSurfaceContainer() {
        return mVideoFrameView.getSurfaceContainer();
    }
    
    /**
     * Fit-inside scaling uses the smaller of the two ratios. Example: a 1080x1920 container and
     * 320x180 video give ratios 3.375 and 10.67. Scaling by 3.375 gives a 1080x607 frame at top
     * (1920 - 607) / 2 = 656. The name row spans 400 px from the frame's left edge along its
     * bottom.
     */
    private void layoutVideoView() {
        if (mVideoWidth == 0 || mVideoHeight == 0) {
            return;
        }
        int containerWidth = getWidth();
        int containerHeight = getHeight();

        float ratio1 = containerWidth * 1.0f / mVideoWidth;
        float ratio2 = containerHeight * 1.0f / mVideoHeight;

        float scaleRatio = ratio1 > ratio2 ? ratio2 : ratio1;
        int realVideoWidth = (int) (mVideoWidth * scaleRatio);
        int realVideoHeight = (int) (mVideoHeight * scaleRatio);
        int left = (containerWidth - realVideoWidth) / 2;
        int top = (containerHeight - realVideoHeight) / 2;
        mVideoFrameView.layout(left, top, realVideoWidth + left, realVideoHeight + top);
        mNameView.layout(left, top + realVideoHeight - MXRosterNameView.getNameHeight(), left + 400, realVideoHeight + top);
    }

    @Override
    public void onVideoSizeChanged(int width, int height) {
        // A new source size reflows the frame at once, without waiting for a layout pass.
        mVideoWidth = width;
        mVideoHeight = height;
        layoutVideoView();
    }

    @Override
    public void onRenderViewAttached(MXVideoSurfaceRenderView renderView) {
        Log.d(TAG,"onRenderViewAttached");
        mVideoFrameView.setSurfaceFrameColor(Color.WHITE);
        showProgressingBar(true);
    }

    @Override
    public void onRenderViewDeattched() {
        Log.d(TAG,"onRenderViewDeattched");
        // The reset to 320x180 plus requestLayout makes the frame return to the default shape on
        // the next layout.
        resetVideoSize();
        showProgressingBar(false);
        requestLayout();
    }
}
