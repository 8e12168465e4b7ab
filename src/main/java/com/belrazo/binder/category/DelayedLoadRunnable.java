/*
 * Starts the fragment's load task when the delayed post fires, unless onDestroy has already
 * cleared it.
 */
package com.belrazo.binder.category;

class DelayedLoadRunnable implements Runnable {

    final BinderCategoryFragment owner;


    DelayedLoadRunnable(BinderCategoryFragment fragment) {
        owner = fragment;
    }

    @Override
    public void run() {
        if (owner.loadTask != null) {
            owner.loadTask.execute();
        }
    }
}
