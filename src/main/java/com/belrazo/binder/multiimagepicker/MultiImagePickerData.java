package com.belrazo.binder.multiimagepicker;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of a MultiImagePicker: the images picked (as URI strings) and whether they are to be
 * kept at their original size.
 */
public class MultiImagePickerData {

    /** Extra of the result: true to keep the images at their original size. */
    public static final String EXTRA_ORIGINAL_SIZE = "original_size";

    private final List<String> imagePaths = new ArrayList<String>();
    private final boolean originalSize;

    public MultiImagePickerData(Intent data) {
        boolean original = false;
        if (data != null) {
            ClipData clip = data.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) {
                    Uri uri = clip.getItemAt(i).getUri();
                    if (uri != null) {
                        imagePaths.add(uri.toString());
                    }
                }
            }
            Uri single = data.getData();
            if (single != null && !imagePaths.contains(single.toString())) {
                imagePaths.add(single.toString());
            }
            original = data.getBooleanExtra(EXTRA_ORIGINAL_SIZE, false);
        }
        this.originalSize = original;
    }

    public List<String> getImagePaths() {
        return imagePaths;
    }

    public boolean isOriginalSize() {
        return originalSize;
    }
}
