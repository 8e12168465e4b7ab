/*
 * Replays onPublicUrlFailed with the stored code, message and resource on the
 * MainThreadSessionListener's wrapped listener, and does nothing if that listener is null at run
 * time.
 */
package com.belrazo.binder.board;

class CodeAdTask implements Runnable {
    final MainThreadSessionListener owner;
    final int code;
    final String message;
    final CommentResource resource;

    CodeAdTask(MainThreadSessionListener w, int c, String m, CommentResource r) {
        owner = w;
        code = c;
        message = m;
        resource = r;
    }

    @Override
    public void run() {
        if (owner.listener != null) {
            owner.listener.onPublicUrlFailed(code, message, resource);
        }
    }
}
