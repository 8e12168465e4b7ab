package com.belrazo.binder.widget.uitableview.view;

import android.content.Context;
import android.view.View;

import com.belrazo.binder.widget.uitableview.listener.OnRowLayoutListener;
import com.belrazo.binder.widget.uitableview.model.IndexPath;

/**
 * A table cell drawn after its place in its section (single, first, middle or last row). A cell
 * laid out by its owner reports taps to its OnRowLayoutListener with its index path.
 */
public abstract class TableCell extends TableCellBase implements View.OnClickListener {

    private OnRowLayoutListener cellClickListener;

    public TableCell(Context context, IndexPath indexPath) {
        super(context, indexPath);
    }

    @Override
    protected void initViews() {
        if (indexPath != null) {
            resetBackground();
        }
    }

    /** Sets the index path and draws the cell for its new place. */
    @Override
    public void setIndexPath(IndexPath indexPath) {
        super.setIndexPath(indexPath);
        if (indexPath != null) {
            resetBackground();
        }
    }

    /** The listener to hear taps on the cell; null makes the cell not clickable. */
    public void setOnCellClickListener(OnRowLayoutListener listener) {
        this.cellClickListener = listener;
        setOnClickListener(listener != null ? this : null);
        setClickable(listener != null);
    }

    @Override
    public void onClick(View v) {
        if (cellClickListener != null && isEnabled()) {
            cellClickListener.onRowLayout(this, indexPath);
        }
    }
}
