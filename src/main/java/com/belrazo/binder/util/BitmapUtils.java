package com.belrazo.binder.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;

import com.belrazo.binder.BinderApplicationDelegate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scales, rounds and writes bitmaps. Files without a given target go to the app's pictures folder
 * under a timestamped name.
 */
public class BitmapUtils {
    private static final Logger LOG = LoggerFactory.getLogger(BitmapUtils.class);

    /** Longest side of the avatar sizes saved by saveSmallBitmap, saveMediumBitmap, saveLargeBitmap. */
    private static final int SMALL_SIZE = 96;
    private static final int MEDIUM_SIZE = 192;
    private static final int LARGE_SIZE = 384;
    /** Longest side of a preview and of a thumbnail. */
    private static final int PREVIEW_SIZE = 480;
    private static final int THUMBNAIL_SIZE = 200;
    private static final int JPEG_QUALITY = 90;

    private BitmapUtils() {
    }

    /**
     * True when the image file is larger than maxWidth x maxHeight; false when it fits or cannot
     * be decoded.
     */
    public static boolean needsScale(String filePath, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return false;
        }
        return options.outWidth > maxWidth || options.outHeight > maxHeight;
    }

    public static String saveSmallBitmap(Bitmap bitmap) {
        return saveScaled(bitmap, SMALL_SIZE, "small");
    }

    public static String saveMediumBitmap(Bitmap bitmap) {
        return saveScaled(bitmap, MEDIUM_SIZE, "medium");
    }

    public static String saveLargeBitmap(Bitmap bitmap) {
        return saveScaled(bitmap, LARGE_SIZE, "large");
    }

    /**
     * A JPEG copy of the bitmap in the pictures folder; recycle drops the bitmap afterwards.
     */
    public static String saveToFile(Bitmap bitmap, boolean recycle) {
        File file = newPicturesFile("");
        return file != null ? saveBitmap(bitmap, recycle, Bitmap.CompressFormat.JPEG, file) : null;
    }

    /**
     * A thumbnail of the bitmap in the pictures folder; the bitmap is kept.
     */
    public static String saveThumbnail(Bitmap bitmap) {
        return saveScaled(bitmap, THUMBNAIL_SIZE, "thumb");
    }

    /**
     * Writes the bitmap to file in the given format. Returns the file's path, or null when the
     * bitmap is missing or recycled or the write fails.
     */
    public static String saveBitmap(Bitmap bitmap, File file, Bitmap.CompressFormat format) {
        return saveBitmap(bitmap, false, format, file);
    }

    public static String saveBitmap(Bitmap bitmap, boolean recycle, Bitmap.CompressFormat format, File file) {
        if (bitmap == null || bitmap.isRecycled() || file == null) {
            return null;
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        String path = null;
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            if (bitmap.compress(format, JPEG_QUALITY, out)) {
                path = file.getAbsolutePath();
            }
        } catch (IOException e) {
            LOG.error("saveBitmap(), file=" + file, e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    LOG.warn("saveBitmap(), close failed", e);
                }
            }
        }
        if (recycle) {
            bitmap.recycle();
        }
        return path;
    }

    /**
     * A preview: the bitmap scaled to fit PREVIEW_SIZE and turned by rotation degrees, as JPEG.
     */
    public static String savePreviewBitmap(Bitmap bitmap, int rotation, File file) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        Bitmap preview = scaleToFit(bitmap, PREVIEW_SIZE);
        if (rotation % 360 != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            Bitmap rotated = Bitmap.createBitmap(preview, 0, 0, preview.getWidth(), preview.getHeight(), matrix, true);
            if (preview != bitmap && rotated != preview) {
                preview.recycle();
            }
            preview = rotated;
        }
        String path = saveBitmap(preview, false, Bitmap.CompressFormat.JPEG, file);
        if (preview != bitmap) {
            preview.recycle();
        }
        return path;
    }

    /**
     * A copy of the bitmap with its corners rounded by radius pixels.
     */
    public static Bitmap createRoundedBitmap(Context context, Bitmap bitmap, int radius) {
        if (bitmap == null) {
            return null;
        }
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    private static String saveScaled(Bitmap bitmap, int maxSide, String suffix) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        File file = newPicturesFile("_" + suffix);
        if (file == null) {
            return null;
        }
        Bitmap scaled = scaleToFit(bitmap, maxSide);
        String path = saveBitmap(scaled, false, Bitmap.CompressFormat.JPEG, file);
        if (scaled != bitmap) {
            scaled.recycle();
        }
        return path;
    }

    /**
     * The bitmap itself when it fits maxSide, else a scaled copy keeping the aspect ratio.
     */
    private static Bitmap scaleToFit(Bitmap bitmap, int maxSide) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int longest = Math.max(width, height);
        if (longest <= maxSide) {
            return bitmap;
        }
        float scale = (float) maxSide / longest;
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)),
                Math.max(1, Math.round(height * scale)), true);
    }

    private static File newPicturesFile(String suffix) {
        String dir = BinderApplicationDelegate.getPicturesDir();
        if (TextUtils.isEmpty(dir)) {
            LOG.error("newPicturesFile(), no pictures folder");
            return null;
        }
        String name = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date()) + suffix + ".jpg";
        return new File(dir, name);
    }
}
