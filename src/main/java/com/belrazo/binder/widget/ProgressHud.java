package com.belrazo.binder.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A small progress dialog (spinner with an optional message) shown over an activity. At most one
 * is shown at a time: showing a new one replaces the one shown before. All calls may come from
 * any thread; the dialog itself is handled on the main thread.
 */
public class ProgressHud {

    private static final Object LOCK = new Object();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static HudDialog current;

    private ProgressHud() {
    }

    /** The dialog itself: a dark rounded box with a spinner and the message under it. */
    private static class HudDialog extends Dialog {

        private final Activity owner;
        private final TextView messageView;

        HudDialog(Activity activity, CharSequence message, boolean cancelable,
                            boolean cancelOnTouchOutside) {
            super(activity);
            this.owner = activity;
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            int padding = dp(activity, 20);
            LinearLayout content = new LinearLayout(activity);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setGravity(Gravity.CENTER);
            content.setPadding(padding, padding, padding, padding);
            content.setMinimumWidth(dp(activity, 100));
            content.setMinimumHeight(dp(activity, 100));
            GradientDrawable background = new GradientDrawable();
            background.setColor(0xCC000000);
            background.setCornerRadius(dp(activity, 10));
            content.setBackground(background);

            ProgressBar spinner = new ProgressBar(activity);
            spinner.setIndeterminate(true);
            content.addView(spinner, new LinearLayout.LayoutParams(dp(activity, 40), dp(activity, 40)));

            messageView = new TextView(activity);
            messageView.setTextColor(Color.WHITE);
            messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            messageView.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = dp(activity, 10);
            content.addView(messageView, lp);
            setMessage(message);

            setContentView(content);
            Window window = getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setGravity(Gravity.CENTER);
            }
            setCancelable(cancelable);
            setCanceledOnTouchOutside(cancelOnTouchOutside);
            setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    synchronized (LOCK) {
                        if (current == HudDialog.this) {
                            current = null;
                        }
                    }
                }
            });
        }

        private static int dp(Context context, int value) {
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                    context.getResources().getDisplayMetrics());
        }

        /** Sets the text under the spinner; none hides the text. */
        public void setMessage(CharSequence message) {
            messageView.setText(message);
            messageView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
        }
    }

    private static Activity activityOf(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    private static void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            MAIN.post(r);
        }
    }

    private static void showHud(final Context context, final CharSequence message,
                                final boolean cancelable, final boolean cancelOnTouchOutside) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Activity activity = activityOf(context);
                synchronized (LOCK) {
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }
                    if (current != null && current.owner == activity && current.isShowing()) {
                        current.setMessage(message);
                        current.setCancelable(cancelable);
                        current.setCanceledOnTouchOutside(cancelOnTouchOutside);
                        return;
                    }
                    dismissCurrent();
                    HudDialog hud = new HudDialog(activity, message, cancelable, cancelOnTouchOutside);
                    current = hud;
                    hud.show();
                }
            }
        });
    }

    /** A spinner without text over the activity; it can't be cancelled by the user. */
    public static void showLoading(Context context) {
        showHud(context, null, false, false);
    }

    /**
     * A spinner without text that the back key cancels; a touch outside cancels it too when
     * cancelOnTouchOutside.
     */
    public static void showLoadingCancelable(Context context, boolean cancelOnTouchOutside) {
        showHud(context, null, true, cancelOnTouchOutside);
    }

    /** A spinner with the given message (none: no text); it can't be cancelled by the user. */
    public static void showMessage(Context context, CharSequence message) {
        showHud(context, message, false, false);
    }

    /** As showMessage, with the given message. */
    public static void show(Context context, CharSequence message) {
        showMessage(context, message);
    }

    /**
     * A spinner with the given message that the back key cancels; a touch outside cancels it too
     * when cancelOnTouchOutside.
     */
    public static void showMessageCancelable(Context context, CharSequence message,
                                             boolean cancelOnTouchOutside) {
        showHud(context, message, true, cancelOnTouchOutside);
    }

    /** A spinner without text; the user may cancel it when cancelable. */
    public static void showProgress(Context context, boolean cancelable) {
        showHud(context, null, cancelable, false);
    }

    /** Whether a progress HUD is up. */
    public static boolean isShowing() {
        synchronized (LOCK) {
            return current != null;
        }
    }

    private static void dismissCurrent() {
        HudDialog hud = current;
        current = null;
        if (hud != null && hud.isShowing()) {
            try {
                hud.dismiss();
            } catch (IllegalArgumentException e) {
                // its window was already gone with its activity
            }
        }
    }

    /** Takes the progress HUD down, if one is up. */
    public static void dismissLocked() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                synchronized (LOCK) {
                    dismissCurrent();
                }
            }
        });
    }

    /** Takes the progress HUD down, if one is up. */
    public static void dismiss() {
        dismissLocked();
    }

    /** Takes the progress HUD down, if one is up. */
    public static void hide() {
        dismissLocked();
    }

    /** Takes down a progress HUD that stands over this activity, as the activity goes away. */
    public static void releaseContext(Context context) {
        final Activity activity = activityOf(context);
        runOnMain(new Runnable() {
            @Override
            public void run() {
                synchronized (LOCK) {
                    if (current != null && current.owner == activity) {
                        dismissCurrent();
                    }
                }
            }
        });
    }
}
