/*
 * Carries a category to the wrapped listener's onCategoryAdded. owner.listener is read when the
 * task runs, so a listener set to null after posting gets nothing.
 */
package com.belrazo.binder.board;

class ChannelAddedTask implements Runnable {
    final MainThreadListener owner;
    final CategoryEntry category;

    ChannelAddedTask(MainThreadListener w, CategoryEntry e) {
        owner = w;
        category = e;
    }

    @Override
    public void run() {
        if (owner.listener != null) {
            owner.listener.onCategoryAdded(category);
        }
    }
}
