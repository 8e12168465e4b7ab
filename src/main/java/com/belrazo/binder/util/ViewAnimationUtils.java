/*
 * Slides a view to a Y translation over 400 ms and shows or hides it. Hiding leaves the view
 * visible until the end listener acts, and by default that is a HideOnEndListener that sets GONE.
 */
package com.belrazo.binder.util;

import android.animation.Animator;
import android.view.View;

public class ViewAnimationUtils {
    public static void animateVisibility(final View view, int translationY, int visibility) {
        animateVisibility(view, translationY, visibility, new HideOnEndListener(view));
    }

    public static void animateVisibility(final View view, int translationY, int visibility,
                                         Animator.AnimatorListener endListener) {
        if (view != null) {
            if (visibility == View.GONE) {
                // A zero translation skips the animation and hides the view at once.
                if (translationY == 0) {
                    view.setVisibility(View.GONE);
                } else {
                    view.animate().translationY(translationY).setDuration(400);
                    view.animate().setListener(endListener);
                }
            } else {
                view.animate().translationY(translationY).setDuration(400);
                // Clearing the listener on the view's shared animator stops an earlier hide
                // listener from setting GONE when this show animation ends.
                view.animate().setListener(null);
                view.setVisibility(View.VISIBLE);
            }
        }
    }
}
