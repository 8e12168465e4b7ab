/*
 * Hands a category to the wrapped listener's onCategoryDeleted. The null check on owner.listener
 * happens at run time, so clearing the listener before the task runs drops the call.
 */
package com.belrazo.binder.board;

class ChannelRemovedTask implements Runnable {
    final MainThreadListener owner;
    final CategoryEntry category;

    ChannelRemovedTask(MainThreadListener w, CategoryEntry e) {
        owner = w;
        category = e;
    }

    @Override
    public void run() {
        if (owner.listener != null) {
            owner.listener.onCategoryDeleted(category);
        }
    }
}
