/*
 * Shows the soft keyboard for a bubble editor's text field when run; that editor's onResume posts
 * it.
 */
package com.belrazo.binder.pageview;

import com.belrazo.binder.util.UiUtils;

class FocusTextRunnable implements Runnable {
    final BubbleEditFragment owner;

    FocusTextRunnable(BubbleEditFragment f) {
        owner = f;
    }

    @Override
    public void run() {
        UiUtils.showSoftKeyboard(owner.getActivity(), owner.textInput);
    }
}
