/*
 * A text box placed at absolute coordinates over the page: a view inflated from a layout holds an
 * EditText and a resize handle, and stays hidden until it is moved or given bounds. The first show
 * resets it to the minimum size; setEditBounds then applies a full rectangle, while moveInput
 * changes only the position. The text field's and the handle's touch listeners receive this view,
 * and resizeInput grows or shrinks the box by a delta but never below the minimum. Focus changes
 * are broadcast through FocusChangeListener.
 */
package com.belrazo.binder.overlay;

import android.content.Context;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.ImageView;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.jhk.R;

public class TextInputView extends AbsoluteLayout implements View.OnKeyListener {
    private final int minWidth = BinderApplicationDelegate.getDimensionSize(R.dimen.min_textbox_width);
    private final int minHeight = BinderApplicationDelegate.getDimensionSize(R.dimen.min_textbox_height);
    private final View container;
    private final EditText editText;
    private final ImageView resizeHandle;
    float dragStartY;
    float dragStartX;
    float boundsBottom;
    float boundsRight;
    float boundsTop;
    float boundsLeft;
    float scaleY;
    float scaleX;

    public TextInputView(Context context) {
        super(context);
        container = LayoutInflater.from(context).inflate(R.layout.layout_input_box, null);
        editText = (EditText) container.findViewById(R.id.et_input);
        editText.setOnFocusChangeListener(new FocusChangeListener(this));
        editText.setOnTouchListener(new MoveTouchListener(this));
        editText.setOnKeyListener(this);
        resizeHandle = (ImageView) container.findViewById(R.id.iv_resize);
        resizeHandle.setOnTouchListener(new PanTouchListener(this));
        // The container must be added before applyMinSize: an inflated view with no parent has no
        // layout params until addView supplies AbsoluteLayout ones.
        super.addView(container);
        applyMinSize();
        container.setVisibility(View.GONE);
    }

    public void focusInput() {
        editText.requestFocus();
        UiUtils.showSoftKeyboard(getContext(), editText);
    }

    public void unfocusInput() {
        editText.clearFocus();
        UiUtils.hideSoftKeyboard(getContext(), editText);
    }

    /**
     * The first time, the box is shown at minimum size; then its position and size are overwritten
     * by the rectangle, which may be smaller than the minimum.
     */
    public void setEditBounds(Rect rect) {
        if (container.getVisibility() != View.VISIBLE) {
            applyMinSize();
            container.setVisibility(View.VISIBLE);
        }
        LayoutParams params = (LayoutParams) container.getLayoutParams();
        params.x = rect.left;
        params.y = rect.top;
        params.width = rect.width();
        params.height = rect.height();
        container.setLayoutParams(params);
    }

    /**
     * Moves the box without changing its size; a hidden box first reappears at the minimum size.
     */
    public void moveInput(int x, int y) {
        if (container.getVisibility() != View.VISIBLE) {
            applyMinSize();
            container.setVisibility(View.VISIBLE);
        }
        LayoutParams params = (LayoutParams) container.getLayoutParams();
        params.x = x;
        params.y = y;
        container.setLayoutParams(params);
    }

    public void setScale(float scale) {
    }

    /**
     * Reads the container's last laid-out edges, so a position set through layout params shows
     * here only after the next layout pass; before the first layout all edges are zero.
     */
    public Rect getEditBounds() {
        Rect rect = new Rect();
        if (container != null) {
            rect.left = container.getLeft();
            rect.top = container.getTop();
            rect.right = container.getRight();
            rect.bottom = container.getBottom();
        }
        return rect;
    }

    public float getFontSize() {
        // getTextSize reports pixels, while setFontSize's setTextSize(float) takes scaled pixels.
        return editText != null ? editText.getTextSize() : 10;
    }

    public void setFontSize(float size) {
        if (editText != null)
            editText.setTextSize(size);
    }

    public String getText() {
        return editText != null ? editText.getText().toString() : "";
    }

    public boolean isInputVisible() {
        return container != null && container.getVisibility() == View.VISIBLE;
    }

    /**
     * Hides the box and the keyboard but keeps the text, which only clearInput removes.
     */
    public void hideInput() {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
        UiUtils.hideSoftKeyboard(getContext(), editText);
    }

    public boolean isOutsideInput(int x, int y) {
        return !getEditBounds().contains(x, y);
    }

    public void setText(String text) {
        if (editText != null)
            editText.setText(text);
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        return false;
    }

    public void setOnEventListener(TextInputListener listener) {
        this.eventListener = listener;
    }

    public interface TextInputListener {


    }

    private TextInputListener eventListener;

    /**
     * Adds the deltas to the current size and clamps each side at its minimum: a width of 100 with
     * dw -50 and a minimum of 80 ends at 80.
     */
    final void resizeInput(int dw, int dh) {

        LayoutParams params = (LayoutParams) container.getLayoutParams();

        int w = params.width + dw;
        int h = params.height + dh;

        w = Math.max(w, minWidth);
        h = Math.max(h, minHeight);

        params.width = w;
        params.height = h;

        container.setLayoutParams(params);
    }

    public void clearInput() {
        if (editText != null) {
            editText.setText("");
        }
    }

    private void applyMinSize() {

        LayoutParams params = (LayoutParams) container.getLayoutParams();

        params.width = minWidth;
        params.height = minHeight;

        container.setLayoutParams(params);
    }
}
