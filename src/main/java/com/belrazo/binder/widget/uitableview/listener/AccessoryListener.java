package com.belrazo.binder.widget.uitableview.listener;

import android.view.View;

import com.belrazo.binder.widget.uitableview.model.IndexPath;

/**
 * Hears the taps on the accessory at the end of a table cell.
 */
public interface AccessoryListener {

    void onAccessoryClick(View view, IndexPath path);
}
