package com.belrazo.binder.widget;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.belrazo.binder.util.ImageLoadHelper;

/**
 * An icon that shows a drawable resource or an image loaded from a URI at a given size.
 */
public class MoxIconView extends ImageView {

    private Uri imageUri;

    public MoxIconView(Context context) {
        super(context);
    }

    public MoxIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MoxIconView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Loads the image at this URI, scaled to width x height pixels; null clears the icon. */
    public void setImageUri(Uri uri, int width, int height) {
        imageUri = uri;
        if (uri == null) {
            setImageDrawable(null);
            return;
        }
        ImageLoadHelper.loadInto(uri.toString(), 0, 0, width, height, this, false, true);
    }

    public Uri getImageUri() {
        return imageUri;
    }

    @Override
    public void setImageResource(int resId) {
        imageUri = null;
        super.setImageResource(resId);
    }
}
