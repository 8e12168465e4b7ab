/*
 * Runnable that, when run, hands its stored PageElement to the holder's listener through
 * onElementChanged, reading that listener only at run time.
 */
package com.belrazo.binder.board;

class ItemChangedRunnable implements Runnable {
    final PageElement item;
    final MainThreadSessionListener holder;

    ItemChangedRunnable(MainThreadSessionListener holder, PageElement item) {
        this.holder = holder;
        this.item = item;
    }

    @Override
    public void run() {
        if (holder.listener != null)
            holder.listener.onElementChanged(item);
    }
}
