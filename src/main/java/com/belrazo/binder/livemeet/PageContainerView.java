/*
 * Zoomable container for a shared desktop screen. As a DesktopShareEngine.AttendeeListener it
 * receives monitor share, update and cursor events and forwards them to one LiveMeetView child,
 * created on the first non-empty shared monitor. viewScale is fitted so the bounds of all monitors
 * fit the valid parent rectangle. Measure, layout and double-tap zoom size that child from those
 * bounds times the scale, and releaseViews drops the child and the screen-share model.
 */
package com.belrazo.binder.livemeet;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.belrazo.binder.board.BasePage;
import com.belrazo.binder.engineui.DesktopShareEngine;
import com.belrazo.binder.screenshare.ScreenShareModel;
import com.belrazo.binder.screenshare.model.AnnotationElement;
import com.belrazo.binder.screenshare.model.PageElement;
import com.belrazo.binder.screenshare.model.ViewSize;
import com.belrazo.binder.overlay.ZoomFrameLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PageContainerView extends ZoomFrameLayout implements DesktopShareEngine.AttendeeListener, LiveMeetView.ViewSizeListener {
    private final static String tag = PageContainerView.class.getSimpleName();
    private final static Logger logger = LoggerFactory.getLogger(PageContainerView.class);

    private final int mode = 0;
    private LiveMeetView   monitorView;
    private ScreenShareModel 		monitorModel;
    /**
     * The area fit scales are computed against; refreshed on measure, on the first shared monitor,
     * on double-tap zoom-out and on view size changes.
     */
    private Rect validParentRect = new Rect();

    public PageContainerView(Context ctx) {
        super(ctx);
    }

    @Override
    protected void init(Context context) {
        logger.debug(tag, "PageContainerView initViews()");
        super.init(context);
        // Caps the inherited zoom scale at 1.0; double-tap zoom-in jumps to this maxScale.
        setMaxScale(1.0f);
        monitorModel = ScreenShareModel.getInstance();
        this.setBackgroundColor(0x00000000);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        logger.debug(tag, "onAttachedToWindow");
    }

    /**
     * Pauses only a model that has started, and does nothing after releaseViews has dropped it.
     */
    public void pauseMeet() {
        if(monitorModel != null && monitorModel.isStarted()) {
            monitorModel.pause();
        }
    }

    /**
     * Detaches this container as the child's listener and releases the child's own children; a
     * later shared monitor then builds a fresh child, because monitorView is null.
     */
    public void releaseViews() {
        logger.debug(tag, "PageContainerView releaseViews()");
        this.removeAllViews();
        if(monitorView != null) {
            monitorView.setEventListener(null);
            monitorView.releaseChildViews();
        }
        monitorView = null;
        monitorModel = null;
    }

    /**
     * Takes the smaller of the width and height ratios so the whole content fits. Example: a
     * 1080x1920 area and a 2560x1440 monitor give 0.42 and 1.33, so 0.42 is used; callers check
     * that the content size is positive first.
     */
    private float computeFitScale(Rect rcMonitor, Rect rcExt) {
        float scale = rcMonitor.width()*1f/rcExt.width();
        float scaleHeight = rcMonitor.height()*1f/rcExt.height();
        if(scale > scaleHeight) {
            scale = scaleHeight;
        }
        return scale;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = getWidth();
        int h = getHeight();
        if(monitorView != null) {
            monitorView.setScaleFactor(viewScale);
        	Rect rect = monitorView.getAllMonitorsRect();
            if(rect.width() > 0 && rect.height() > 0) {
        		int width = (int)(rect.width() * viewScale);
        		int height = (int)(rect.height() * viewScale);
                // center the monitor view inside this container
                int monitorViewLeft = (r - width) / 2;
                int monitorViewTop = (b - height) / 2;

                monitorView.layout(monitorViewLeft, monitorViewTop, monitorViewLeft + width, monitorViewTop + height);
        	} else {
        		// Before any monitor bounds exist, the child fills this container's own layout
        		// rectangle.
        		monitorView.layout(l, t, r, b);
        	}
        }
        scrollToHotSpot();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The fit scale is computed only while viewScale is not positive, and it becomes the
        // minimum zoom. Each measured side is at least the valid parent size, so a small monitor
        // still fills the area, and the child is measured to exactly that size.
        validParentRect = getValidParentRect();
        if(monitorView != null) {
            Rect rect = monitorView.getAllMonitorsRect();
            if(rect.width() > 0 && rect.height() > 0) {
                if(viewScale <= 0) {
                    viewScale = computeFitScale(validParentRect, rect);
                    setMinScale(viewScale);
                }
            }
            monitorView.setScaleFactor(viewScale);
            int width = (int)(rect.width() * viewScale);
            if(width < validParentRect.width()) {
                width = validParentRect.width();
            }
            int height = (int)(rect.height() * viewScale);
            if(height < validParentRect.height()) {
                height = validParentRect.height();
            }
            setMeasuredDimension(width, height);
            monitorView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void setBoardPageViewModel(BasePage pvm) {
    }

    @Override
    protected void handleDoubleTap(MotionEvent e) {
        logger.error(tag, "onDoubleTapped. double tap enabled? " + doubleTapEnabled);
        if(doubleTapEnabled && monitorView != null) {
            // double-tapped, zoom in / out
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) monitorView.getLayoutParams();
            // Toggles between fit and full size. Above minScale, the child is shrunk to the valid
            // parent area and viewScale set to minScale; otherwise the child is sized to the
            // monitors' bounds at scale 1 and viewScale set to maxScale.
            float oldScale = viewScale;
            if(monitorView.getScale() > minScale) {
                // zoom out to fitscreen
                validParentRect = getValidParentRect();
                float xScale = (float) validParentRect.width() / getWidth();
                float yScale = (float) validParentRect.height() / getHeight();
                // The child's scale is the valid area relative to this container's own size, the
                // smaller of the two ratios.
                float scale = xScale > yScale ? yScale : xScale;
                logger.error(tag, "onDoubleTapped scale=" + scale);
                params.width = validParentRect.width();
                params.height = validParentRect.height();
                monitorView.setScaleFactor(scale);
                viewScale = minScale;
            } else {
                // zoom in fit content
                Rect rect = monitorView.getAllMonitorsRect();
                params.width = rect.width();
                params.height = rect.height();
                monitorView.setScaleFactor(1);
                viewScale = maxScale;
            }
            // Stores new over old scale in the inherited field before the base handler runs; going
            // from 0.42 to 1.0 stores about 2.37.
            scaleDeltaRatio = viewScale / oldScale;
            requestLayout();
            super.handleDoubleTap(e);
        }
    }

    @Override
    public void onMonitorShared(PageElement monitor, int[] pixels) {
        logger.warn(tag, "OnMointorShared monitor=" + monitor.toString());
        if(monitorView == null) {
        	if(monitor.rect.width() == 0 || monitor.rect.height() == 0) {
        		logger.error(tag, "OnMointorShared monitor size is zero!!!");
        		return;
        	}
        	validParentRect = getValidParentRect();
        	Rect rect = monitor.rect;
        	viewScale = computeFitScale(validParentRect, rect);
        	if (viewScale < minScale) {
                setMinScale(viewScale);
            }
        	int width = (int)(rect.width() * viewScale);
        	int height = (int)(rect.height() * viewScale);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
            monitorView = new LiveMeetView(getContext());
            monitorView.setScaleFactor(viewScale);
            monitorView.setLayoutParams(params);
            monitorView.setEventListener(this);
            addView(monitorView);
        }
        if(monitorView != null) {
        	monitorView.setScaleFactor(viewScale);
        	monitorView.addMonitor(monitor, pixels);
        }
    }

    @Override
    public void onMonitorUnshared(PageElement monitor) {
        logger.warn(tag, "OnMonitorUnshared monitor=" + monitor.toString());
        if(monitorView != null) {
            // Pins the child's layout params to its current on-screen size before the monitor is
            // removed.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(monitorView.getWidth(), monitorView.getHeight());
            monitorView.setLayoutParams(params);
            monitorView.removeMonitor(monitor);
        }
    }

    @Override
    public void onMonitorUpdated(PageElement monitor, Rect rcUpdated, int[] pixels) {
        if(monitorView != null) {
            monitorView.updateMonitor(monitor, rcUpdated, pixels);
        }
    }

    @Override
    public void onMouseUpdate(AnnotationElement anno) {
        // A null annotation is only logged; the child's cursor is left as it was.
        if(anno != null) {
            logger.warn(tag, "OnMouseUpdate mouseInfo=" + anno.toString());

            if(monitorView != null) {
                monitorView.updateCursor(anno);
            }
        } else {
            logger.warn(tag, "OnMouseUpdate remove mouse");
        }
    }

	@Override
	public void onDisconnected() {
		logger.warn(tag, "OnDisconnected");
	}

	@Override
	public void onConnected() {
		logger.warn(tag, "OnConnected");
	}

	@Override
	public void onReady() {
	}

    @Override
    public void onViewSizeChanged(ViewSize viewSize) {
        // Refits viewScale whenever the monitors have a positive size; unlike onMeasure, it leaves
        // minScale alone and requests no layout.
        if(validParentRect != null) {
            validParentRect = getValidParentRect();
            Rect rect = monitorView.getAllMonitorsRect();
            if(rect.width() > 0 && rect.height() > 0) {
                viewScale = computeFitScale(validParentRect, rect);
                monitorView.setScaleFactor(viewScale);
            }
        }
    }
}
