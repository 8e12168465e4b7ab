/*
 * Draws a resizable, movable rectangle over its parent using eight handle bitmaps, and reports the
 * selection to a SelectionListener. setBounds must run before createHandles or any move, because
 * both read bounds. createHandles shares the corners Point objects with the handles, so dragging a
 * handle also changes the matching corners entry that onDraw reads. A touch down cancels the
 * current selection and hit-tests the handles. A move then drags one handle and its linked
 * neighbours, or shifts every handle at once. A touch up reports the rectangle spanned by handles
 * 0 and 4.
 */
package com.belrazo.binder.webclip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.belrazo.jhk.R;

import java.util.ArrayList;

public class SelectionOverlayView extends View {
    private static final String TAG = SelectionOverlayView.class.getSimpleName();
    /**
     * Gives each Handle its id. The constructor resets it to 0, so the eight handles made by
     * createHandles get ids 0 to 7, equal to their indices in handles, and onTouchEvent uses the
     * id as that index.
     */
    static int nextId = -1;

    private SelectionListener selectionListener;
    private Rect bounds;
    /**
     * Size of the ball bitmap, set in setBounds. notifySelection reads it, and so does
     * WebClipFragment to place its popup.
     */
    public int ballWidth, ballHeight;

    public SelectionOverlayView(Context context) {
        super(context);
        this.setFocusable(true);
        canvas = new Canvas();
        nextId = 0;
    }

    public void setOnRectSelectedListener(SelectionListener listener) {
        selectionListener = listener;
    }

    public void setBounds(Rect emum){
        // The ball is decoded here only to learn its size; each Handle decodes its own copy.
        Bitmap b = BitmapFactory.decodeResource(this.getResources(), R.drawable.ball);
        ballWidth = b.getWidth();
        ballHeight = b.getHeight();
        // Handle positions are the top-left of their bitmap, so the bounds are shifted up and left
        // by half the ball. For example, a 40x40 ball and bounds (0,100,400,900) give
        // (-20,80,380,880).
        bounds = new Rect(emum.left - ballWidth/2, emum.top - ballHeight/2, emum.right - ballWidth/2, emum.bottom - ballWidth/2);
        // Clearing corners keeps onDraw from drawing and makes the next touch down call
        // createHandles.
        for (int i=0; i<corners.length; i++) corners[i] = null;
    }

    /**
     * A single Paint is reconfigured for each part drawn.
     */
    Paint paint = new Paint();
    Canvas canvas;

    @Override
    protected void onDraw(Canvas canvas1) {
        // corners[7] is the last entry createHandles fills, so nothing is drawn until all eight
        // exist.
        if (corners[7] != null){

            // Takes the bounding box of all eight handle positions, so the drawn box follows any
            // handle order a drag leaves behind.
            int l=corners[0].x, t=corners[0].y, r=corners[0].x, b=corners[0].y;
            for (int i=1; i<corners.length; i++) {
                l = l > corners[i].x ? corners[i].x : l;
                t = t > corners[i].y ? corners[i].y : t;
                r = r < corners[i].x ? corners[i].x : r;
                b = b < corners[i].y ? corners[i].y : b;
            }
            paint.setAntiAlias(true);
            paint.setDither(true);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeWidth(5f);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.parseColor("#AADB1255"));
            paint.setStrokeWidth(2);
            // The box is shifted by half a handle width to run through the handle centres. It is
            // first stroked with a translucent outline and then filled with a fainter tint, and
            // the handles are drawn on top.
            canvas1.drawRect(
                    l+handles.get(0).getWidth()/2,
                    t+handles.get(0).getWidth()/2,
                    r+handles.get(4).getWidth()/2,
                    b+handles.get(4).getWidth()/2,
                    paint
            );
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.parseColor("#55DB1255"));
            paint.setStrokeWidth(0);
            canvas1.drawRect(
                    l+handles.get(0).getWidth()/2,
                    t+handles.get(0).getWidth()/2,
                    r+handles.get(4).getWidth()/2,
                    b+handles.get(4).getWidth()/2,
                    paint
            );

