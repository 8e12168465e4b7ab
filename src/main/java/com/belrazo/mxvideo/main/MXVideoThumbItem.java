/*
 * Base thumbnail cell for one roster member's video: a fixed-size frame holding a bordered video
 * view anchored bottom-center, a minimize icon top-left, an expand/collapse icon top-right and a
 * name strip along the bottom. The static size helpers derive every dimension from the video
 * constants, so subclasses can switch between the landscape set and the 1-on-1 portrait set.
 * setRoster records the roster, updates the name and pushes the selection and blocked-video state
 * down to the video view. The icons report clicks to the registered OnVideoThumbItemListener, and
 * touches are consumed only over a visible icon.
 */
package com.belrazo.mxvideo.main;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belrazo.mxvideo.MXVideoRoster;
import com.belrazo.mxvideo.render.MXVideoSurfaceContainerView;
import com.belrazo.mxvideo.render.MXVideoSurfaceRenderView;
import com.belrazo.mxvideo.res.MXVideoResMgr;

public class MXVideoThumbItem extends LinearLayout implements
		MXVideoSurfaceContainerView.OnSurfaceContainerViewListener {
	/**
	 * Landscape video size; the 1On1 pair below is the portrait size used by subclasses.
	 */
	static final int VIDEO_WIDTH = 320;
	static final int VIDEO_HEIGHT = 160;
	static final int VIDEO_WIDTH1On1 = 180;
	static final int VIDEO_HEIGHT1On1 = 320;
	
	/**
	 * Border thickness around the video, counted twice per dimension in the frame sizes.
	 */
	static final int ACTIVE_VIDEO_FRAME_SIZE = 2;
	static final int MARGIN_HRIZONTAL = 40;

	/**
	 * This interface defines for notify.
	 */
	public interface OnVideoThumbItemListener {
		void onExpandClicked();

		void onMinmizeClicked();

		void onCollapseClicked();
	}

	/**
	 * Adds a 40-pixel margin on each side of the frame: 326 + 80 = 406 for landscape.
	 */
	public static int getItemViewWidth() {
		return getVideoFrameWidth() + MARGIN_HRIZONTAL*2;
	}

	/**
	 * Adds half the collapse icon's height to the bordered video height; the video is
	 * bottom-anchored, so this extra space lies above it.
	 */
	public static int getItemViewHeight() {
		return VIDEO_HEIGHT + ACTIVE_VIDEO_FRAME_SIZE * 2 + (MXVideoResMgr.getCollapseIconHeight()/2);
	}

	public static int getItemViewWidth1On1() {
		return getVideoFrameWidth1On1() + MARGIN_HRIZONTAL*2;
	}

	public static int getItemViewHeight1On1() {
		return VIDEO_HEIGHT1On1 + ACTIVE_VIDEO_FRAME_SIZE * 2 + (MXVideoResMgr.getCollapseIconHeight()/2);
	}

	/**
	 * Video width plus the 2-pixel border on each side and 2 more: 320 + 4 + 2 = 326; the portrait
	 * variant gives 180 + 6 = 186.
	 */
	public static int getVideoFrameWidth() {
			return VIDEO_WIDTH + ACTIVE_VIDEO_FRAME_SIZE * 2 + 2;
	}

	public static int getVideoFrameHeight() {
			return VIDEO_HEIGHT + ACTIVE_VIDEO_FRAME_SIZE * 2 + 2;
	}

	public static int getVideoFrameWidth1On1() {
		return VIDEO_WIDTH1On1 + ACTIVE_VIDEO_FRAME_SIZE * 2 + 2;
	}

	public static int getVideoFrameHeight1On1() {
		return VIDEO_HEIGHT1On1 + ACTIVE_VIDEO_FRAME_SIZE * 2 + 2;
	}

	/**
	 * May be null; every icon click checks for that before calling it.
	 */
	public void setOnVideoThumbItemListener(OnVideoThumbItemListener onListener) {
		mOnListener = onListener;
	}
	
	/**
	 * initSubViews is overridable and runs here, before any subclass constructor body or field
	 * initializer, so overrides must create the views they need themselves.
	 */
	public MXVideoThumbItem(Context context){
		super(context);
		initSubViews();
	}

	

	protected OnVideoThumbItemListener mOnListener;

	private static final String TAG = MXVideoThumbItem.class.getSimpleName();

	protected FrameLayout mThumbVideoFrame;
	protected MXVideoFrameView mThumbVideo;
	protected ImageView mIvLeft;
	protected ImageView mIvRight;

	protected MXVideoRoster mRoster;
	protected MXVideoRoster mLastRoster;

	protected MXRosterNameView mNameView;

	/**
	 * Children are added in drawing order, so the icons and then the name strip appear over the
	 * video frame. Unlike the icon helpers, this creates every view anew, so it is meant to run
	 * once.
	 */
	protected void initSubViews() {

		setOrientation(LinearLayout.VERTICAL);
		setBackgroundColor(0x00000000);
		mThumbVideoFrame = new FrameLayout(getContext());
		LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
				getItemViewWidth(), getItemViewHeight());
		addView(mThumbVideoFrame);
		mThumbVideoFrame.setLayoutParams(linearLayoutParams);

		mThumbVideo = new MXVideoFrameView(getContext(), this);
		FrameLayout.LayoutParams thumbLayoutParams = new FrameLayout.LayoutParams(
				getVideoFrameWidth(), getVideoFrameHeight());
		thumbLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
		mThumbVideoFrame.addView(mThumbVideo);
		mThumbVideo.setLayoutParams(thumbLayoutParams);

		initLeftAsMinimizedIcon();
		initRightAsExpandIcon();
		
		mNameView = new MXRosterNameView(getContext());
		final int nameHeight = MXRosterNameView.getNameHeight();
		FrameLayout.LayoutParams nameLayoutParams = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, nameHeight);
		mThumbVideoFrame.addView(mNameView);
		nameLayoutParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
		nameLayoutParams.setMargins(45, 0, 42, 0);
		mNameView.setLayoutParams(nameLayoutParams);

	}

	/**
	 * Can run again: it reuses the existing ImageView and adds it only if absent, but every call
	 * resets the icon to the expand image, hides it and replaces its click listener.
	 */
	protected void initRightAsExpandIcon() {
		FrameLayout.LayoutParams rightLayoutParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		if (mIvRight == null){
			mIvRight = new ImageView(getContext());
		}
		mIvRight.setImageBitmap(MXVideoResMgr.getExpandIcon());
		if(mThumbVideoFrame.indexOfChild(mIvRight) == -1){
			mThumbVideoFrame.addView(mIvRight);
		}
		rightLayoutParams.gravity = Gravity.RIGHT | Gravity.TOP;
		mIvRight.setLayoutParams(rightLayoutParams);
		mIvRight.setVisibility(View.INVISIBLE);
		mIvRight.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mOnListener != null) {
					mOnListener.onExpandClicked();
				}
			}
		});
	}
	
	/**
	 * Same reuse rules as the right icon; the minimize icon stays hidden until showLeftIcon makes
	 * it visible.
	 */
	protected void initLeftAsMinimizedIcon(){
		FrameLayout.LayoutParams leftLayoutParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		leftLayoutParams.gravity = Gravity.LEFT
				| Gravity.TOP;
		if(mIvLeft == null){
			mIvLeft = new ImageView(getContext());
		}
		mIvLeft.setImageBitmap(MXVideoResMgr.getMinimizeIcon());
		if(mThumbVideoFrame.indexOfChild(mIvLeft) == -1){
			mThumbVideoFrame.addView(mIvLeft);
		}
		mIvLeft.setLayoutParams(leftLayoutParams);
		mIvLeft.setVisibility(View.INVISIBLE);
		mIvLeft.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mOnListener != null) {
					mOnListener.onMinmizeClicked();
				}
			}
		});
	}

	/**
	 * Does nothing until a roster is set; the second argument carries the roster's presenter flag.
	 */
	protected void updateRosterName() {
		if (mRoster != null) {
			mNameView.setName(mRoster.getName(), mRoster.isPresenter() || mRoster.isPresenter());
		}
	}

	/**
	 * Claims the touch only when it lands inside a visible icon's bounds, so other touches fall
	 * through to views behind the cell. Icon bounds are in mThumbVideoFrame's coordinates while
	 * the event is in this view's, and the two coincide while the frame, this view's first child,
	 * sits at its origin.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Rect rc = new Rect();
		if (mIvLeft.getVisibility() == View.VISIBLE) {
			rc.set(mIvLeft.getLeft(), mIvLeft.getTop(), mIvLeft.getRight(),
					mIvLeft.getBottom());
			if (rc.contains((int) event.getX(), (int) event.getY())) {
				return true;
			}
		}

		if (mIvRight.getVisibility() == View.VISIBLE) {
			rc.set(mIvRight.getLeft(), mIvRight.getTop(), mIvRight.getRight(),
					mIvRight.getBottom());
			if (rc.contains((int) event.getX(), (int) event.getY())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Expand and collapse share the right icon; these methods swap its bitmap and make it visible,
	 * and do nothing before it exists.
	 */
	public void showRightIconAsExpand() {
		Log.d(TAG, "showLeftIconAsExpand mIvLeft=" + mIvLeft);
		if (mIvRight != null) {
			mIvRight.setImageBitmap(MXVideoResMgr.getExpandIcon());
			mIvRight.setVisibility(View.VISIBLE);
		}
	}
	
	public void showRightIconAsCollapse() {
		Log.d(TAG, "showLeftIconAsCollapse mIvLeft=" + mIvLeft);
		if (mIvRight != null) {
			mIvRight.setImageBitmap(MXVideoResMgr.getCollapseIcon());
			mIvRight.setVisibility(View.VISIBLE);
		}
	}
	
	public void hideRightIcon(){
		if (mIvRight != null){
			mIvRight.setVisibility(View.INVISIBLE);
		}
	}

	public void showLeftIcon(boolean bShow) {
		Log.d(TAG, "showRightIcon bShow=" + bShow);
		if (mIvLeft != null) {
			if (bShow) {
				mIvLeft.setVisibility(View.VISIBLE);
			} else {
				mIvLeft.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	public void hideBothLeftAndRightIcon(){
		hideRightIcon();
		showLeftIcon(false);
	}
	
	/**
	 * Traced cases: with no current roster the result is true. With a current roster and a null
	 * argument, it is true only if the current id is empty. Otherwise the two ids must be equal,
	 * and the argument's id is dereferenced whenever the argument is non-null.
	 */
	public boolean isSameRoster(MXVideoRoster roster) {
		if (mRoster != null && (roster != null || !mRoster.getRosterId().isEmpty())) {
			return roster != null && roster.getRosterId().equals(mRoster.getRosterId());
		}

		return true;
	}
	
	public void setTabletMode(boolean bTablet){
	}

	/**
	 * Null is ignored, so the previous roster and its display stay. Setting the same roster twice
	 * leaves mLastRoster equal to it. setSelected on this layout is dispatched to its children, so
	 * the video frame switches its border to the selected color.
	 */
	public void setRoster(MXVideoRoster roster) {
		if (roster != null){
			mLastRoster = mRoster;
			mRoster = roster;
			updateRosterName();
			setSelected(roster.isActiveUser());
			showProgressingBar(roster.isVideoBlocked());
		}
	}
	
	/**
	 * Unlike setRoster, this accepts null and leaves mLastRoster, selection and progress state
	 * untouched; with null the old name stays shown.
	 */
	public void updateRoster(MXVideoRoster roster){
		mRoster = roster;
		updateRosterName();
	}

	public MXVideoRoster getRoster() {
		return mRoster;
	}

	public MXVideoRoster getLastRoster(){
		return mLastRoster;
	}
	
	public void resetLastRoster(){
		mLastRoster = null;
	}
	
	public MXVideoSurfaceContainerView getSurfaceContainer() {
		return (mThumbVideo != null) ? mThumbVideo.getSurfaceContainer():null;
	}

	/**
	 * Does nothing without a video frame or surface container.
	 */
	public void showProgressingBar(boolean bShow){
		Log.d(TAG, "showProgressingBar bShow=" + bShow);
		if (mThumbVideo != null && mThumbVideo.getSurfaceContainer()!=null){
			mThumbVideo.getSurfaceContainer().showProgressingBar(bShow);
		}
	}
	
	/**
	 * Passes the landscape item width value in place of the parent's width spec, so the parent's
	 * width constraint is not used.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(getItemViewWidth(),heightMeasureSpec);
	}

	/**
	 * Empty here; MXVideoCollapsedView overrides it to switch layout orientation.
	 */
	@Override
	public void onVideoSizeChanged(int width, int height) {
	}

	/**
	 * Runs for each attached render view and does nothing without a video frame or container.
	 */
	@Override
	public void onRenderViewAttached(MXVideoSurfaceRenderView view) {
		if (mThumbVideo != null && mThumbVideo.getSurfaceContainer()!=null)
			mThumbVideo.getSurfaceContainer().setZOrderOnTop(true);
	}

	@Override
	public void onRenderViewDeattched() {
	}

}
