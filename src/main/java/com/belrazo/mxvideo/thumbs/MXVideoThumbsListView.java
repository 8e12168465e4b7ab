/*
 * Shows a horizontally scrolling strip of thumbnail views, creating one view for each new roster
 * id it is given and keeping a map from roster id to view. Touches reach a GestureDetector through
 * dispatchTouchEvent. A drag moves mNextX directly, and a fling drives the Scroller. Each layout
 * pass clamps mNextX to the range 0 to mMaxX, shifts every child by the change since the last
 * pass, and posts another layout while the Scroller is still running. When scrolling has stopped
 * and no finger is down, it reports the end of the scroll and tells the listener which items are
 * shown or hidden, using a half-width rule.
 */
package com.belrazo.mxvideo.thumbs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import com.belrazo.mxvideo.MXVideoRoster;
import com.belrazo.mxvideo.main.MXVideoThumbItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MXVideoThumbsListView extends AdapterView<ListAdapter> {

    private static final String TAG = MXVideoThumbsListView.class.getSimpleName();
    protected ListAdapter mAdapter;
    /**
     * Nothing here moves this from -1, so a tap position works out to the child's index.
     */
    private int mLeftViewIndex = -1;
    private int mRightViewIndex = 0;
    /**
     * The offset applied at the last layout; onLayout shifts the children by the difference
     * between this and mNextX, then copies mNextX into it.
     */
    protected int mCurrentX;
    protected int mNextX;
    /**
     * The largest allowed scroll offset: total content width minus this view's width, or 0 when
     * everything fits.
     */
    private int mMaxX = 0;
    /**
     * The left edge of the first child; it drops by 50 when the scroll offset rises by 50.
     */
    private int mDisplayOffset = 0;
    protected Scroller mItemsScroller;
    private GestureDetector mGesture;
    OnItemChangedListener mItemChangedListener;
    /**
     * Keyed by roster id, so adding the same roster again reuses its view instead of creating a
     * second one.
     */
    private Map<String, View> mAllViewItemsMap = new HashMap<String, View>();
    OnItemClickListener mOnItemClickedListener;
    OnVideoThumbsListListener mOnListener;
    private List<MXVideoRoster> mRosters = new ArrayList<MXVideoRoster>();
    /**
     * Holds the right edge from the previous layout and stays 0 until the first one, so the scroll
     * limit is not recomputed on that first pass.
     */
    private int mOldRight = 0;
    boolean mIsScrolling = false;
    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL; while it is set, onLayout does not
     * report the end of a scroll.
     */
    private boolean mIsDragging = false;
    int mSelectedIndex = -1;

    public interface OnItemChangedListener {
        void onItemDisplay(MXVideoThumbItem item);

        void onItemHidden(MXVideoThumbItem item);
    }

    public void setOnItemChangedListener(OnItemChangedListener listener) {
        this.mItemChangedListener = listener;
    }

    public MXVideoThumbsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public static interface OnVideoThumbsListListener {
        public void onScrollStarted();

        public void onScrollEnded();
    }

    public MXVideoThumbsListView(Context context) {
        super(context);
        initView();
    }

    public void setOnVideoListViewListener(OnVideoThumbsListListener l) {
        this.mOnListener = l;
    }

    /**
     * Views are torn down only if the previous list was non-empty. The list passed in is kept as
     * is and then walked to add each roster.
     */
    public void setRosters(List<MXVideoRoster> items) {

        // remove data first
        if (mRosters.size() > 0) {
            mAllViewItemsMap.clear();
            for (int i = 0; i < getChildCount(); i++) {
                // not display view
                if (mItemChangedListener != null) {
                    // Each child is reported hidden before all children are removed, so the
                    // listener still receives the live view.
                    mItemChangedListener.onItemHidden((MXVideoThumbItem) getChildAt(i));
                }
            }
            removeAllViewsInLayout();
        }

        mRosters = items;

        if (null != mRosters) {
            for (MXVideoRoster roster : mRosters) {
                onRosterAdded(roster);
            }
        }

    }

    /**
     * Assumes every child is as wide as the first: 5 items 120 wide in a 400-wide view give 600 -
     * 400 = 200.
     */
    private void recalculateMaxX() {
        if (mRosters.size() > 0 && getChildCount() > 0) {
            int width = getChildAt(0).getMeasuredWidth() * mRosters.size();
            if (width > getWidth()) {
                mMaxX = width - getWidth();
            } else {
                mMaxX = 0;
            }
        } else {
            mMaxX = 0;
        }
    }

    /**
     * afterViewIndex is only logged; the view gets wrap-content size in both directions.
     */
    protected View newView(int afterViewIndex) {
        Log.d(TAG, "newView position=" + afterViewIndex);
        MXVideoThumbItem newView = new MXVideoThumbItem(getContext());

        newView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return newView;
    }

    /**
     * The position comes from indexOf, so the roster should already be in mRosters. A missing
     * roster gives -1, which addViewInLayout treats as appending at the end.
     */
    public void onRosterAdded(MXVideoRoster item) {

        int width = 0;

        View view = mAllViewItemsMap.get(item.getRosterId());
        if (null == view) {
            int position = mRosters.indexOf(item);
            MXVideoThumbItem newChild = (MXVideoThumbItem) newView(position);
            mAllViewItemsMap.put(item.getRosterId(), newChild);

            addAndMeasureChild(newChild, position);

            newChild.setRoster(item);
            width = newChild.getMeasuredWidth();
        } else {
            width = view.getMeasuredWidth();
        }

        // The limit uses the newly measured child's width for every roster. When the roster
        // already has a view, that view's width is used.
        mMaxX = width * mRosters.size();

        if (mMaxX > getWidth()) {
            mMaxX = mMaxX - getWidth();
        } else {
            mMaxX = 0;
        }

        this.onDataChanged();
    }

    /**
     * Only rosters that already have a view are updated; unknown ids are ignored.
     */
    public void onRosterUpdated(MXVideoRoster item) {

        if (null == item) {
            Log.w(TAG, "onRosterUpdated roster is null");
            return;
        }

        MXVideoThumbItem child = (MXVideoThumbItem) mAllViewItemsMap.get(item.getRosterId());
        if (null != child) {
            child.setRoster(item);
            this.onDataChanged();
        }

    }

    /**
     * Lowers the limit by the removed view's width and floors it at 0; for example, a limit of 60
     * minus a width of 120 gives 0.
     */
    public void onRosterRemoved(final MXVideoRoster item) {
        if (null == item) {
            Log.w(TAG, "onRosterUpdated roster is null");
            return;
        }

        View view = mAllViewItemsMap.get(item.getRosterId());
        if (null != view) {
            mMaxX -= view.getMeasuredWidth();
            if (mMaxX < 0) {
                mMaxX = 0;
            }
            mAllViewItemsMap.remove(item.getRosterId());
            if (mItemChangedListener != null) {
                mItemChangedListener.onItemHidden((MXVideoThumbItem) view);
            }
            removeViewInLayout(view);
            this.onDataChanged();
        }
    }

    private void onDataChanged() {
        invalidate();
        requestLayout();
    }

    /**
     * Resets all scroll state and builds the Scroller and the gesture detector that the other
     * methods rely on.
     */
    private synchronized void initView() {
        mLeftViewIndex = -1;
        mRightViewIndex = 0;
        mDisplayOffset = 0;
        mCurrentX = 0;
        mNextX = 0;
        mMaxX = 0;
        mItemsScroller = new Scroller(getContext());
        mGesture = new GestureDetector(getContext(), mOnGesture);
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void setOnItemSelectedListener(OnItemSelectedListener listener) {

    }

    @Override
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickedListener = listener;
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {

        // position not really work in this arch, because it is list view and position can be changed.
        Log.d(TAG, "setSelection position=" + position);
        // The value is stored only for getSelectedItemPosition; it does not scroll or highlight
        // anything.
        mSelectedIndex = position;

    }

    @Override
    public int getSelectedItemPosition() {
        return mSelectedIndex;
    }

    @Override
    public ListAdapter getAdapter() {
        return null;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // do nothing
    }

    /**
     * Order matters: the limit is recomputed first, then the Scroller advances mNextX, then mNextX
     * is clamped, and only then are the children moved.
     */
    @Override
    protected synchronized void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // right is changed, means width is changed.
        if (0 != mOldRight && mOldRight != right) {
            recalculateMaxX();
        }
        mOldRight = right;

        // While a fling or scrollTo animation is running, each layout pass pulls the next offset
        // from the Scroller.
        if (mItemsScroller.computeScrollOffset()) {
            mNextX = mItemsScroller.getCurrX();
        }

        if (mNextX < 0) {
            mNextX = 0;
            forceStopScroll();
        }

        if (mNextX > mMaxX) {
            mNextX = mMaxX;
            forceStopScroll();
        }

        // Example: with mCurrentX 0 and mNextX 50, dx is -50, so every child moves 50 pixels left.
        int dx = mCurrentX - mNextX;

        Log.d(TAG, "onLayout currentX=" + mCurrentX + " mNextX=" + mNextX + " dx=" + dx);

        positionItems(dx);

        mCurrentX = mNextX;

        if (!mItemsScroller.isFinished()) {
            // This is posted rather than requested directly because the call runs inside a layout
            // pass; each posted pass advances the animation by one step.
            post(mAsyncRequestLayout);
        } else if (!mIsDragging) {
            // This runs on every finished layout while no finger is down, including ones triggered only by data changes,
            // so listeners get repeated visibility updates.
            Log.w(TAG, "onLayout scroll is finished");
            // this occurres with dataChanged, and then need to notify scrool end.
            onScrollEnded();
        }
    }

    private Runnable mAsyncRequestLayout = new Runnable() {

        @Override
        public void run() {
            requestLayout();
        }
    };

    /**
     * Also clears mIsScrolling, so the next drag fires onScrollStarted again.
     */
    private void onScrollEnded() {
        Log.d(TAG, "onScrollEnded mLeftViewIndex=" + mLeftViewIndex + " mRightViewIndex="
                + mRightViewIndex + " adapter=" + mRosters.size() + " viewCnt=" + getChildCount());
        mIsScrolling = false;
        if (mOnListener != null) {
            mOnListener.onScrollEnded();
        }

        if (mItemChangedListener == null) {
            return;
        }

        // find item less 50% in view,means not in view, then need to stop
        for (int i = 0; i < getChildCount(); i++) {
            MXVideoThumbItem item = (MXVideoThumbItem) getChildAt(i);

            int halfWidth = item.getWidth() / 2;
            // An item counts as shown only if more than half of it lies inside the view. For
            // example, with a width of 100 at left -60 and right 40, 40 - 50 = -10 is not above 0,
            // so the item is hidden.
            boolean visible = (item.getRight() - halfWidth > 0 && (halfWidth + item.getLeft() < getWidth()));
            if (!visible) {
                mItemChangedListener.onItemHidden(item);
            } else {
                mItemChangedListener.onItemDisplay(item);
            }
        }
    }

    /**
     * Missing layout params fall back to fill-parent. Indexes past the current child count are
     * skipped without adding the view.
     */
    private void addAndMeasureChild(View child, int afterViewIndex) {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        if (params == null) {
            params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        }

        if (afterViewIndex <= getChildCount()) {
            addViewInLayout(child, afterViewIndex, params, true);

            // Children are measured no larger than this view's current size.
            final int itemWidth = MeasureSpec.makeMeasureSpec(getWidth(),
                    MeasureSpec.AT_MOST);
            final int itemHeight = MeasureSpec.makeMeasureSpec(getHeight(),
                    MeasureSpec.AT_MOST);
            child.measure(itemWidth, itemHeight);
        }
    }

    /**
     * Lays the children out side by side in child order, starting at mDisplayOffset, each
     * top-aligned at 0 and sized to its measured width and height.
     */
    private void positionItems(final int dx) {

        if (getChildCount() > 0) {
            mDisplayOffset += dx;
            int left = mDisplayOffset;
            Log.d(TAG, "TAG mDisplayOffset=" + mDisplayOffset);
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                int childWidth = child.getMeasuredWidth();
                child.layout(left, 0, left + childWidth, child.getMeasuredHeight());
                left += childWidth;
            }
        }
    }

    /**
     * Animates from the current target to x. Out-of-range values are cut to the 0 to mMaxX range
     * in onLayout, which also stops the animation there.
     */
    public synchronized void scrollTo(int x) {
        mItemsScroller.startScroll(mNextX, 0, x - mNextX, 0);
        requestLayout();
    }

    /**
     * Requesting a layout on release lets onLayout report the scroll end once mIsDragging is
     * false. The detector's return value decides whether this view consumes the event.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            mIsDragging = true;
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mIsDragging = false;
            requestLayout();
        }
        return mGesture.onTouchEvent(ev);
    }

    protected boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        synchronized (MXVideoThumbsListView.this) {
            // The velocity is negated because a finger moving right should lower the scroll
            // offset; the Scroller keeps the result between 0 and mMaxX.
            mItemsScroller.fling(mNextX, 0, (int) -velocityX, 0, 0, mMaxX, 0, 0);
        }
        requestLayout();

        return true;
    }

    protected boolean onDown(MotionEvent e) {
        forceStopScroll();
        return true;
    }

    /**
     * The follow-up layout, which can report the scroll end, is requested only when a scroll
     * listener is set.
     */
    public void forceStopScroll() {
        mItemsScroller.forceFinished(true);
        if (mOnListener != null) {
            requestLayout();
        }
    }

    private GestureDetector.OnGestureListener mOnGesture = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            return MXVideoThumbsListView.this.onDown(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return MXVideoThumbsListView.this.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            synchronized (MXVideoThumbsListView.this) {
                // distanceX is positive when the finger moves left, which raises the offset and
                // shifts the content left.
                mNextX += (int) distanceX;
            }
            if (!mIsScrolling) {
                mIsScrolling = true;
                if (mOnListener != null) {
                    mOnListener.onScrollStarted();
                }
            }
            requestLayout();
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {

            // Tap coordinates are compared with child bounds in this view's coordinate space, and
            // the first child that contains the point wins.
            Rect viewRect = new Rect();
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                int left = child.getLeft();
                int right = child.getRight();
                int top = child.getTop();
                int bottom = child.getBottom();
                viewRect.set(left, top, right, bottom);
                if (viewRect.contains((int) e.getX(), (int) e.getY())) {
                    if (mOnItemClickedListener != null) {
                        int position = mLeftViewIndex + 1 + i;
                        mOnItemClickedListener.onItemClick(MXVideoThumbsListView.this, child,
                                position, position);

                        // The selection is updated only when a click listener is set.
                        mSelectedIndex = position;
                        requestLayout();
                    }
                    break;
                }

            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Keeps the default double-tap handling and only adds a log line.
            boolean handled = super.onDoubleTap(e);
            Log.d("HoritonztailList", "TTT onDoubleTap e=" + e);
            return handled;
        }

    };

}
