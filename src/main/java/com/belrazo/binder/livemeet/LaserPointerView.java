/*
 * Draws a laser-pointer image as one child ImageView inside a FrameLayout, placed through margins
 * and a direct layout call. The child is added on the first setCursor or moveCursor and removed by
 * removeCursor, and the added flag keeps it from being added twice. setCursorPos stores an
 * unscaled position; every layout pass moves the cursor to that position times scaleFactor.
 */
package com.belrazo.binder.livemeet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.belrazo.jhk.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LaserPointerView extends FrameLayout {
    private static Logger LOGGER = LoggerFactory.getLogger(LaserPointerView.class);
    private final String logTag = LaserPointerView.class.getSimpleName();
    // bitmap for laser pointer
    private Bitmap cursorBitmap;
    // view for laser pointer
    private ImageView cursorView;
    private boolean added = false;
    private Point cursorPos = new Point();// current position of laser pointer

    private float scaleFactor = 1.0f;

    /**
     * One params object, changed in place by every method and shared with the cursor view.
     */
    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT);

    public LaserPointerView(Context context) {
        super(context);
        initView(context);
    }

    /**
     * The cursor starts with the drawable resource at margins 10,10 and is not yet a child.
     */
    protected void initView(Context context) {
        cursorView = new ImageView(context);
        cursorView.setImageResource(R.drawable.annotation_laserpointer);
        layoutParams.leftMargin = 10;
        layoutParams.topMargin = 10;
        cursorView.setLayoutParams(layoutParams);
        added = false;
    }

    public void setCursor(Bitmap bitmap) {
        // Recycles the previous bitmap before taking the new one, so a caller must not use the old
        // bitmap after this. The size goes back to wrap content.
        if (null != cursorBitmap && !cursorBitmap.isRecycled())
            cursorBitmap.recycle();
        cursorBitmap = null;
        cursorBitmap = bitmap;
        layoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
        layoutParams.width = FrameLayout.LayoutParams.WRAP_CONTENT;
        if (!added) {
            cursorView.setLayoutParams(layoutParams);
            addView(cursorView);
            added = true;
        }
        cursorView.setImageBitmap(cursorBitmap);
        cursorView.setLayoutParams(layoutParams);
    }

    /**
     * The size comes from the bitmap times scaleFactor, or from the drawable's intrinsic size when
     * there is no bitmap. Example: a 40x40 bitmap at scale 1.5 is laid out as 60x60 at left,top
     * right away, without waiting for a layout pass.
     */
    public void moveCursor(int left, int top) {
        layoutParams.leftMargin = left;
        layoutParams.topMargin = top;

        if (null != cursorBitmap) {
            layoutParams.width = (int)(cursorBitmap.getWidth() * scaleFactor);
            layoutParams.height = (int)(cursorBitmap.getHeight() * scaleFactor);
        } else if (null != cursorView.getDrawable()) {
            layoutParams.width = (int)(cursorView.getDrawable().getIntrinsicWidth() * scaleFactor);
            layoutParams.height = (int)(cursorView.getDrawable().getIntrinsicHeight() * scaleFactor);
        }
        if (!added) {
            cursorView.setLayoutParams(layoutParams);
            addView(cursorView);
            added = true;
        }
        cursorView.layout(left, top, left + layoutParams.width, top
                + layoutParams.height);
    }

    public void setScaleFactor(float scale) {
        this.scaleFactor = scale;
    }

    /**
     * Copies the coordinates, so later changes to p do not move the cursor; they apply at the next
     * onLayout.
     */
    public void setCursorPos(Point p) {
        cursorPos.set(p.x, p.y);
    }

    public void removeCursor() {
        if (added) {
            removeView(cursorView);
            added = false;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        LOGGER.error("{}: {}", logTag, "onLayout changed=" + changed + "left=" + left
                + " top=" + top + " right=" + right + " bottom=" + bottom + " mScaleFactor=" + scaleFactor);
        super.onLayout(changed, left, top, right, bottom);
        // re-applies the scaled cursor position after every layout pass
        moveCursor((int) (cursorPos.x * scaleFactor), (int) (cursorPos.y * scaleFactor));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        LOGGER.error("{}: {}", logTag, "onSizeChanged w=" + w + " h=" + h + " oldW=" + oldw
                + " oldh=" + oldh);
        super.onSizeChanged(w, h, oldw, oldh);

    }
}
