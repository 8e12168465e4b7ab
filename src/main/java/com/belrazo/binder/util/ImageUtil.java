package com.belrazo.binder.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ThumbnailUtils;
import android.text.TextUtils;
import android.util.Pair;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.image.BitmapDecoder;

/**
 * Static helpers that scale, crop, watermark and write bitmaps as JPEG files; not meant to be
 * instantiated.
 */
public class ImageUtil {

    /**
     * Names from this pattern run from year to millisecond, so two saves within the same
     * millisecond get the same name and the later one overwrites the earlier.
     */
    private final static SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");

    private static Logger logger = LoggerFactory.getLogger(ImageUtil.class);

    private ImageUtil() {
    }

    /**
     * Stretches to exactly scaledWidth by scaledHeight, ignoring aspect ratio, without filtering.
     * The scaled copy is recycled after writing; if the size already matches, Android may return
     * the source itself, which is then recycled too.
     */
    public static String saveScaledImage(Bitmap source, File file, int scaledWidth, int scaledHeight, int quality) {
        Bitmap scale = Bitmap.createScaledBitmap(source, scaledWidth, scaledHeight, false);
        return compressToFile(scale, file, quality);
    }

    /**
     * Scales and centre-crops to fill width by height while keeping aspect ratio. The thumbnail is
     * recycled after writing.
     */
    public static String saveThumbnail(Bitmap source, File file, int width, int height, int quality) {
        Bitmap thumbnail = ThumbnailUtils.extractThumbnail(source, width, height);
        return compressToFile(thumbnail, file, quality);
    }

    /**
     * Only the header is read, so no pixel memory is allocated. Check outWidth and outHeight,
     * which are -1 when the file cannot be decoded.
     */
    public static BitmapFactory.Options getImageBounds(String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        return options;
    }

    /**
     * Draw watermark on the original Bitmap.
     * 
     * @param original
     *            The source Bitmap.
     * @param watermark
     *            The watermark Bitmap.
     */
    public static Bitmap drawWatermark(Bitmap original, Bitmap watermark) {
        // Draws in place: the returned bitmap is the original object, so original must be mutable.
        // Returns null only when original is null.
        Bitmap result = null;
        if (original == null) {
            return result;
        }

        int width = original.getWidth();       
        int height = original.getHeight();
        result = original;
        Canvas newCanvas = new Canvas(result);
        newCanvas.drawBitmap(original, 0, 0, null);
        // draw a black rect
        Paint bgPaint = new Paint();
        bgPaint.setColor(Color.BLACK);
        // Alpha 125 of 255 lays black at roughly half opacity over the whole image.
        bgPaint.setAlpha(125);
        newCanvas.drawRect(0, 0, width, height, bgPaint);
        // compute the center position of source image
        if (watermark != null && !watermark.isRecycled()) {
            int rwidth = watermark.getWidth();
            int rheight = watermark.getHeight();
            // Centres the watermark: an 800x600 image with a 200x100 mark draws it at (300, 250).
            // A mark larger than the image gets negative offsets and is clipped evenly on both
            // sides.
            newCanvas.drawBitmap(watermark, (width - rwidth) / 2, (height - rheight) / 2, null);
        }

        newCanvas.save(Canvas.ALL_SAVE_FLAG);
        newCanvas.restore();
        return result;
    }

