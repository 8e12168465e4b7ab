/*
 * Cancels pending what-0 messages on the fragment's handler, then switches networkFlipper to its
 * second child.
 */
package com.belrazo.binder.timeline;

final class ShowContentTask implements Runnable {
    final TimelineFragment fragment;

	ShowContentTask(TimelineFragment fragment) {
        this.fragment = fragment;
    }

    public void run() {
		fragment.handler.removeMessages(0);
		fragment.networkFlipper.setDisplayedChild(1);
	}
}
