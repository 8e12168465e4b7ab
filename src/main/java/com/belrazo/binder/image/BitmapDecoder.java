package com.belrazo.binder.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes image files no larger than they are needed: a file is read at the largest power-of-two
 * reduction that still covers the size asked for.
 */
public class BitmapDecoder {

    private BitmapDecoder() {
    }

    /** The reduction (a power of two) that keeps the image at least reqWidth x reqHeight. */
    static int sampleSizeFor(int width, int height, int reqWidth, int reqHeight) {
        int sampleSize = 1;
        if (reqWidth <= 0 || reqHeight <= 0) {
            return sampleSize;
        }
        while (width / (sampleSize * 2) >= reqWidth && height / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    /**
     * Decodes the file at this path, reduced towards maxWidth x maxHeight (never below it).
     * Null when the file can't be read as an image.
     */
    public static Bitmap decode(String path, int maxWidth, int maxHeight) {
        return decode(path, maxWidth, maxHeight, false);
    }

    /**
     * As decode(path, maxWidth, maxHeight); with mutable, the bitmap can be drawn on.
     */
    public static Bitmap decode(String path, int maxWidth, int maxHeight, boolean mutable) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSizeFor(bounds.outWidth, bounds.outHeight, maxWidth, maxHeight);
        options.inMutable = mutable;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap != null && mutable && !bitmap.isMutable()) {
            Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            bitmap.recycle();
            bitmap = copy;
        }
        return bitmap;
    }

    /**
     * Decodes the file at this path and scales it to fit within maxWidth x maxHeight, keeping its
     * proportions (an image already within them is left at its size). Null when the file can't
     * be read as an image.
     */
    public static Bitmap decodeScaled(String path, int maxWidth, int maxHeight) {
        Bitmap bitmap = decode(path, maxWidth, maxHeight, false);
        if (bitmap == null || maxWidth <= 0 || maxHeight <= 0) {
            return bitmap;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width <= maxWidth && height <= maxHeight) {
            return bitmap;
        }
        float scale = Math.min(maxWidth / (float) width, maxHeight / (float) height);
        int newWidth = Math.max(1, Math.round(width * scale));
        int newHeight = Math.max(1, Math.round(height * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }
}
