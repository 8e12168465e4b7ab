package com.belrazo.binder.widget.uitableview.view;

import android.content.Context;

import com.belrazo.binder.widget.uitableview.model.IndexPath;

/**
 * A cell with a title and a subtitle under it.
 */
public class SubtitleTableCell extends TextTableCell {

    public SubtitleTableCell(Context context, IndexPath indexPath) {
        super(context, indexPath);
    }
}
