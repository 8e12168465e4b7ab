/*
 * Animator listener that hides the held view by setting it to GONE when an animation ends; the
 * start, cancel and repeat callbacks do nothing.
 */
package com.belrazo.binder.util;

import android.animation.Animator;
import android.view.View;

final class HideOnEndListener implements Animator.AnimatorListener {
    final View view;

    HideOnEndListener(View newView) {
        view = newView;
    }

    @Override
    public void onAnimationStart(Animator animator) {}

    @Override
    public void onAnimationEnd(Animator animator) {
        view.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationCancel(Animator animator) {}

    @Override
    public void onAnimationRepeat(Animator animator) {}
}
