/*
 * Stand-in for the HListView library's AbsHListView (it.sephiroth.android.library.widget), which
 * no registry here serves. Written from the app's calls: a horizontally scrolling list of adapter
 * views. It lays out only the visible items, binds a shown item again only when the adapter's data
 * changed, reuses views that scroll off, scrolls and flings by touch, reports taps as item clicks,
 * and keeps a single or multiple choice of checked items (shown through Checkable or the activated
 * state).
 */
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.OverScroller;

import java.util.ArrayList;

public abstract class AbsHListView extends AdapterView<ListAdapter> {

    /** Layout params of the list's item views. */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    private ListAdapter adapter;
    private int firstPosition;
    private int firstLeft;
    private int choiceMode = ListView.CHOICE_MODE_NONE;
    private final SparseBooleanArray checkStates = new SparseBooleanArray();
    private final SparseArray<ArrayList<View>> scrap = new SparseArray<ArrayList<View>>();
    /** The shown items' views by position, kept through a layout pass while the data stay the same. */
    private final SparseArray<View> kept = new SparseArray<View>();
    private boolean dataChanged = true;
    /** The position of the first shown view, as last laid out. */
    private int shownFirst;
    private final OverScroller scroller;
    private final GestureDetector gestureDetector;
    private final int touchSlop;
    private float downX;
    private float downY;
    private boolean dragging;
    private int lastFlingX;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataChanged = true;
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    public AbsHListView(Context context) {
        this(context, null);
    }

