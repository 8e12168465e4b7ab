/*
 * Runnable that carries the downloaded logo bytes from LogoLoadCallback to
 * LeftSlidingFragment.loadLogo on the handler's thread.
 */
package com.belrazo.binder.sliding;

class LogoUpdateTask implements Runnable {
    final LogoLoadCallback callback;
    final byte[] bytes;

    LogoUpdateTask(LogoLoadCallback callback, byte[] bytes) {
        this.callback = callback;
        this.bytes = bytes;
    }

    @Override
    public void run() {
        callback.fragment.loadLogo(bytes);
    }
}
