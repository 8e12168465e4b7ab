package com.belrazo.binder.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A vertical ScrollView that asks its listener whether it may scroll: while the listener locks
 * it, touches go to its content and it doesn't scroll.
 */
public class MXScrollView extends ScrollView {

    public interface OnScrollListener {

        /** Whether the view may scroll now. */
        boolean canScroll(MXScrollView scrollView);

        /** Whether vertical scrolling is locked now; by default, when it may not scroll. */
        default boolean isVerticalScrollLocked(MXScrollView scrollView) {
            return !canScroll(scrollView);
        }

        /** The view scrolled; l and t are its new scroll offsets. */
        void onScrollChanged(int l, int t);
    }

    private OnScrollListener scrollListener;

    public MXScrollView(Context context) {
        super(context);
    }

    public MXScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MXScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnVScrollListener(OnScrollListener listener) {
        this.scrollListener = listener;
    }

    private boolean isLocked() {
        return scrollListener != null && scrollListener.isVerticalScrollLocked(this);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            scrollListener.onScrollChanged(l, t);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (isLocked()) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (isLocked()) {
            return false;
        }
        return super.onTouchEvent(ev);
    }
}
