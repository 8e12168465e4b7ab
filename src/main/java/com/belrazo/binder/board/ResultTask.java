/*
 * Carries a page element to onElementRemoved of the wrapped listener, skipping the call if that
 * listener is null at run time.
 */
package com.belrazo.binder.board;

class ResultTask implements Runnable {
    final MainThreadSessionListener owner;
    final PageElement element;

    ResultTask(MainThreadSessionListener w, PageElement e) {
        owner = w;
        element = e;
    }

    @Override
    public void run() {
        if (owner.listener != null) {
            owner.listener.onElementRemoved(element);
        }
    }
}
