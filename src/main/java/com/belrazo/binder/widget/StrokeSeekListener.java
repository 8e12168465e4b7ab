package com.belrazo.binder.widget;

import android.widget.SeekBar;
import android.widget.TextView;

import com.belrazo.jhk.R;

/**
 * The stroke size seek bar of a PageDetailPanel: progress p stands for size p + 1. The size is
 * shown in the value text and stored for the tool the bar was opened for (pen, highlighter, or
 * the shape tools); when the user lets go, the panel's listener hears the size.
 */
class StrokeSeekListener implements SeekBar.OnSeekBarChangeListener {

    private final PageDetailPanel panel;
    private final int toolResId;
    private final TextView valueView;

    StrokeSeekListener(PageDetailPanel panel, int toolResId, TextView valueView) {
        this.panel = panel;
        this.toolResId = toolResId;
        this.valueView = valueView;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        int size = progress + 1;
        if (valueView != null) {
            valueView.setText(String.valueOf(size));
        }
        if (toolResId == R.drawable.annotation_draw_selected) {
            panel.setPenSize(size);
        } else if (toolResId == R.drawable.annotation_highlight_selected) {
            panel.setHighlightSize(size);
        } else if (panel.isShapeTool(toolResId)) {
            panel.setArrowSize(size);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (panel.controlPanelListener != null) {
            panel.controlPanelListener.onPageRangeChanged(toolResId, seekBar.getProgress() + 1);
        }
    }
}
