/*
 * Shows one shared monitor as an ImageView by copying the monitor's int pixel array, through a
 * Canvas, into the monitor bitmap held by the current presenter, then displaying that bitmap.
 * initView must run first to record the size and pixel buffer. updateView redraws the whole
 * monitor rectangle, or retries the bitmap setup when no canvas exists yet. release drops the
 * buffers, bitmap, canvas and monitor reference.
 */
package com.belrazo.binder.livemeet;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.widget.ImageView;

import com.belrazo.binder.screenshare.model.PageElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MonitorView extends ImageView {
    private final static String tag = MonitorView.class.getSimpleName();
    private final static Logger logger = LoggerFactory.getLogger(MonitorView.class);

    /**
     * Null after release; getMonitorId then returns -1 and getMonitorRect an empty rectangle.
     */
    private PageElement monitor;
    /**
     * Starts at 0x0, which keeps initBitmap from doing anything until initView sets the monitor's
     * real size.
     */
    private com.belrazo.binder.util.TextMetrics monitorSize = new com.belrazo.binder.util.TextMetrics(0, 0);

    private Bitmap bitmap;
    private Canvas canvas;
    /**
     * Row-major source pixels, one int each; drawFull reads them with the monitor width as the row
     * stride.
     */
    private int []pixels;
    private boolean halfMode;
    /**
     * drawHalf draws nothing while this is null.
     */
    private int []halfPixels;

    public MonitorView(PageElement monitor, Context ctx) {
        super(ctx);
        this.monitor =  monitor;
    }

    public int getMonitorId() {
        return monitor != null ? monitor.id : -1;
    }

    public Rect getMonitorRect() {
        return monitor != null ? monitor.rect : new Rect(0, 0, 0, 0);
    }


    @SuppressLint("NewApi")
    @Override
    public Matrix getImageMatrix() {
        // Returns the view's own transform rather than the image matrix ImageView would otherwise
        // report.
        return getMatrix();
    }

    public void release() {
        logger.debug(tag, "release");
        pixels = null;
        logRelease();
        bitmap = null;
        monitor = null;
        canvas = null;
        halfPixels = null;
    }

    private void logRelease() {
        logger.debug(tag, "release");
    }


    /**
     * The passed monitor supplies only the size, and drawing still uses the constructor's monitor;
     * the pixel array reference is kept, so later writes by the caller show on the next redraw.
     */
    public void initView(PageElement monitor, int[] pixels) {
        logger.debug(tag, "initView");
        this.monitorSize = new com.belrazo.binder.util.TextMetrics(monitor.rect.width(), monitor.rect.height());
        this.pixels = pixels;
        initBitmap();
    }

    /**
     * Skips a zero width or height. Otherwise it takes the presenter's monitor bitmap and gives up
     * if that is missing or recycled, leaving canvas null so updateView retries.
     */
    private void initBitmap() {
        if( monitorSize.width > 0 && monitorSize.height > 0) {
            bitmap = MeetManager.getMeetModel().getMonitorBitmap();
            if(bitmap == null || bitmap.isRecycled()) {
                logger.debug(tag, "initBitmap ScreenShare Monitor Bitmap is NULL");
                bitmap = null;
                return;
            }

            if(canvas != null) {
                canvas = null;
                System.gc();
            }
            // Drawing through this canvas writes straight into the presenter's bitmap.
            canvas = new Canvas(bitmap);
            drawMonitor(canvas, monitor.rect);

            setImageBitmap(bitmap);
            setBackgroundColor(0xFF333333);
        }
    }

    /**
     * rcUpdated is only logged and the pixels argument is not used; the full monitor rectangle is
     * redrawn from the buffer given to initView.
     */
    public void updateView(Rect rcUpdated, int[] pixels) {
        logger.debug(tag, "updateView rcUpdated=" + rcUpdated.toString());
        if(canvas != null) {
            drawMonitor(canvas, monitor.rect);
            invalidate();
        } else {
            initBitmap();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Skips drawing when there is no bitmap or it is recycled, since Android throws when
        // drawing a recycled bitmap.
        if (bitmap != null && !bitmap.isRecycled())
            super.onDraw(canvas);
    }

    private void drawMonitor(Canvas canvas, Rect rcMonitor) {
        if(halfMode) {
            drawHalf(canvas, rcMonitor);
        } else {
            drawFull(canvas, rcMonitor);
        }
    }


    private void drawFull(Canvas canvas, Rect rcUpdated) {
        if (bitmap.isRecycled()) {
            return;
        }
        canvas.save();
        int monitorWidth = monitor.rect.width();
        Rect rect =  toLocalRect(rcUpdated);

        int width = rect.width();
        int height = rect.height();
        int left = rect.left;
        int top = rect.top;

        // The offset picks the first source pixel of the local rectangle, and the stride steps one
        // full monitor row; for the 1280x720 example under toLocalRect this draws the whole buffer
        // at (0,0).
        canvas.drawBitmap(pixels, top * width + left, monitorWidth, left, top, width, height, false, null);
        canvas.restore();
    }

    private void drawHalf(Canvas canvas, Rect rcUpdated) {
        if(halfPixels != null) {
            canvas.save();
            fillHalfBuffer(rcUpdated);

            int scaleWidth = monitor.rect.width() / 2;
            Rect rect =  toLocalRect(rcUpdated);

            int width = rect.width() / 2;
            int height = rect.height() / 2;
            int left = rect.left ;
            int top = rect.top ;

            int offset = top * width/2 + left;
            int stride = scaleWidth;

            canvas.drawBitmap(halfPixels, offset, stride, left, top, width, height, false, null);
            canvas.restore();
        }
    }

    /**
     * Walks every second row and column of the local rectangle, copying one source pixel per step
     * into halfPixels, and cuts a row short once a quarter of the source length is filled.
     */
    private void fillHalfBuffer(Rect rcUpdated) {
        Rect rect =  toLocalRect(rcUpdated);

        int width = rect.width();
        int height = rect.height();

        int i = 0, j = 0;
        int indexOfHalf = 0;
        for(i = 0; i < height; i += 2) {
            for (j = 0; j < width; j += 2) {
                long color1 = pixels[i * width + j];
                long color2 = pixels[i * width + j + 1];

                if(indexOfHalf >= pixels.length/4) {
                    logger.debug(tag, "i=" + i +"j=" + j + " indexOfHalf=" + indexOfHalf);
                    break;
                }

                halfPixels[indexOfHalf] = (int)color2;
                indexOfHalf++;
            }
        }
    }

    /**
     * Shifts the update's top-left into monitor coordinates but always sizes the result to the
     * whole monitor. Example: monitor (100,50)-(1380,770) with an update starting at (100,50)
     * gives (0,0)-(1280,720).
     */
    private Rect toLocalRect(Rect rcUpdated) {
        final Rect rcMonitor = monitor.rect;
        //convert to Local coordinate system
        Rect rect = new Rect(rcUpdated);
        rect.left = rcUpdated.left - rcMonitor.left;
        rect.top  = rcUpdated.top - rcMonitor.top;
        rect.right = rect.left + rcMonitor.width();
        rect.bottom = rect.top + rcMonitor.height();
        return rect;

    }


    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        logger.error(tag, "onSizeChanged w=" + w + " h=" + h + " oldW=" + oldw + " oldh=" + oldh);
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        logger.error(tag, "onLayout left=" + left + " right=" + right + " top=" + top + " bottom=" + bottom);
        super.onLayout(changed, left, top, right, bottom);
    }
}
