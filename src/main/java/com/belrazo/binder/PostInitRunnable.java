/*
 * Main-thread second half of async init: runs connectBoard with the values AsyncInitTask kept,
 * then tells the app listener onReady.
 */
package com.belrazo.binder;

class PostInitRunnable implements Runnable {
    final AsyncInitTask task;

    PostInitRunnable(AsyncInitTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        this.task.owner.connectBoard(this.task.appContext, this.task.sessionName, this.task.extraParams);
        if (this.task.owner.sessionListener != null) {
            this.task.owner.sessionListener.onReady();
        }

    }
}
