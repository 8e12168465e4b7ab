/*
 * Layer that shows a page's picture: an ImageView fills the frame and scales the image to fit
 * inside, centered. It stores the page size, scale and listener handed to it, and exposes the
 * image view to page layers that set or clear the bitmap.
 */
package com.belrazo.binder.overlay;

import android.content.Context;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.belrazo.binder.util.TextMetrics;
import com.belrazo.binder.widget.TouchWebView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageLayerView extends FrameLayout {
    private static final String logTag = ImageLayerView.class.getSimpleName();
    private static Logger logger = LoggerFactory.getLogger(ImageLayerView.class);
    /**
     * Not assigned in this class; getWebView returns whatever a subclass put here, else null.
     */
    protected TouchWebView webView;
    protected ImageView imageView;
    protected TextMetrics pageSize;
    protected float scale;

    /**
     * Adds nothing to CanvasView.OnCanvasEventListener, the host calls every page layer asks.
     */
    public interface ImageLayerListener extends CanvasView.OnCanvasEventListener {

    }

    private ImageLayerListener eventListener;

    public void setOnEventListener(ImageLayerListener listener) {
        this.eventListener = listener;
    }

    public ImageLayerView(Context context) {
        super(context);
        initViews(context);
    }

    protected void initViews(Context context) {
        logger.debug(logTag, "init");
        FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        imageView = new ImageView(context);
        imageView.setLayoutParams(params2);
        // FIT_CENTER keeps the aspect ratio, matching the centered fit that BackgroundImageView's
        // display matrix computes.
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(imageView);
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setPageSize(TextMetrics pageSize) {
        this.pageSize = pageSize;
    }

    public WebView getWebView() {
        return webView;
    }

    public ImageView getImageView() {
        return imageView;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        logger.debug(logTag, "MXImageLayerView onSizeChanged w=" + w + " h=" + h + "  this=" + this);
    }

}
