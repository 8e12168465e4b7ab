package com.belrazo.binder.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

/**
 * The avatar of a meet participant, with an indicator image (for the presenter, say) laid over its
 * bottom right corner and shown on demand.
 */
public class MXMeetAvatarImageView extends MXAvatarImageView {

    private ImageView indicatorView;

    public MXMeetAvatarImageView(Context context) {
        super(context);
        initIndicator(context);
    }

    public MXMeetAvatarImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initIndicator(context);
    }

    public MXMeetAvatarImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initIndicator(context);
    }

    private void initIndicator(Context context) {
        indicatorView = new ImageView(context);
        indicatorView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        indicatorView.setVisibility(View.GONE);
        addView(indicatorView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.RIGHT));
    }

    /** The image of the indicator. */
    public void setIndicatorImageResource(int resId) {
        indicatorView.setImageResource(resId);
    }

    /** Shows or hides the indicator. */
    public void setIndicatorVisible(boolean visible) {
        indicatorView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
