/*
 * Stand-in for the ActionSheet library (com.baoyz.actionsheet), which no registry here serves.
 * Written from the app's calls: a sheet of buttons that slides up at the bottom of the screen, one
 * per ActionItem plus a cancel button. A tap on an item reports that item's action id to the
 * listener; every close reports whether it was a cancel.
 */
package com.baoyz.actionsheet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.FragmentManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import net.londatiga.android.ActionItem;

import java.util.ArrayList;
import java.util.List;

public class ActionSheet {

    public interface ActionSheetListener {
        /** The sheet closed; isCancel is true unless an item was picked. */
        void onDismiss(ActionSheet actionSheet, boolean isCancel);

        /** An item was picked; actionId is that ActionItem's action id. */
        void onOtherButtonClick(ActionSheet actionSheet, int actionId);
    }

    private final Dialog dialog;
    private boolean itemPicked;

    private ActionSheet(final Builder builder) {
        final Context context = builder.context;
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(context, 10);
        panel.setPadding(pad, pad, pad, pad);

        for (final ActionItem item : builder.items) {
            Button button = newButton(context, panel);
            button.setText(item.getTitleResId());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemPicked = true;
                    if (builder.listener != null) {
                        builder.listener.onOtherButtonClick(ActionSheet.this, item.getActionId());
                    }
                    dialog.dismiss();
                }
            });
        }
        Button cancel = newButton(context, panel);
        ((LinearLayout.LayoutParams) cancel.getLayoutParams()).topMargin = pad;
        cancel.setText(builder.cancelTitle != null ? builder.cancelTitle : context.getString(android.R.string.cancel));
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setContentView(panel);
        dialog.setCanceledOnTouchOutside(builder.cancelableOnTouchOutside);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (builder.listener != null) {
                    builder.listener.onDismiss(ActionSheet.this, !itemPicked);
                }
            }
        });
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            window.setWindowAnimations(android.R.style.Animation_InputMethod);
        }
    }

    private static Button newButton(Context context, LinearLayout panel) {
        Button button = new Button(context);
        button.setAllCaps(false);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        button.setBackgroundColor(Color.WHITE);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = 1;
        panel.addView(button, lp);
        return button;
    }

    private static int dp(Context context, int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }

    /** The fragment manager is taken for the library's signature; the sheet is a dialog of its own. */
    public static Builder createBuilder(Context context, FragmentManager fragmentManager) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private final List<ActionItem> items = new ArrayList<ActionItem>();
        private String cancelTitle;
        private boolean cancelableOnTouchOutside;
        private ActionSheetListener listener;

        Builder(Context context) {
            this.context = context;
        }

        public Builder setCancelButtonTitle(String title) {
            this.cancelTitle = title;
            return this;
        }

        public Builder setCancelableOnTouchOutside(boolean cancelable) {
            this.cancelableOnTouchOutside = cancelable;
            return this;
        }

        public Builder setListener(ActionSheetListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setActionItems(List<ActionItem> actionItems) {
            items.clear();
            items.addAll(actionItems);
            return this;
        }

        public ActionSheet show() {
            ActionSheet sheet = new ActionSheet(this);
            sheet.dialog.show();
            return sheet;
        }
    }
}
