/*
 * Stand-in for the QuickAction popup library (net.londatiga.android), which no registry here
 * serves. Written from the app's calls: a PopupWindow shown under an anchor view that lists
 * ActionItems (vertically or horizontally) or shows a content view of the caller's, reports the
 * picked item's position and action id, and tells when it closes.
 */
package net.londatiga.android;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class QuickAction {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    public interface OnActionItemClickListener {
        void onItemClick(QuickAction source, int pos, int actionId);
    }

    public interface OnDismissListener {
        void onDismiss();
    }

    private final Context context;
    private final PopupWindow window;
    private final int orientation;
    private final List<ActionItem> items = new ArrayList<ActionItem>();
    private LinearLayout track;
    private View contentView;
    private OnActionItemClickListener itemClickListener;
    private OnDismissListener dismissListener;

    public QuickAction(Context context, int orientation) {
        this.context = context;
        this.orientation = orientation;
        window = new PopupWindow(context);
        window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setTouchable(true);
        window.setFocusable(true);
        window.setOutsideTouchable(true);
        window.setBackgroundDrawable(new ColorDrawable(0xfff5f5f5));
        window.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (dismissListener != null) {
                    dismissListener.onDismiss();
                }
            }
        });
    }

    /** Shows the caller's view instead of the item list. */
    public void setContentView(View view) {
        contentView = view;
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        window.setContentView(view);
    }

    /** Appends the items to the list, in order. */
    public void addActionItems(List<ActionItem> actionItems) {
        for (ActionItem item : actionItems) {
            addActionItem(item);
        }
    }

    public void addActionItem(final ActionItem item) {
        if (track == null) {
            track = new LinearLayout(context);
            track.setOrientation(orientation == HORIZONTAL ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
            if (orientation == HORIZONTAL) {
                window.setContentView(track);
            } else {
                ScrollView scroller = new ScrollView(context);
                scroller.addView(track);
                window.setContentView(scroller);
            }
        }
        final int pos = items.size();
        items.add(item);
        TextView row = new TextView(context);
        row.setText(item.getTitleResId());
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        int pad = dp(12);
        row.setPadding(dp(16), pad, dp(16), pad);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setClickable(true);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(QuickAction.this, pos, item.getActionId());
                }
                window.dismiss();
            }
        });
        track.addView(row);
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setOnDismissListener(OnDismissListener listener) {
        this.dismissListener = listener;
    }

    /** Shows the popup below the anchor, or above it when there is no room below. */
    public void show(View anchor) {
        View root = window.getContentView();
        if (root == null) {
            return;
        }
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(),
                location[1] + anchor.getHeight());
        root.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int popupWidth = root.getMeasuredWidth();
        int popupHeight = root.getMeasuredHeight();
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = context.getResources().getDisplayMetrics().heightPixels;

        int x = anchorRect.centerX() - popupWidth / 2;
        x = Math.max(0, Math.min(x, screenWidth - popupWidth));
        int y = anchorRect.bottom;
        if (y + popupHeight > screenHeight && anchorRect.top - popupHeight >= 0) {
            y = anchorRect.top - popupHeight;
        }
        window.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
    }

    public void dismiss() {
        window.dismiss();
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }
}
