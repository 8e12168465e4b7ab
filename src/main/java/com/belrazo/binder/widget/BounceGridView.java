package com.belrazo.binder.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

/**
 * A GridView that may be pulled a little past its top and bottom and springs back when let go.
 */
public class BounceGridView extends GridView {

    /** How far (dp) the grid may be pulled past its ends. */
    private static final int MAX_OVERSCROLL_DP = 60;

    private int maxOverscroll;

    public BounceGridView(Context context) {
        super(context);
        init(context);
    }

    public BounceGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BounceGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        maxOverscroll = (int) (MAX_OVERSCROLL_DP * context.getResources().getDisplayMetrics().density);
        setOverScrollMode(View.OVER_SCROLL_ALWAYS);
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
                                   int scrollRangeY, int maxOverScrollX, int maxOverScrollY,
                                   boolean isTouchEvent) {
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                maxOverScrollX, maxOverscroll, isTouchEvent);
    }
}
