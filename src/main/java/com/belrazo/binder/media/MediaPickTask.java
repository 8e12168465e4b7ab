/*
 * Runs media import work on an AsyncTask worker thread. It takes an android.os.Message whose arg1
 * selects the action and returns a reply Message that echoes arg1 and carries a what code and the
 * processed item or items in obj. Photo actions turn the picked URI into a file path, then
 * processBitmap downscales large images, applies EXIF orientation, writes scaled and preview JPEGs
 * and records the image size on the PhotoItem. Video actions read the duration with
 * MediaMetadataRetriever, grab one frame, save a background image and a thumbnail from it, and
 * store their size on the VideoItem. The incoming field is overwritten on every processMessages
 * call.
 */
package com.belrazo.binder.media;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Pair;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.image.BitmapDecoder;
import com.belrazo.binder.util.BitmapUtils;
import com.belrazo.binder.util.ExifHelper;
import com.belrazo.binder.util.ImageUtil;
import com.belrazo.binder.util.PageSourceHelper;
import com.belrazo.binder.util.ViewRecycler;
import com.belrazo.binder.util.MediaUtil;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Only the first Message passed to execute is read, and the reply becomes the task result that
 * AsyncTask hands to onPostExecute.
 */
public class MediaPickTask extends AsyncTask<Message, Integer, Message> {

    private static Logger LOG = LoggerFactory.getLogger(MediaPickTask.class);

    /**
     * Needed to resolve content URIs. When it is null, the photo actions return a reply whose obj
     * stays null.
     */
    private final Context context;
    /**
     * Holds the message being handled. Each processMessages call replaces it.
     */
    private Message incoming;

    public MediaPickTask(Context ctx) {
        context = ctx;
    }

    /*
     * (non-Javadoc)
     * @see android.os.AsyncTask#doInBackground(Params[])
     */
    @Override
    protected Message doInBackground(Message... milestones) {
        // Runs on the worker thread. All decoding, querying and file writing below blocks.
        return processMessages(milestones);
    }

