/*
 * Shows one large video for the active roster with a strip of roster thumbnails along the bottom,
 * and keeps native renders and video requests in step with what is on screen. Roster add, update
 * and remove calls, plus the strip's display, hide and tap callbacks, all reduce to paired native
 * steps: create a render on a surface container and request a roster's video into it, or unrequest
 * that video and destroy the render. Each surface container stores its render handle, and 0 means
 * no render, so every request path checks it first. mNativeHandle is set at construction, zeroed
 * by releaseView, and passed as the first argument to each native call. The window mode decides
 * whether the active video is shown and how this frame is measured and laid out.
 */
package com.belrazo.mxvideo.main;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.belrazo.mxvideo.IAVProvider;
import com.belrazo.mxvideo.MXVideoRoster;
import com.belrazo.mxvideo.render.MXVideoSurfaceContainerView;
import com.belrazo.mxvideo.thumbs.MXVideoThumbsContainerView;

/**
 * View for active/video
 *
 */
public class MXMainScreenView extends FrameLayout implements MXVideoThumbsContainerView.OnThumbsListener {
    private static final String TAG = MXMainScreenView.class.getSimpleName();
    private MXVideoActiveView mActiveView;
    private MXVideoThumbsContainerView mThumbsView;
    
    /**
     * Gap in pixels below the thumbnail strip in normal mode, changed by onUIContainerChanged. It
     * goes into the strip's layout params only once, at construction, and onLayout applies later
     * values.
     */
    private int mMarginBottom = 20;
    private int mDeviceDirection;
    

    /**
     * Parent this view is currently added to. setOwnerView replaces it and releaseView clears it.
     */
    private ViewGroup mOwnerView;

    /**
     * Starts as normal. setVideoWindowMode replaces it, and it then controls measuring, layout and
     * whether taps may change the active roster.
     */
    private IAVProvider.E_AVVideoWindowMode mVideoWindowMode = IAVProvider.E_AVVideoWindowMode.kAVVideoWindowModeNormal;

    /**
     * Opaque handle given as the first argument to every native call here; releaseView sets it to
     * 0.
     */
    private int mNativeHandle;
    
    
    private MXMainScreenView(Context context) {
        super(context);
    }

    /**
     * Builds the active view and the thumbnail strip, then stores the handle that later render and
     * request calls use.
     */
    public MXMainScreenView(Context context, int nativePtr) {
        super(context);
        initSubViews();
        mNativeHandle = nativePtr;
    }

    /**
     * Zeroes the native handle and removes this view from its owner. It checks membership first,
     * so removeView runs only when this view is really a child.
     */
    public void releaseView() {
        mNativeHandle = 0;
        if (mOwnerView != null) {
            if (mOwnerView.indexOfChild(this) != -1) {
                mOwnerView.removeView(this);
                
            }
            mOwnerView = null;
        }
    }

    public void setDeviceRotation(int deviceDirection) {
        mDeviceDirection = deviceDirection;
    }

