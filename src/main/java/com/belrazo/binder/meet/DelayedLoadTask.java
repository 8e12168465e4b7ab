/*
 * Deferred task that fills the given fragment's meet list and then dismisses the locked progress
 * overlay.
 */
package com.belrazo.binder.meet;

import com.belrazo.binder.widget.ProgressHud;

class DelayedLoadTask implements Runnable
{
    final MeetListFragment fragment;
    
    DelayedLoadTask(MeetListFragment f)
    {
        fragment = f;
    }

    @Override
    public void run() {
        fragment.loadMeetings();
        ProgressHud.dismissLocked();
    }
}
