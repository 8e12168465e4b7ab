/*
 * Countdown HUD timer whose finish first notifies the page fragment and only then runs the base
 * class's own finish handling.
 */
package com.belrazo.binder.pageview;

import android.content.Context;

import com.belrazo.binder.widget.CountdownHudTimer;

class PageCountdownTimer extends CountdownHudTimer {

    final BasePageViewFragment pageFragment;

    PageCountdownTimer( BasePageViewFragment fragment, Context context, long total, long period ) {
        super( context, total, period );
        this.pageFragment = fragment;
    }

    @Override
    public void onFinish() {

        pageFragment.onCountdownFinished();
        super.onFinish();
    }
}
