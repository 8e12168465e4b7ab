/*
 * ViewPager for document pages that records whether the current page was last set from code or by
 * touch. It tracks its scroll state through its own page listener and decides, on each move,
 * whether a swipe may be taken from the page's content. Interception depends on the paging lock,
 * on the global editor state, and on whether the adapter's primary PageFragment is ready, is a web
 * or URL page, or can scroll at the touch point. A down touch on an empty pager posts a Token on
 * the shared bus.
 */
package com.belrazo.binder.pageview;

import android.content.Context;
import android.graphics.Point;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.belrazo.binder.BusHolder;
import com.belrazo.binder.message.Token;
import com.belrazo.binder.overlay.EditorState;
import com.belrazo.binder.overlay.PageFragment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PagesViewPager extends ViewPager {

    private static final String TAG = PagesViewPager.class.getSimpleName();
    private static Logger LOG = LoggerFactory.getLogger(PagesViewPager.class);
    // whether the current item was last set from code rather than by touch
    private boolean changedByCode = true;
    /**
     * Point of the last down touch, zeroed on up; only x is used, for the touch slop check.
     */
    private Point touchStart = new Point();
    private boolean pageSwitchEnabled = true;
    // the pager's scroll state, as its page change listeners last heard it
    private int scrollState = SCROLL_STATE_IDLE;

    public PagesViewPager(Context context) {
        super(context);
        // Registered in both constructors so isScrolling works however the view is created.
        addOnPageChangeListener(new ScrollStateListener());
    }

    public PagesViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnPageChangeListener(new ScrollStateListener());
    }

    /**
     * True while the pager is dragged or settles on a page.
     */
    public boolean isScrolling() {
        return scrollState != SCROLL_STATE_IDLE;
    }

    /**
     * The page shown was deleted. The position change that follows comes from the new page list,
     * not from a touch, so it counts as set from code.
     */
    public void onPageRemoved() {
        changedByCode = true;
    }

    public boolean isChangedByCode() {
        return this.changedByCode;
    }

    public void resetChangedByCode() {
        this.changedByCode = false;
    }

    /**
     * True while swiping to another page is switched off.
     */
    public boolean isPagingLocked() {
        return !pageSwitchEnabled;
    }

    public void setPageSwitchEnabled(boolean enabled) {
        this.pageSwitchEnabled = enabled;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // The Token is posted on the down touch only, once per gesture.
        if (getAdapter().getCount() == 0 && event.getAction() == MotionEvent.ACTION_DOWN) {
            Token go = new Token(111);
            BusHolder.getInstance().post(go);
        }

        // If ViewPager throws IllegalArgumentException the error is printed and the event counts
        // as consumed.
        boolean result = true;
        try {
            result = super.onTouchEvent(event);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
        return result;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // From a down touch on, page changes count as by touch until setCurrentItem or
            // onPageRemoved sets the flag again.
            resetChangedByCode();
            touchStart.x = (int) event.getX();
            touchStart.y = (int) event.getY();
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            touchStart.x = 0;
            touchStart.y = 0;
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // When locked, moves are never intercepted, so the child keeps the gesture and the
            // pager cannot swipe.
            if (!pageSwitchEnabled) {
                return false;
            }
            // While editing, a ready page never loses moves to the pager. Otherwise the pager
            // takes the gesture only where the fragment cannot scroll at that point, and it always
            // does when there is no fragment.
            if (EditorState.getInstance().isEditing()) {
                if (getPrimaryFragment() != null && getPrimaryFragment().isPageReady()) {
                    return false;
                } else {
                    return !canScrollAt(event);
                }
            }
            if (shouldBlockSwipe()) {
                int minDistanceX = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                Point pt = new Point((int) event.getX(), (int) event.getY());
                // Takes the gesture once horizontal travel reaches the touch slop. With a 16 px
                // slop, a move from x=100 to x=120 gives 20 ≥ 16 and returns true; vertical travel
                // is ignored.
                if (Math.abs(pt.x - touchStart.x) >= minDistanceX) {
                    return true;
                }
                return false;
            }
        }

        return super.onInterceptTouchEvent(event);
    }

    /**
     * Web or URL pages and ready pages allow swipes. A page not yet ready blocks them, and so does
     * a missing adapter or primary fragment.
     */
    protected boolean shouldBlockSwipe() {
        PagesViewPagerAdapter adapter = (PagesViewPagerAdapter) getAdapter();
        if (adapter != null) {
            PageFragment fragment = (PageFragment) adapter.getPrimaryFragment();
            if (fragment != null && fragment.isWebOrUrlPage()) {
                return false;
            }
            if (fragment != null) {
                return !fragment.isPageReady();
            }
        }
        return true;
    }

    protected PageFragment getPrimaryFragment() {
        PagesViewPagerAdapter adapter = (PagesViewPagerAdapter) getAdapter();
        if (adapter != null) {
            return (PageFragment) adapter.getPrimaryFragment();
        }
        return null;
    }

    /**
     * Reports false when no fragment exists; the caller then intercepts.
     */
    protected boolean canScrollAt(MotionEvent event) {
        PagesViewPagerAdapter adapter = (PagesViewPagerAdapter) getAdapter();
        if (adapter != null) {
            PageFragment fragment = (PageFragment) adapter.getPrimaryFragment();
            if (fragment != null) {
                return fragment.canScrollBy((int) event.getX(), (int) event.getY());
            }
        }
        return false;
    }

    @Override
    public void setCurrentItem(int item) {
        LOG.debug("{} setCurrentItem position={}", TAG, item);
        super.setCurrentItem(item);
        // Set after the base call returns, so listeners called from inside it still see the
        // previous value.
        changedByCode = true;
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        LOG.debug(TAG, "setCurrentItem position=" + item + " changedByCode=" + smoothScroll);
        // The flag only sets changedByCode. The base one-argument call is ViewPager's own, not the
        // override above, so it does not reset the flag.
        changedByCode = smoothScroll;
        super.setCurrentItem(item);
    }

    /**
     * Keeps scrollState; it sits beside the fragment's own listener, which setOnPageChangeListener
     * replaces without removing this one.
     */
    private class ScrollStateListener extends SimpleOnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;
        }
    }
}
