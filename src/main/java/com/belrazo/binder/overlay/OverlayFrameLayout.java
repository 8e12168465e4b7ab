/*
 * Centered overlay layer for a page: a horizontal progress bar built at construction and kept
 * hidden, plus an optional action button and overlay image added by their setters. onLayout
 * re-places each child after the normal FrameLayout pass, centering the button and image in an
 * imageSize square and the progress bar in a progressWidth-wide strip shifted down by a top
 * margin. Touches inside the action button's hit rect are forwarded to the button, whose click
 * reaches the OnActionListener. showOverlay shows the image and hides it again 2000 ms later
 * through the shared HideMessageHandler.
 */
package com.belrazo.binder.overlay;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.belrazo.binder.util.UiUtils;
import com.belrazo.jhk.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OverlayFrameLayout extends FrameLayout implements View.OnClickListener {
    /**
     * Receives clicks on the action button only; registered through setOnActionListner.
     */
    public static interface OnActionListener {
        void onActionClick(View view);
    }

    public static final String TAG = OverlayFrameLayout.class.getSimpleName();
    private static Logger LOGGER = LoggerFactory.getLogger(OverlayFrameLayout.class);
    /**
     * One handler shared by every instance; each delayed message carries the view it will hide.
     */
    private static Handler handler = new HideMessageHandler();
    protected OnActionListener actionListener;

    protected ImageView actionButton;
    protected ImageView overlayImage;
    protected ProgressBar progressBar;

    /**
     * Read from a dimension resource at construction and used both for the progress bar's layout
     * params and for its placement in onLayout.
     */
    private int progressWidth;
    /**
     * Side length in pixels of the square onLayout gives the action button and overlay image;
     * stays zero until setActionButtonImage calls computeImageSize.
     */
    private int imageSize;

    public void setOnActionListner(OnActionListener listener) {
        this.actionListener = listener;
    }

    LayoutParams centerParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);

    public OverlayFrameLayout(Context context) {
        super(context);
        centerParams.gravity = Gravity.CENTER;
        initViews();
    }

    /**
     * Order matters: setupProgressBar builds its layout params from progressWidth, so the width
     * must be read first.
     */
    private void initViews() {

        getProgressBar();
        setupProgressBar();

    }

    /**
     * The bar starts GONE and only appears through updateProgress; its look comes from the
     * progress_image drawable.
     */
    private void setupProgressBar() {
        if (progressBar == null) {
            progressBar = new ProgressBar(getContext(), null,
                    android.R.attr.progressBarStyleHorizontal);
        }

        int progressHeight = getResources().getDimensionPixelSize(R.dimen.height_downloading_progress);
        int topMargin = getResources().getDimensionPixelSize(R.dimen.topmargin_downloading_progress);

        FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(progressWidth, progressHeight);
        progressParams.gravity = Gravity.CENTER;
        progressParams.topMargin = topMargin;
        this.addView(progressBar);
        progressBar.setLayoutParams(progressParams);
        progressBar.setVisibility(View.GONE);

        Drawable progressDrawable = getResources().getDrawable(R.drawable.progress_image);
        progressBar.setProgressDrawable(progressDrawable);
    }

    private void getProgressBar() {
        progressWidth = getResources().getDimensionPixelSize(R.dimen.width_downloading_progress);
    }

    /**
     * Reuses a single ImageView; removing it before adding keeps it one child across repeated
     * calls and re-adds it last, so it is drawn above the other children.
     */
    public void setActionButtonImage(int resId) {
        if (actionButton == null) {
            actionButton = new ImageView(getContext());
        }

        computeImageSize(resId);

        actionButton.setImageResource(resId);

        FrameLayout.LayoutParams actionButtonLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        actionButtonLayoutParams.gravity = Gravity.CENTER;
        removeView(actionButton);
        addView(actionButton);

        actionButton.setLayoutParams(actionButtonLayoutParams);
        actionButton.setOnClickListener(this);
    }

    /**
     * Picks 80, 120 or 160 by screen density; subclasses can override it to size per image.
     */
    protected void computeImageSize(int resId) // resId won't be used in the base class
    {
        if (UiUtils.isMdpi(getContext())) {
            imageSize = 80;
        } else if (UiUtils.isXhdpi(getContext())) {
            imageSize = 120;
        } else {
            imageSize = 160;
        }
    }

    public void setOverlayImage(int resId) {
        if (overlayImage == null) {
            overlayImage = new ImageView(getContext());
        }

        overlayImage.setImageResource(resId);

        FrameLayout.LayoutParams overlayImageLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        overlayImageLayoutParams.gravity = Gravity.CENTER;
        addView(overlayImage);
        overlayImage.setLayoutParams(overlayImageLayoutParams);

    }

    /**
     * Does nothing until setActionButtonImage has created the button.
     */
    public void showActionButton(boolean bShow) {
        if (actionButton != null) {
            actionButton.setVisibility(bShow ? View.VISIBLE : View.GONE);
            LOGGER.debug(TAG + " showActionButton bShow=" + bShow + " width=" + actionButton.getWidth()
                    + " this=" + this);
        }
        return;
    }

    /**
     * Each call with true schedules its own hide 2000 ms later on the shared handler, so the image
     * shows only briefly.
     */
    public void showOverlay(boolean bShow) {
        if (overlayImage != null) {
            overlayImage.setVisibility(bShow ? View.VISIBLE : View.GONE);
            if (bShow) {
                Message msg = new Message();
                msg.obj = overlayImage;
                handler.sendMessageDelayed(msg, 2000);
            }
        }
        return;
    }

    /**
     * Progress is doneSize out of totalSize, e.g. 400 of 1000 fills the bar to 40%; does nothing
     * before the bar exists.
     */
    public void updateProgress(boolean bShow, int totalSize, int doneSize) {
        if (progressBar != null) {
            if (bShow) {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setMax(totalSize);
                progressBar.setProgress(doneSize);
            } else {
                progressBar.setVisibility(View.GONE);
            }

        }
    }

    /**
     * A touch inside the button's rect goes to the button first; only if the button does not
     * consume it does the frame's own handling run.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (actionButton == null) {
            return super.onTouchEvent(ev);
        }

        if (hitTest(ev.getX(), ev.getY()) == true) {
            if (actionButton.onTouchEvent(ev) == true) {
                return true;
            } else {
                return super.onTouchEvent(ev);
            }
        }
        return super.onTouchEvent(ev);

    }

    /**
     * getHitRect gives the button's rect in this view's coordinates, matching the event's x and y;
     * edges count as hits. Needs actionButton to be non-null.
     */
    protected boolean hitTest(float x, float y) {
        Rect g = new Rect();
        actionButton.getHitRect(g);
        return x >= g.left && x <= g.right && y >= g.top && y <= g.bottom;
    }

    @Override
    public void onClick(View v) {
        if (v == actionButton && actionListener != null) {
            actionListener.onActionClick(v);
        }
    }

    /**
     * Overrides the positions from the FrameLayout pass. E.g. right 1080, bottom 1920, imageSize
     * 160: the button goes at left (1080-160)/2 = 460, top (1920-160)/2 = 880, spanning 460..620
     * by 880..1040; the progress bar is centered the same way, then moved down by the top-margin
     * dimension.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (actionButton != null) {
            int leftPos = (right - imageSize) / 2;
            int topPos = (bottom - imageSize) / 2;
            actionButton.layout(leftPos, topPos, leftPos + imageSize, topPos + imageSize);
        }
        if (progressBar != null) {
            int leftPos = (right - progressWidth) / 2;
            int height = getResources().getDimensionPixelSize(R.dimen.height_downloading_progress);
            int topPos = (bottom - height) / 2
                    + getResources().getDimensionPixelSize(R.dimen.topmargin_downloading_progress);
            progressBar.layout(leftPos, topPos, leftPos + progressWidth, topPos + height);
        }
        if (overlayImage != null) {
            int leftPos = (right - imageSize) / 2;
            int topPos = (bottom - imageSize) / 2;
            overlayImage.layout(leftPos, topPos, leftPos + imageSize, topPos + imageSize);
        }

    }

}