    /**
     * Save a filePath that has scaled down to maxWidth and maxHeight.
     * 
     * @param filePath
     *            - source filePath path to resize
     * @param maxWidth
     *            - the max width allowed
     * @param maxHeight
     *            - the max height allowed
     * @return returns the path to the scaled down version, or the source path if no scaling is needed.
     */
    public static String scaleAndSaveImage(String filePath, int maxWidth, int maxHeight) {
        // Stays null when the path is empty, the pictures folder is unavailable, the target cannot
        // be created, or compression fails.
        String result = null;

        if (TextUtils.isEmpty(filePath)) {
            logger.error("saveImageTo(), source is empty");
        } else if (!BitmapUtils.needsScale(filePath, maxWidth, maxHeight)) {
            logger.debug("saveImageTo(), no need to scale");
            // Sources already within the bounds are returned as they are, and no copy is written.
            result = filePath;
        } else {
            String imagesCacheFolderPath = BinderApplicationDelegate.getPicturesDir();
            if (TextUtils.isEmpty(imagesCacheFolderPath)) {
                return null;
            }

            // create the target file in the pictures folder if it doesn't exist yet
            String fileName = org.apache.commons.io.FilenameUtils.getName(filePath);
            // An existing file with this name is overwritten by the new scaled image.
            File image = new File(imagesCacheFolderPath, fileName);
            if (!image.exists()) {
                File parent = image.getParentFile();
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                try {
                    image.createNewFile();
                } catch (IOException e) {
                    logger.error("saveImageTo()", e);
                    return null;
                }
            }

            Bitmap bitmap = BitmapDecoder.decodeScaled(filePath, maxWidth, maxHeight);

            try {
                FileOutputStream out = new FileOutputStream(image);
                // Always writes JPEG at quality 85, whatever the source format.
                boolean saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
                out.close();

                if (saved) {
                    result = image.getAbsolutePath();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                logger.debug("saveImageTo(), recycle created bitmap");
                // The decoded bitmap is released on every path after the write attempt.
                ViewRecycler.recycleBitmap(bitmap);
            }
        }

        return result;
    }

    /**
     * Save scaled Bitmap to file, and release bitmap.
     * 
     * @param bitmap
     *            - the source bitmap to save. will recycle it.
     * @param savedFile
     *            - the File to save the bitmap to
     * @param quality
     *            - the compress percentage , valid from 0 to 100
     * @return the absolute file path if succeed to save to file, null otherwise.
     */
    private static String compressToFile(Bitmap bitmap, File savedFile, int quality) {
        // Takes ownership of bitmap: once past the guard it is recycled even when writing fails,
        // so callers must not touch it afterwards.
        String absolutePath = null;
        if (bitmap == null || bitmap.isRecycled() || savedFile == null) {
            return absolutePath;
        }

        if (!savedFile.exists()) {
            savedFile.getParentFile().mkdirs();
            try {
                savedFile.createNewFile();
            } catch (IOException e) {
                // A failed create is only logged; the stream opened below decides the outcome.
                e.printStackTrace();
            }
        }

        OutputStream fOut = null;
        try {
            fOut = new FileOutputStream(savedFile);
            boolean saved = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fOut);

            // Closing before checking the result flushes the data; the second close in finally
            // then has no effect.
            fOut.close();

            if (saved) {
                absolutePath = savedFile.getAbsolutePath();
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            bitmap.recycle();            
            if (fOut != null) {
                try {
                    fOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
                        
        }
        return absolutePath;
    }

    /**
     * Generate a jpg file from the bitmap under directory
     * 
     * @param bitmap
     *            the bitmap to save
     * @param directoryPath
     *            the directory to save
     * @param quality
     *            the quality to compress
     * @return the target file full path
     */
    public static String saveBitmapToDir(Bitmap bitmap, String directoryPath, int quality) {
        // Returns the intended path whether or not the write succeeded, so callers that care must
        // check the file.
        String file_name = timestampFormat.format(new Date()) + ".jpg";
        String savedFilePath = combinePath(directoryPath, file_name);

        saveBitmapToFile(bitmap, new File(savedFilePath), quality);
        return savedFilePath;
    }

    /**
     * Generate a jpg file from the bitmap in the target file
     * 
     * @param bitmap
     *            the bitmap to save
     * @param targetFile
     *            the File to save the bitmap
     * @param quality
     *            the quality to compress
     * @return the file full path if succeed to create file, null if failed
     */
    public static String saveBitmapToFile(Bitmap bitmap, File targetFile, int quality) {

        // Unlike compressToFile, the bitmap is not recycled; the caller keeps ownership.
        String savedFilePath = null;
        if (bitmap == null || bitmap.isRecycled() || targetFile == null) {
            return savedFilePath;
        }

        if (!targetFile.exists()) {
            targetFile.getParentFile().mkdirs();
            try {
                targetFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        OutputStream tempStream = null;
        try {
            tempStream = new FileOutputStream(targetFile);
            boolean isSaved = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, tempStream);
            tempStream.close();
            if (isSaved) {
                savedFilePath = targetFile.getAbsolutePath();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {            
            if (tempStream != null) {
                try {
                    tempStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }            
        }
        return savedFilePath;
    }

    /**
     * Save a thumbnail of the bitmap as a jpg file under directory.
     * 
     * @param directoryPath
     *            the save target folder full path
     * @param bitmap
     *            the source bitmap
     * @return the target file full path, null if the bitmap or path is invalid
     */
    public static String saveThumbnailToDir(String directoryPath, Bitmap bitmap) {
        String savedFilePath = null;
        if (bitmap == null || bitmap.isRecycled()) {
            return savedFilePath;
        }

        // A random UUID name keeps repeated calls into the same folder from colliding.
        String filePath = combinePath(directoryPath, UUID.randomUUID() + ".jpg");
        if (!TextUtils.isEmpty(filePath)) {
            // Centre-crops to 320x280 and writes at quality 85. The thumbnail is freed afterwards;
            // the caller's bitmap is not.
            Bitmap thumbnail = ThumbnailUtils.extractThumbnail(bitmap, 320, 280);
            saveBitmapToFile(thumbnail, new File(filePath), 85);
            ViewRecycler.recycleBitmap(thumbnail);
            // The path is returned even if the thumbnail write failed.
            savedFilePath = filePath;
        }
        return savedFilePath;
    }

    public static String saveThumbnailFromPath(String directoryPath, String originalPath) {
        String savedFilePath = null;
        if (TextUtils.isEmpty(originalPath)) {
            return savedFilePath;
        }

        // Decodes the full-resolution image and frees it once the thumbnail is written; returns
        // null if it cannot be decoded.
        Bitmap bmp = BitmapFactory.decodeFile(originalPath);
        if (bmp != null) {
            savedFilePath = saveThumbnailToDir(directoryPath, bmp);
            ViewRecycler.recycleBitmap(bmp);
        }
        return savedFilePath;
    }

    /**
     * connect Path directory and file name as a full path if they are valid
     * 
     * @param directoryPath
     *            - directory path
     * @param fileName
     *            - the file name
     * @return the file full path, null if any of the parameter is invalid
     */
    public static String combinePath(String directoryPath, String fileName) {
        // Both parts must be non-empty; otherwise null.
        if (!TextUtils.isEmpty(directoryPath) && !TextUtils.isEmpty(fileName)) {
            return org.apache.commons.io.FilenameUtils.concat(directoryPath, fileName);
        } else {
            return null;
        }
    }

    /**
     * get image dimension
     *
     * @param filePath - the image file path
     * @return Pair<width, height> - the image dimension
     */
    public static Pair<Integer, Integer> getImageDimensions(String filePath) {
        // An empty path gives (0, 0); an unreadable file gives (-1, -1). Only the header is
        // decoded.
        final Pair<Integer, Integer> ret;
        if (TextUtils.isEmpty(filePath)) {
            ret = Pair.create(0, 0);
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);
            ret = Pair.create(options.outWidth, options.outHeight);
        }
        return ret;
    } 
}
