/*
 * Runnable that, when run, asks the owner's meet manager to refresh, doing nothing while no
 * manager is set.
 */
package com.belrazo.binder.overlay;

class  DelayedCallback implements Runnable {
    final PageLayerView owner;

    DelayedCallback(PageLayerView owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if(owner.meetManager != null) {
            owner.meetManager.refresh();
        }
    }
}
