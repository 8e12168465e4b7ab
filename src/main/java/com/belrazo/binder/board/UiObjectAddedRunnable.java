/*
 * Runnable that, when run, passes its stored BoardContents to the owner's listener through
 * onReferenceAdded, skipping the call if the listener is null then.
 */
package com.belrazo.binder.board;

class UiObjectAddedRunnable implements Runnable {
    final BoardContents contents;
    final UiThreadBinderListener owner;

    UiObjectAddedRunnable(UiThreadBinderListener owner, BoardContents contents) {
        this.owner = owner;
        this.contents = contents;
    }

    @Override
    public void run() {
        if (owner.listener != null)
            owner.listener.onReferenceAdded(contents);
    }
}
