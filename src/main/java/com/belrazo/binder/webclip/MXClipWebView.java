/*
 * A WebView that guesses whether the keyboard is up by comparing its current height with the
 * height proposed in each measure pass. It reports the guess to an optional KeyboardStateListener
 * and then measures normally.
 */
package com.belrazo.binder.webclip;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class MXClipWebView extends WebView {
    private final String tag = "MXClipWebView";

    private KeyboardStateListener listener;


    public MXClipWebView(Context context) {
        super(context);
    }

    public MXClipWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MXClipWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setListener(KeyboardStateListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int proposedheight = MeasureSpec.getSize(heightMeasureSpec);
        // A proposed height below the current height counts as the keyboard shown, and an equal or
        // larger one counts as hidden. The listener is told on every measure, possibly with an
        // unchanged state.
        if (getHeight() > proposedheight) {
            // Keyboard is shown
            if (listener != null)
                listener.onKeyboardStateChanged(true);
        } else {
            // Keyboard is hidden
            if (listener != null)
                listener.onKeyboardStateChanged(false);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Implemented by WebClipFragment and set through setListener.
     */
    public static interface KeyboardStateListener {
        public void onKeyboardStateChanged(boolean shown);
    }
}
