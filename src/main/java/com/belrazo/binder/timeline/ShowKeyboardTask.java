/*
 * Opens the soft keyboard for CreateBinderFragment's topic field when run; the fragment posts it
 * from onViewCreated.
 */
package com.belrazo.binder.timeline;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.util.AndroidUtils;

final class ShowKeyboardTask implements Runnable {
    final CreateBinderFragment fragment;

    ShowKeyboardTask(CreateBinderFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public void run() {
        // The field is checked again because the task runs later, and it is skipped if the field
        // is null then.
        if (fragment.topicEditText != null) {
            AndroidUtils
                    .showSoftInput(BinderApplicationDelegate.getContext(), fragment.topicEditText);
        }
    }
}