    public AbsHListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AbsHListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        scroller = new OverScroller(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                scrollListBy((int) distanceX);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                lastFlingX = 0;
                scroller.fling(0, 0, (int) -velocityX, 0, Integer.MIN_VALUE / 2, Integer.MAX_VALUE / 2, 0, 0);
                postInvalidateOnAnimation();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                int index = childIndexAt((int) e.getX(), (int) e.getY());
                if (index >= 0 && adapter != null) {
                    int position = firstPosition + index;
                    if (adapter.isEnabled(position)) {
                        performItemClick(getChildAt(index), position, adapter.getItemId(position));
                    }
                }
                return true;
            }
        });
        setWillNotDraw(false);
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter newAdapter) {
        if (adapter != null) {
            adapter.unregisterDataSetObserver(observer);
        }
        adapter = newAdapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        scrap.clear();
        dataChanged = true;
        checkStates.clear();
        firstPosition = 0;
        firstLeft = getPaddingLeft();
        removeAllViewsInLayout();
        requestLayout();
        invalidate();
    }

    public void setChoiceMode(int mode) {
        choiceMode = mode;
        checkStates.clear();
        refreshCheckedViews();
    }

    public int getChoiceMode() {
        return choiceMode;
    }

    /** Checks or unchecks the item at position; in single choice mode checking clears the others. */
    public void setItemChecked(int position, boolean value) {
        if (choiceMode == ListView.CHOICE_MODE_NONE) {
            return;
        }
        if (choiceMode == ListView.CHOICE_MODE_SINGLE && value) {
            checkStates.clear();
        }
        checkStates.put(position, value);
        refreshCheckedViews();
    }

    public boolean isItemChecked(int position) {
        return checkStates.get(position);
    }

    /** The checked position in single choice mode, else INVALID_POSITION. */
    public int getCheckedItemPosition() {
        if (choiceMode == ListView.CHOICE_MODE_SINGLE) {
            for (int i = 0; i < checkStates.size(); i++) {
                if (checkStates.valueAt(i)) {
                    return checkStates.keyAt(i);
                }
            }
        }
        return INVALID_POSITION;
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {
        if (choiceMode == ListView.CHOICE_MODE_SINGLE) {
            setItemChecked(position, true);
        } else if (choiceMode == ListView.CHOICE_MODE_MULTIPLE) {
            setItemChecked(position, !isItemChecked(position));
        }
        return super.performItemClick(view, position, id);
    }

    /** Scrolls so that the item at position is the first one shown (as far as the end allows). */
    @Override
    public void setSelection(int position) {
        if (adapter == null || position < 0 || position >= adapter.getCount()) {
            return;
        }
        scroller.forceFinished(true);
        firstPosition = position;
        firstLeft = getPaddingLeft();
        if (getWidth() > 0) {
            layoutChildren();
            invalidate();
        } else {
            requestLayout();
        }
    }

    /** The view of the checked item while it is shown, else null. */
    @Override
    public View getSelectedView() {
        int checked = getCheckedItemPosition();
        if (checked == INVALID_POSITION) {
            return null;
        }
        return getChildAt(checked - firstPosition);
    }

    @Override
    public int getFirstVisiblePosition() {
        return firstPosition;
    }

    @Override
    public int getLastVisiblePosition() {
        return firstPosition + getChildCount() - 1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int height = heightSize;
        if (heightMode != MeasureSpec.EXACTLY) {
            int childHeight = 0;
            if (adapter != null && adapter.getCount() > 0) {
                View child = obtainView(0);
                measureChild(child, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                childHeight = child.getMeasuredHeight();
                addScrap(0, child);
            }
            height = childHeight + getPaddingTop() + getPaddingBottom();
            if (heightMode == MeasureSpec.AT_MOST) {
                height = Math.min(height, heightSize);
            }
        }
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            widthSize = getSuggestedMinimumWidth();
        }
        setMeasuredDimension(widthSize, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        layoutChildren();
    }

    /** Lays the visible items out from firstPosition at firstLeft, keeping both ends in view. */
    private void layoutChildren() {
        keepShown();
        if (adapter == null || adapter.getCount() == 0) {
            firstPosition = 0;
            firstLeft = getPaddingLeft();
            scrapKept();
            return;
        }
        int count = adapter.getCount();
        firstPosition = Math.max(0, Math.min(firstPosition, count - 1));
        normalizeStart();
        fill();
        // A gap after the last item pulls the items back right, as far as the first one allows.
        int rightEdge = getWidth() - getPaddingRight();
        int lastRight = getChildCount() > 0 ? getChildAt(getChildCount() - 1).getRight() : 0;
        if (getLastVisiblePosition() == count - 1 && lastRight < rightEdge
                && (firstPosition > 0 || firstLeft < getPaddingLeft())) {
            keepShown();
            firstLeft += rightEdge - lastRight;
            normalizeStart();
            fill();
        }
        scrapKept();
    }

    /** Takes the shown views off: kept by position for this pass, or to the scrap when the data changed. */
    private void keepShown() {
        if (dataChanged) {
            recycleAll();
            dataChanged = false;
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            kept.put(shownFirst + i, getChildAt(i));
        }
        removeAllViewsInLayout();
    }

    /** Puts the kept views that the pass did not show again in the scrap. */
    private void scrapKept() {
        for (int i = 0; i < kept.size(); i++) {
            addScrap(kept.keyAt(i), kept.valueAt(i));
        }
        kept.clear();
    }

    /** Moves firstPosition back while there is room before it, and never leaves a gap at the start. */
    private void normalizeStart() {
        while (firstLeft > getPaddingLeft() && firstPosition > 0) {
            firstPosition--;
            firstLeft -= measuredWidthOf(firstPosition);
        }
        if (firstPosition == 0 && firstLeft > getPaddingLeft()) {
            firstLeft = getPaddingLeft();
        }
        int count = adapter.getCount();
        while (firstPosition < count - 1) {
            int width = measuredWidthOf(firstPosition);
            if (firstLeft + width > getPaddingLeft()) {
                break;
            }
            firstLeft += width;
            firstPosition++;
        }
    }

    private void fill() {
        int count = adapter.getCount();
        int left = firstLeft;
        int rightEdge = getWidth() - getPaddingRight();
        int top = getPaddingTop();
        shownFirst = firstPosition;
        for (int position = firstPosition; position < count && left < rightEdge; position++) {
            View child = obtainView(position);
            measureChild(child, MeasureSpec.makeMeasureSpec(getHeight() - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY));
            addViewInLayout(child, -1, child.getLayoutParams(), true);
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            applyCheckState(child, position);
            left += child.getMeasuredWidth();
        }
    }

    private void scrollListBy(int dx) {
        if (dx == 0 || adapter == null || getChildCount() == 0) {
            return;
        }
        firstLeft -= dx;
        layoutChildren();
        invalidate();
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            int x = scroller.getCurrX();
            scrollListBy(x - lastFlingX);
            lastFlingX = x;
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                gestureDetector.onTouchEvent(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(ev.getX() - downX) > touchSlop
                        && Math.abs(ev.getX() - downX) > Math.abs(ev.getY() - downY)) {
                    dragging = true;
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !dragging
                && Math.abs(ev.getX() - downX) > touchSlop && getParent() != null) {
            dragging = true;
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
        }
        return gestureDetector.onTouchEvent(ev) || super.onTouchEvent(ev);
    }

    private int childIndexAt(int x, int y) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
                return i;
            }
        }
        return -1;
    }

    private View obtainView(int position) {
        View shown = kept.get(position);
        if (shown != null) {
            kept.remove(position);
            return shown;
        }
        View convertView = null;
        int type = adapter.getItemViewType(position);
        if (type >= 0) {
            ArrayList<View> views = scrap.get(type);
            if (views != null && !views.isEmpty()) {
                convertView = views.remove(views.size() - 1);
            }
        }
        View child = adapter.getView(position, convertView, this);
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        if (lp == null) {
            child.setLayoutParams(generateDefaultLayoutParams());
        } else if (!checkLayoutParams(lp)) {
            child.setLayoutParams(generateLayoutParams(lp));
        }
        return child;
    }

    private void addScrap(int position, View child) {
        int type = adapter.getItemViewType(position);
        if (type < 0) {
            return;
        }
        ArrayList<View> views = scrap.get(type);
        if (views == null) {
            views = new ArrayList<View>();
            scrap.put(type, views);
        }
        views.add(child);
    }

    private void recycleAll() {
        int count = adapter != null ? adapter.getCount() : 0;
        for (int i = 0; i < getChildCount(); i++) {
            int position = firstPosition + i;
            if (position < count) {
                addScrap(position, getChildAt(i));
            }
        }
        removeAllViewsInLayout();
    }

    private int measuredWidthOf(int position) {
        View shown = kept.get(position);
        View child = shown != null ? shown : obtainView(position);
        measureChild(child, MeasureSpec.makeMeasureSpec(Math.max(0, getHeight() - getPaddingTop() - getPaddingBottom()), MeasureSpec.EXACTLY));
        if (shown == null) {
            addScrap(position, child);
        }
        return child.getMeasuredWidth();
    }

    private void measureChild(View child, int parentHeightSpec) {
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        int widthSpec = lp.width > 0
                ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int heightSpec;
        if (lp.height > 0) {
            heightSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
        } else if (lp.height == ViewGroup.LayoutParams.MATCH_PARENT
                && MeasureSpec.getMode(parentHeightSpec) == MeasureSpec.EXACTLY) {
            heightSpec = parentHeightSpec;
        } else if (MeasureSpec.getMode(parentHeightSpec) == MeasureSpec.EXACTLY) {
            heightSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(parentHeightSpec), MeasureSpec.AT_MOST);
        } else {
            heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        child.measure(widthSpec, heightSpec);
    }

    private void applyCheckState(View child, int position) {
        if (choiceMode == ListView.CHOICE_MODE_NONE) {
            return;
        }
        boolean checked = checkStates.get(position);
        if (child instanceof Checkable) {
            ((Checkable) child).setChecked(checked);
        } else {
            child.setActivated(checked);
        }
    }

    private void refreshCheckedViews() {
        for (int i = 0; i < getChildCount(); i++) {
            applyCheckState(getChildAt(i), firstPosition + i);
        }
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }
}