    /**
     * Moves this view to a new parent. It leaves the old owner first because a View can have only
     * one parent, and addView throws if it still has one. A non-null owner gets the view added,
     * the active video requested again and the thumbnails shown. A null owner releases the active
     * render and hides the thumbnails.
     */
    public void setOwnerView(Object ownerView) {
        Log.d(TAG, "setOwnerView ownerView=" + ownerView + " mywidth=" + this.getWidth() +" mOwnerView=" + mOwnerView);
        if (mOwnerView != null) {
            if (mOwnerView.indexOfChild(this) != -1) {
                mOwnerView.removeView(this);
                Log.d(TAG, "setOwnerView, remove from OwnerView, mOwnerView childCnt=" +  mOwnerView.getChildCount());
            }
            mOwnerView = null;
        }
        // The cast throws ClassCastException for any object that is not a ViewGroup.
        mOwnerView = (ViewGroup)ownerView;
        
        if (mOwnerView != null) {
            mOwnerView.addView(this);
            Log.d(TAG, "setOwnerView, is attached to ownerView this. thisVisibity=" + this.getVisibility() + " thumbsViewVisibility="  + mThumbsView.getVisibility());
            if (mActiveView != null) {
                tryRequestActiveVideo();
                
            }
            if (mThumbsView != null) {
                mThumbsView.setVisibility(View.VISIBLE);
            }
        } else {
            Log.w(TAG, "setOwnerView ownerView is null now!");
            if (mActiveView != null) {
                tryUnrequestActiveVideo();
            }
            if (mThumbsView != null) {
                mThumbsView.setVisibility(View.GONE);
            }
        }
    }
    
    
    /**
     * Treats the int as an ordinal of the mode enum. Values at or past the number of constants are
     * ignored and leave the mode unchanged.
     */
    public void setVideoWindowMode(int iMode) {
        if (IAVProvider.E_AVVideoWindowMode.values().length > iMode) {
            mVideoWindowMode = IAVProvider.E_AVVideoWindowMode.values()[iMode];
            
            if (mThumbsView != null) {
                mThumbsView.setVideoWindowMode(mVideoWindowMode);
            }
            
            // Normal mode shows the active video on black and requests its stream. Presenting mode
            // hides it, makes the frame transparent and releases the active render, so only the
            // thumbnails remain. Any other mode changes only the strip's mode.
            switch(mVideoWindowMode) {
            case kAVVideoWindowModeNormal:
                mActiveView.setVisibility(View.VISIBLE);
                tryRequestActiveVideo();
                
                setBackgroundColor(Color.BLACK);
                break;
            case kAVVideoWindowModePresenting:
                mActiveView.setVisibility(View.GONE);
                
                setBackgroundColor(Color.TRANSPARENT);
                tryUnrequestActiveVideo();
                break;
            default:
                break;
            }
        }
    }

    public void showProgressingAnimation(boolean bShow) {
        Log.d(TAG, "bShow=" + bShow);
        if (mActiveView != null) {
            mActiveView.showProgressingBar(bShow);
        }
    }

    /**
     * Behavior for video block/unblock
     *
     * @param roster
     * @param blocked
     */
    public void setRosterVideo(MXVideoRoster roster, boolean blocked) {
        // Returns early when the blocked flag already matches, so a repeated call causes no
        // refresh. Otherwise the flag is stored on the roster, the active view's progress bar
        // follows it if this roster is active, and the thumbnail is refreshed.
        Log.d(TAG, "setRosterVideo roster=" + roster.toString() + " isBlocked=" + blocked);
        if (roster.isVideoBlocked() == blocked) {
            Log.w(TAG, "setRosterVideo nothging changed!");
            return;
        }

        roster.setVideoBlocked(blocked);
        if (mActiveView != null && mActiveView.isSameRoster(roster)) {
            mActiveView.showProgressingBar(blocked);
        }
        mThumbsView.updateVideoRoster(roster);
    }

    /**
     * onLayout reads mMarginBottom directly, so requesting a layout is enough to apply the new
     * gap. The strip's original layout params keep the old value.
     */
    public void onUIContainerChanged(int bottomMargin) {
        Log.d(TAG, "onUIContainerChanged thumbsBottomMargin=" + bottomMargin);
        mMarginBottom = bottomMargin;

        mThumbsView.requestLayout();
    }
    
    /**
     * Only the roster's own flag decides the result; no state of this view is consulted.
     */
    public boolean isMyRoster(MXVideoRoster roster) {
        boolean ret = false;
        if (roster.isMyRoster()) {
            return true;
        }
        
        return ret;
    }

    /**
     * Lets the roster take the active view when needUpdateActiveView allows, then adds it to the
     * strip. The strip becomes visible once it holds more than the user's own roster.
     */
    public void addVideoRoster(MXVideoRoster roster) {
        Log.d(TAG, "addVideoRoster roster=" + roster);
        if (needUpdateActiveView(roster)) {
            udpdateActiveVideo(roster);
        }

        mThumbsView.addVideoRoster(roster);
        
        if (!mThumbsView.isOnlyMyself()) {
            mThumbsView.setVisibility(View.VISIBLE);
        }
        
        // If the user's own roster is still the one shown large and the strip reports one-on-one
        // mode, the newcomer becomes the active roster.
        if (mActiveView.getActiveRoster().isMyRoster()) {
            if (is1On1Mode()) {
                udpdateActiveVideo(roster);
            }
            
        }
    }

