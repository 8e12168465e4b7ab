/*
 * Abstract frame layout that turns touch input into zooming, hotspot scrolling, taps and
 * annotation edits. onTouchEvent feeds a ScaleGestureDetector, an optional DragHelper for rotation
 * and a GestureDetector. In edit mode a pinch scales the selected SVG annotation group; otherwise
 * it changes viewScale, records the pinch focus as the hotspot and requests layout, and a double
 * tap likewise marks a hotspot as pending. After each layout, scrollToHotSpot reports the current
 * spot and its scaled target to the ViewChangeListener and clears the pending flag. Single taps
 * and long presses are posted to the bus as tokens, and group rotation arrives through onPanDrag.
 */
package com.belrazo.binder.overlay;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

import com.svg.annotation.AnnotationItem;
import com.svg.annotation.TagItem;
import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.BusHolder;
import com.belrazo.binder.c.Comment;
import com.belrazo.binder.c.PageManager;
import com.belrazo.binder.message.Token;
import com.belrazo.binder.util.TextMetrics;
import com.belrazo.binder.util.UiUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ZoomFrameLayout extends FrameLayout implements DragHelper.DragListener {
    private static Logger log = LoggerFactory.getLogger(ZoomFrameLayout.class);
    public interface ViewChangeListener {
        /**
         * Callback when the selected annotation group is scaled or rotated.
         */
        public void onViewChanged(Comment comment);

        /**
         * Callback when a gesture causes hotspot movement, such as a double
         * tap or a pinch zoom.
         *
         * @param currentSpot
         *            The current hotspot in the page
         * @param targetSpot
         *            The targeted hotspot that needs to replace the current
         *            hotspot
         */
        public void onHotSpotScroll(Point currentSpot, Point targetSpot);

    }
    // Debug
    private final String tag = ZoomFrameLayout.class.getSimpleName();

    private enum ZoomMode {
        ZOOM_IN,
        ZOOM_OUT
    }

    /**
     * Receives hotspot and annotation-change callbacks. It is null after release(), and those
     * callbacks are then skipped.
     */
    protected ViewChangeListener listener;
    protected ScaleGestureDetector scaleDetector = null;
    protected GestureDetector gestureDetector = null;
    protected DragHelper dragHelper = null;

    /**
     * Set by a double tap and cleared by a pinch step. While set, scrollToHotSpot uses its
     * coordinates instead of hotSpot.
     */
    protected MotionEvent doubleTapEvent;
    protected ScaleListener scaleListener;

    protected boolean doubleTapEnabled = true;

    protected boolean dragEnabled = false;

    // Zoom in/zoom out
    protected float maxScale = 2;

    protected float minScale = 1;

    /**
     * Ratio of the view scale after the last pinch step to the scale before it. scrollToHotSpot
     * multiplies the spot by this ratio to get the target.
     */
    protected float scaleDeltaRatio = 1;

    /**
     * Current view zoom. It starts at 0, and the first pinch clamps it up to minScale because 0
     * times any factor is 0.
     */
    protected float viewScale;

    protected ZoomMode zoomMode = ZoomMode.ZOOM_IN;

    /**
     * Set by a pinch step or a double tap, and cleared when scrollToHotSpot reports the spot.
     */
    protected boolean hotSpotPending = false;

    /**
     * Pinch focus in this view's coordinates, reset to 0,0 at the start of each accepted pinch.
     */
    private Point hotSpot = new Point();

    // Set gestureEnabled to enable/disable the capturing of scrolling/zooming gestures
    private boolean gestureEnabled = true;

    private boolean rotateGestureEnabled = false;

    protected boolean keepScale = false;

    public float getViewScaleFactor() {
        return viewScale;
    }

    public boolean isZoomed() {
        // The test is strictly above 1, so a view at exactly the default minimum of 1 reports not
        // zoomed.
        return viewScale > 1.0f;
    }

    protected boolean isGestureEnabled() {
        return gestureEnabled;
    }

    protected boolean isRotateGestureEnabled() {
        return rotateGestureEnabled;
    }

    protected void setGestureEnabled(boolean enabled) {
        gestureEnabled = enabled;
    }

    protected void setRotateGestureEnabled(boolean enabled) {
        rotateGestureEnabled = enabled;
    }


    protected void init(Context context) {
        this.scaleListener = new ScaleListener();
        this.scaleDetector = new ScaleGestureDetector(context, scaleListener);
        this.dragHelper = new DragHelper(this);
        this.gestureDetector = new GestureDetector(context, new GestureListener(), null, true);
        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        this.setLayoutParams(param);

        // Long-clickable must be on for GestureListener.onLongPress to call handleLongPress.
        setLongClickable(true);
    }

    public ZoomFrameLayout(Context context, boolean keepScale) {
        super(context);
        this.keepScale = keepScale;
        init(context);
        this.viewScale = 0;
    }

    public ZoomFrameLayout(Context context) {
        super(context);
        init(context);
        this.viewScale = 0;
    }

    protected void setMinScale(float min) {
        this.minScale = min;
    }

    protected void setMaxScale(float max) {
        this.maxScale = max;
    }

    /**
     * Returns a rect at the origin sized like the nearest ancestor whose width and height are both
     * non-zero, with each side capped to the visible screen size. A side that is 0 or larger than
     * the screen becomes the screen's.
     */
    protected Rect getValidParentRect() {
        View parent = this;
        Rect rect = new Rect(0, 0, 0, 0);

        while (parent.getParent() != null) {
            parent = (View) parent.getParent();

            int right = parent.getWidth();
            int bottom = parent.getHeight();

            if (right != 0 && bottom != 0) {

                rect.set(0, 0, right, bottom);
                break;
            }

            // The walk stops when the next parent is not a View, so the cast at the top of the
            // loop is never applied to it.
            if (!(parent.getParent() instanceof View)) {
                break;
            }
        }

        TextMetrics screenSize = UiUtils.getVisibleScreenSize(BinderApplicationDelegate.getContext());

        int vw = rect.width();
        int vh = rect.height();

        // For example, a 2000x800 ancestor on a 1080x1920 visible screen gives 1080x800, and with
        // no sized ancestor the result is the full 1080x1920.
        vw = ((vw > screenSize.width) || vw == 0 ? (int) screenSize.width : vw);
        vh = ((vh > screenSize.height) || vh == 0 ? (int) screenSize.height : vh);

        rect.set(0, 0, vw, vh);

        return rect;
    }

    /**
     * Scrolls to the pending hotspot after every layout.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        scrollToHotSpot();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        log.debug("onSizeChanged width=" + this.getWidth() + " height=" + this.getHeight());
        log.debug("onSizeChanged w:h=(" + w + ":" + h + ") oldwh=(" + oldw + ":" + oldh + ")");
        // The layout request is posted rather than made here, so it runs after the current
        // size-change pass has finished.
        post(new RelayoutTask(this));
    }

    protected void scrollToHotSpot() {
        log.debug(tag, "onScrollToHotSpot mHotSpot=" + hotSpot + " mScaleDeltaRatio=" + scaleDeltaRatio);
        // Nothing is reported while viewScale is below 1, including the initial 0. In that case
        // the pending flag stays set for a later layout.
        if (hotSpotPending && !(viewScale < 1.0f)) {
            hotSpotPending = false;
            if (listener != null) {
                if (doubleTapEvent != null) {
                    log.debug(tag, "e.x =" + doubleTapEvent.getX() + " e.y=" + doubleTapEvent.getY()
                            + " deltaScale=" + scaleDeltaRatio + " mViewScale=" + viewScale);
                    // A double tap takes priority over the pinch hotspot. The tap point is scaled
                    // by the last ratio, so a tap at 200,300 with a ratio of 1.5 targets 300,450.
                    hotSpot.x = (int) (doubleTapEvent.getX() * scaleDeltaRatio);
                    hotSpot.y = (int) (doubleTapEvent.getY() * scaleDeltaRatio);
                    listener.onHotSpotScroll(new Point((int) doubleTapEvent.getX(), (int) doubleTapEvent.getY()), hotSpot);
                } else {
                    // The current spot passed is the shared hotSpot object, while the target is a
                    // new scaled point: a focus of 100,200 with a ratio of 1.5 gives 150,300.
                    Point targetSpot = new Point((int) (hotSpot.x * scaleDeltaRatio), (int) (hotSpot.y * scaleDeltaRatio));
                    log.debug(tag, "onScrollToHotSpot targetSpot=" + targetSpot);
                    listener.onHotSpotScroll(hotSpot, targetSpot);
                }
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        log.debug(tag, "onFinishInflate width=" + this.getWidth() + " height=" + this.getHeight());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean bRet = false;
        if (isGestureEnabled() && scaleDetector != null) {
            // While gestures are on, the scale detector sees every event, so it can follow a pinch
            // from its first finger.
            bRet = scaleDetector.onTouchEvent(event);
            if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
                // a second finger makes it a pinch, the page's own: the scroll views and the pager around it leave it
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }

        if (isRotateGestureEnabled() && dragHelper != null) {
            // When rotation is on, the DragHelper's result replaces the scale detector's result.
            bRet = dragHelper.onTouchEvent(event);
        }

        // The tap and scroll detector is skipped while a pinch is in progress, so pinch fingers
        // are not read as taps. It still sees events when gestures are off, because the scale
        // detector is then never fed and never in progress.
        if (!scaleDetector.isInProgress() && gestureDetector.onTouchEvent(event)) {
            bRet = true;
        } else {
            log.debug(tag, "onTouchEvent, bRet =" + bRet);
        }
        return bRet;
    }

    public void reset() {
    }

    /**
     * The view is being dropped: it stops reporting to its listener.
     */
    public void release() {
        listener = null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        return super.onInterceptTouchEvent(ev);
    }


    /**
     * Set the listener for this view to call when manipulating the annotations
     *
     * @param listener
     *            the listener to notify
     */
    public void setListener(ViewChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Rotates the selected SVG annotation group by the angle of the drag
     * helper and notifies the listener.
     *
     * @param comment
     *            The Comment instance associated with the annotation group
     * @param group
     *            The annotation group that is being manipulated
     * @param helper
     *            The DragHelper containing the gesture information
     */

    protected void dragGroup(Comment comment, TagItem group, DragHelper helper) {
        float angle = helper.getAngle();
        float radian = group.getRotation();
        // The drag angle is subtracted from the group's current rotation: a rotation of 30 and an
        // angle of 10 give 20.
        group.setRotation(-angle + radian);

        if (listener != null) {
            listener.onViewChanged(comment);
        }
    }

    /**
     * Scales the selected SVG annotation group by the pinch factor and
     * notifies the listener.
     *
     * @param comment
     *            The Comment instance associated with the annotation group
     * @param group
     *            The annotation group that is being manipulated
     * @param detector
     *            The ScaleGestureDetector containing the gesture information
     */
    protected boolean scaleGroup(Comment comment, TagItem group, ScaleGestureDetector detector) {
        float scaleFactor = group.getScale();
        // Each pinch step compounds on the group's scale: 1.2 times a step factor of 1.1 gives
        // 1.32.
        float newFactor = scaleFactor * detector.getScaleFactor();
        group.setScale(newFactor);
        if (listener != null) {
            listener.onViewChanged(comment);
        }

        return true;
    }

    /**
     * Callback when a pinch gesture happens. Scales the selected SVG
     * annotation group when editing, otherwise scales the view around the
     * focus of the gesture, clamped to the min and max scale.
     *
     * @param detector
     *            The ScaleGestureDetector containing the gesture information
     */
    protected boolean handleScale(ScaleGestureDetector detector) {
        boolean bRet = true;
        // Steps that arrive outside an active pinch are accepted without any change.
        if (!detector.isInProgress())
            return bRet;

        // In edit mode with a selected SVG group, the pinch goes to the group, and the view scale,
        // hotspot and ratio stay untouched.
        if (EditorState.getInstance().isEditMode()) {
            Comment comment = PageManager.getInstance().getSelectedComment();
            if (comment != null) {
                AnnotationItem ai = comment.getAnnotationItem();
                if (ai != null && ai.getType() == AnnotationItem.ItemType.svgGroup) {
                    return scaleGroup(comment, (TagItem) ai, detector);
                }
            }
        }

        log.debug(tag, "onScaled. mViewScale=" + viewScale);
        float curViewScale = viewScale;
        float scaleFactor = detector.getScaleFactor();
        curViewScale *= scaleFactor;

        log.debug(tag, "onScaled. curspan=" + detector.getCurrentSpan() +
                        " lastSpan=" + detector.getPreviousSpan() +
                        " scaleFactor=" + detector.getScaleFactor() +
                        " x=" + detector.getFocusX() + " y=" + detector.getFocusY());

        // The result is clamped to minScale..maxScale: at viewScale 1.8, a factor of 1.5 gives
        // 2.7, which is cut to 2 with the defaults.
        curViewScale = Math.min(maxScale, Math.max(curViewScale, minScale));
        // The ratio uses the clamped value, so in that example it is 2 / 1.8, about 1.11, not 1.5.
        // With viewScale 0 the ratio is 1.
        scaleDeltaRatio = viewScale == 0 ? 1 : curViewScale / viewScale;
        viewScale = curViewScale;
        hotSpot.x = (int) detector.getFocusX();
        hotSpot.y = (int) detector.getFocusY();
        hotSpotPending = true;
        // Clearing the double-tap event makes scrollToHotSpot use this pinch focus instead.
        doubleTapEvent = null;
        // The layout pass that follows reaches scrollToHotSpot through onLayout.
        requestLayout();

        return true;
    }

    protected void handleDoubleTap(MotionEvent event) {
        log.debug(tag, "onDoubleTap. double tap enabled? " + doubleTapEnabled);
        if (doubleTapEnabled) {
            // This only marks the hotspot and leaves viewScale unchanged, so the reported target
            // uses the ratio left by the last pinch, or 1 if there was none.
            hotSpotPending = true;
            doubleTapEvent = event;
        }
    }

    public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (!isGestureEnabled()) {
                return false;
            }

            return handleScale(detector);
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            boolean bRet = false;
            log.debug(tag, "onScaled detector begin X=" + detector.getFocusX() + " y=" + detector.getFocusY());
            // Returning false makes the detector ignore the gesture. When the gesture is accepted,
            // the previous hotspot is cleared.
            if (isGestureEnabled()) {
                hotSpot.set(0, 0);
                bRet = true;
            }

            return bRet;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            if (isGestureEnabled()) {
                super.onScaleEnd(detector);
            }
        }
    }

    protected void handleSingleTap(MotionEvent event) {
        log.debug(tag, "onSingleTapConfirmed. ");

        // Single taps post a token with no tag. The long-press token differs only in carrying this
        // view as its tag.
        Token token = new Token(111);
        BusHolder.getInstance().post(token);
    }

    protected void handleLongPress(MotionEvent event) {
        log.debug(tag, "onLongPress. ");

        Token token = new Token(111);
        token.tag = this;

        BusHolder.getInstance().post(token);
    }

    public class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            boolean bRet = false;
            if (isGestureEnabled()) {
                // The base onScroll of SimpleOnGestureListener returns false, so this method
                // returns false in every case.
                bRet = super.onScroll(e1, e2, distanceX, distanceY);
            }
            return bRet;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            log.debug(tag, "onDoubleTap. double tap enabled? "
                    + doubleTapEnabled);

            boolean bRet = false;
            if (isGestureEnabled()) {
                handleDoubleTap(e);
                // The base onDoubleTap also returns false, so the double tap acts only through
                // handleDoubleTap.
                bRet = super.onDoubleTap(e);
            }
            return bRet;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // This is not gated by isGestureEnabled, so single taps are reported even when zoom
            // and scroll gestures are off.
            handleSingleTap(e);

            return super.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            log.debug(tag, "onSingleTapUp ");
            return super.onSingleTapUp(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // init turns long-clickable on. Switching it off stops long-press tokens.
            if (isLongClickable()) {
                handleLongPress(e);
            }
        }

    }

    /**
     * Rotates the selected SVG annotation group while the editor is active.
     */
    @Override
    public void onPanDrag(DragHelper helper) {
        // Outside edit mode, or without a selected comment whose item is an SVG group, the drag
        // does nothing.
        if (EditorState.getInstance().isEditMode()) {
            Comment comment = PageManager.getInstance().getSelectedComment();
            if (comment != null) {
                AnnotationItem ai = comment.getAnnotationItem();
                if (ai != null && ai.getType() == AnnotationItem.ItemType.svgGroup) {
                    dragGroup(comment, (TagItem) ai, helper);
                }
            }
        }
    }
}
