package com.belrazo.binder.multiimagepicker;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

/**
 * Lets the user pick several images at once, with the device's document picker; the result comes
 * back to the fragment's onActivityResult and is read with MultiImagePickerData.
 */
public class MultiImagePicker {

    private final Context context;

    public MultiImagePicker(Context context) {
        this.context = context;
    }

    /** The intent that opens the picker for several images. */
    public Intent createIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        return intent;
    }

    /** Opens the picker; the fragment gets the result with this request code. */
    public void startForResult(Fragment fragment, int requestCode) {
        Intent intent = createIntent();
        if (context != null && intent.resolveActivity(context.getPackageManager()) == null) {
            // no document picker: fall back to picking a single image from the gallery
            intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
        }
        fragment.startActivityForResult(intent, requestCode);
    }
}