            paint.setColor(Color.BLUE);
            paint.setTextSize(18);
            paint.setStrokeWidth(0);
            for (int i=0; i<handles.size(); i++) {
                Handle handle = handles.get(i);
                canvas1.drawBitmap(handle.getBitmap(), handle.getX(), handle.getY(), paint);
            }
        }


    }

    /**
     * Puts each odd handle halfway between its ring neighbours (i+7)%8 and (i+1)%8. For example,
     * handle 3 goes midway between corners 2 and 4. The even corners are left as they are.
     */
    private void alignMidpoints(){
        for (int i=0; i<handles.size(); i++){
            if (i%2 == 1){
                Handle hl = handles.get((i+7)%8);
                Handle hr = handles.get((i+1)%8);
                Handle hi = handles.get(i);
                hi.setX((hl.getX()+hr.getX())/2);
                hi.setY((hl.getY()+hr.getY())/2);
            }
        }
    }

    /**
     * Ring order from createHandles: 0 top-left, 1 left middle, 2 bottom-left, 3 bottom middle, 4
     * bottom-right, 5 right middle, 6 top-right, 7 top middle. Even indices are corners and odd
     * ones are edge midpoints.
     */
    ArrayList<Handle> handles = new ArrayList<>();
    /**
     * Holds its own decoded bitmap and a Point by reference, so setX and setY write straight into
     * the caller's Point.
     */
    public static class Handle {
        int id;
        Bitmap bitmap;
        Point point;
        Context context;

        public Handle(Context resContext, int resId, Point p){
            id = nextId ++;
            Bitmap b = BitmapFactory.decodeResource(resContext.getResources(), resId);
            bitmap = b;
            context = resContext;
            point = p;
        }

        public int getWidth(){return bitmap.getWidth();}
        public int getHeight(){return bitmap.getHeight();}
        public Bitmap getBitmap(){return bitmap;}
        public int getX(){return point.x;}
        public int getY(){return point.y;}
        public int getId(){return id;}
        public void setX(int x){point.x = x;}
        public void setY(int y){point.y = y;}
    }

    /**
     * Point objects shared with the handles; they are null until createHandles runs and are
     * cleared again by setBounds.
     */
    Point[] corners = new Point[8];
    /**
     * Touch position at the previous event of a whole-selection drag.
     */
    int lastX, lastY;

    public void createHandles(){
        // The starting box covers the middle half measured from the origin, using only
        // bounds.right and bounds.bottom. Division happens before multiplying, so right 380 and
        // bottom 880 give left 95, top 220, right 285 and bottom 660, with midpoints at y 440 and
        // x 190.
        int left = bounds.right/4;
        int top = bounds.bottom/4;
        int right = bounds.right/4*3;
        int bottom = bounds.bottom/4*3;

        corners[0] = new Point();
        corners[0].x = left; corners[0].y = top;
        corners[1] = new Point();
        corners[1].x = left; corners[1].y = bottom/2 + top/2;
        corners[2] = new Point();
        corners[2].x = left; corners[2].y = bottom;
        corners[3] = new Point();
        corners[3].x = right/2 + left/2; corners[3].y = bottom;
        corners[4] = new Point();
        corners[4].x = right; corners[4].y = bottom;
        corners[5] = new Point();
        corners[5].x = right; corners[5].y = bottom/2 + top/2;
        corners[6] = new Point();
        corners[6].x = right; corners[6].y = top;
        corners[7] = new Point();
        corners[7].x = left/2 + right/2; corners[7].y = top;

        // Handles are made in corners order, so each one's index, id and ring position agree.
        for (Point p : corners){
            handles.add(new Handle(getContext(), R.drawable.ball, p));
        }

        invalidate();

        // Reports the starting rectangle at once, so the listener can show its controls before any
        // touch.
        notifySelection();
    }

    /**
     * Index of the handle being dragged, or -1 while the whole selection is dragged.
     */
    private int activeHandle = 0;
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int eventaction = event.getAction();
        int X = (int)event.getX();
        int Y = (int)event.getY();
        switch (eventaction ) {
            case MotionEvent.ACTION_DOWN: // touch down so check if the finger is on
                // a handle

                notifyCancel();
                // Each touch down first sends a cancel to the listener, and the fragment dismisses
                // its popup on it. Handles are created here only if createHandles has not run yet.
                if (corners[0] == null){
                    createHandles();
                } else {

                    activeHandle = -1;
                    // Hit test from the last handle down, within one bitmap width of the point
                    // offset by half the bitmap size. A miss leaves activeHandle at -1, which
                    // means dragging the whole selection from this position.
                    for (int i=handles.size()-1; i>=0; i--) {
                        Handle b = handles.get(i);
                        int cx = b.getX()+b.getWidth()/2;
                        int cy = b.getY()+b.getHeight()/2;
                        paint.setColor(Color.CYAN);
                        // Euclidean distance from the touch to this handle's centre. For example,
                        // a touch 30 px from the centre of a 40 px ball is a hit.
                        double d = Math.sqrt((cx-X)*(cx-X) + (cy-Y)*(cy-Y));
                        if (d < b.getWidth()) {
                            activeHandle = b.getId();
                            invalidate(); break;
                        }
                        invalidate();
                    }
                    // Records where a whole-selection drag starts, so the first move yields a
                    // delta from here.
                    if (activeHandle == -1) {
                        lastX = X;
                        lastY = Y;
                    }
                }
                break;
            // The touch is clamped into bounds first, so a dragged handle cannot leave the area
            // given to setBounds.
            case MotionEvent.ACTION_MOVE: // touch drag with the handle
                // move the handle
                if (X<bounds.left) X= bounds.left; if (X>bounds.right) X= bounds.right;
                if (Y<bounds.top) Y= bounds.top;   if (Y>bounds.bottom) Y= bounds.bottom;
                if (activeHandle > -1) {

                    Handle h = handles.get(activeHandle);
                    h.setX(X);
                    h.setY(Y);

                    // Dragging corner k also moves the two corners beside it: (10-k)%8 takes the
                    // new X and (6-k)%8 takes the new Y. For example, dragging 4 (bottom-right)
                    // sets the X of 6 (top-right) and the Y of 2 (bottom-left), which keeps the
                    // box rectangular.
                    if (activeHandle%2 == 0){
                        Log.d(TAG, "Corner move");
                        int ay = (10-activeHandle)%8;
                        handles.get(ay).setX(X);
                        int ax = (6-activeHandle)%8;
                        handles.get(ax).setY(Y);
                        alignMidpoints();
                    } else {
                        Log.d(TAG, "No Corner move");
                        // Midpoints 1 and 5 lie on the side edges, so both neighbouring corners
                        // take the new X. Midpoints 3 and 7 lie on the top and bottom, so the
                        // corners take the new Y. alignMidpoints then moves the dragged midpoint
                        // back to the centre of its edge.
                        if (activeHandle%4 == 1){
                            handles.get((activeHandle+7)%8).setX(X);
                            handles.get((activeHandle+1)%8).setX(X);
                        } else {
                            handles.get((activeHandle+7)%8).setY(Y);
                            handles.get((activeHandle+1)%8).setY(Y);
                        }
                        alignMidpoints();
                    }

                    paint.setColor(Color.CYAN);

                    invalidate();
                    break;
                }

                // With no active handle, the whole selection moves by the change since the
                // previous event.
                int dx = X-lastX;
                int dy = Y-lastY;
                lastX = X;
                lastY = Y;

                // The move is all or nothing: if any handle would leave bounds, nothing moves.
                // lastX and lastY are still updated, so the refused delta is dropped, not saved
                // up. For example, a handle at x 370 with a bounds right of 380 blocks a dx of 15.
                boolean canMove = true;
                for (Handle h : handles){
                    int nx = h.getX() + dx;
                    int ny = h.getY() + dy;
                    if (nx<bounds.left || nx>bounds.right || ny<bounds.top || ny>bounds.bottom) {
                        canMove = false; break;
                    }
                }

                if (canMove)
                    for (Handle h : handles){
                        int nx = h.getX() + dx;
                        int ny = h.getY() + dy;
                        h.setX(nx); h.setY(ny);
                    }

                invalidate();

                break;

            // The final rectangle is reported after every gesture, whether one handle or the whole
            // box moved.
            case MotionEvent.ACTION_UP:
                notifySelection();
                break;
            default:
                // all other events
                break;
        }
        // Returning true for ACTION_DOWN keeps the rest of each gesture coming to this view.
        invalidate();
        return true;
    }

    /**
     * Uses the centres of handles 0 and 4, found by adding half the ball to their top-left
     * positions. For example, (95,220) and (285,660) with a 40x40 ball give Rect(115,240,305,680).
     */
    private void notifySelection() {
        if (selectionListener != null) {
            int l = handles.get(0).getX() + ballWidth/2;
            int t = handles.get(0).getY() + ballHeight/2;
            int r = handles.get(4).getX() + ballWidth/2;
            int b = handles.get(4).getY() + ballHeight/2;
            Rect area = new Rect(l, t, r, b);
            Log.d(TAG, "selected: " + area);

            selectionListener.onRectSelected(area);
        }
    }

    /**
     * Sent on every touch down, before hit testing.
     */
    private void notifyCancel() {
        if (selectionListener != null)
            selectionListener.onSelectionCancelled();
    }

    /* LISTENERS */
    public static interface SelectionListener {

        /**
         * Receives the rectangle in this view's coordinates, from createHandles and from each
         * touch up.
         */
        public void onRectSelected(Rect emum);
        /**
         * Sent at the start of every touch in the overlay.
         */
        public void onSelectionCancelled();
    }

}
