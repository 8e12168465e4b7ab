/*
 * Base view for a drawing canvas over a page. It keeps the page size and zoom given to it and asks
 * its listener for page state and for the matrices that map page units to the screen. Subclasses
 * can fit the canvas to the page with one uniform scale and map rectangles between page and screen
 * coordinates through the display matrix.
 */
package com.belrazo.binder.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.belrazo.binder.util.TextMetrics;

public class CanvasView extends View {
    public void setPageSize(TextMetrics pageSize) {
        this.pageSize = pageSize;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public interface OnCanvasEventListener {
        public boolean isPageReady();

        public boolean isLandscape();

        public TextMetrics getPageSize();

        public Matrix getCurrentDisplayMatrix();

        public Matrix getCurrentDrawMatrix();

        public boolean isInteractive();

        public void fillCanvasRect(Rect rect);

        /**
         * True when a layer below the canvas shows the page, so the canvas paints no background.
         */
        public boolean isTransparent();
    }

    protected OnCanvasEventListener eventListener;

    public void setOnCanvasEventListener(OnCanvasEventListener listener) {
        this.eventListener = listener;
    }

    protected TextMetrics pageSize;
    protected float scale;

    public CanvasView(Context context) {
        super(context);
    }

    /**
     * Needs eventListener set. For example, a 1000 x 800 canvas with top 0 and a 500 x 500 page
     * gives ratios 2 and 1.6, so it scales by 1.6 and shifts right by (2 - 1.6) x 500 / 2 = 100,
     * leaving 100 px on each side.
     */
    protected void scaleCanvasToFit(Canvas canvas, float pageWidth, float pageHeight) {
        float H = (float) canvas.getHeight();
        float W = (float) canvas.getWidth();
        Rect canvasRect = new Rect();
        eventListener.fillCanvasRect(canvasRect);

        float percentageX = W / pageWidth;
        float percentageY = (H - (float) canvasRect.top) / pageHeight;
        // Scale uniformly by the smaller ratio and center along the other axis
        if (percentageX > percentageY)
        {
            float translateX = (percentageX - percentageY) * pageWidth / 2.0f;
            canvas.translate(translateX, 0.0f);
            canvas.scale(percentageY, percentageY);
        } else
        {
            float translateY = (percentageY - percentageX) * pageHeight / 2.0f;
            canvas.translate(0.0f, translateY);
            canvas.scale(percentageX, percentageX);
        }
    }

    protected void fitToPage(Canvas canvas) {
        TextMetrics currentPageSize = eventListener.getPageSize();

        scaleCanvasToFit(canvas, currentPageSize.width, currentPageSize.height);
    }

    public Matrix getDisplayMatrix() {
        return eventListener == null ? null : eventListener.getCurrentDisplayMatrix();
    }

    public Matrix getDrawMatrix() {
        return eventListener == null ? null : eventListener.getCurrentDrawMatrix();
    }

    private Matrix invertedMatrix;

    /**
     * Maps through the inverse of the display matrix and changes screenRect in place. Without a
     * matrix, or with one that cannot be inverted, the screen rectangle comes back only rounded;
     * if the mapped result is not axis-aligned, the rounding taken before mapping is kept.
     */
    public Rect mapToPageRect(RectF screenRect) {
        Matrix matrix = getDisplayMatrix();
        Rect rect = new Rect();
        screenRect.round(rect);
        if (matrix != null) {
            invertedMatrix = new Matrix();
            if (matrix.invert(invertedMatrix)) {
                if (invertedMatrix.mapRect(screenRect)) {
                    screenRect.round(rect);
                }
            }
        }
        return rect;
    }

    public Rect mapToScreenRect(RectF pageRect) {
        // Copies the input so the caller's rectangle is untouched, and rounds outward so the
        // result covers every partly touched pixel, e.g. 0.2 to 10.2 becomes 0 to 11.
        RectF screenRect = new RectF(pageRect);
        Rect rect = new Rect();
        Matrix matrix = getDisplayMatrix();
        if (matrix != null) {
            matrix.mapRect(screenRect);
        }
        screenRect.roundOut(rect);
        return rect;
    }

}
