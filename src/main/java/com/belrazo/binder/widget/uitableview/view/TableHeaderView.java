package com.belrazo.binder.widget.uitableview.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.widget.uitableview.model.IndexPath;

/**
 * The header of a table section: its title in small grey capitals, or a gap when it has none.
 */
public class TableHeaderView extends LinearLayout {

    private final TextView titleView;
    private IndexPath indexPath;

    public TableHeaderView(Context context, IndexPath indexPath) {
        super(context);
        this.indexPath = indexPath;
        setOrientation(VERTICAL);
        int pad = dp(16);
        titleView = new TextView(context);
        titleView.setTextColor(Color.GRAY);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        titleView.setAllCaps(true);
        titleView.setGravity(Gravity.BOTTOM);
        titleView.setPadding(pad, dp(12), pad, dp(6));
        addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setTitle(null);
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    public void setTitle(String title) {
        titleView.setText(title);
        if (TextUtils.isEmpty(title)) {
            // no title: a gap between the sections
            titleView.setPadding(titleView.getPaddingLeft(), dp(10), titleView.getPaddingRight(), 0);
        } else {
            titleView.setPadding(titleView.getPaddingLeft(), dp(12), titleView.getPaddingRight(), dp(6));
        }
    }

    public String getTitle() {
        return titleView.getText().toString();
    }

    public TextView getTitleView() {
        return titleView;
    }

    public IndexPath getIndexPath() {
        return indexPath;
    }

    public void setIndexPath(IndexPath indexPath) {
        this.indexPath = indexPath;
    }
}
