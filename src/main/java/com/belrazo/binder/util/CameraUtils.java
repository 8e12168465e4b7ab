package com.belrazo.binder.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import com.soundcloud.android.crop.Crop;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the camera, the video recorder and the square crop for a fragment; the results arrive in
 * the fragment's onActivityResult with the given request code (Crop.REQUEST_CROP for a crop).
 */
public class CameraUtils {
    private static final Logger LOG = LoggerFactory.getLogger(CameraUtils.class);

    private CameraUtils() {
    }

    /**
     * Takes a photo into a new camera file, whose path PageSourceHelper keeps for the result.
     */
    public static void takePhoto(Fragment fragment, int requestCode) {
        File file = PageSourceHelper.createCameraImageFile();
        if (file == null) {
            LOG.error("takePhoto(), no camera file");
            return;
        }
        takePhotoTo(fragment, requestCode, Uri.fromFile(file));
    }

    public static void takePhotoTo(Fragment fragment, int requestCode, Uri output) {
        if (fragment == null) {
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * Records a video; the result's data uri names the recording.
     */
    public static void recordVideo(Context context, Fragment fragment, int requestCode) {
        if (fragment == null) {
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        if (context != null && intent.resolveActivity(context.getPackageManager()) == null) {
            LOG.error("recordVideo(), no recorder");
            return;
        }
        fragment.startActivityForResult(intent, requestCode);
    }

    public static void cropImagePath(Fragment fragment, String path) {
        if (path != null) {
            cropImage(fragment, Uri.fromFile(new File(path)));
        }
    }

    /**
     * Crops the image to a square into a file in the app's cache folder.
     */
    public static void cropImage(Fragment fragment, Uri source) {
        if (fragment == null || source == null || fragment.getActivity() == null) {
            return;
        }
        Uri destination = Uri.fromFile(new File(fragment.getActivity().getCacheDir(), "cropped.jpg"));
        Crop.of(source, destination).asSquare().start(fragment);
    }
}
