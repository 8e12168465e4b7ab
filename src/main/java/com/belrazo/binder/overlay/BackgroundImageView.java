/*
 * Page layer for pages with a background image. It decodes the page's background, or for an image
 * page read from file its original image, into a bitmap on the image layer, and reports a
 * page-to-screen matrix that matches how that layer fits the picture. The last path shown is
 * remembered so that a repeated request for the same path does nothing. The bitmap is recycled
 * both when it is replaced and in cleanUp.
 */
package com.belrazo.binder.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.text.TextUtils;

import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.image.BitmapDecoder;
import com.belrazo.binder.util.ViewRecycler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackgroundImageView extends PageLayerView {
    private static final String logTag = BackgroundImageView.class.getSimpleName();
    private static Logger logger = LoggerFactory.getLogger(BackgroundImageView.class);
    private Bitmap backgroundBitmap;
    private String backgroundPath;

    /**
     * Stays at 1 in this class, so getBackgroundImageScale reports 1.
     */
    private float backgroundScale = 1f;


    public BackgroundImageView(Context context) {
        super(context);
    }

    @Override
    protected void showBackground(boolean fromFile) {
        if (page == null)
            return;

        String path = page.loadBackground();

        // With fromFile set, an image page that has an original image shows that image in place of
        // the background.
        if (fromFile
                && page.getPageType() == BinderTypes.PageType.PAGE_TYPE_IMAGE
                && page.loadOriginalImage(false) != null) {
            path = page.loadOriginalImage(false);
        }

        // Equal paths, including two nulls, return early so the same image is not decoded again.
        if (TextUtils.equals(backgroundPath, path)) {
            return;
        }
        backgroundPath = path;
        if (!TextUtils.isEmpty(path)) {
            try {
                // The image view drops the old bitmap before it is recycled, so the view never
                // draws a recycled bitmap.
                imageLayer.getImageView().setImageBitmap(null);
                ViewRecycler.recycleBitmap(backgroundBitmap);
                backgroundBitmap = null;
                System.gc();
                // Read from file, the image is decoded at full size; otherwise BitmapDecoder
                // bounds it by the page size.
                if (fromFile) {
                    BitmapFactory.Options bfOpt = new BitmapFactory.Options();
                    bfOpt.inJustDecodeBounds = false;
                    backgroundBitmap = BitmapFactory.decodeFile(path, bfOpt);
                } else {
                    backgroundBitmap = BitmapDecoder.decode(path, (int) pageSize.width,
                            (int) pageSize.height);
                }
                logger.warn(logTag + " showBackground decodeFile=" + path + " width=" + pageSize.width);
                imageLayer.getImageView().setImageBitmap(backgroundBitmap);
                logger.debug(logTag + " showBackground background is set!!! path=" + path);

            } catch (OutOfMemoryError e) {
                // Running out of memory leaves no bitmap shown instead of ending the app.
                logger.error(logTag + " showBackground OutOfMemoryError e=" + e.getMessage() + " stack=" + e.toString());
                System.gc();
            }
        }

    }

    /** Page units to screen as the image layer shows the picture: fitted whole into the view, centred. */
    @Override
    public Matrix getCurrentDisplayMatrix() {
        Matrix matrix = super.getCurrentDisplayMatrix();
        if (pageSize != null && pageSize.width > 0 && pageSize.height > 0 && getWidth() > 0) {
            // For example, a 1000 x 500 page in an 800 x 800 view scales by 0.8 to 800 x 400 and
            // is shifted down by 200.
            matrix.setRectToRect(new RectF(0, 0, pageSize.width, pageSize.height), new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        return matrix;
    }

    @Override
    public float getBackgroundImageScale() {
        return backgroundScale;
    }

    @Override
    protected void cleanUp() {
        logger.debug(logTag + " cleanUp this=" + this + " mBackgroundImagePath=" + backgroundPath);
        // Releases the bitmap and the image and forgets the path, so a later showBackground
        // decodes again.
        ViewRecycler.recycleBitmap(backgroundBitmap);
        backgroundBitmap = null;
        ViewRecycler.clearImage(imageLayer.getImageView());
        backgroundPath = null;
        clearLayers();
        if (webView != null)
            webView.detach();
    }
}
