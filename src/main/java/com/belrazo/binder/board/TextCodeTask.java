/*
 * Replays onCategoryRequestFailed with the saved code and message, calling owner.listener only if
 * it is non-null at run time.
 */
package com.belrazo.binder.board;

class TextCodeTask implements Runnable {
    final MainThreadListener owner;
    final int code;
    final String message;

    TextCodeTask(MainThreadListener w, int c, String m) {
        owner = w;
        code = c;
        message = m;
    }

    @Override
    public void run() {
        if (owner.listener != null) {
            owner.listener.onCategoryRequestFailed(code, message);
        }
    }
}
