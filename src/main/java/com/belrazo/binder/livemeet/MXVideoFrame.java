/*
 * A FrameLayout that installs a VideoFrameClickListener on itself in every constructor; clearClick
 * removes it. It also holds an OnEventListener, and setFloatMode has no effect.
 */
package com.belrazo.binder.livemeet;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MXVideoFrame extends FrameLayout {
    private static String TAG = MXVideoFrame.class.getSimpleName();

    public interface OnEventListener {
        void onVideoFrameClick(MXVideoFrame videoFrame);
    }

    public MXVideoFrame(Context context) {
        super(context);
        bindClick();
    }

    public MXVideoFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
        bindClick();
    }

    public MXVideoFrame(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        bindClick();
    }

    public void clearClick() {
        this.setOnClickListener(null);
    }


    /**
     * Package-private, and not read anywhere in this class.
     */
    OnEventListener eventListener;

    public void setOnEventListener(OnEventListener listener) {
        this.eventListener = listener;
    }

    public void setFloatMode(boolean mode) {

    }

    private void bindClick() {
        this.setOnClickListener(new VideoFrameClickListener(this));
    }
}
