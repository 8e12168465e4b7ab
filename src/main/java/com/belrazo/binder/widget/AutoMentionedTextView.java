/*
 * Narrows autocomplete to the text after the last '@' and splices the chosen suggestion back in as
 * a mention. performFiltering feeds only that '@' fragment to the listener and to the adapter
 * filter, and replaceText rebuilds the field around the last '@' when a suggestion is picked.
 */
package com.belrazo.binder.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.AutoCompleteTextView;

/**
 * Auto mentioned TextView with autocomplete feature
 * 
 *
 */
public class AutoMentionedTextView extends AutoCompleteTextView {

    private OnAutoMentionedListener mentionListener;

    public AutoMentionedTextView(Context context) {
        super(context);
        this.init();
    }

    public AutoMentionedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init();
    }

    public AutoMentionedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.init();
    }
    

    public void setOnAutoMentionedListener(OnAutoMentionedListener listener) {
        this.mentionListener = listener;
    }

    private void init() {
    }

    @Override
    protected void replaceText(CharSequence text) {
        Log.d("AutoMentionedTextView", " replaceText(), " + text);
        String origin = super.getText().toString();
        int index = origin.lastIndexOf('@');
        if (index != -1 && !TextUtils.isEmpty(text)) {
            super.replaceText(String.format("%s@%s ", origin.substring(0, index), text.toString().trim()));
        } else {
            super.replaceText(text);
        }
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        Log.d("AutoMentionedTextView", "performFiltering(), text = " + text + ", keyCode = " + keyCode);
        String origin = text.toString();
        int index = origin.lastIndexOf('@');
        if (index != -1) {
            String target = origin.substring(index);
            if (this.mentionListener != null) {
                this.mentionListener.onMention(target);
            }
            super.performFiltering(target, keyCode);
        }
    }

    public interface OnAutoMentionedListener {
        void onMention(CharSequence filter);
    }
}
