package com.belrazo.binder.anim;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ViewAnimator;

/**
 * Slides a ViewAnimator (a ViewFlipper, say) to one of its children.
 */
public class AnimationUtils2 {

    /** Which way the children slide. */
    public enum Direction {
        /** The shown child leaves to the right, the new one comes in from the left (going back). */
        LEFT_RIGHT,
        /** The shown child leaves to the left, the new one comes in from the right (going on). */
        RIGHT_LEFT
    }

    private AnimationUtils2() {
    }

    /**
     * Shows the child at this index, sliding it in the given direction over durationMs. Nothing
     * happens for an index out of range or the child already shown.
     */
    public static void animateTo(ViewAnimator animator, Direction direction, int index, long durationMs) {
        if (animator == null || index < 0 || index >= animator.getChildCount()
                || animator.getDisplayedChild() == index) {
            return;
        }
        float sign = direction == Direction.RIGHT_LEFT ? 1f : -1f;
        animator.setInAnimation(slide(sign, 0f, durationMs));
        animator.setOutAnimation(slide(0f, -sign, durationMs));
        animator.setDisplayedChild(index);
    }

    private static Animation slide(float fromX, float toX, long durationMs) {
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, fromX, Animation.RELATIVE_TO_PARENT, toX,
                Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);
        animation.setDuration(durationMs);
        return animation;
    }
}
