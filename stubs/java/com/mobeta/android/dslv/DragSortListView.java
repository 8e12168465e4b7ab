/*
 * Stand-in for the DragSortListView library (com.mobeta.android.dslv), which no registry here
 * serves. Written from the app's calls: a ListView whose rows can be dragged to a new place. A
 * FloatViewManager (DragSortController) makes the image that follows the finger and may move it;
 * on release the DropListener is told the row's old and new list positions, and reorders the
 * adapter itself.
 */
package com.mobeta.android.dslv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class DragSortListView extends ListView {

    public interface DropListener {
        /** The row at list position from was dropped at position to (they may be equal). */
        void drop(int from, int to);
    }

    public interface FloatViewManager {
        /** The view that follows the finger while the row at position is dragged, or null for no drag. */
        View onCreateFloatView(int position);

        /** Called on each move; position is the float view's top-left, which may be changed. */
        void onDragFloatView(View floatView, Point position, Point touch);

        void onDestroyFloatView(View floatView);
    }

    private DropListener dropListener;
    private FloatViewManager floatViewManager;
    private boolean dragEnabled = true;

    private View floatView;
    private int srcPos = -1;
    private int offsetX;
    private int offsetY;
    private final Point floatLoc = new Point();
    private final Point touchLoc = new Point();

    public DragSortListView(Context context) {
        super(context);
    }

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragSortListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDropListener(DropListener listener) {
        this.dropListener = listener;
    }

    public void setFloatViewManager(FloatViewManager manager) {
        this.floatViewManager = manager;
    }

    public void setDragEnabled(boolean enabled) {
        this.dragEnabled = enabled;
        if (!enabled) {
            stopDrag(false);
        }
    }

    public boolean isDragEnabled() {
        return dragEnabled;
    }

    public boolean isDragging() {
        return floatView != null;
    }

    /**
     * Starts dragging the row at position; deltaX and deltaY are the touch point's offset inside
     * that row. Returns false when dragging is off, already under way, or no float view is made.
     */
    public boolean startDrag(int position, int deltaX, int deltaY) {
        if (!dragEnabled || floatViewManager == null || floatView != null || position < 0 || position >= getCount()) {
            return false;
        }
        View v = floatViewManager.onCreateFloatView(position);
        if (v == null) {
            return false;
        }
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        v.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        floatView = v;
        srcPos = position;
        offsetX = deltaX;
        offsetY = deltaY;

        // The list's own gesture (tap, long press, scroll) ends here.
        long now = SystemClock.uptimeMillis();
        MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0);
        super.onTouchEvent(cancel);
        cancel.recycle();
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return floatView != null || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (floatView == null) {
            return super.onTouchEvent(ev);
        }
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                moveFloat(x, y);
                int edge = getHeight() / 8;
                if (y < edge) {
                    smoothScrollBy(-Math.max(1, (edge - y) / 2), 0);
                } else if (y > getHeight() - edge) {
                    smoothScrollBy(Math.max(1, (y - (getHeight() - edge)) / 2), 0);
                }
                break;
            case MotionEvent.ACTION_UP:
                moveFloat(x, y);
                stopDrag(true);
                break;
            case MotionEvent.ACTION_CANCEL:
                stopDrag(false);
                break;
            default:
                break;
        }
        return true;
    }

    private void moveFloat(int x, int y) {
        touchLoc.set(x, y);
        floatLoc.set(getPaddingLeft(), y - offsetY);
        floatViewManager.onDragFloatView(floatView, floatLoc, touchLoc);
        invalidate();
    }

    /** Ends the drag; with drop true the DropListener gets the row's old and new positions. */
    private void stopDrag(boolean drop) {
        if (floatView == null) {
            return;
        }
        int to = dropPosition();
        View v = floatView;
        int from = srcPos;
        floatView = null;
        srcPos = -1;
        if (floatViewManager != null) {
            floatViewManager.onDestroyFloatView(v);
        }
        invalidate();
        if (drop && dropListener != null && to != INVALID_POSITION) {
            dropListener.drop(from, to);
        }
    }

    /** The list position under the float view's middle, clamped to the visible rows. */
    private int dropPosition() {
        int count = getCount();
        if (count == 0) {
            return INVALID_POSITION;
        }
        int midY = floatLoc.y + floatView.getHeight() / 2;
        int pos = pointToPosition(getWidth() / 2, midY);
        if (pos == INVALID_POSITION) {
            View first = getChildAt(0);
            if (first != null && midY < first.getTop()) {
                pos = getFirstVisiblePosition();
            } else {
                pos = getLastVisiblePosition();
            }
        }
        return Math.max(0, Math.min(pos, count - 1));
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (floatView != null) {
            canvas.save();
            canvas.translate(floatLoc.x, floatLoc.y);
            floatView.draw(canvas);
            canvas.restore();
        }
    }
}
