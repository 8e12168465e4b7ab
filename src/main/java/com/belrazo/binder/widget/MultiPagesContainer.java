package com.belrazo.binder.widget;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.util.AndroidUtils;

/**
 * Shows the pages of one file: a title bar with the file's name, colored after the file's position
 * in its list, over a grid of the pages (a RecyclerView whose adapter the caller sets).
 */
public class MultiPagesContainer extends LinearLayout {

    /** Title bar colors, picked by position. */
    private static final int[] TITLEBAR_COLORS = {
            0xFF5B8DEF, 0xFF43B581, 0xFFF0A030, 0xFFE5606B, 0xFF8E6BD8, 0xFF3BB3C3
    };

    private TextView titleView;
    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;

    public MultiPagesContainer(Context context) {
        super(context);
        init(context);
    }

    public MultiPagesContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MultiPagesContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        titleView.setPadding(dp(16), 0, dp(16), 0);
        titleView.setBackgroundColor(TITLEBAR_COLORS[0]);
        addView(titleView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44)));

        recyclerView = new RecyclerView(context);
        layoutManager = new GridLayoutManager(context, 3);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setClipToPadding(false);
        recyclerView.setPadding(dp(4), dp(4), dp(4), dp(4));
        addView(recyclerView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    /** Colors the title bar after the position of the file in its list. */
    public void setTitlebarColor(int position) {
        int index = Math.abs(position) % TITLEBAR_COLORS.length;
        titleView.setBackgroundColor(TITLEBAR_COLORS[index]);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0) {
            // as many columns as the adapter's tiles fill: two on a phone, 196 px each on a tablet
            // (PageGridAdapter.setItemLayoutParams)
            int columns = AndroidUtils.isTablet(getContext()) ? Math.max(2, w / 196) : 2;
            if (columns != layoutManager.getSpanCount()) {
                layoutManager.setSpanCount(columns);
            }
        }
    }
}
