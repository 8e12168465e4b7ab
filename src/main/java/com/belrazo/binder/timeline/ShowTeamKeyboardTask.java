/*
 * Opens the soft keyboard for CreateTeamFragment's topic field when run; the fragment posts it 500
 * ms after onViewCreated.
 */
package com.belrazo.binder.timeline;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.util.AndroidUtils;

final class ShowTeamKeyboardTask implements Runnable{
    final CreateTeamFragment fragment;

    ShowTeamKeyboardTask(CreateTeamFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public void run() {
        // The field is checked again because the task runs after a delay, and it is skipped if the
        // field is null then.
        if (fragment.topicEditText != null) {
            AndroidUtils.showSoftInput(BinderApplicationDelegate.getContext(),
                    fragment.topicEditText);
        }
    }
}
