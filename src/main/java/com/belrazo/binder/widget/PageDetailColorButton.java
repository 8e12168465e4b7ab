package com.belrazo.binder.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.RadioButton;

import java.util.Observable;
import java.util.Observer;

/**
 * A color swatch of the page detail panel: a disc of its fill color in a thin ring, with a dot in
 * the middle whose size shows the stroke size. As an observer it takes every stroke size that is
 * published (an Integer).
 */
public class PageDetailColorButton extends RadioButton implements Observer {

    /** The largest stroke size the dot is scaled for. */
    private static final int MAX_STROKE_SIZE = 20;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int filledColor = Color.BLACK;
    private int strokeSize;

    public PageDetailColorButton(Context context) {
        super(context);
        init();
    }

    public PageDetailColorButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PageDetailColorButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // the swatch draws itself; no radio circle
        setButtonDrawable(null);
    }

    public int getFilledColor() {
        return filledColor;
    }

    public void setFilledColor(int color) {
        this.filledColor = color;
        invalidate();
    }

    public int getStrokeSize() {
        return strokeSize;
    }

    public void setStrokeSize(int size) {
        this.strokeSize = size;
        invalidate();
    }

    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof Integer) {
            setStrokeSize((Integer) data);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        float cx = getPaddingLeft() + w / 2f;
        float cy = getPaddingTop() + h / 2f;
        float radius = Math.min(w, h) / 2f;
        if (radius <= 0) {
            return;
        }
        float ring = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.5f,
                getResources().getDisplayMetrics());

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(isChecked() || isPressed() ? 0xFF2E8BEF : 0xFFCCCCCC);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setColor(filledColor);
        canvas.drawCircle(cx, cy, radius - ring, paint);

        if (strokeSize > 0) {
            float max = (radius - ring) * 0.8f;
            float dot = Math.max(ring, max * Math.min(strokeSize, MAX_STROKE_SIZE) / MAX_STROKE_SIZE);
            // white dot on dark colors, black on light ones
            int luminance = (Color.red(filledColor) * 299 + Color.green(filledColor) * 587
                    + Color.blue(filledColor) * 114) / 1000;
            paint.setColor(luminance < 128 ? Color.WHITE : Color.BLACK);
            canvas.drawCircle(cx, cy, dot, paint);
        }
    }
}
