/*
 * Creates files for camera and picked images, and turns activity results into Message objects for
 * a caller-supplied callback. onActivityResult ignores non-OK results and routes each known
 * request code to a sender. Each sender packs the result into a Message with what = 1 and a result
 * kind in arg1, often with the intent under "data", then hands it to a new MessageTask. The static
 * currentPhotoPath links the calls: createCameraImageFile or setCurrentPhotoPath must record the
 * target path before the code-3 camera result arrives, and that path is cleared after sending.
 * External-storage paths come from a FileFactory held in a static field.
 */
package com.belrazo.binder.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.media.MediaPickTask.PhotoItem;
import com.belrazo.binder.media.MediaPickTask.VideoItem;
import com.belrazo.binder.multiimagepicker.MultiImagePickerData;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PageSourceHelper {
    /**
     * Shared by createCameraImageFile, setCurrentPhotoPath and sendTakePhotoResult; being static,
     * it tracks only one pending camera capture at a time.
     */
    private static String currentPhotoPath;
    private static FileFactory fileFactory;
    /**
     * Date and time to the second, joined by an underscore; shared by both image-file creators.
     */
    public static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyyMMdd_HHmmss");

    static {
        fileFactory = new DefaultFileFactory();
    }

    public static void setCurrentPhotoPath(final String path) {
        currentPhotoPath = path;
    }

    /**
     * Returns the app folder under the public Pictures directory, or null when external storage is
     * not mounted or the folder neither could be created nor already exists.
     */
    private static File createPictureDirectory() {
        File file = null;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            file = fileFactory.createFile(getDirectoryName());

            if (file != null) {
                // mkdirs also returns false when the folder already exists, so only a folder still
                // missing afterwards counts as failure.
                if (!file.mkdirs()) {
                    if (!file.exists()) {
                        Log.d("CameraSample", "failed to create directory");
                        return null;
                    }
                }
            }
        }
        return file;
    }

    public static File createTimestampedImageFile() {
        final String namePrefix = TIMESTAMP_FORMAT.format(new Date());

        return createImageFile(namePrefix);
    }

    /**
     * Only builds the path <cache dir>/<baseName>.jpg; nothing is written to disk. A null or empty
     * base name throws IllegalArgumentException.
     */
    public static File createImageFile(String baseName) {
        if (TextUtils.isEmpty(baseName)) {
            throw new IllegalArgumentException("base name must be non-empty.");
        }

        final String ImageType = ".jpg";
        final String fileName = baseName + ImageType;
        final File file = new File(getCacheDirectory(), fileName);

        return file;
    }

    public static File getCacheDirectory() {
        return BinderApplicationDelegate.getContext().getCacheDir();
    }

    private static String getDirectoryName() {
        final String APP_NAME = "ExampleApp";
        return APP_NAME;
    }

    /**
     * Besides returning IMG_<timestamp>.jpg inside the Pictures folder, it records the absolute
     * path in currentPhotoPath for the later take-photo result. A null return leaves the previous
     * path untouched.
     */
    public static File createCameraImageFile() {
        final String timeStamp = TIMESTAMP_FORMAT.format(new Date());
        final String imageFileName = "IMG_" + timeStamp + ".jpg";
        final File dir = createPictureDirectory();
        if (dir == null) {
            return null;
        }
        final File file = new File(dir, imageFileName);
        currentPhotoPath = file.getAbsolutePath();
        return file;
    }

    public static void onActivityResult(final Context context, final MessageCallback callback,
            int requestCode, int resultCode, final Intent data) {
        // Cancelled or failed results send nothing and, for code 3, leave currentPhotoPath set.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        // Request code to arg1 kind: 5→4, 3→1, 6→5, 7→2, 8→7, 2→6; any other code is dropped.
        switch (requestCode) {
            case 5:
                sendCaptureResult(context, data, callback);
                break;
            case 3:
                sendTakePhotoResult(context, data, callback);
                // Cleared after sending, so a later code-3 result without a new camera file is
                // rejected by the empty-path check.
                setCurrentPhotoPath(null);
                break;
            case 6:
                sendTakeVideoResult(context, data, callback);
                break;
            case 7:
                sendMultiImageResult(context, data, callback);
                break;
            case 8:
                sendInsertPictureResult(context, data, callback);
                break;
            case 2:
                sendDocumentResult(context, data, callback);
                break;
            default:
                break;
        }
    }

    private static void sendDocumentResult(final Context context, Intent intent,
            MessageCallback callback) {

        // The whole result intent is forwarded under "data" without a null check.
        final Message msg = Message.obtain(null, 1);
        msg.arg1 = 6;
        msg.obj = (new PhotoItem());

        final Bundle bundle = new Bundle();
        bundle.putParcelable("data", intent);
        msg.setData(bundle);

        dispatchMessage(context, msg, callback);
    }

    private static void sendTakePhotoResult(final Context context, final Intent data,
            MessageCallback callback) {
        Log.d("PageSourceHelper", "onTakePhotoRequest()");
        // Camera output is taken from currentPhotoPath rather than from the intent, so the message
        // carries only the recorded path.
        if (TextUtils.isEmpty(currentPhotoPath)) {
            Log.e("PageSourceHelper", "onTakePhotoRequest() - filepath is empty");
            return;
        }

        final Message msg = Message.obtain(null, 1);
        msg.arg1 = 1;

        PhotoItem photoObj = new PhotoItem();
        photoObj.path = currentPhotoPath;
        msg.obj = photoObj;

        dispatchMessage(context, msg, callback);
    }

    private static void sendCaptureResult(final Context context, final Intent data,
            MessageCallback callback) {

        final Message msg = Message.obtain(null, 1);
        msg.arg1 = 4;
        msg.obj = (new VideoItem());

        final Bundle bundle = new Bundle();
        bundle.putParcelable("data", data);
        msg.setData(bundle);

        dispatchMessage(context, msg, callback);
    }

    private static void sendTakeVideoResult(final Context context, final Intent data,
            MessageCallback callback) {
        // A result is dispatched only when the intent carries a data Uri; otherwise it is logged
        // and dropped.
        if (data == null) {
            return;
        }

        final Uri videoUri = data.getData();
        if (videoUri == null) {
            Log.e("PageSourceHelper", "onTakeVideoRequest(), it does not work well on some devices.");
            return;
        }

        final Message msg = Message.obtain(null, 1);
        msg.arg1 = 5;
        msg.obj = (new VideoItem());

        final Bundle bundle = new Bundle();
        bundle.putParcelable("data", data);
        msg.setData(bundle);

        dispatchMessage(context, msg, callback);
    }

    private static void sendMultiImageResult(final Context context, final Intent data,
            MessageCallback callback) {
        MultiImagePickerData mipResult = new MultiImagePickerData(data);
        List<Intent> its = new ArrayList<Intent>();

        List<String> files = new ArrayList<String>();
        for (String filepath : mipResult.getImagePaths()) {
            files.add(filepath);
        }

        // Each picked path becomes its own Intent whose data Uri is parsed from the path. The list
        // goes under "data" and the original-size flag under "original_size".
        for (final Object obj : files) {
            String filepath = (String) obj;
            Uri uri = Uri.parse(filepath);
            Intent its_data = new Intent();
            its_data.setData(uri);
            its.add(its_data);
        }

        final Message msg = Message.obtain(null, 1);
        msg.arg1 = 2;

        final Bundle bundle = new Bundle();
        bundle.putSerializable("data", (Serializable) its);

        bundle.putBoolean("original_size", mipResult.isOriginalSize());
        msg.setData(bundle);

        dispatchMessage(context, msg, callback);
    }

    private static void sendInsertPictureResult(final Context context, final Intent data,
            MessageCallback callback) {
        // As with video, the picture result is dispatched only when a data Uri is present.
        if (data == null) {
            return;
        }

        final Uri photoUri = data.getData();
        if (photoUri == null) {
            Log.e("PageSourceHelper", "onInsertPictureRequest(), it does not work well on some devices.");
            return;
        }

        final Message msg = Message.obtain(null, 1);
        msg.arg1 = 7;
        msg.obj = (new PhotoItem());

        final Bundle bundle = new Bundle();
        bundle.putParcelable("data", data);
        msg.setData(bundle);

        dispatchMessage(context, msg, callback);
    }

    private static void dispatchMessage(final Context context, Message msg, MessageCallback callback) {
        // A fresh MessageTask is built for every message with the context and callback, then
        // executed with that message.
        MessageTask task = new MessageTask(context, callback);
        task.execute(msg);
    }

    /**
     * Default factory that resolves names under the shared public Pictures directory.
     */
    private static class DefaultFileFactory extends FileFactory {
        @Override
        public File createFile(final String path) {
            return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                    path);
        }
    }

    private static abstract class FileFactory {
        public abstract File createFile(String path);
    }

    public interface MessageCallback {
        void onMessage(Message msg);
    }
}
