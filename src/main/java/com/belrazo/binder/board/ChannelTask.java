/*
 * Passes a category to onCategoryCreated of the wrapped listener, skipping the call if
 * owner.listener has been set to null by the time it runs.
 */
package com.belrazo.binder.board;

class ChannelTask implements Runnable {
    final MainThreadListener owner;
    final CategoryEntry category;

    ChannelTask(MainThreadListener w, CategoryEntry e) {
        owner = w;
        category = e;
    }

    @Override
    public void run() {
        if (owner.listener != null) {
            owner.listener.onCategoryCreated(category);
        }
    }
}