    public void updateVideoRoster(MXVideoRoster roster) {
        Log.d(TAG, "updateVideoRoster roster=" + roster);

        // Update Active User
        if (needUpdateActiveView(roster)) {
            // The old active render is dropped unless it already shows this same roster with video
            // running. Example: active A with a render gets an update for A, still started, so the
            // render is kept and no new request is made. An update for B unrequests A and then
            // requests B.
            Log.d(TAG, "updateVideoRoster need update ActiveUser");
            
            MXVideoRoster curActive = mActiveView.getActiveRoster();
            MXVideoSurfaceContainerView videoSurface = mActiveView.getSurfaceContainer();
            if (videoSurface.getRenderHandle() != 0 && curActive != null) {
                if (!curActive.isVideoStarted() || !curActive.equals(roster)) {
                    UnrequestSourceVideo(mNativeHandle, curActive.getRosterId(), videoSurface.getRenderHandle());
                    destroySurfaceRenderHandle(videoSurface);
                }
            }
            
            // setActivRoster clears the previous roster's active flag before it marks this one.
            mActiveView.setActivRoster(roster);
            // If after video is started, could request directly.
            if (roster.isVideoStarted() && videoSurface.getRenderHandle() == 0) {
                createSurfaceRender(videoSurface, false);
                RequestSourceVideo(mNativeHandle, roster.getRosterId(), 1, videoSurface.getRenderHandle());
            }

            Log.d(TAG, "updateVideoRoster activeUser is updated roster=" + roster.toString());
            
        }

        // The strip is refreshed whether or not the active view changed.
        mThumbsView.updateVideoRoster(roster);
    }

    /**
     * The checks run in this order: the active view is empty; the user's own roster is shown while
     * in one-on-one mode; the active video is stopped but this roster's video is running; this
     * roster is the active one. A missing active view always gives false.
     */
    private boolean needUpdateActiveView(MXVideoRoster roster) {
        boolean needUpdate = false;
        
        if (mActiveView == null) {
            Log.w(TAG, "needUpdateActiveView activeView is null");
        } else {
            if (mActiveView.getActiveRoster() == null) {
                needUpdate = true;
            } else if (is1On1Mode() && mActiveView.getActiveRoster().isMyRoster()) {
                needUpdate = true;
            } else if (!mActiveView.getActiveRoster().isVideoStarted() && roster.isVideoStarted()) {
                needUpdate = true;
            } else if (mActiveView.isSameRoster(roster)) {
                needUpdate = true;
            }
        } 

        return needUpdate;
    }
    
    private boolean is1On1Mode() {
        return mThumbsView == null ? false : mThumbsView.is1On1Mode();
    }

    public void removeVideoRoster(MXVideoRoster roster) {
        Log.d(TAG, "removeVideoRoster roster=" + roster.toString());
        // If remove activeItem, and return to 1On1 Mode, update active to be myRoster

        mThumbsView.removeVideoRoster(roster);
        
        // After the strip drops the roster, its chosen roster, or else the user's own, goes
        // through the tap handler. That handler changes the active view only when the roster
        // differs and the mode is not presenting.
        MXVideoRoster mostRemoteRoster = mThumbsView.getActiveRoster();
        if (mostRemoteRoster != null) {
            onItemSingleTap(mostRemoteRoster);
        } else {
            onItemSingleTap(mThumbsView.getMyRoster());
        }
        // With only the user's own roster left, the strip is hidden, matching how addVideoRoster
        // shows it.
        if (mThumbsView.isOnlyMyself()) {
            mThumbsView.setVisibility(View.GONE);
        }
    }

