/*
 * Delivers a category to onCategoryUpdated of the wrapped listener. It checks owner.listener when
 * it runs rather than when it was posted, so a cleared listener is skipped.
 */
package com.belrazo.binder.board;

class ChannelChangedTask implements Runnable {
    final MainThreadListener owner;
    final CategoryEntry category;

    ChannelChangedTask(MainThreadListener w, CategoryEntry e) {
        owner = w;
        category = e;
    }

    @Override
    public void run() {
        if (owner.listener != null) {
            owner.listener.onCategoryUpdated(category);
        }
    }
}