    /**
     * Returns null for a null or empty array or a null first element. Otherwise it always returns
     * a reply, even when the action fails or arg1 is unknown; in the default case what stays 0 and
     * obj stays null.
     */
    protected Message processMessages(Message... message) {
        if (message == null || message.length == 0) {
            return null;
        } else {
            incoming = message[0];
        }
        if (incoming == null) {
            return null;
        }
        // arg1 is copied so the receiver can match the reply to the action that produced it.
        Message reply = Message.obtain();
        reply.arg1 = incoming.arg1;
        switch (incoming.arg1) {
        // obj must be a PhotoItem whose path is already set. It is processed in place with a
        // preview, and the original file is kept.
        case 1: // take photo
            reply.what = 2;
            if (incoming.obj != null) {
                PhotoItem photoItem = (PhotoItem) incoming.obj;
                preparePhoto(photoItem, false, true);
                reply.obj = photoItem;
            }
            break;
        case 6: // pick photo
            reply.what = 2;
            if (incoming.obj != null) {
                // The bundle's "data" parcelable must be an Intent whose getData() is the picked
                // URI.
                Bundle pickPhotoData = incoming.getData();
                if (pickPhotoData != null) {
                    PhotoItem pickedPhotoItem = (PhotoItem) incoming.obj;
                    Intent pickPhotoIntent = (Intent) pickPhotoData.getParcelable("data");
                    if (context != null) {
                        String file_path = extractFilePath(pickPhotoIntent.getData());
                        // isEmpty rejects both null and "". The break leaves reply.obj null, so
                        // the receiver gets what 2 with no item.
                        if (TextUtils.isEmpty(file_path)) {
                            LOG.error("ACTION_PICK_PHOTO - file path is invalid");
                            break;
                        }
                        pickedPhotoItem.path = file_path;
                        preparePhoto(pickedPhotoItem, false, true);
                        reply.obj = pickedPhotoItem;
                    }
                }
            }
            break;
        case 7: // insert photo
            reply.what = 2;
            if (incoming.obj != null) {
                Bundle insertPhotoData = incoming.getData();
                if (insertPhotoData != null) {
                    PhotoItem insertPhotoItem = (PhotoItem) incoming.obj;
                    Intent insertPhotoIntent = (Intent) insertPhotoData.getParcelable("data");
                    if (context != null) {
                        String file_path = extractFilePath(insertPhotoIntent.getData());
                        if (TextUtils.isEmpty(file_path)) {
                            LOG.error("ACTION_INSERT_PICTURE - file path is invalid");
                            break;
                        }
                        insertPhotoItem.path = file_path;
                        // Insert differs from pick only in skipping the preview, so previewPath
                        // keeps whatever value the caller set.
                        preparePhoto(insertPhotoItem, false, false);
                        reply.obj = insertPhotoItem;
                    }
                }
            }
            break;
        case 3: // create video
            reply.what = 3;
            if (incoming.obj != null) {
                VideoItem createVideoItem = (VideoItem) incoming.obj;
                if (!TextUtils.isEmpty(createVideoItem.path)) {
                    // The source file must exist, because the frame images are written into its
                    // parent directory.
                    final File src_file = new File(createVideoItem.path);
                    if (!src_file.exists()) {
                        LOG.error("file not found");
                        break;
                    }
                    final File parentFile = src_file.getParentFile();

                    MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                    try {
                        mmr.setDataSource(createVideoItem.path);
                        String durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        try {
                            // The duration is in milliseconds. A missing value reaches parseLong
                            // as null and throws NumberFormatException, which leaves the caller's
                            // duration in place.
                            createVideoItem.duration = Long.parseLong(durationStr);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }

                        // The search starts 3 s past the duration. Example: a duration of 5000 ms
                        // gives 8.0 s, which becomes 8,000,000 µs because getFrameAtTime takes
                        // microseconds.
                        float seconds = 3.0f + createVideoItem.duration / (float) 1000;
                        Bitmap bitmap;
                        LOG.debug("doInBackground seconds =" + seconds);
                        bitmap = mmr.getFrameAtTime((long) (seconds * 1000 * 1000));

                        // step back one second at a time until a frame is found
                        while (bitmap == null) {
                            // Each pass steps back one second. From 8.0 it tries 7, 6, down to 0,
                            // and it stops at the first frame found or once seconds reaches 0 or
                            // below.
                            seconds = seconds - 1.0f;
                            bitmap = mmr.getFrameAtTime((long) (seconds * 1000 * 1000));
                            if (seconds <= 0.0f || bitmap != null) {
                                break;
                            }
                        }

                        if (bitmap == null) {
                            bitmap = mmr.getFrameAtTime(); // This retrieve an arbitrary frame of the video. No accuracy guaranteed.
                        }

                        if (bitmap != null) {
                            // One millisecond timestamp prefixes both file names, so the
                            // background and thumbnail of one video share it.
                            String timestamp = String.valueOf(System.currentTimeMillis());
                            File okFile = new File(parentFile, timestamp + "background.jpg");
                            createVideoItem.backgroundPath = ImageUtil.saveScaledImage(bitmap, okFile, 1024, 1024, 85);
                            createVideoItem.thumbnailPath = ImageUtil.saveThumbnail(bitmap, new File(src_file.getParentFile(), timestamp + "thumbnail.jpg"), 380, 336, 90);

                            // The width and height are read back from the saved background file,
                            // so they describe that scaled image, not the video itself.
                            BitmapFactory.Options options = ImageUtil.getImageBounds(createVideoItem.backgroundPath);
                            createVideoItem.width = options.outWidth;
                            createVideoItem.height = options.outHeight;
                        }
                    } catch (Exception e) {
                        // Any failure is logged and the item is still returned, with only the
                        // fields filled before the failure.
                        LOG.error("ACTION_CREATE_RECORD - ", e);
                    } finally {
                        try {
                            // release() declares IOException, so it gets its own catch inside
                            // finally. A failure there is logged and does not hide the earlier
                            // outcome.
                            mmr.release();
                        } catch (java.io.IOException e) {
                            LOG.error("ACTION_CREATE_RECORD - release", e);
                        }
                    }
                    // Set even when no frame was found, so backgroundPath and thumbnailPath may be
                    // null.
                    reply.obj = createVideoItem;
                }
            }
            break;

        // Actions 4 and 5 are handled identically.
        case 4: // pick video
        case 5: // pick video
            reply.what = 2;
            if (incoming.obj != null) {
                Bundle pickVideoData = incoming.getData();
                if (pickVideoData != null) {
                    VideoItem pickVideoItem = (VideoItem) incoming.obj;
                    Intent pickVideoIntent = (Intent) pickVideoData.getParcelable("data");
                    // Returns null when the context, resolver or cursor is null, or when the query
                    // returns no row.
                    String videoPath = resolveFilePath(context, pickVideoIntent.getData());
                    if (videoPath == null) {
                        LOG.error("Cursor is null at file path " + pickVideoIntent.getData());
                        break;
                    }
                    final File file = new File(videoPath);
                    if (!file.exists()) {
                        LOG.error("file not found");
                        break;
                    }
                    ExifHelper.fromUri(Uri.parse(file.getAbsolutePath())).readAttributes();
                    pickVideoItem.path = videoPath;
                    MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                    try {
                        mmr.setDataSource(videoPath);
                        mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                        mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);

                        String durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        try {
                            pickVideoItem.duration = Long.parseLong(durationStr);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            // Unlike create video, an unparsable duration ends the action here,
                            // and reply.obj stays null.
                            break;
                        }

                        //generate the thumbnailPath image
                        Bitmap bitmap = mmr.getFrameAtTime(1000000L, MediaMetadataRetriever.OPTION_CLOSEST); // unit in microsecond, frame at one second
                        if (bitmap != null) {
                            String timestamp = String.valueOf(System.currentTimeMillis());
                            // Unlike create video, these images go into
                            // BinderApplicationDelegate.getPicturesDir() instead of beside the
                            // source file.
                            File okFile = new File(BinderApplicationDelegate.getPicturesDir(), timestamp + "background.jpg");
                            pickVideoItem.backgroundPath = ImageUtil.saveScaledImage(bitmap, okFile, 1024, 1024, 85);
                            pickVideoItem.thumbnailPath = ImageUtil.saveThumbnail(bitmap, new File(BinderApplicationDelegate.getPicturesDir(), timestamp + "thumbnail.jpg"), 380, 336, 90);

                            BitmapFactory.Options options = ImageUtil.getImageBounds(pickVideoItem.backgroundPath);
                            pickVideoItem.width = options.outWidth;
                            pickVideoItem.height = options.outHeight;
                        }
                    } catch (Exception e) {
                        LOG.error("ACTION_PICK_VIDEO - ", e);
                    } finally {
                        try {
                            mmr.release();
                        } catch (java.io.IOException e) {
                            LOG.error("ACTION_PICK_VIDEO - release", e);
                        }
                    }
                    reply.obj = pickVideoItem;
                }
            }
            break;
        case 2: // pick multiple photos
            reply.what = 2;
            // Expects "data" to be a serializable List<Intent>. The optional "original_size" flag
            // defaults to false.
            Bundle data = incoming.getData();
            if (data != null) {
                boolean originalSize = data.getBoolean("original_size", false);
                // Items are added in intent order before they are processed, so an item stays in
                // the list even if processing leaves its fields unset.
                List<PhotoItem> scaledPaths = new ArrayList<PhotoItem>();
                @SuppressWarnings("unchecked")
                List<Intent> intentList = (List<Intent>) data.getSerializable("data");
                if (context != null) {
                    for (Intent intent : intentList) {
                        Uri uri = intent.getData();
                        if (uri == null) {
                            // A null URI ends the whole loop, not just this entry. Items gathered
                            // so far are still returned.
                            break;
                        }
                        String scheme = uri.getScheme();
                        LOG.info("ACTION_PICK_PHOTOS - scheme = " + scheme);

                        String filePath;
                        if (scheme != null) {
                            if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {
                                filePath = MediaUtil.getFilePathFromUri(context, uri);
                            } else {
                                filePath = uri.getPath();
                            }
                        } else {
                            filePath = uri.getPath();
                        }
                        LOG.info("ACTION_PICK_PHOTOS - path = " + filePath);
                        if (filePath == null) {
                            LOG.error("ACTION_PICK_PHOTOS - file path is invalid");
                            // Like a null URI, an unresolved path stops the loop and keeps the
                            // earlier items.
                            break;
                        }

                        PhotoItem item = new PhotoItem();
                        item.originalSize = originalSize;
                        item.path = filePath;
                        scaledPaths.add(item);
                        processBitmap(item, false, true, originalSize);
                    }
                    // Reached only when context is non-null. Otherwise obj stays null.
                    reply.obj = scaledPaths;
                }
            }
            break;
        default:
            break;
        }

