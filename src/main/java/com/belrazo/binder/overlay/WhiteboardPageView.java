package com.belrazo.binder.overlay;

import android.content.Context;
import android.graphics.Color;

/**
 * A whiteboard page: a blank white sheet under its annotation elements.
 */
public class WhiteboardPageView extends PageLayerView {

    public WhiteboardPageView(Context context) {
        super(context);
    }

    @Override
    protected void showBackground(boolean fromFile) {
        if (imageLayer != null) {
            imageLayer.getImageView().setImageDrawable(null);
            imageLayer.setBackgroundColor(Color.WHITE);
        }
    }

    @Override
    protected void cleanUp() {
        clearLayers();
    }
}
