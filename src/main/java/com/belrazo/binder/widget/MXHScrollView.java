package com.belrazo.binder.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * A HorizontalScrollView that asks its listener whether it may scroll: while the listener locks
 * it, touches go to its content and it doesn't scroll.
 */
public class MXHScrollView extends HorizontalScrollView {

    public interface OnScrollListener {

        /** Whether the view may scroll now. */
        boolean canScroll(MXHScrollView scrollView);

        /** Whether horizontal scrolling is locked now; by default, when it may not scroll. */
        default boolean isHorizontalScrollLocked(MXHScrollView scrollView) {
            return !canScroll(scrollView);
        }

        /** The view scrolled; l and t are its new scroll offsets. */
        void onScrollChanged(int l, int t);
    }

    private OnScrollListener scrollListener;

    public MXHScrollView(Context context) {
        super(context);
    }

    public MXHScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MXHScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnHScrollListener(OnScrollListener listener) {
        this.scrollListener = listener;
    }

    /** Locked also while its content is no wider than itself, so a sideways drag goes to its parent (the pager). */
    private boolean isLocked() {
        return scrollListener != null && scrollListener.isHorizontalScrollLocked(this) || !canScrollHorizontally(1) && !canScrollHorizontally(-1);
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
