/*
 * Runnable that, when run, calls onResourceUploadExceedSizeLimitation on the owner's delegate.
 */
package com.belrazo.binder;

class ConnectedTask implements Runnable{
    final UiThreadListener owner;
    ConnectedTask(UiThreadListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.delegate.onResourceUploadExceedSizeLimitation();
    }
}
