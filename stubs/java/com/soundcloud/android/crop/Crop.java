/*
 * Stand-in for the android-crop library (com.soundcloud.android.crop), which no registry here
 * serves. Instead of the library's own crop screen it starts the system's crop activity
 * ("com.android.camera.action.CROP") for a square crop written to the given output Uri; the
 * result comes back to onActivityResult with REQUEST_CROP, and getOutput reads its Uri.
 */
package com.soundcloud.android.crop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

public class Crop {
    public static final int REQUEST_CROP = 6709;

    private final Intent cropIntent;

    private Crop(Uri source, Uri destination) {
        cropIntent = new Intent("com.android.camera.action.CROP");
        cropIntent.setDataAndType(source, "image/*");
        cropIntent.putExtra("crop", "true");
        cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, destination);
        cropIntent.putExtra("return-data", false);
        cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }

    /** A crop of the image at source, saved to destination. */
    public static Crop of(Uri source, Uri destination) {
        return new Crop(source, destination);
    }

    /** Crops to a square. */
    public Crop asSquare() {
        cropIntent.putExtra("aspectX", 1);
        cropIntent.putExtra("aspectY", 1);
        return this;
    }

    public void start(Activity activity) {
        activity.startActivityForResult(cropIntent, REQUEST_CROP);
    }

    public void start(Fragment fragment) {
        fragment.startActivityForResult(cropIntent, REQUEST_CROP);
    }

    /** The Uri the cropped image was saved to: the result's data, else the requested output. */
    public static Uri getOutput(Intent result) {
        if (result == null) {
            return null;
        }
        if (result.getData() != null) {
            return result.getData();
        }
        return (Uri) result.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    }
}