    /**
     * The active view is added first and the strip second. FrameLayout draws children in order, so
     * the thumbnails sit on top of the video. The strip spans the full width at the bottom with
     * the initial margin.
     */
    private void initSubViews() {
        setBackgroundColor(Color.BLACK);
        initActiveView();
        
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.BOTTOM;
        layoutParams.setMargins(0, 0, 0, mMarginBottom);
        
        mThumbsView = new MXVideoThumbsContainerView(getContext());
        
        // The strip starts in the same window mode as this view. It reports display, hide and tap
        // events back through the listener methods below.
        mThumbsView.setVideoWindowMode(mVideoWindowMode);
        mThumbsView.setOnItemChangedListener(this);
        addView(mThumbsView);
        mThumbsView.setLayoutParams(layoutParams);
    }

    private void initActiveView() {
        mActiveView = new MXVideoActiveView(getContext());
        addView(mActiveView);
        this.requestLayout();
    }

    /**
     * Any existing render is destroyed first, so a container never holds two. The new native
     * handle is stored on the container. Thumbnails pass true to mirror the image, and the active
     * view passes false.
     */
    private void createSurfaceRender(MXVideoSurfaceContainerView container, boolean isFlip) {
        if (container == null) {
            Log.w(TAG, "createSurfaceRender container is NULL");
            return;
        }
        if (container.getRenderHandle() != 0) {
            destroySurfaceRenderHandle(container);
        }
        int renderHandle = CreateVideoRender(mNativeHandle, container);
        container.setRenderHandle(renderHandle);
        container.setHorizontalFlip(isFlip);
    }

    /**
     * Native destruction happens only for a non-zero handle. Setting the handle back to 0 marks
     * the container free for the next request.
     */
    private void destroySurfaceRenderHandle(MXVideoSurfaceContainerView container) {
        if (container != null && container.getRenderHandle() != 0) {
            DestroyVideoRender(mNativeHandle, container.getRenderHandle());
            container.setRenderHandle(0);
        }
    }


    /**
     * With no render there is nothing to release. The render is of the last roster while one is
     * kept, else of the roster. The release happens only when that roster has an id to unrequest.
     */
    @Override
    public void onItemHidden(MXVideoThumbItem item) {
        Log.d(TAG, "onItemHidden item=" + item);
        if (item != null) {
            int renderHandle = item.getSurfaceContainer().getRenderHandle();
            if (renderHandle == 0) {
                Log.w(TAG, "onItemHidden No Handler");
                return;
            }
            MXVideoRoster roster = item.getLastRoster() != null ? item.getLastRoster() : item.getRoster();
            Log.d(TAG, "onItemHidden renderHandle=" + renderHandle + " roster=" + roster);
            if (roster != null && roster.getRosterId() != null) {
                Log.d(TAG, "onItemHidden unrequest sourceVideo");
                UnrequestSourceVideo(mNativeHandle, roster.getRosterId(), renderHandle);

                destroySurfaceRenderHandle(item.getSurfaceContainer());
            }
            Log.d(TAG, "onItemHidden end");
        }

    }

