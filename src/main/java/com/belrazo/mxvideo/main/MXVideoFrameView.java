/*
 * Bordered video tile: an outer dark frame holds a gray inner frame, and the surface container
 * sits inside it inset by 2 pixels, so the inner frame's color shows as a thin border. setSelected
 * recolors that border blue or gray, and onLayout places both children by hand instead of through
 * their layout params.
 */
package com.belrazo.mxvideo.main;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.belrazo.mxvideo.render.MXVideoSurfaceContainerView;

public class MXVideoFrameView extends FrameLayout {

	private FrameLayout mSurfaceFrame;
	private MXVideoSurfaceContainerView mVideoContainerView;
	MXVideoSurfaceContainerView.OnSurfaceContainerViewListener mSurfaceViewListener;
	
	/**
	 * The listener is stored before initSubViews because that method hands it to the new surface
	 * container; the attribute-set constructors leave it null.
	 */
	public MXVideoFrameView(Context context, MXVideoSurfaceContainerView.OnSurfaceContainerViewListener lis) {
		super(context);
		mSurfaceViewListener = lis;
		initSubViews();
	}
	
	public MXVideoFrameView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initSubViews();
	}
	
	public MXVideoFrameView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initSubViews();
	}

	/**
	 * Each call adds a fresh inner frame and container, so only the constructors call it, once
	 * each.
	 */
	protected void initSubViews(){
		
		setBackgroundResource(android.R.color.background_dark);
		
		FrameLayout.LayoutParams containerLayoutParams =  new FrameLayout.LayoutParams(
		        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		
		mSurfaceFrame = new FrameLayout(getContext());
		addView(mSurfaceFrame);
		mSurfaceFrame.setLayoutParams(containerLayoutParams);
		
		mVideoContainerView = new MXVideoSurfaceContainerView(getContext());
		mVideoContainerView.setOnSurfaceContainerViewListener(mSurfaceViewListener);
		FrameLayout.LayoutParams surfaceViewLayoutParams =  new FrameLayout.LayoutParams(
		        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		surfaceViewLayoutParams.setMargins(2, 2, 2, 2);
		surfaceViewLayoutParams.gravity = Gravity.CENTER;
		mSurfaceFrame.addView(mVideoContainerView);
		mSurfaceFrame.setBackgroundColor(Color.GRAY);
		mVideoContainerView.setLayoutParams(surfaceViewLayoutParams);
		
	}
	
	public void setSurfaceFrameColor(int color) {
		mSurfaceFrame.setBackgroundColor(color);
	}
	
	@Override
	public void setSelected(boolean selected) {
		// Does nothing until initSubViews has created the inner frame.
		if (mSurfaceFrame != null){
			if (selected){
				mSurfaceFrame.setBackgroundColor(Color.rgb(20, 130, 213));
			}
			else{
				mSurfaceFrame.setBackgroundColor(Color.GRAY);
			}
		}
	}
	
	public MXVideoSurfaceContainerView getSurfaceContainer(){
		return mVideoContainerView;
	}
	
	@Override
	public void onLayout(boolean changed, int left, int top, int right,	int bottom) {
		
		// For a 326x166 tile the inner frame fills it and the container spans 2..324 by 2..164,
		// i.e. 322x162, matching the 2-pixel margins set in initSubViews.
		int w = right - left;
		int h = bottom - top;
		
		mSurfaceFrame.layout(0, 0, w, h);
		mVideoContainerView.layout(2, 2, w-2, h-2);
		
	}
	
	
}
