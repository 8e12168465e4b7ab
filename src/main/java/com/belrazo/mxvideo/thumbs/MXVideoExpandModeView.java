/*
 * Stacks a full-size thumbnail list under two square icon buttons in the top corners. The left
 * button shows the minimize bitmap and reports onMinmizeClicked, and the right button shows the
 * collapse bitmap and reports onCollapseClicked, both to one item listener. The view registers
 * itself as the list's scroll listener, hiding both icons while a scroll runs and showing them
 * again when it ends. onLayout places every child by hand.
 */
package com.belrazo.mxvideo.thumbs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.belrazo.mxvideo.main.MXVideoThumbItem;
import com.belrazo.mxvideo.res.MXVideoResMgr;

/**
 * 
 * MXVideoExpandModeView包含：
 * 0. 缩略图列表，滚动时隐藏左右按钮，停止后再显示
 * 1. 左边按钮（迷你按钮），点击告知监听者
 * 2. 右边按钮（折叠按钮），点击告知监听者
 */
@SuppressLint("ViewConstructor")
public class MXVideoExpandModeView extends FrameLayout implements MXVideoThumbsListView.OnVideoThumbsListListener {
	private ImageView			mIvLeft;
	private ImageView			mIvRight;
	private MXVideoThumbsListView				mThumbsList;
	/**
	 * This may be null; clicks are ignored until setOnItemListener is called. The field is
	 * package-visible.
	 */
	MXVideoThumbItem.OnVideoThumbItemListener	mOnListener;

	public MXVideoExpandModeView(Context context) {
		super(context);
		initSubViews();
	}

	private void initSubViews() {
		mThumbsList = new MXVideoThumbsListView(getContext());
		LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lp.gravity = Gravity.CENTER;
		lp.bottomMargin = 1 * 2;
		lp.topMargin = 2;
		// The list is added before the icons, so the icons draw on top of it.
		addView(mThumbsList);
		mThumbsList.setLayoutParams(lp);
		mThumbsList.setOnVideoListViewListener(this);

		initLeftAsCollapseIcon();
		initRightIcon();
	}

	private void initLeftAsCollapseIcon() {
		LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.TOP | Gravity.LEFT;
		mIvLeft = new ImageView(getContext());
		mIvLeft.setImageBitmap(MXVideoResMgr.getMinimizeIcon());
		addView(mIvLeft);
		mIvLeft.setLayoutParams(lp);
		mIvLeft.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null != mOnListener) {
					mOnListener.onMinmizeClicked();
				}
			}
		});
	}

	private void initRightIcon() {
		LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	
		mIvRight = new ImageView(getContext());
		mIvRight.setImageBitmap(MXVideoResMgr.getCollapseIcon());
		addView(mIvRight);
		lp.gravity = Gravity.TOP | Gravity.RIGHT;
		mIvRight.setLayoutParams(lp);
		mIvRight.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null != mOnListener) {
					mOnListener.onCollapseClicked();
				}
			}
		});
	}
	
	public MXVideoThumbsListView getThumbsListView() {
		return mThumbsList;
	}

	public void setOnItemListener(MXVideoThumbItem.OnVideoThumbItemListener onVideoThumbItemListener) {
		mOnListener = onVideoThumbItemListener;
	}

	public void setOnItemChangedListener(MXVideoThumbsListView.OnItemChangedListener l) {
		if (null != mThumbsList) {
			mThumbsList.setOnItemChangedListener(l);
		}
	}
	
	public void setOnItemClickListener(AdapterView.OnItemClickListener l) {

		mThumbsList.setOnItemClickListener(l);
	}
	
	public void showLeftRightIcons() {
		mIvLeft.setVisibility(View.VISIBLE);
		mIvRight.setVisibility(View.VISIBLE);
	}
	
	public void hideLeftRightIcons() {
		// GONE rather than INVISIBLE, but onLayout still assigns the icons their bounds.
		mIvLeft.setVisibility(View.GONE);
		mIvRight.setVisibility(View.GONE);
	}
	
	@Override
	public void onScrollStarted() {
		hideLeftRightIcons();
	}

	@Override
	public void onScrollEnded() {
		showLeftRightIcons();
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Children are placed directly instead of through FrameLayout's gravity and margin
		// handling.
		int w = right - left;
		int h = bottom - top;
		
		mThumbsList.layout(0, 0, w, h);
		
		// b is the side of both square icons, taken from the minimize bitmap's width, so that
		// bitmap must decode. Example: w=400, b=40 puts the left icon at 0..40 and the right icon
		// at 360..400, both with a height of 40.
		int b = MXVideoResMgr.getMinimizeIcon().getWidth();
		
		mIvLeft.layout(0, 0, b, 0 + b);
		mIvRight.layout(w - b, 0, w, 0 + b);		
	}
    

}
