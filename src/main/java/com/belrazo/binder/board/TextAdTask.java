/*
 * Replays onPublicUrlReady with the stored name, value and resource on the wrapped listener,
 * skipping the call if owner.listener is null when the task runs.
 */
package com.belrazo.binder.board;

class TextAdTask implements Runnable {
    final MainThreadSessionListener owner;
    final String name;
    final String value;
    final CommentResource resource;

    TextAdTask(MainThreadSessionListener w, String n, String v, CommentResource r) {
        owner = w;
        name = n;
        value = v;
        resource = r;
    }

    @Override
    public void run() {
        if (owner.listener != null) {
            owner.listener.onPublicUrlReady(name, value, resource);
        }
    }
}