    /**
     * Live video needs a render: one left from the last roster is released and replaced, one of
     * this roster is kept. Stopped video has its render released and its progress bar hidden.
     */
    @Override
    public void onItemDisplay(MXVideoThumbItem item) {
        if (item != null) {
            int renderHandle = item.getSurfaceContainer().getRenderHandle();
            MXVideoRoster roster = item.getRoster();
            MXVideoRoster lastRoster = item.getLastRoster();
            Log.d(TAG, "onItemDisplay renderHandle=" + renderHandle);
            if (roster != null) {
                if (roster.isVideoStarted()) {
                    // Example: an item moves from roster A to roster B while A's render is alive.
                    // lastRoster is A, so A is unrequested and its render destroyed, renderHandle
                    // becomes 0, and the block below creates a render and requests B.
                    if (renderHandle != 0) {
                        // The item's roster may have changed, so release the video of the last roster.
                        if (lastRoster != null) {
                            Log.d(TAG, "onItemDisplay, need unrequest video,roster=" + lastRoster);
                            UnrequestSourceVideo(mNativeHandle, lastRoster.getRosterId(), renderHandle);
                            destroySurfaceRenderHandle(item.getSurfaceContainer());
                            item.resetLastRoster();
                            // Released, so the new roster's video is requested below.
                            renderHandle = 0;
                        }
                    }
                    
                    // If there is no render, need request new video.
                    if (renderHandle == 0) {
                        Log.d(TAG, "onItemDisplay, need request video,rosterId=" + roster.getRosterId());
                        createSurfaceRender(item.getSurfaceContainer(), true);
                        RequestSourceVideo(mNativeHandle, roster.getRosterId(), 0, item.getSurfaceContainer().getRenderHandle());
                        // The render is now this roster's, until the item is given another.
                        item.resetLastRoster();
                        
                        // After finish request, will temp show progress
                        item.showProgressingBar(true);
                    }
                    
                    // A blocked roster should stay in blocking status.
                    if (roster.isVideoBlocked()) {
                        item.showProgressingBar(roster.isVideoBlocked());
                    }
                } else {
                    if (renderHandle != 0) {
                        Log.d(TAG, "onItemDisplay, need unrequest video,roster=" + lastRoster);
                        // The release uses the last roster's id if one is kept, else the current
                        // roster's id, since the render was requested under that id.
                        UnrequestSourceVideo(mNativeHandle, (lastRoster != null ? lastRoster : roster).getRosterId(), renderHandle);
                        destroySurfaceRenderHandle(item.getSurfaceContainer());
                    }
                    item.showProgressingBar(false);
                }
            }
        }
    }

    /**
     * Taps are ignored in presenting mode, where the active view is hidden. Tapping the roster
     * that is already active changes nothing, so its running render is not torn down and created
     * again.
     */
    @Override
    public void onItemSingleTap(MXVideoRoster roster) {
        if (roster != null) {
            Log.d(TAG, "onItemSingleTap tap roster=" + roster.toString() + " mVideoWindowMode=" + mVideoWindowMode);
            if (mVideoWindowMode == IAVProvider.E_AVVideoWindowMode.kAVVideoWindowModePresenting) {
                Log.w(TAG, "onItemSingleTap presenting mode, don't handle it");
                return;
            }
            if (!mActiveView.isSameRoster(roster)) {
                udpdateActiveVideo(roster);
            } else {
                Log.d(TAG, "onItemSingleTap Same roster, skip");
            }
        }
    }

    /**
     * Order matters: the old render is released while the old roster is still active, because
     * tryUnrequestActiveVideo unrequests under the active roster's id. Swapping first would
     * unrequest under the new roster's id. Both rosters are then refreshed in the strip so their
     * active flags show.
     */
    private void udpdateActiveVideo(MXVideoRoster roster) {
        // unrequest the ActiveVideo 
        tryUnrequestActiveVideo();

        // Swap the active roster and clear the previous one's active flag
        MXVideoRoster activeRoster = mActiveView.getActiveRoster();
        mActiveView.setActivRoster(roster);    
        if (activeRoster != null) {
            activeRoster.setActiveUser(false);
        }
        mThumbsView.updateVideoRoster(activeRoster);
        mThumbsView.updateVideoRoster(roster);
        
        // Since it is new active, it should hide progress animation
        mActiveView.showProgressingBar(false);

        // Request video for the new active roster
        tryRequestActiveVideo();
        
    }

    /**
     * Releases only when a render exists. The active roster itself stays set.
     */
    private void tryUnrequestActiveVideo() {
        MXVideoRoster activeRoster = mActiveView.getActiveRoster();
        if (activeRoster != null) {
            MXVideoSurfaceContainerView videoSurface = mActiveView.getSurfaceContainer();
            if (videoSurface.getRenderHandle() != 0) {
                Log.d(TAG, "unrequestActiveVideo already have render, unrquest it");
                UnrequestSourceVideo(mNativeHandle, activeRoster.getRosterId(), videoSurface.getRenderHandle());
                destroySurfaceRenderHandle(videoSurface);
            }
        }
    }

