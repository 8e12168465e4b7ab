package com.belrazo.binder.widget.uitableview.listener;

import android.view.View;

import com.belrazo.binder.widget.uitableview.model.IndexPath;

/**
 * Hears the taps on the rows of a table view.
 */
public interface OnCellClickListener {

    void onCellClick(View view, IndexPath path);
}
