package com.belrazo.binder.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws a divider under the rows of a vertical RecyclerView. A filter may say, row by row, which
 * rows get one.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    /** Says which rows get a divider. */
    public interface DividerFilter {
        boolean shouldDraw(RecyclerView recyclerView, int position, long itemId);
    }

    private static final int[] ATTRS = new int[]{android.R.attr.listDivider};

    private final Drawable divider;
    private DividerFilter filter;

    /**
     * @param divider the divider to draw; null for the theme's list divider (or a thin grey line)
     */
    public DividerItemDecoration(Context context, Drawable divider) {
        if (divider == null) {
            TypedArray a = context.obtainStyledAttributes(ATTRS);
            divider = a.getDrawable(0);
            a.recycle();
        }
        if (divider == null) {
            divider = new ColorDrawable(0xFFDDDDDD);
        }
        this.divider = divider;
    }

    public void setFilter(DividerFilter filter) {
        this.filter = filter;
    }

    private int height() {
        int h = divider.getIntrinsicHeight();
        return h > 0 ? h : 1;
    }

    private boolean drawsFor(RecyclerView parent, View child) {
        int position = parent.getChildAdapterPosition(child);
        if (position == RecyclerView.NO_POSITION) {
            return false;
        }
        if (filter == null) {
            return true;
        }
        return filter.shouldDraw(parent, position, parent.getChildItemId(child));
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        int count = parent.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = parent.getChildAt(i);
            if (!drawsFor(parent, child)) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
            divider.setBounds(left, top, right, top + height());
            divider.draw(c);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (drawsFor(parent, view)) {
            outRect.set(0, 0, 0, height());
        } else {
            outRect.set(0, 0, 0, 0);
        }
    }
}
