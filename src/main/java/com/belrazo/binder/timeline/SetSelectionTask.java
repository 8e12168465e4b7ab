/*
 * Scrolls the timeline list to a stored position when run, doing nothing if the list is null by
 * then.
 */
package com.belrazo.binder.timeline;

final class SetSelectionTask implements Runnable {
    final TimelineFragment fragment;
    final int position;

    SetSelectionTask(TimelineFragment fragment, int position) {
        this.fragment = fragment;
        this.position = position;
    }
    
	public void run() {
		if (fragment.timelineList != null) {
			fragment.timelineList.setSelection(position);
		}
	}
}
