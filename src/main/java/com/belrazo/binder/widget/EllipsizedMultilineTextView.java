package com.belrazo.binder.widget;

import android.content.Context;
import android.text.Layout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that shows at most its maximum number of lines and ends the last one with an
 * ellipsis when the text goes on.
 */
public class EllipsizedMultilineTextView extends TextView {

    private static final String ELLIPSIS = "\u2026";

    private CharSequence fullText;
    private boolean settingText;

    public EllipsizedMultilineTextView(Context context) {
        super(context);
    }

    public EllipsizedMultilineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EllipsizedMultilineTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (!settingText) {
            fullText = text;
        }
        super.setText(text, type);
    }

    /** The whole text, as set (the view may show it cut short). */
    public CharSequence getFullText() {
        return fullText;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw && fullText != null) {
            showText(fullText);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        ellipsize();
    }

    private void showText(CharSequence text) {
        settingText = true;
        try {
            setText(text);
        } finally {
            settingText = false;
        }
    }

    private void ellipsize() {
        int maxLines = getMaxLines();
        Layout layout = getLayout();
        if (layout == null || maxLines <= 0 || TextUtils.isEmpty(fullText)
                || layout.getLineCount() <= maxLines) {
            return;
        }
        int end = layout.getLineEnd(maxLines - 1);
        float width = layout.getWidth();
        CharSequence cut = fullText.subSequence(0, Math.min(end, fullText.length()));
        // take characters off until the last line holds the text and the ellipsis
        int lastStart = layout.getLineStart(maxLines - 1);
        while (cut.length() > lastStart
                && getPaint().measureText(cut, lastStart, cut.length()) + getPaint().measureText(ELLIPSIS) > width) {
            cut = cut.subSequence(0, cut.length() - 1);
        }
        while (cut.length() > 0 && Character.isWhitespace(cut.charAt(cut.length() - 1))) {
            cut = cut.subSequence(0, cut.length() - 1);
        }
        final CharSequence shown = TextUtils.concat(cut, ELLIPSIS);
        post(new Runnable() {
            @Override
            public void run() {
                showText(shown);
            }
        });
    }
}
