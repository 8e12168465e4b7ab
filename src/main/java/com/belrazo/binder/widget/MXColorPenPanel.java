package com.belrazo.binder.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * A pen panel: a row of color swatches (COLORS) and a bar for the stroke width. The listener
 * hears the color picked and the width set.
 */
public class MXColorPenPanel extends LinearLayout implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener {

    public interface OnPanelListener {
        void onColorChanged(int color);

        void onStrokeWidthChanged(int width);
    }

    /** The pen colors offered, the first the default. */
    public static final int[] COLORS = {0xFF000000, 0xFF333366, 0xFF0066DE, 0xFFFF0000, 0xFF00CC00,
            0xFFFF9900};
    public static final int MIN_STROKE_WIDTH = 1;
    public static final int MAX_STROKE_WIDTH = 30;

    private OnPanelListener listener;
    private PageDetailColorButton[] swatches;
    private SeekBar widthBar;
    private int color = COLORS[0];

    public MXColorPenPanel(Context context) {
        super(context);
        init(context);
    }

    public MXColorPenPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MXColorPenPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36,
                getResources().getDisplayMetrics());
        int gap = size / 6;

        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER);
        swatches = new PageDetailColorButton[COLORS.length];
        for (int i = 0; i < COLORS.length; i++) {
            PageDetailColorButton swatch = new PageDetailColorButton(context);
            swatch.setFilledColor(COLORS[i]);
            swatch.setOnClickListener(this);
            LayoutParams lp = new LayoutParams(size, size);
            lp.setMargins(gap, gap, gap, gap);
            row.addView(swatch, lp);
            swatches[i] = swatch;
        }
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        widthBar = new SeekBar(context);
        widthBar.setMax(MAX_STROKE_WIDTH - MIN_STROKE_WIDTH);
        widthBar.setOnSeekBarChangeListener(this);
        addView(widthBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        markColor(color);
    }

    public void setOnPanelListener(OnPanelListener listener) {
        this.listener = listener;
    }

    /** Shows this width on the bar (and in the swatches), without telling the listener. */
    public void setStrokeWidth(int width) {
        int clamped = Math.max(MIN_STROKE_WIDTH, Math.min(MAX_STROKE_WIDTH, width));
        widthBar.setProgress(clamped - MIN_STROKE_WIDTH);
        for (PageDetailColorButton swatch : swatches) {
            swatch.setStrokeSize(clamped);
        }
    }

    public int getStrokeWidth() {
        return widthBar.getProgress() + MIN_STROKE_WIDTH;
    }

    public int getColor() {
        return color;
    }

    private void markColor(int color) {
        for (PageDetailColorButton swatch : swatches) {
            swatch.setChecked(swatch.getFilledColor() == color);
        }
    }

    @Override
    public void onClick(View v) {
        if (v instanceof PageDetailColorButton) {
            color = ((PageDetailColorButton) v).getFilledColor();
            markColor(color);
            if (listener != null) {
                listener.onColorChanged(color);
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        int width = progress + MIN_STROKE_WIDTH;
        for (PageDetailColorButton swatch : swatches) {
            swatch.setStrokeSize(width);
        }
        if (fromUser && listener != null) {
            listener.onStrokeWidthChanged(width);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