    /**
     * Requests only when there is an active roster with started video and no render yet, so
     * repeated calls never stack renders. A stopped roster stays active without a request until a
     * later update starts it.
     */
    private void tryRequestActiveVideo() {
        MXVideoSurfaceContainerView videoSurface = mActiveView.getSurfaceContainer();
        MXVideoRoster activeRoster = mActiveView.getActiveRoster();
        if (activeRoster != null && videoSurface.getRenderHandle() == 0) {
            if (activeRoster.isVideoStarted()) {
                mActiveView.showProgressingBar(true);
                Log.d(TAG, "requestActiveVideo, request new active view");
                createSurfaceRender(mActiveView.getSurfaceContainer(), false);
                RequestSourceVideo(mNativeHandle, activeRoster.getRosterId(), 1, videoSurface.getRenderHandle());
                
            } else {
                Log.d(TAG, "requestActiveVideo, video isn't start for new active");
            }
        }
    }

    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Normal mode measures as a plain frame. Other modes shrink this view to the strip's
        // expected size, so only the thumbnails take up space in the owner.
        if (mVideoWindowMode == IAVProvider.E_AVVideoWindowMode.kAVVideoWindowModeNormal) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            setMeasuredDimension(mThumbsView.getExpectedWidth(MeasureSpec.getSize(widthMeasureSpec)), mThumbsView.getExpectedHeight());
            mThumbsView.measure(widthMeasureSpec, heightMeasureSpec);
        }

    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        Log.d(TAG, "onLayout changed=" + changed + " left=" + left + " top=" + top + " right=" + right + " bottom=" + bottom);
        // The active view always fills the frame. The strip is centred when it has a width in
        // expand mode, and always in presenting mode, where it also sits flush on the bottom.
        // Otherwise it is left-aligned and raised by mMarginBottom.
        int containerWidth = right - left;
        int containerHeight = bottom - top;
        
        int expTWidth = mThumbsView.getExpectedWidth(containerWidth);
        if (mActiveView != null) {
            mActiveView.layout(0, 0, containerWidth, containerHeight);
        }

        
        int expTHeight = mThumbsView.getExpectedHeight();

        // recalculate position
        if ((expTWidth != 0 && mThumbsView.getViewMode() == MXVideoThumbsContainerView.E_ThumbsViewMode.EXPAND_MODE)
                || mVideoWindowMode == IAVProvider.E_AVVideoWindowMode.kAVVideoWindowModePresenting) {
            // Example: a container 1080 wide and a strip 600 wide give startX = (1080 - 600) / 2 =
            // 240, so the strip spans 240 to 840.
            int startX = (containerWidth - expTWidth) / 2;
            int bottomMargin = mMarginBottom;
            if (mVideoWindowMode == IAVProvider.E_AVVideoWindowMode.kAVVideoWindowModePresenting) {
                bottomMargin = 0;
            } 
            mThumbsView.layout(startX, containerHeight - expTHeight - bottomMargin, startX + expTWidth, containerHeight - bottomMargin);
        } else {
            // Example: height 1920, strip height 200 and margin 20 give a top of 1700 and a bottom
            // of 1900.
            mThumbsView.layout(0, containerHeight - expTHeight - mMarginBottom, expTWidth, containerHeight - mMarginBottom);
        } 
    }

    /**
     * The returned handle is stored on the container, and the Java side treats 0 as no render.
     */
    private native int CreateVideoRender(int nativeHandle, MXVideoSurfaceContainerView container);

    private native void DestroyVideoRender(int nativeHandle, int renderHandle);

    private native void RequestSourceVideo(int nativeHandle, String rosterId, int sourceQuality, int renderHandle);

    private native void UnrequestSourceVideo(int nativeHandle, String rosterId, int renderHandle);

    
    
    private native MXVideoRoster GetActiveRoster(int nativeHandle);

    private native void SetVideoWindowModel(int nativeHandle);
}
