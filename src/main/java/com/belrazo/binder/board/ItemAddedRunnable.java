package com.belrazo.binder.board;

/**
 * Runs on the poster's thread and reads the holder's listener only then, so a listener cleared
 * after posting gets nothing.
 */
class ItemAddedRunnable implements Runnable {
    final PageElement item;
    final MainThreadSessionListener holder;

    ItemAddedRunnable(MainThreadSessionListener holder, PageElement item) {
        this.holder = holder;
        this.item = item;
    }

    @Override
    public void run() {
        if (holder.listener != null)
            holder.listener.onElementAdded(item);
    }
}
