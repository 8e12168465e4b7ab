package com.belrazo.binder.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.widget.TextView;

/**
 * A countdown shown over an activity: a box with the seconds left in large figures, counting down
 * by the period until the total has run out, then taken away.
 */
public class CountdownHudTimer extends CountDownTimer {

    private final Context context;
    private Dialog hud;
    private TextView countView;

    public CountdownHudTimer(Context context, long totalMillis, long periodMillis) {
        super(totalMillis, periodMillis);
        this.context = context;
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

    private void showHud() {
        Activity activity = activityOf(context);
        if (hud != null || activity == null || activity.isFinishing()) {
            return;
        }
        float density = activity.getResources().getDisplayMetrics().density;
        countView = new TextView(activity);
        countView.setTextColor(Color.WHITE);
        countView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 64);
        countView.setGravity(Gravity.CENTER);
        int side = (int) (140 * density);
        countView.setMinWidth(side);
        countView.setMinHeight(side);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xCC000000);
        background.setCornerRadius(12 * density);
        countView.setBackground(background);

        hud = new Dialog(activity);
        hud.requestWindowFeature(Window.FEATURE_NO_TITLE);
        hud.setContentView(countView);
        hud.setCancelable(false);
        Window window = hud.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        hud.show();
    }

    @Override
    public void onTick(long millisUntilFinished) {
        showHud();
        if (countView != null) {
            // rounded up: 3999 ms left shows 4
            long seconds = (millisUntilFinished + 999) / 1000;
            countView.setText(String.valueOf(seconds));
        }
    }

    @Override
    public void onFinish() {
        if (hud != null) {
            if (hud.isShowing()) {
                try {
                    hud.dismiss();
                } catch (IllegalArgumentException e) {
                    // the activity's window went first
                }
            }
            hud = null;
            countView = null;
        }
    }
}
