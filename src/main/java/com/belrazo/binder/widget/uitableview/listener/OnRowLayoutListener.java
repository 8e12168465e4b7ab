package com.belrazo.binder.widget.uitableview.listener;

import android.view.View;

import com.belrazo.binder.widget.uitableview.model.IndexPath;

/**
 * Hears the taps on a table cell that stands on its own (laid out by its owner, not by a table
 * view).
 */
public interface OnRowLayoutListener {

    void onRowLayout(View view, IndexPath path);
}
