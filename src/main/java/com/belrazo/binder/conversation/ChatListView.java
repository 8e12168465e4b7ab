/*
 * List view that adds side padding on wide screens. When the measured width changes, each side
 * gets 10% of the width if that width is above 600dp, otherwise no padding, and then the normal
 * measure runs.
 */
package com.belrazo.binder.conversation;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.belrazo.binder.util.UiUtils;

public class ChatListView extends ListView {

    /**
     * Static, so the context of the most recently constructed instance sets the threshold for
     * every instance.
     */
    private static int widthThreshold;
    private int lastWidth;
    private int lastHeight;

    public ChatListView(Context context) {
        super(context);
        initWidthThreshold(context);
    }

    public ChatListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWidthThreshold(context);
    }

    public ChatListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initWidthThreshold(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // These are the sizes from the previous measure pass, because super.onMeasure runs
        // afterwards. Example: a 1500px width above the threshold gives 150px of padding on each
        // side.
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        if (lastWidth != width) {
            lastWidth = width;
            int widthPadding = 0;
            if (lastWidth > widthThreshold) {
                widthPadding = lastWidth * 10 / 100;
            }
            super.setPadding(widthPadding, getPaddingTop(), widthPadding, getPaddingBottom());
        }

        if (lastHeight != height) {
            lastHeight = height;
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void initWidthThreshold(Context context) {
        widthThreshold = UiUtils.dpToPx(context, 600.0F);
    }
}
