/*
 * Collapsed thumbnail for one video stream that switches between a landscape and a portrait layout
 * based on the latest video dimensions. The inherited constructor runs the overridden
 * initSubViews, which builds or reuses the frame, video view, icons and name strip. Because of
 * that reuse, initSubViews can run again whenever onVideoSizeChanged sees the orientation flip.
 * setRoster falls back to the default 320x160 size when no video is running. The name strip is
 * hidden for portrait video, and clicks on the video reach only a listener that implements
 * OnCollapsedViewListener.
 */
package com.belrazo.mxvideo.main;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.belrazo.mxvideo.MXVideoRoster;

public class MXVideoCollapsedView extends MXVideoThumbItem {

	/**
	 * Adds a video-tap callback to the base item listener; the item passes itself, so one listener
	 * can serve several thumbnails.
	 */
	public interface OnCollapsedViewListener extends OnVideoThumbItemListener{
		void onVideoClicked(MXVideoThumbItem forWho);
	}
	
	/**
	 * Last reported video size; both start at 0, which counts as landscape because 0 < 0 is false.
	 */
	private int mVideoWidth;
	private int mVideoHeight;
	
	public MXVideoCollapsedView(Context context) {
		super(context);
	}
	
	/**
	 * Can run repeatedly: each child is created only when null and added only when not yet a
	 * child, while layout params are reapplied on every call to match the current orientation. It
	 * also runs from the superclass constructor, before this class's constructor body, so it must
	 * not depend on anything set there.
	 */
	@Override
	protected void initSubViews() {
		
		setOrientation(LinearLayout.VERTICAL);
		setBackgroundColor(0x00000000);
		
		if (mThumbVideoFrame == null){
			mThumbVideoFrame = new FrameLayout(getContext());
		}
		// Portrait video gives a 266-wide item (186 + 2*40); landscape gives 406 (326 + 2*40).
		int width = getExpectedWidth();
		int height = getExpectedHeight();
		LinearLayout.LayoutParams linearLayoutParams =  new LinearLayout.LayoutParams(
				width, height);
		if(indexOfChild(mThumbVideoFrame) == -1){
			addView(mThumbVideoFrame);
		}
		mThumbVideoFrame.setLayoutParams(linearLayoutParams);
		
		int frameWidth = getExpectedVideoFrameWidth();
		int frameHeight = getExpectedVideoFrameHeight();
		
		if (mThumbVideo == null){
			mThumbVideo = new MXVideoFrameView(getContext(), this);
			mThumbVideo.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Log.w("MXVideoCollapsedView", "onClick");
					if (mOnListener instanceof OnCollapsedViewListener)
						((OnCollapsedViewListener)mOnListener).onVideoClicked(MXVideoCollapsedView.this);
				}
			});
		}
		FrameLayout.LayoutParams thumbLayoutParams =  new FrameLayout.LayoutParams(
				frameWidth, frameHeight);
		thumbLayoutParams.gravity = Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM;
		
		if(mThumbVideoFrame.indexOfChild(mThumbVideo) == -1){
			mThumbVideoFrame.addView(mThumbVideo);
		}
		mThumbVideo.setLayoutParams(thumbLayoutParams);
		
		initLeftAsMinimizedIcon();
		initRightAsExpandIcon();
		
		if (mNameView == null) {
			mNameView = new MXRosterNameView(getContext());
		}
		int nameHeight = MXRosterNameView.getNameHeight();
		FrameLayout.LayoutParams nameLayoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, nameHeight);
		
		if(mThumbVideoFrame.indexOfChild(mNameView) == -1) {
			mThumbVideoFrame.addView(mNameView);
		}
		nameLayoutParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
		nameLayoutParams.setMargins(45, 0, 42, 0);
		mNameView.setLayoutParams(nameLayoutParams);
		
	}
	
	private boolean isPortraitVideo(){
		return mVideoWidth < mVideoHeight;
	}
	
	@Override
	public void setRoster(MXVideoRoster roster) {
		
		super.setRoster(roster);
		
		// A missing or stopped video resets to the 320x160 default, which turns a portrait layout
		// back to landscape.
		if (roster == null || !roster.isVideoStarted()){
			onVideoSizeChanged(VIDEO_WIDTH, VIDEO_HEIGHT);
		}
	}
	
	public void set1On1Mode(boolean bTrue){
		showRightIconAsExpand();
		showLeftIcon(true);
	}
	
	public int getExpectedWidth(){
		return isPortraitVideo() ? getItemViewWidth1On1() : getItemViewWidth();
	}
	
	public int getExpectedHeight(){
		return isPortraitVideo() ? getItemViewHeight1On1() : getItemViewHeight();
	}
	
	public int getExpectedVideoFrameWidth(){
		return isPortraitVideo() ? getVideoFrameWidth1On1() : getVideoFrameWidth();
	}
	
	public int getExpectedVideoFrameHeight(){
		return isPortraitVideo() ? getVideoFrameHeight1On1() : getVideoFrameHeight();
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
		if (isPortraitVideo() ){
			mNameView.setVisibility(GONE);
		} else {
			mNameView.setVisibility(VISIBLE);
		}
		
	}
	
	@Override
	public void onVideoSizeChanged(int width, int height) {
		
		boolean bCurrentPortrait = width < height;
		boolean bPreviousPortrait = mVideoWidth < mVideoHeight;
		
		mVideoWidth = width;
		mVideoHeight = height;
		
		// Layout is rebuilt only when the orientation flips, e.g. from 0x0 (landscape) to 180x320
		// (portrait); same-orientation size changes only update the stored size.
		if (bCurrentPortrait != bPreviousPortrait){
			initSubViews();
		}
		
		if (isPortraitVideo() ){
			mNameView.setVisibility(GONE);
		} else {
			mNameView.setVisibility(VISIBLE);
		}
		
	}

}
