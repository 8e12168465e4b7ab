package com.belrazo.binder.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the EXIF orientation of an image file and turns a decoded bitmap upright.
 */
public class ExifHelper {
    private static final Logger LOG = LoggerFactory.getLogger(ExifHelper.class);

    private final String path;
    private int orientation = ExifInterface.ORIENTATION_NORMAL;

    private ExifHelper(String path) {
        this.path = path;
    }

    /**
     * For a file path or a file: uri; the attributes are read at once.
     */
    public static ExifHelper fromUri(Uri uri) {
        String path = uri != null ? uri.getPath() : null;
        ExifHelper helper = new ExifHelper(path);
        helper.readAttributes();
        return helper;
    }

    /**
     * Reads the orientation; a file without EXIF or that cannot be read counts as upright.
     */
    public ExifHelper readAttributes() {
        orientation = ExifInterface.ORIENTATION_NORMAL;
        if (path == null) {
            return this;
        }
        try {
            ExifInterface exif = new ExifInterface(path);
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            LOG.warn("readAttributes(), path=" + path, e);
        }
        return this;
    }

    private int getRotationDegrees() {
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * The bitmap turned upright; the bitmap itself when no turn is needed. The source is recycled
     * when a turned copy replaces it.
     */
    public Bitmap applyOrientation(Bitmap bitmap) {
        int degrees = getRotationDegrees();
        if (bitmap == null || degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }
}
