package com.belrazo.binder.tabs;

/**
 * Runnable that sets the activity's exitPending flag back to false when run.
 */
class ClearFlagRunnable implements Runnable {
    final MainActivity activity;

    ClearFlagRunnable(MainActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void run() {
        activity.exitPending = false;
    }
}
