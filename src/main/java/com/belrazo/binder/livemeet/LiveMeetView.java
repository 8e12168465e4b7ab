/*
 * Frame layout that shows shared monitor images and a laser-pointer cursor. Each monitor child is
 * placed at its offset within the union of all monitor rectangles, multiplied by the scale factor,
 * and the group is centred in this view. addMonitor, updateMonitor and removeMonitor keep the
 * monitorViews list and the child views in step, finding views by monitor id. The owner must call
 * setScaleFactor, because scale starts at 0 and is never computed here; until it is set, children
 * are laid out with zero size.
 */
package com.belrazo.binder.livemeet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import com.belrazo.binder.screenshare.model.AnnotationElement;
import com.belrazo.binder.screenshare.model.PageElement;
import com.belrazo.binder.screenshare.model.ViewSize;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LiveMeetView extends FrameLayout {
    /**
     * The trailing "{}" makes TAG the slf4j format string, and each message argument fills that
     * placeholder.
     */
    private static final String TAG = LiveMeetView.class.getSimpleName() + " {}";
    private static Logger LOGGER = LoggerFactory.getLogger(LiveMeetView.class);
    /**
     * Notified after addMonitor with the unscaled size of all monitors combined.
     */
    public interface ViewSizeListener {
        void onViewSizeChanged(ViewSize viewSize);
    }

    /**
     * The order of monitor views here matches the order they were added; lookups return the first
     * view with a matching id.
     */
    private List<MonitorView> monitorViews = new ArrayList<>();
    /**
     * monitorSize, childRect and childPos are scratch objects that layoutMonitors refills for each
     * child.
     */
    private ViewSize monitorSize = new ViewSize();
    private Rect childRect = new Rect();
    private Point childPos = new Point();
    /**
     * Bounds from the latest valid layout; removeMonitor re-applies them.
     */
    private Rect clientRect = new Rect();
    private ViewSize clientSize = new ViewSize();
    private float scale = 0;

    /**
     * Last computed union of monitor rectangles; getAllMonitorsRect returns it unchanged while the
     * list is empty.
     */
    private Rect allMonitorsRect = new Rect();
    private LaserPointerView cursorView;
    private ViewSizeListener listener;

    public LiveMeetView(Context context) {
        super(context);
        initView();
    }

    public void setEventListener(ViewSizeListener listener) {
        this.listener = listener;
    }

    /**
     * Afterwards the list is empty, but allMonitorsRect still holds the last union.
     */
    public void releaseChildViews() {
        LOGGER.debug(TAG, "releaseChildViews");
        // iterate over a copy, removeMonitorView() changes the list
        for (MonitorView monitorView : new ArrayList<>(monitorViews)) {
            monitorView.release();
            removeMonitorView(monitorView);
        }
    }

    @Override
    protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
        LOGGER.error(TAG, "onSizeChanged w=" + newWidth + " h=" + newHeight + " " +
                "oldW=" + oldWidth + " oldh=" + oldHeight);

        // A zero width or height is ignored, so clientSize keeps the last non-zero size.
        if (newWidth != 0 && newHeight != 0) {
            clientSize.width = newWidth;
            clientSize.height = newHeight;
            LOGGER.error(TAG, "onSizeChanged mMyClientSize=" + clientSize.toString());
        }

        super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);
    }

    /**
     * Reuses the view for an existing id; otherwise it creates a view sized to this layout and
     * adds it as a child. layoutMonitors is called directly so children are positioned before the
     * listener is notified; requestLayout alone would only schedule a later pass.
     */
    public void addMonitor(PageElement monElement, int[] pixels) {
        LOGGER.error(TAG, "shareMointor the monitor id="+ monElement.id + " " +
                "total monitorViews=" + monitorViews.size());
        MonitorView monitorView = findMonitorView(monElement.id);
        if (monitorView == null) { // need to create monitor view
            LOGGER.warn(TAG, "shareMointor doesn't have the monitor id="+ monElement.id);
            monitorView = new MonitorView(monElement, this.getContext());
            monitorViews.add(monitorView);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(this.getWidth(), this.getHeight());
            monitorView.setLayoutParams(params);
            this.addView(monitorView);
        }

        // Taken before initView; layoutMonitors and getAllViewsSize compute the union again
        // afterwards.
        allMonitorsRect = getAllMonitorsRect();

        monitorView.initView(monElement, pixels);
        this.requestLayout();
        layoutMonitors(0, 0, this.getWidth(), this.getHeight()); // for callback

        if (listener != null) {
            listener.onViewSizeChanged(getAllViewsSize());
        }
    }

    /**
     * The union is cached before removal, so if this was the last monitor, allMonitorsRect still
     * includes its rectangle. The view is then detached and the last client bounds are applied
     * again.
     */
    public void removeMonitor(PageElement monElement) {
        LOGGER.error(TAG, "unsharedMonitor the monitor id="+ monElement.id + " "
                + "total Monitor Views=" + monitorViews.size());
        MonitorView monitorView = findMonitorView(monElement.id);
        allMonitorsRect = getAllMonitorsRect();
        if (monitorView != null) {
            if (monitorViews.size() == 0) {
                setVisibility(INVISIBLE);
            }
            removeMonitorView(monitorView);
            layout(clientRect.left, clientRect.top, clientRect.right, clientRect.bottom);
            setVisibility(VISIBLE);
        }
    }

    /**
     * Scales the original's width and height and centres the result in the target, with offsets
     * measured from (0,0) rather than from the target's left and top. For example, 1920x1080 at
     * scale 0.5 gives 960x540; in a 1000x800 target this yields (20,130,980,670). A result larger
     * than the target keeps offset 0 along that axis.
     */
    protected Rect centerScaledRect(Rect originalRect, Rect targetRect) {
        Rect rect = new Rect();
        int newWidth = (int) (originalRect.width() * scale);
        int newHeight = (int) (originalRect.height() * scale);
        int newLeft = 0;
        int newTop = 0;

        if (newWidth < targetRect.width()) {
            newLeft += (targetRect.width() - newWidth) / 2;
        }
        if (newHeight < targetRect.height()) {
            newTop += (targetRect.height() - newHeight) / 2;
        }

        rect.set(newLeft, newTop, newLeft + newWidth, newTop + newHeight);

        return rect;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        layoutMonitors(left, top, right, bottom);
    }

    /**
     * Returns without changes while the width is zero or no monitor area is known. Each child is
     * placed at its offset from the union's top-left, times scale, plus the centred origin. For
     * example, union left 0, monitor left 1920, scale 0.5 and validRect.left 20 give x = 980. The
     * cursor view spans the whole centred area.
     */
    private void layoutMonitors(int left, int top, int right, int bottom) {
        Rect allMonitorsRect = getAllMonitorsRect();
        if (right == 0 || allMonitorsRect.width() == 0 || allMonitorsRect.height() == 0) {
            return; // it is invalid
        }

        float oldScale = scale;

        clientSize.width = right;
        clientSize.height = bottom;
        clientRect.set(left, top, right, bottom);
        Rect validRect = centerScaledRect(allMonitorsRect, clientRect);

        for (MonitorView monitorView : monitorViews) {
            Rect monRect = monitorView.getMonitorRect();
            monitorSize.width = (long) (monRect.width() * oldScale);
            monitorSize.height = (long) (monRect.height() * oldScale);
            childPos.x = (int) ((monRect.left - allMonitorsRect.left) * oldScale) + validRect.left;
            childPos.y = (int) ((monRect.top - allMonitorsRect.top) * oldScale) + validRect.top;
            childRect.set(childPos.x, childPos.y, (int) (childPos.x + monitorSize.width),
                    (int) (childPos.y + monitorSize.height));

            monitorView.layout(childRect.left, childRect.top, childRect.right, childRect.bottom);
        }

        if (cursorView != null) {
            cursorView.setScaleFactor(oldScale);
            cursorView.layout(validRect.left, validRect.top, validRect.right, validRect.bottom);
        }
    }

    /**
     * Sets the fixed grey background shown around the monitors.
     */
    public void initView() {
        int color= Color.rgb(88,95,97);
        setBackgroundColor(color);
    }


    /**
     * Passes the changed rectangle and its pixels to the matching view; updates for unknown ids
     * are logged and dropped.
     */
    public void updateMonitor(PageElement monElement, Rect rect, int[] pixels) {
        MonitorView monitorView = findMonitorView(monElement.id);
        if (monitorView != null) {
            monitorView.updateView(rect, pixels);
        } else {
            LOGGER.error(TAG, "updateMonitor can't find monView id=" + monElement.id);
        }
    }

    /**
     * A null annotation removes the cursor image but keeps the view. The cursor view is created
     * lazily at the top-left with the current scale. The bitmap is replaced only when the
     * annotation carries image data; otherwise the previous image stays.
     */
    public void updateCursor(AnnotationElement annot) {
        if (annot == null) {
            if (cursorView != null) {
                cursorView.removeCursor();
            }
        } else {
            if (cursorView == null) {
                cursorView = new LaserPointerView(this.getContext());
                cursorView.setScaleFactor(scale);
                FrameLayout.LayoutParams parameter = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                parameter.leftMargin = 0;
                parameter.topMargin = 0;
                cursorView.setLayoutParams(parameter);
                this.addView(cursorView);
            }

            if (annot.cursorImage.size > 0 && (annot.cursorImage.data != null)) {
                // remove old cursor
                if (cursorView != null) {
                    cursorView.removeCursor();
                }
                Bitmap bitmap = BitmapFactory.decodeByteArray (annot.cursorImage.data, 0, annot.cursorImage.size);
                cursorView.setCursor(bitmap);
            }

            Point point = toGlobalPoint(annot.position, annot.screenId);
            cursorView.setCursorPos(point);
            // setCursorPos received the unscaled point; the compound assignments scale it and
            // truncate to int, so (2000,300) at scale 0.5 moves the cursor to (1000,150).
            point.x *= scale;
            point.y *= scale;
            cursorView.moveCursor(point.x, point.y);
        }
    }

    /**
     * Converts a point on one monitor into union-relative coordinates: a monitor at left 1920 in a
     * union starting at 0 maps (80,300) to (2000,300). An unknown screenId yields an empty
     * rectangle at 0,0, so the offset becomes minus the union's left and top.
     */
    private Point toGlobalPoint(Point pt, int screenId) {
        Point point = new Point();
        Rect rect = getMonitorRectById(screenId);
        Rect allMonitorRect = getAllMonitorsRect();
        int offsetX = rect.left - allMonitorRect.left;
        int offsetY = rect.top - allMonitorRect.top;

        point.x = pt.x + offsetX;
        point.y = pt.y + offsetY;

        return point;
    }

    /**
     * Linear search; returns null when no view has this id.
     */
    private MonitorView findMonitorView(int monitorId) {
        MonitorView rc = null;
        for (int i=0; i<monitorViews.size(); i++) {
            if (monitorViews.get(i).getMonitorId() == monitorId) {
                rc = monitorViews.get(i);
                break;
            }
        }

        return rc;
    }

    // remove from list and removeView from parent layout
    private void removeMonitorView(MonitorView monitorView) {
        // The child is matched by identity, and only the first match is removed.
        monitorView.release();
        monitorViews.remove(monitorView);
        // remove from parent layout
        for (int i=0; i<this.getChildCount(); i++) {
            if (this.getChildAt(i) == monitorView) {
                this.removeViewAt(i);
                break;
            }
        }

    }

    public ViewSize getAllViewsSize() {
        Rect rect = getAllMonitorsRect();

        return new ViewSize(rect.width(), rect.height());
    }

    /**
     * Recomputes the union of every monitor rectangle and caches it; with no monitors it returns
     * the cached rectangle, which is empty initially, so layoutMonitors then skips layout.
     */
    public Rect getAllMonitorsRect() {
        Rect rect;
        if (monitorViews.size() == 0) {
            rect = allMonitorsRect;
        } else {
            rect = new Rect(monitorViews.get(0).getMonitorRect());
            for (int i=1; i<monitorViews.size(); i++) {
                rect.union(monitorViews.get(i).getMonitorRect());
            }

            allMonitorsRect = rect;
        }

        return rect;
    }

    /**
     * Returns a copy so callers cannot change the view's rectangle; unknown ids get an empty Rect.
     */
    private Rect getMonitorRectById(int monitorId) {
        Rect rect = new Rect();
        for (int i=0; i<monitorViews.size(); i++) {
            if (monitorViews.get(i).getMonitorId() == monitorId) {
                rect = new Rect(monitorViews.get(i).getMonitorRect());
                break;
            }
        }

        return rect;
    }

    public float getScale() {
        return scale;
    }

    /**
     * Does not re-layout the monitors; the new scale applies at their next layout pass, while the
     * cursor view gets it at once.
     */
    public void setScaleFactor(float scaleFactor) {
        LOGGER.error(TAG, "setScaleFactor factor=" + scaleFactor);
        this.scale = scaleFactor;
        if (cursorView != null) {
            cursorView.setScaleFactor(scaleFactor);
        }
    }

    /**
     * Returns the live field, which later layouts overwrite.
     */
    public Rect getClientRect() {
        return clientRect;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
