/*
 * A PDF page drawn as a BackgroundImageView, adding nothing else.
 */
package com.belrazo.binder.overlay;

import android.content.Context;

public class PdfPageView extends BackgroundImageView {
    public PdfPageView(Context context) {
        super(context);
    }

}
