/*
 * Shows a play-indicator icon on a MovableIconLayout and toggles it. updateIndicator calls
 * refreshPosition when the icon is not visible and hide when it is. Either way, it then queues
 * message 1 on a PlayIndicatorHandler one second later. hide first removes any queued message 1.
 */
package com.belrazo.binder.overlay;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.belrazo.binder.util.TextMetrics;
import com.belrazo.jhk.R;

public class PlayIndicatorView extends MovableIconLayout {
    private Handler indicatorHandler = new PlayIndicatorHandler(this);

    public PlayIndicatorView(Context context) {
        super(context);
        iconView.setImageResource(R.drawable.bubble_play_indicator);
        iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    }

    /**
     * Writes the drawable's intrinsic size into metrics; with no drawable, metrics stay unchanged.
     */
    public void measureContent(TextMetrics metrics) {
        if (iconView.getDrawable() != null) {
            metrics.width = iconView.getDrawable().getIntrinsicWidth();
            metrics.height = iconView.getDrawable().getIntrinsicHeight();
        }
    }

    final void updateIndicator() {
        updateVisibility();
        initView();
    }

    @Override
    public void hide() {
        indicatorHandler.removeMessages(1);
        super.hide();
    }

    private void updateVisibility() {
        if (iconView.getVisibility() != View.VISIBLE)
            refreshPosition();
        else
            hide();
    }

    public void initView() {
        indicatorHandler.sendEmptyMessageDelayed(1, 1000);
    }
}
