/*
 * Stand-in for the DragSortListView library's controller (com.mobeta.android.dslv), which no
 * registry here serves. Written from the app's calls: set as the list's touch listener and float
 * view manager, it starts a drag when a row's drag handle is pressed (at once, on the first move,
 * or on a long press), and draws the dragged row as an image over the given background color.
 * Subclasses may refuse a row (startDragPosition, onCreateFloatView) or hold the image in place
 * (onDragFloatView).
 */
package com.mobeta.android.dslv;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

public class DragSortController implements View.OnTouchListener, DragSortListView.FloatViewManager {
    public static final int ON_DOWN = 0;
    public static final int ON_DRAG = 1;
    public static final int ON_LONG_PRESS = 2;

    private final DragSortListView listView;
    private final GestureDetector detector;
    private int dragHandleId;
    private boolean sortEnabled = true;
    private int backgroundColor;
    private int dragInitMode = ON_DOWN;
    private Bitmap floatBitmap;
    private boolean dragPending;

    public DragSortController(DragSortListView listView) {
        this.listView = listView;
        detector = new GestureDetector(listView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                dragPending = true;
                if (dragInitMode == ON_DOWN) {
                    tryStartDrag(e);
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (dragInitMode == ON_DRAG && dragPending && e1 != null
                        && Math.abs(distanceY) > Math.abs(distanceX)) {
                    tryStartDrag(e1);
                }
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (dragInitMode == ON_LONG_PRESS) {
                    tryStartDrag(e);
                }
            }
        });
    }

    private void tryStartDrag(MotionEvent e) {
        dragPending = false;
        if (!sortEnabled || listView.isDragging()) {
            return;
        }
        int position = startDragPosition(e);
        if (position == AdapterView.INVALID_POSITION || position < 0) {
            return;
        }
        View row = listView.getChildAt(position - listView.getFirstVisiblePosition());
        if (row == null) {
            return;
        }
        listView.startDrag(position, (int) e.getX() - row.getLeft(), (int) e.getY() - row.getTop());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!listView.isDragEnabled()) {
            return false;
        }
        detector.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            dragPending = false;
        }
        // The list itself handles the touch: it scrolls, or moves the row once a drag started.
        return false;
    }

    /** The id of the view inside a row that must be touched to drag it; 0 for the whole row. */
    public void setDragHandleId(int id) {
        this.dragHandleId = id;
    }

    public void setSortEnabled(boolean enabled) {
        this.sortEnabled = enabled;
    }

    /** The color under the dragged row's image. */
    public void setBackgroundColor(int color) {
        this.backgroundColor = color;
    }

    /** ON_DOWN, ON_DRAG or ON_LONG_PRESS. */
    public void setDragInitMode(int mode) {
        this.dragInitMode = mode;
    }

    /** The list position a touch would drag, or -1 for none. */
    public int startDragPosition(MotionEvent ev) {
        return dragHandleHitPosition(ev);
    }

    /** The list position whose drag handle the touch is on, or -1. */
    public int dragHandleHitPosition(MotionEvent ev) {
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        int position = listView.pointToPosition(x, y);
        if (position == AdapterView.INVALID_POSITION) {
            return -1;
        }
        View row = listView.getChildAt(position - listView.getFirstVisiblePosition());
        if (row == null) {
            return -1;
        }
        if (dragHandleId == 0) {
            return position;
        }
        View handle = row.findViewById(dragHandleId);
        if (handle == null || !handle.isShown()) {
            return -1;
        }
        int[] listLoc = new int[2];
        int[] handleLoc = new int[2];
        listView.getLocationOnScreen(listLoc);
        handle.getLocationOnScreen(handleLoc);
        Rect hit = new Rect(handleLoc[0] - listLoc[0], handleLoc[1] - listLoc[1],
                handleLoc[0] - listLoc[0] + handle.getWidth(), handleLoc[1] - listLoc[1] + handle.getHeight());
        return hit.contains(x, y) ? position : -1;
    }

    /** An image of the row at position over the background color. */
    @Override
    public View onCreateFloatView(int position) {
        View row = listView.getChildAt(position - listView.getFirstVisiblePosition());
        if (row == null || row.getWidth() <= 0 || row.getHeight() <= 0) {
            return null;
        }
        row.setPressed(false);
        floatBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(floatBitmap));
        ImageView image = new ImageView(listView.getContext());
        image.setBackgroundColor(backgroundColor);
        image.setPadding(0, 0, 0, 0);
        image.setImageBitmap(floatBitmap);
        image.setLayoutParams(new android.view.ViewGroup.LayoutParams(row.getWidth(), row.getHeight()));
        return image;
    }

    @Override
    public void onDragFloatView(View floatView, Point position, Point touch) {
    }

    @Override
    public void onDestroyFloatView(View floatView) {
        if (floatView instanceof ImageView) {
            ((ImageView) floatView).setImageDrawable(null);
        }
        if (floatBitmap != null) {
            floatBitmap.recycle();
            floatBitmap = null;
        }
    }
}
