package com.belrazo.binder.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * A one-line edit text with a clear button at its end, shown while it holds text. A tap on the
 * button empties the field. A ClearListener hears every change of the text and the clearing.
 */
public class ClearableEditText extends EditText {

    /** Hears the text of a ClearableEditText. */
    public interface ClearListener {

        /** The text changed; it is now this text. */
        default void onTextChanged(String text) {
            onSearchTextChanged(text);
        }

        /** The text changed; it is now this text (for listeners that take it as a search). */
        default void onSearchTextChanged(String text) {
        }

        /** The clear button emptied the field. */
        void onClear();
    }

    private ClearListener listener;
    private Drawable clearDrawable;

    public ClearableEditText(Context context) {
        super(context);
        init();
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ClearableEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18,
                getResources().getDisplayMetrics());
        clearDrawable = new ClearDrawable();
        clearDrawable.setBounds(0, 0, size, size);
        setCompoundDrawablePadding(size / 3);
        super.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateClearButton();
                if (listener != null) {
                    listener.onTextChanged(s.toString());
                }
            }
        });
        updateClearButton();
    }

    public void setOnEventListener(ClearListener listener) {
        this.listener = listener;
    }

    /** Empties the field, as a tap on the clear button does. */
    public void clear() {
        setText("");
        if (listener != null) {
            listener.onClear();
        }
    }

    private boolean clearButtonShown() {
        return getCompoundDrawables()[2] == clearDrawable;
    }

    private void updateClearButton() {
        if (clearDrawable == null) {
            return;
        }
        Drawable[] drawables = getCompoundDrawables();
        boolean show = isEnabled() && length() > 0;
        if (show != clearButtonShown()) {
            setCompoundDrawables(drawables[0], drawables[1], show ? clearDrawable : null, drawables[3]);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        updateClearButton();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (clearButtonShown()) {
            int left = getWidth() - getPaddingRight() - clearDrawable.getBounds().width();
            boolean onButton = event.getX() >= left && event.getX() <= getWidth();
            if (onButton) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    clear();
                }
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    /** A grey disc with a white cross. */
    private static class ClearDrawable extends Drawable {

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            float r = Math.min(b.width(), b.height()) / 2f;
            float cx = b.exactCenterX();
            float cy = b.exactCenterY();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFFB0B0B0);
            canvas.drawCircle(cx, cy, r, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(0xFFFFFFFF);
            paint.setStrokeWidth(Math.max(r / 4f, 1f));
            float d = r * 0.4f;
            canvas.drawLine(cx - d, cy - d, cx + d, cy + d, paint);
            canvas.drawLine(cx - d, cy + d, cx + d, cy - d, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
