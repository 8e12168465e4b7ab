/*
 * Static media helpers. They launch pickers for one image or several and for videos, save a Bitmap
 * as JPEG, and copy a video file into an AppMedia folder under Pictures or Movies, then tell the
 * media scanner about the new file. They also resolve a content Uri to a file path through the
 * DATA column. Each picker's result comes back to the caller's onActivityResult under the
 * requestCode given. The save folder depends on getExternalFilesDir(null): when it returns null,
 * an app-private folder under getFilesDir is used; otherwise the public external directory is
 * used.
 */
package com.belrazo.binder.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.belrazo.binder.multiimagepicker.MultiImagePicker;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaUtil {
    /**
     * Package-private so that MediaScanListener can log with the same tag and logger.
     */
    final static String TAG = MediaUtil.class.getSimpleName();
    static Logger log = LoggerFactory.getLogger(MediaUtil.class);

    private MediaUtil() {

    }

    /**
     * activity must be non-null; unlike the fragment variants below, this method has no guard.
     */
    public static void pickImageFromActivity(Activity activity, int requestCode) {
        Intent i = new Intent(Intent.ACTION_PICK);
        i.setType("image/*");
        activity.startActivityForResult(i, requestCode);
    }

    public static void pickImage(Fragment fragment, int requestCode) {
        if (fragment != null) {
            Intent i = new Intent(Intent.ACTION_PICK);
            i.setType("image/*");
            fragment.startActivityForResult(i, requestCode);
        }
    }

    /**
     * A null fragment makes this do nothing; ctx only goes to the MultiImagePicker constructor.
     */
    public static void pickImageMulti(Context ctx, Fragment fragment, int requestCode) {
        if (fragment != null) {
            MultiImagePicker imagePicker = new MultiImagePicker(ctx);
            imagePicker.startForResult(fragment, requestCode);
        }
    }

    public static void pickVideo(Fragment fragment, int requestCode) {
        if (fragment != null) {
            Intent videoIntent = new Intent(Intent.ACTION_GET_CONTENT);
            // Asks the chooser to offer only content already on the device.
            videoIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            videoIntent.setType("video/*");
            fragment.startActivityForResult(videoIntent, requestCode);
        }
    }

    /**
     * Example: when getExternalFilesDir(null) is null, the result is <filesDir>/Pictures/AppMedia;
     * otherwise it is <public Pictures dir>/AppMedia. The path is built but not created here.
     */
    private static String getPicturesDirectory(Context ctx) {
        File pictureDir = null;
        String dirName = "AppMedia";

        if (ctx.getExternalFilesDir(null) == null) {
            pictureDir = new File(ctx.getFilesDir(), Environment.DIRECTORY_PICTURES);
        } else {
            pictureDir = Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        }
        File userDefineDir = new File(pictureDir, dirName);
        return userDefineDir.getAbsolutePath();
    }

    private static String getMoviesDirectory(Context ctx) {
        File movesDir = null;
        String dirName = "AppMedia";

        if (ctx.getExternalFilesDir(null) == null) {
            movesDir = new File(ctx.getFilesDir(), Environment.DIRECTORY_MOVIES);
        } else {
            movesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        }
        File userDefineDir = new File(movesDir, dirName);
        return userDefineDir.getAbsolutePath();
    }

    /**
     * ".jpg" is appended to fileName, so "photo" is written as AppMedia/photo.jpg, overwriting any
     * existing file. A null bitmap or an empty name returns before anything is written.
     */
    public static void saveBitmap(Context ctx, Bitmap bitmap, String fileName) {
        if (bitmap == null || TextUtils.isEmpty(fileName)) {
            return;
        }

        File dir = new File(getPicturesDirectory(ctx));
        if (!dir.exists()) {
            // The result of mkdirs is not checked. If the folder is missing, the failure shows up
            // later as a printed FileNotFoundException.
            dir.mkdirs();
        }
        File file = new File(getPicturesDirectory(ctx), fileName + ".jpg");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(file);
            // Quality 100 is the highest JPEG setting.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            // Called right after compress, whatever compress returned. It is skipped when the
            // stream can't be opened.
            ViewRecycler.recycleBitmap(bitmap);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (fOut != null) {
                try {
                    fOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Runs even when writing failed, because every exception above is caught and printed.
        scanMediaFile(ctx, file.getAbsolutePath());
    }

    private static void scanMediaFile(Context ctx, String path) {
        // The scanner matches MIME types to paths by position, so the single path is paired with
        // image/jpeg.
        MediaScannerConnection.scanFile(ctx, new String[] {
                path
        }, new String[] {
                "image/jpeg", "video/*"
        }, new MediaScanListener());
    }

    /**
     * Copies rather than moves the video. The copy keeps the source's full name and appends
     * ".mp4", so clip.mp4 becomes clip.mp4.mp4 under Movies/AppMedia. A null path does nothing.
     */
    public static void saveVideo(Context ctx, String filePath) {
        if (filePath != null) {
            File file = new File(filePath);
            File saveDir = new File(getMoviesDirectory(ctx));
            if (!saveDir.exists()) {
                saveDir.mkdirs();
            }
            File saveFile = new File(saveDir.getAbsolutePath(), file.getName() + ".mp4");
            try {
                org.apache.commons.io.FileUtils.copyFile(file, saveFile);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Sent even after a failed copy, since the IOException is only printed.
            ctx.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
                    .fromFile(saveFile)));
        }
    }

    /**
     * Returns null for a null uri, a null cursor, or one without the DATA column or rows. Otherwise
     * it reads the DATA column of the first row.
     */
    public static String getFilePathFromUri(Context context, Uri uri) {
        String[] projection = null;
        String path = null;
        if (uri != null) {
            projection = new String[] {
                    MediaStore.MediaColumns.DATA
            };
            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
            log.debug(TAG, "file path=" + uri.toString());
            if (cursor == null) {
                log.error(TAG, "Cursor is null at file path " + uri);
            } else {
                // getColumnIndex returns -1 when the provider lacks the DATA column, which the
                // check below rejects.
                int columnIndex = cursor.getColumnIndex(projection[0]);
                // a provider without the DATA column (a FileProvider) or without rows gives null
                if (cursor.moveToFirst() && columnIndex >= 0) {
                    path = cursor.getString(columnIndex);
                }
                // Closed on both outcomes of the row check, so the cursor is not kept open.
                cursor.close();
            }
        }
        return path;
    }

}