        return reply;
    }

    /**
     * A null URI yields null. A content URI goes through MediaUtil, and any other URI yields its
     * path part.
     */
    private String extractFilePath(Uri fileUri) {
        String filePath;
        if (fileUri == null) {
            filePath = null;
        } else {
            String scheme = fileUri.getScheme();
            LOG.info("extractFilePathFromUri(), scheme = " + scheme);
            if (scheme != null) {
                if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {
                    filePath = MediaUtil.getFilePathFromUri(context, fileUri);
                } else {
                    filePath = fileUri.getPath();
                }
            } else {
                filePath = fileUri.getPath();
            }
            LOG.info("extractFilePathFromUri(), path = " + filePath);
        }
        return filePath;
    }

    /**
     * Serializable, so it can travel in a Bundle. After processing, width and height describe the
     * file at scaledPath, which is either the original path or a new downscaled JPEG.
     */
    public static class PhotoItem implements Serializable {
        public String path;
        public String scaledPath;
        public String previewPath;
        public boolean originalSize;
        public int width;
        public int height;
    }

    /**
     * Video data filled by the video actions. duration is in milliseconds, and width and height
     * come from the saved background image.
     */
    public static class VideoItem implements Serializable {
        public String path;
        public String backgroundPath;
        public String thumbnailPath;
        public String name;
        public long duration;
        public int width;
        public int height;
    }

    /**
     * Queries the _data column and returns the first row's value, or null. The cursor is closed in
     * finally on every path that opened one.
     */
    public static String resolveFilePath(final Context context, final Uri uri) {
        String filePath = null;
        Cursor cursor = null;
        String sel = null;
        String[] selArgs = null;
        Uri uri1 = uri;

        // A document URI's id looks like "video:42". It is rewritten as a lookup of _id 42 in
        // external video media. An id without a colon leaves the URI to be queried as given.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
            final String docId = DocumentsContract.getDocumentId(uri);
            final String[] split = docId.split(":");
            final String type = split[0];

            if (split.length > 1) {
                uri1 = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                sel = "_id=?";
                selArgs = new String[] { split[1] };
            }
        }
        // With no context there is nothing to query, so the result is null.
        if (context == null) {
            if (cursor != null) {
                cursor.close();
            }
            return filePath;
        }
        try {
            ContentResolver contentResolver = context.getContentResolver();

            if (null == contentResolver) {
                return filePath;
            }

            cursor = contentResolver.query(uri1, new String[] { MediaStore.Images.ImageColumns.DATA },
                    sel, selArgs, null);

            if (null == cursor) {
                return filePath;
            }
            // Throws IllegalArgumentException when the provider has no _data column. The finally
            // block still closes the cursor before the exception propagates.
            final int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
            // Only the first row is read. An empty cursor leaves the result null.
            if (cursor.moveToFirst()) {
                filePath = cursor.getString(column_index);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return filePath;
    }

    /**
     * Bitmap Decode, Scale, Rotate, Write To File
     */
    private static void preparePhoto(PhotoItem photoItem, boolean deleteOriginal, boolean generatePreview) {
        // Every photo path through here passes false for original size.
        processBitmap(photoItem, deleteOriginal, generatePreview, false);
    }

    private static void processBitmap(PhotoItem photoItem, boolean deleteOriginal, boolean generatePreview, boolean original_size) {
        Bitmap rotatedBitmap = null;
        LOG.debug("processBitmap(), useOriginalSize = " + original_size);

        if (photoItem != null && !TextUtils.isEmpty(photoItem.path)) {
            // This limit counts pixels, not bytes. A 1200x900 image has 1,080,000 pixels, which
            // exceeds 1,048,576, so it is downscaled. A 1024x1024 image equals the limit exactly
            // and is used as it is.
            int maxJpegSize = 1048576;
            // The base name of "/x/IMG_1.jpg" is "IMG_1", so the new files are created from
            // "IMG_1" and "IMG_1_Preview".
            final String outFilename = org.apache.commons.io.FilenameUtils.getBaseName(photoItem.path);

            Uri uri = Uri.parse(photoItem.path);
            ExifHelper ffh = ExifHelper.fromUri(uri);

            BitmapFactory.Options options = new BitmapFactory.Options();
            // A bounds-only decode fills outWidth and outHeight without allocating pixels. On a
            // decode error both are -1, their product is 1, and the file takes the small branch.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(photoItem.path, options);

            Bitmap tmpBitmap;
            if (options.outWidth * options.outHeight > maxJpegSize) {
                try {
                    tmpBitmap = BitmapDecoder.decodeScaled(photoItem.path, 1024, 1024);
                } catch (OutOfMemoryError e) {
                    LOG.error("processBitmap()", e);
                    tmpBitmap = null;
                }

                if (tmpBitmap != null) {
                    // Orientation is applied before either file is saved, so the scaled and
                    // preview images have the same orientation.
                    rotatedBitmap = ffh.applyOrientation(tmpBitmap);
                    photoItem.scaledPath = BitmapUtils.saveBitmap(rotatedBitmap, false, Bitmap.CompressFormat.JPEG, PageSourceHelper.createImageFile(outFilename));
                    if (generatePreview)
                        photoItem.previewPath = BitmapUtils.savePreviewBitmap(rotatedBitmap, 0, PageSourceHelper.createImageFile(String.format("%s_Preview", outFilename)));
                }
            } else {
                // small enough to be used as it is
                photoItem.scaledPath = photoItem.path;
                if (generatePreview) {
                    try {
                        // The same options object is reused, so the flag must be cleared or the
                        // decode would return no bitmap.
                        options.inJustDecodeBounds = false;
                        tmpBitmap = BitmapFactory.decodeFile(photoItem.path, options);
                    } catch (OutOfMemoryError e) {
                        LOG.error("processBitmap()", e);
                        tmpBitmap = null;
                    }

                    photoItem.previewPath = BitmapUtils.savePreviewBitmap(tmpBitmap, 0, PageSourceHelper.createImageFile(String.format("%s_Preview", outFilename)));
                } else {
                    tmpBitmap = null;
                }
            }

            // Reads the size from the file at scaledPath, which is the original file in the small
            // branch. A null result leaves width and height unchanged.
            Pair<Integer, Integer> dimension = ImageUtil.getImageDimensions(photoItem.scaledPath);
            if (dimension != null) {
                photoItem.width = dimension.first;
                photoItem.height = dimension.second;
            }

            // This runs after the size is read, because in the small branch scaledPath points at
            // the same file that would be deleted.
            if (deleteOriginal) {
                try {
                    org.apache.commons.io.FileUtils.forceDelete(new File(photoItem.path));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Bitmaps are recycled only after every write and size read above has finished using
            // them.
            ViewRecycler.recycleBitmap(tmpBitmap);
            ViewRecycler.recycleBitmap(rotatedBitmap);
        }
    }
}
